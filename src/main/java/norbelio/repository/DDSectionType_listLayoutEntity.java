package norbelio.repository;

import com.evnoria.EvnoriaException;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

/**
 * A list section driven by a page-specific layout entity; it stores no type-specific values.
 */
public class DDSectionType_listLayoutEntity extends DDSectionType {

	/**
	 * Get a description of this section type.
	 * 
	 * @return The description.
	 */
	public String getDescription() {
		return "List, using page specific definition";
	}

	@Override
	public String getDescriptionAltLang() {
		return "List, using page specific definition";
	}

	/**
	 * Get the JSP file used to edit the properties of this section mode.
	 * 
	 * @param panel 			The section's mode who's properties we are editing
	 * @return 				The JSP to use when editing the section's properties
	 */
	public String getPropertyEditJsp(DDPanel panel) {
		// This property editor is shared with the search layout-entity type.
		return "/norbelio/workbench/sectionType_layoutEntity.jsp";
	}
	
	/**
	 * This is one of only two section types shown that use a layout entity.
	 */
	@Override
	public boolean usesLayoutEntity() {
		return true;
	}

	/**
	 * Set the properties of the section mode from the XML definition in the layout file.
	 * 
	 * @param xmlMode			The XML for this mode
	 * @param sectionMode	
	 */
	@Override
	protected void loadFromXml(Element xmlMode, DDPanel sectionMode) {
		// Nothing to load
	}
	
	/**
	 * Get the JSP file required for this section type.
	 * 
	 * @param panel	The section's mode who's properties we are editing
	 * @return
	 * @throws EvnoriaException 
	 */
	public String getSectionJsp(DDPanel panel) throws EvnoriaException {
		// This path has no leading slash, like the other section JSP paths.
		return "norbelio/generic/section-list-entity.jsp";
	}

	/**
	 * Update the properties of a section mode from the form variables.
	 * 
	 * @param req
	 * @param sectionMode	
	 */
	public void updateValuesFromRequest(HttpServletRequest req, DDPanel sectionMode) {
		// Nothing to update
	}
}
