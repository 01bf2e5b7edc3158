package norbelio.misc;

import com.evnoria.ui.UimHelper;

import java.util.Hashtable;

import norbelio.repository.DDEntity;

/**
 * This class is used to store common details required for processing
 * a generic section.
 * 
 * It is saved in the user session.
 * 
 *
 */
public class GenericSectionDetails {
	
	// The type of a section
	public static final int TYPE_SEARCH = 1;
	/**
	 * These are the values for the constructor's type argument; the constructor does not check
	 * them.
	 */
	public static final int TYPE_LIST = 2;
	public static final int TYPE_EDIT = 3;
	
	private String section;
	private String mode;
	private DDEntity entity;
	private boolean inIframe;
	private int type;
	
	/**
	 * Hashtable rejects null keys and values.
	 */
	private Hashtable<String,String> attributes = new Hashtable<String,String>();

	public GenericSectionDetails(String section, String mode, DDEntity entity, boolean inIframe, int type) {
		this.section = section;
		this.mode = mode;
		this.entity = entity;
		this.inIframe = inIframe;
		this.type = type;
	}

	/**
	 * Build an identifier for storing this object in the UIM.
	 * 
	 * @param string
	 * @param mode
	 * @return
	 */
	private static String variableName(String string, String mode) {
		// The key combines section and mode, e.g. section "users" and mode "edit" give
		// "genericSection-users-edit".
		return "genericSection-" + string + "-" + mode;
	}

	/**
	 * Store this GenericSectionDetails object in a user session module.
	 * 
	 * @param uim
	 * @param uh
	 */
	public void saveInModule(AjaxUIM uim, UimHelper uh) {
		// The object is stored under its section and mode, so saving another object for the same
		// pair replaces the earlier one.
		uh.setValue(variableName(section, mode), this);
	}
	
	/**
	 * Retrieve a GenericSectionDetails object from a user session module.
	 * 
	 * @param uim
	 * @param uh
	 * @param section
	 * @param mode
	 * @return
	 */
	public static GenericSectionDetails getFromModule(AjaxUIM uim, UimHelper uh, String section, String mode) {
		// The cast fails with ClassCastException if something other than a GenericSectionDetails
		// is stored under this key.
		return (GenericSectionDetails) uh.getValue(variableName(section, mode));
	}
	
	public String getSection() {
		return section;
	}
	
	public String getMode() {
		return mode;
	}
	
	public DDEntity getEntity() {
		return entity;
	}
	
	public boolean getInIframe() {
		return inIframe;
	}
	
	public int getType() {
		return type;
	}

	/**
	 * Set (or clear) one of the section-specific properties for this section.
	 * 
	 * @param name
	 * @param value
	 */
	public void setAttribute(String name, String value) {
		// A null name or value throws NullPointerException, so use removeAttribute to clear a
		// property.
		attributes.put(name, value);
	}

	/**
	 * Clear one of the section-specific properties for this section.
	 * 
	 * @param name
	 */
	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	// Get or examine attribute values...
	
	public Object attributeValue(String name) {
		// Returns the same stored String as attributeString.
		return attributes.get(name);
	}

	public boolean attributeIsSet(String name) {
		// False for names that were never set or have been removed.
		return attributes.get(name) != null;
	}

	public String attributeString(String name) {
		return attributes.get(name);
	}
}
