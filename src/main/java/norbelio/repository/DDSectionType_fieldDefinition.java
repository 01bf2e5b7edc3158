package norbelio.repository;

import com.evnoria.EvnoriaException;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

/**
 * A section type that keeps no values of its own in XML or in the request; its fields are defined
 * in Java code.
 */
public class DDSectionType_fieldDefinition extends DDSectionType {

	/**
	 * Get a description of this section type.
	 * 
	 * @return The description.
	 */
	public String getDescription() {
		return "Use field definition specified in Java code";
	}

	@Override
	public String getDescriptionAltLang() {
		return "Use field definition specified in Java code";
	}

	/**
	 * Get the JSP file used to edit the properties of this section mode.
	 * 
	 * @param panel 			The section's mode who's properties we are editing
	 * @return 				The JSP to use when editing the section's properties
	 */
	public String getPropertyEditJsp(DDPanel panel) {
		return "/norbelio/workbench/sectionType_fieldDefinition.jsp";
	}
	
	/**
	 * Set the properties of the section mode from the XML definition in the layout file.
	 * 
	 * @param xmlMode			The XML for this mode
	 * @param sectionMode	
	 */
	@Override
	protected void loadFromXml(Element xmlMode, DDPanel sectionMode) {
		// No values in XML for this section type.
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
	 * @throws EvnoriaException 
	 */
	public String getSectionJsp(DDPanel panel) throws EvnoriaException {
		// This path has no leading slash, while the property-edit JSP paths do, so the two kinds
		// of path may be resolved differently.
		return "norbelio/generic/section-fieldDefinition.jsp";
	}

	/**
	 * Update the properties of a section mode from the form variables.
	 * 
	 * @param req
	 * @param sectionMode	
	 */
	public void updateValuesFromRequest(HttpServletRequest req, DDPanel sectionMode) {
		// No values in the request for this section type.
	}
}
