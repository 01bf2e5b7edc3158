package norbelio.repository;

import com.evnoria.data.XNodes;

import java.io.PrintWriter;

/**
 * A DDFsaUser represents a user in the Data Dictionary, who may or may not
 * be allowed to log into the Data Dictionary Administration Tool.
 *
 */
public class DDFsaUser implements Comparable<DDFsaUser>
{
	/**
	 * Each privilege is one letter. In the privileges string the lowercase letter grants viewing
	 * and the uppercase letter grants editing; editing implies viewing.
	 */
	public static final String PRIVILEGE_MENUS		= "m";
    public static final String PRIVILEGE_XPC	 	= "x";
	public static final String PRIVILEGE_UIMS	 	= "u";
	public static final String PRIVILEGE_TABLES 	= "t";
	public static final String PRIVILEGE_DATABASE	= "d";
	public static final String PRIVILEGE_TRANSFORMS	= "r";
	public static final String PRIVILEGE_FOOTPRINTS	= "f";
	public static final String PRIVILEGE_ADMINISTRATOR	= "a";
	
	private String property_name;			// cannot be null
	private String property_description;	// can be an empty string
	private String property_password;		// can be an empty string
	private String property_privileges;	// can be an empty string; lowercase flags allow viewing, uppercase flags allow editing
	private NorbeLio dataDictionary;

	
	/**
     * Construct the object from information loaded from disk.
     * 
     * @param dataDictionary
     * @param node
     * @throws RepositoryException
     */
	public DDFsaUser(NorbeLio dataDictionary, XNodes node) throws RepositoryException
    {
		// Save a reference to the parent, because we will implement a save() method.
		this.dataDictionary = dataDictionary;
		
		// Save the properties.
		property_name = node.getText("name");
		property_description = node.getText("description");
		property_password = node.getText("password");
		property_privileges = node.getText("privileges");
    }
    
	/**
	 * Writes one <user> at indent 1 with its fields at indent 2, so it nests inside an enclosing
	 * element.
	 */
	protected boolean writeXml(PrintWriter pw)
    {
		boolean isOutput = false;
		isOutput |= DDSavableAsFile.writeXml(pw, 1, "<user>");
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "name", property_name);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "description", property_description);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "password", property_password);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "privileges", property_privileges);
		isOutput |= DDSavableAsFile.writeXml(pw, 1, "</user>");
        return isOutput;
    }

	/**
	 * The description is not set here and stays null until setDescription is called. Password and
	 * privileges start empty, so the new user has no privileges and confirmPassword matches only
	 * "".
	 */
	protected DDFsaUser(String name)
	{
		// Construct a new user.
		this.dataDictionary = DataDictionarySingleton.getDataDictionary();
		property_name = name;
		property_password = "";
		property_privileges = "";
	}
	
	/**
	 * Return the name of the FSA user.
	 */
	public String getName()
    {
    	return property_name;
    }
	
	/**
	 * Return the description of the FSA user
	 * which can be used to identify the user in GUI.
	 */
	public String getDescription() {
		return property_description;
	}
	
	/**
	 * Confirm the password entered by the user is correct.
	 * 
	 * @param password
	 */
	public boolean confirmPassword(String password) {
		return property_password.equals(password);
	}
	
	/**
	 * Return a single character flag representing viewing a functional area.
	 */
	private String viewFlag(String flag)
	{
		return flag.toLowerCase();
	}
	private String editFlag(String flag)
	{
		return flag.toUpperCase();
	}

	/**
	 * Returns true if the use may administer (edit) the security and FSA info.
	 */
	public boolean isAdministrator() {
		// Same test as mayView(PRIVILEGE_ADMINISTRATOR): "a" in either case counts.
		return (property_privileges.indexOf(viewFlag(PRIVILEGE_ADMINISTRATOR)) >= 0
			|| property_privileges.indexOf(editFlag(PRIVILEGE_ADMINISTRATOR)) >= 0);
	}
	

	
	/**
	 * Check if the user may view a functional area
	 * 
	 * @param flag
	 */
	public boolean mayView(String flag) {
		return (property_privileges.indexOf(viewFlag(flag)) >= 0
			|| property_privileges.indexOf(editFlag(flag)) >= 0);
	}
	
	/**
	 * Check if the user may edit a functional area
	 * 
	 * @param flag
	 */
	public boolean mayEdit(String flag) {
		// Only the uppercase letter counts. With "m" alone a user may view menus but not edit
		// them.
		return (property_privileges.indexOf(editFlag(flag)) >= 0);
	}
	
	/**
	 * Remove the privilege.
	 * 
	 * @param flag
	 */
	public void removePrivilege(String flag) {
		// Removes the first lowercase occurrence, then the first uppercase one. Example: "mTx"
		// with flag "t" becomes "mx".
		int pos = property_privileges.indexOf(viewFlag(flag));
		if (pos >= 0)
			property_privileges = property_privileges.substring(0, pos)
				+ property_privileges.substring(pos + viewFlag(flag).length());
		pos = property_privileges.indexOf(editFlag(flag));
		if (pos >= 0)
			property_privileges = property_privileges.substring(0, pos)
				+ property_privileges.substring(pos + editFlag(flag).length());
	}
	
	/**
	 * Add view privilege to the user
	 * 
	 * @param flag
	 */
	public void addViewPrivilege(String flag) {
		// Removing first keeps at most one copy of the flag, in one case only. Example: "mT" with
		// addViewPrivilege("t") becomes "mt".
		removePrivilege(flag);
		property_privileges = property_privileges + viewFlag(flag);
	}
	
	/**
	 * Add edit privilege to the user
	 * 
	 * @param flag
	 */
	public void addEditPrivilege(String flag) {
		removePrivilege(flag);
		property_privileges = property_privileges + editFlag(flag);
	}
	
	/**
	 * Set the description.
	 * 
	 * @param description
	 */
	public void setDescription(String description) {
		this.property_description = description;
	}
	
	/**
	 * Set the password
	 * 
	 * @param password
	 */
	public void setPassword(String password) {
		this.property_password = password;
	}
	
	/**
	 * Save the information we have.
	 */
	public void saveToFile() throws RepositoryException {
		// Saves the whole parent data dictionary, which holds every user, not just this one.
		dataDictionary.saveToFile();
	}
	
	/**
     * Used to sort the users
     */
    public int compareTo(DDFsaUser o)
    {
    	// Case-sensitive String ordering by user name.
    	return property_name.compareTo(o.property_name);
    }

}
