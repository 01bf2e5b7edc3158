package norbelio.repository;

import com.evnoria.EvnoriaException;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

/**
 * Section types are ordered by their English description, so two types with the same description
 * compare as equal even though they are different classes.
 */
public abstract class DDSectionType implements Comparable<DDSectionType> {

	/**
	 * The name is the fully qualified class name, so renaming or moving a subclass changes the
	 * name of every section type of that kind.
	 */
	public String getName(){
		return this.getClass().getName();
	}
	

	/**
	 * Get a description of this section type.
	 * 
	 * @return The description.
	 */
	public abstract String getDescription();
	public abstract String getDescriptionAltLang();
	public abstract boolean usesLayoutEntity();
	
	/**
	 * Set the properties of the section mode from the XML definition in the layout file.
	 * 
	 * @param xmlMode			The XML for this mode
	 * @param sectionMode	
	 */
	protected abstract void loadFromXml(Element xmlMode, DDPanel sectionMode);
	
	/**
	 * Get the JSP file used to edit the properties of this section mode.
	 * 
	 * @param sectionMode 	The section's mode who's properties we are editing
	 * @return 				The JSP to use when editing the section's properties
	 * @throws EvnoriaException 
	 */
	abstract public String getPropertyEditJsp(DDPanel sectionMode) throws EvnoriaException;

	/**
	 * Get the JSP file required for this section type.
	 * 
	 * @param sectionMode	The section's mode who's properties we are editing
	 * @return
	 * @throws EvnoriaException 
	 */
	abstract public String getSectionJsp(DDPanel sectionMode) throws EvnoriaException;

	/**
	 * Update the properties of a section mode from the form variables.
	 * 
	 * @param req
	 * @param sectionMode	
	 */
	public abstract void updateValuesFromRequest(HttpServletRequest  req, DDPanel sectionMode);
	
	@Override
	public int compareTo(DDSectionType otherSt) {
		String desc1 = getDescription();
		String desc2 = otherSt.getDescription();
		
		// A null description from either side throws NullPointerException; the alternate-language
		// description is never used for ordering.
		return desc1.compareTo(desc2);
	}
}
