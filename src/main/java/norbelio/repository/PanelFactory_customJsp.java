/*
 * Panel type whose display JSP comes from each section; its property editor is one fixed workbench
 * page.
 */
package norbelio.repository;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

public class PanelFactory_customJsp extends PanelFactory {

	
	@Override
	public String getDescription() { return "Customised JSP"; }
	@Override
	public String getDescriptionAltLang() { return "Customised JSP"; }
	@Override
	public String getPropertyEditJsp(DDSectionMode sm) {
		return "/norbelio/workbench/sectionType_customJsp.jsp";
	}

	
	@Override
	public String getSectionJsp(DDSectionMode sm) throws RepositoryException {
		// Each section supplies its own JSP path.
		return sm.getJspFile();
	}


	@Override
	public boolean usesLayoutEntity() {
		return false;
	}


	/**
	 * Empty, so this type reads no extra settings from XML or requests.
	 */
	@Override
	protected void loadFromXml(Element ddSectionNode, DDSectionMode parent) {
	}


	@Override
	public void updateValuesFromRequest(HttpServletRequest req, DDSectionMode section) {
	}

}
