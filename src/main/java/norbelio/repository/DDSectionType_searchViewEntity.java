package norbelio.repository;

import com.evnoria.EvnoriaException;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

/**
 * A search section based on a database view, with an "icon" value of its own.
 */
public class DDSectionType_searchViewEntity extends DDSectionType {

	/**
	 * Get a description of this section type.
	 * 
	 * @return The description.
	 */
	public String getDescription() {
		return "Search, based on database view";
	}

	@Override
	public String getDescriptionAltLang() {
		return "Search, based on database view";
	}

	/**
	 * Get the JSP file used to edit the properties of this section mode.
	 * 
	 * @param panel 			The section's mode who's properties we are editing
	 * @return 				The JSP to use when editing the section's properties
	 */
	public String getPropertyEditJsp(DDPanel panel) {
		return "/norbelio/workbench/sectionType_searchViewEntity.jsp";
	}

	/**
	 * Set the properties of the section mode from the XML definition in the layout file.
	 * 
	 * @param xmlMode			The XML for this mode
	 * @param sectionMode	
	 */
	@Override
	protected void loadFromXml(Element xmlMode, DDPanel sectionMode) {
		// The "icon" key must match the one used in updateValuesFromRequest.
		sectionMode.setTypeSpecificValue("icon", NorbeLio.stringFromXml(xmlMode, "icon"));
	}
	
	@Override
	public boolean usesLayoutEntity() {
		return false;
	}

	/**
	 * Get the JSP file required for this section type.
	 * 
	 * @param panel	The section's mode who's properties we are editing
	 * @return
	 * @throws EvnoriaException 
	 */
	public String getSectionJsp(DDPanel panel) throws EvnoriaException {
		return "norbelio/generic/search-entity-allAttributes.jsp";
	}

	/**
	 * Update the properties of a section mode from the form variables.
	 * 
	 * @param req
	 * @param sectionMode	
	 */
	public void updateValuesFromRequest(HttpServletRequest req, DDPanel sectionMode) {
		// A missing request parameter gives null, and that null is stored as the icon.
		sectionMode.setTypeSpecificValue("icon", req.getParameter("icon"));
	}
}
