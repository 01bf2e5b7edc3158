package norbelio.repository;

import com.evnoria.EvnoriaException;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

/**
 * A list section based on a database view; it stores no type-specific values.
 */
public class DDSectionType_listViewEntity extends DDSectionType {

	/**
	 * Get a description of this section type.
	 * 
	 * @return The description.
	 */
	public String getDescription() {
		return "List, based on database view";
	}

	@Override
	public String getDescriptionAltLang() {
		return "List, based on database view";
	}

	/**
	 * Get the JSP file used to edit the properties of this section mode.
	 * 
	 * @param panel 			The section's mode who's properties we are editing
	 * @return 				The JSP to use when editing the section's properties
	 */
	public String getPropertyEditJsp(DDPanel panel) {
		return "/norbelio/workbench/sectionType_listViewEntity.jsp";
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
		// This is the same section JSP as the table list type.
		return "norbelio/generic/section-list-entity-inSearchList.jsp";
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
