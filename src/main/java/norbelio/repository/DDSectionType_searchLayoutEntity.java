package norbelio.repository;

import com.evnoria.EvnoriaException;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

/**
 * A search section driven by a page-specific layout entity, with an "icon" value of its own.
 */
public class DDSectionType_searchLayoutEntity extends DDSectionType {

	/**
	 * Get a description of this section type.
	 * 
	 * @return The description.
	 */
	public String getDescription() {
		return "Search, using page specific definition";
	}

	@Override
	public String getDescriptionAltLang() {
		return "Search, using page specific definition";
	}

	/**
	 * Get the JSP file used to edit the properties of this section mode.
	 * 
	 * @param panel 			The section's mode who's properties we are editing
	 * @return 				The JSP to use when editing the section's properties
	 */
	public String getPropertyEditJsp(DDPanel panel) {
		return "/norbelio/workbench/sectionType_layoutEntity.jsp";
	}
	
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
		// The "icon" key must match the one written in updateValuesFromRequest, so a value loaded
		// from XML and one edited in a form land in the same slot.
		sectionMode.setTypeSpecificValue("icon", NorbeLio.stringFromXml(xmlMode, "icon"));
	}
	
	/**
	 * Get the JSP file required for this section type.
	 * 
	 * @param panel	The section's mode who's properties we are editing
	 * @return
	 * @throws EvnoriaException 
	 */
	public String getSectionJsp(DDPanel panel) throws EvnoriaException {
		// This is the same section JSP as the database-view search type.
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
