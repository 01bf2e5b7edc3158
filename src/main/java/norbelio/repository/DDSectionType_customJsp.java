package norbelio.repository;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

/**
 * A section whose page content comes from a JSP file named on the section mode itself, with no
 * type-specific properties.
 */
public class DDSectionType_customJsp extends DDSectionType {

	/**
	 * Get a description of this section type.
	 * 
	 * @return The description.
	 */
	public String getDescription() {
		return "Customised JSP";
	}

	@Override
	public String getDescriptionAltLang() {
		return "Customised JSP";
	}

	/**
	 * Get the JSP file used to edit the properties of this section mode.
	 * 
	 * @param panel 			The section's mode who's properties we are editing
	 * @return 				The JSP to use when editing the section's properties
	 */
	public String getPropertyEditJsp(DDPanel panel) {
		return "/norbelio/workbench/sectionType_customJsp.jsp";
	}
	
	/**
	 * Set the properties of the section mode from the XML definition in the layout file.
	 * 
	 * @param xmlMode			The XML for this mode
	 * @param sectionMode	
	 */
	@Override
	protected void loadFromXml(Element xmlMode, DDPanel sectionMode) {
		// No properties for custom JSP
	}
	
	/**
	 * This type does not use a layout entity.
	 */
	@Override
	public boolean usesLayoutEntity() {
		return false;
	}

	/**
	 * Get the JSP file required for this section type.
	 * 
	 * @param panel	The section's mode who's properties we are editing
	 * @return
	 * @throws RepositoryException 
	 */
	public String getSectionJsp(DDPanel panel) throws RepositoryException {
		// This cast throws ClassCastException unless the panel passed in is a DDSectionMode.
		DDSectionMode sm = (DDSectionMode) panel;
		// Unlike the other section types, the JSP path comes from the section mode and not from a
		// fixed constant.
		return sm.getJspFile();
	}

	/**
	 * Update the properties of a section mode from the form variables.
	 * 
	 * @param req
	 * @param sectionMode	
	 */
	public void updateValuesFromRequest(HttpServletRequest req, DDPanel sectionMode) {
		// No properties for custom JSP
	}
}
