package norbelio.repository;

import com.evnoria.EvnoriaException;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

/**
 * Base type for a kind of panel. Subclasses supply the descriptions, the JSPs used to edit and
 * display it, and the XML and request handling.
 */
public abstract class PanelFactory implements Comparable<PanelFactory>
{
	// A unique name for this type of panel (the class name is used)
	public String getName() {
		// The class name is unique per subclass, so two factories of the same class share a name.
		return getClass().getName(); 
	}

	// A description of this type of panel
	abstract public String getDescription();
	
	// alternate description for languages other than English
	abstract public String getDescriptionAltLang();

	
	
	// Return a string for a JSP which can be used to edit properties of this panel.
	abstract public String getPropertyEditJsp(DDSectionMode section) throws EvnoriaException;

	// Return a string for a JSP which can be used to display this panel.
	abstract public String getSectionJsp(DDSectionMode section) throws EvnoriaException ;

	// Does this use a layout entity?
	abstract public boolean usesLayoutEntity();


	abstract protected void loadFromXml(Element ddSectionNode, DDSectionMode parent);
	
	abstract public void updateValuesFromRequest(HttpServletRequest req, DDSectionMode section);


	// Panel factories are ordered by description
	public int compareTo(PanelFactory other)
	{
		// Ordering uses the English description only, so two factories with equal descriptions
		// compare as equal. A null description throws NullPointerException.
		String desc1 = getDescription();
		String desc2 = other.getDescription();
		return desc1.compareTo(desc2);
	}
}
