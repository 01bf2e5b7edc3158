/*
 * Section type that DDPanel.loadFromXml assigns by class name to DDPage panels, unless a
 * sectionType element overrides it; it gives fixed descriptions and a workbench editor JSP,
 * returns an empty section JSP, and reads no type-specific properties.
 */
package norbelio.repository;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

public class DDPanelType_page extends DDSectionType {
		
    @Override
    public String getDescription() {
        return "Page";
    }
    
    @Override
    public String getDescriptionAltLang() {
        return "Page";
    }

    @Override
    public String getPropertyEditJsp(DDPanel sm) {
        return "/norbelio/workbench/panelType_page.jsp";
    }

    @Override
    public String getSectionJsp(DDPanel sectionMode) throws RepositoryException {
        return "";
    }

    /**
     * Nothing is read from the node, so page panels keep only the common properties that
     * DDPanel.loadFromXml has already loaded.
     */
    @Override
    protected void loadFromXml(Element node, DDPanel sectionMode) {
        // no properties
    }

    @Override
    public void updateValuesFromRequest(HttpServletRequest request, DDPanel sectionMode) {
        // no properties
    }

    @Override
  public boolean usesLayoutEntity() {
    return false;
  }
}
