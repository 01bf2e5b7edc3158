package norbelio.repository;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.misc.AltLang;
import com.evnoria.xpc.ICredentials;
import com.evnoria.xpc.XpcException;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * The items appearing on a menu can be another menu, or a menu option.
 */
public class DDMenu extends DDSavableAsFile implements Comparable<DDMenu>
{
	/**
	 * Used to report, without rethrowing, a failure to load the menu's file when items are read.
	 */
	private static Logger logger = LoggerFactory.getLogger(DDMenu.class);
	
	//--------------------------------------------------
	// These are the directory attributes we require to save in file
	protected static final String CONFIG_FILEGROUP = "com.norbelio.model";
	protected static final String DATAMODEL_DIRECTORY = "dataModel";
	protected static final String MENU_FILENAME_PREFIX = "menu.";
	protected static final String MENU_OPTION_FILENAME_PREFIX = "menuOption.";
	/**
	 * Marks a bare item text as a sub-menu, e.g. "menu:admin" gives the sub-menu "admin". Any
	 * other text gives a menu option.
	 */
	private static final String MENU_PREFIX = "menu:";


	/**
	 * Set this flag to TRUE if the menu definition is to be stored in Unicode.
	 */
	private static final boolean USE_UNICODE = false;

	/*
	 ****************************************************
	 * These are the various properties for this menu.
	 * The information is automatically stored in a file.
	 ***************************************************
	 */
	public static final String FAVORITES_MENU_NAME	= "favorites";
	public static final String STRINGS_FILE_MENU_LABEL = "menu.label";
	
	protected String name;			// The name of the menu
	protected String device;		// Only show if on mobile, or standard browser
	protected boolean isMainMenu;	// Is this a top level menu?
	protected Vector<DDItemOnMenu> itemsOnMenu = new Vector<DDItemOnMenu>();
	protected String imageFile = "";
	protected String label = "";
	private TProject layer;
	
	
	/** This indicates if all properties for the object have been loaded */
	protected boolean isLoaded=false;
	
	private DDMenu(String name,
		TProject layer)
	{
		this.name = name;
		this.layer = layer;
	}

	/**
	 * Check that all properties for this menu are loaded,
	 * loading them from file if necessary.
	 * 
	 * @throws RepositoryException 
	 */
	protected void checkLoaded() throws RepositoryException
	{
		// The check runs once outside the lock and again inside it. The first check skips locking
		// once the menu is loaded. The second stops a thread that waited on the lock from loading
		// a second time.
		if (isLoaded) {
			return;
		}
		synchronized(this)
		{
			if (isLoaded) {
				return;
			}
			// Reserved menu name "_A"
			if (name.equals("_A")) {
				isLoaded = true;
			}
			// TODO - check that we only load once - exception on second load.
			loadPropertiesFromFile();
			isLoaded = true;	
		}
	}
	
	public void flushCache() throws XpcException
	{
		// Only the flag is cleared. The next getter calls checkLoaded, which reads the file again
		// and replaces the fields and the item list.
		isLoaded=false;
	}
		
	public String getImageFile() throws EvnoriaException
	{
		checkLoaded();
		if (imageFile == null) {
			return "";
		}
		return imageFile;
	}
	
	public String getDevice() throws EvnoriaException
	{
		checkLoaded();
		if (device == null) {
			return "";
		}
		return device;
	}
	
	public boolean getIsMainMenu() throws EvnoriaException
	{
		checkLoaded();
		return isMainMenu;
	}
	
	//--------------------------------------------
	// Items on the menu
	//--------------------------------------------
	@Deprecated
	public Enumeration<DDItemOnMenu> getItemsOnMenu()
	{
		loadItemsQuietly();
		return itemsOnMenu.elements();
	}
	/**
	 * Returns the live vector, not a copy. Changes made through it are what writeProperties saves.
	 */
	public Iterable<DDItemOnMenu> itemsOnMenu()
	{
		loadItemsQuietly();
		return itemsOnMenu;
	}
	
	/**
	 * A load failure is logged and swallowed, so callers still get the list as it stands. That
	 * list is empty if the menu never loaded.
	 */
	private void loadItemsQuietly()
	{
		try {
			checkLoaded();
		} catch (RepositoryException e) {
			logger.error("Error loading " + toString(), e);
		}
	}
	
	/**
	 * Return the number of menu items on this menu
	 */
	public int getNumItemsOnMenu()
	{
		loadItemsQuietly();
		return itemsOnMenu.size();
	}

	//--------------------------------------------
	// Menu label
	
	/**
	 * Get the text that is displayed for the menu label
	 * in a given language.
	 * 
	 * @param lang
	 * @throws EvnoriaException
	 */
	@Deprecated
	public String getLabel(AltLang lang) throws EvnoriaException
	{
	    return lang.getString(getLabel(), null, STRINGS_FILE_MENU_LABEL);
	}
	
	/**
	 * Get the text that is displayed for the menu label
	 * in the language of the given credentials.
	 * 
	 * @param cred
	 * @throws EvnoriaException
	 */
	public String getLabel(ICredentials cred) throws EvnoriaException
	{
	    return cred.getLang().getString(getLabel(), null, STRINGS_FILE_MENU_LABEL);
	}
		
	
	/**
	 * Get the text that is displayed for the menu label
	 * in the default language.
	 * 
	 * @throws EvnoriaException
	 */
	public String getLabel() throws EvnoriaException 
	{
		checkLoaded();
		if (label == null) {
			return "";
		}
		return label;
	}
	
	
	public String getName()
	{
		return name;
	}
		
	
	
	private void loadFromXml(Element node)
	{
		try {
			device = XData.getChildValue(node,"device");
			String str = XData.getChildValue(node,"isMainMenu");
			// Any value starting with "Y" in either case, e.g. "yes" or "y", gives true. A missing
			// element gives false.
			isMainMenu = (str!=null && str.toUpperCase().startsWith("Y")) ? true : false;
			imageFile = XData.getChildValue(node,"imageFile");
			XNodes itemList = null;
			label = XData.getChildValue(node, "label");
			
			// Get the list of menu options in this menu collection
			itemsOnMenu.clear();
			XData definition = new XData(node);
			// "//item" matches item elements at any depth of the document, not only direct
			// children.
			itemList = definition.getNodes("//item");
			while (itemList.next()) {
				String menuOption = itemList.getText("./menuOption");
				String menu = itemList.getText("./menu");
	
				// A menuOption child wins over a menu child. If both are blank, the item's own
				// text is used. Only the first two forms carry a tab.
				if (! menuOption.trim().equals("")) {
					// This item is a menu option. Add the name to the list.
					DDItemOnMenu item = new DDItemOnMenu(false, menuOption);
					item.setTab(itemList.getText("tab"));
					itemsOnMenu.add(item);
	
				} else if (! menu.trim().equals("")){
					// This item is a menu. Add the name to the list.
					DDItemOnMenu item = new DDItemOnMenu(true, menu);
					item.setTab(itemList.getText("tab"));
					itemsOnMenu.add(item);
			
				} else {
				    boolean isMenu = false;
					String itemName = itemList.getText(".");
					if (itemName.startsWith(MENU_PREFIX)) {
					    // A sub-menu, given as menu:name
    					isMenu = true;
					    itemName = itemName.substring(MENU_PREFIX.length());
					}
					DDItemOnMenu item = new DDItemOnMenu(isMenu, itemName);
					itemsOnMenu.add(item);
				}
			}	
		} catch (EvnoriaException e) {
		}
	}
	
	
	public String toString()
	{
		return "menu[" + name + "]";
	}
	
	

	//////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////
	//
	// Methods from the Comparable Interface
	//
	//////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////

	public int compareTo(DDMenu otherMenu) {
		int rv;
		// The comparison ignores case, so "Admin" and "ADMIN" rank as equal.
		rv = name.toUpperCase().compareTo(otherMenu.name.toUpperCase());
		return rv;
	}
	
	
	//////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////
	//
	// Implementing the DDSavable interface
	//
	//////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////
	
	/** 
	 * @return the name of the file (relative to the provided directory)
	 */
	protected String getConfigFilename()
	{
		// For example, the name "main" gives "menu.main.xml" in the dataModel directory.
		return MENU_FILENAME_PREFIX + name + ".xml";
	}
	
	/** 
	 * @return the name of the directory, relative to the provided parent directory
	 */
	protected String getConfigDirectory()
	{
		return DATAMODEL_DIRECTORY;
	}	

	protected String getConfigGroup()
	{
		return CONFIG_FILEGROUP;
	}
	public TProject getLayer()
	{
		return layer;
	}
	
	
	protected boolean writeProperties(PrintWriter pw)
		throws RepositoryException
	{
		boolean isOutput=false;
		// Each write result is OR-ed in, so the result is true if any single write returned true.
		isOutput |= writeXml(pw,0,"<menu>");
		isOutput |= writeXmlElement(pw,1,"device",device);
		isOutput |= writeXmlElement(pw,1,"isMainMenu",isMainMenu);
		isOutput |= writeXmlElement(pw,1,"imageFile",imageFile);
		isOutput |= writeXmlElement(pw,1,"label",label);
		
		Enumeration<DDItemOnMenu> enumx = itemsOnMenu.elements();
		while (enumx.hasMoreElements()) {
			DDItemOnMenu iom = enumx.nextElement();
			isOutput |= writeXml(pw,1,"<item>");
			// The element name follows getIsMenu, so loadFromXml reads the item back as the same
			// kind. Items loaded in the "menu:" form are saved in this child-element form.
			isOutput |= writeXmlElement(pw,2, (iom.getIsMenu()) ? "menu" : "menuOption", iom.getName());
			isOutput |= writeXmlElement(pw,2, "tab", iom.getTab());
			isOutput |= writeXml(pw,1,"</item>");
		}
		isOutput |= writeXml(pw,0,"</menu>");
		return isOutput;
	}
	
	protected void loadProperties(XData def) throws RepositoryException
	{
		Element root = def.getRootElement();
		if (root == null) {
			throw new RepositoryException("Error loading definition for " + toString() + ": perhaps wrong Unicode?");
		}
		loadFromXml(root);
	}
	
	
	
	
	public void moveItemUp(int index)
	{
		// Index 0 and out-of-range indexes are ignored. For example, moving index 2 of [a,b,c] up
		// gives [a,c,b].
		if (index > 0 && index < itemsOnMenu.size()) {
			DDItemOnMenu item = itemsOnMenu.elementAt(index);
			itemsOnMenu.remove(index);
			itemsOnMenu.insertElementAt(item,index-1);
		}
	}
	
	public void moveItemDown(int index)
	{
		// The last index and out-of-range indexes are ignored, so an item never moves past the
		// end.
		if (index >= 0 && index < itemsOnMenu.size() - 1) {
			DDItemOnMenu item = itemsOnMenu.elementAt(index);
			itemsOnMenu.remove(index);
			itemsOnMenu.insertElementAt(item, index + 1);
		}
	}
	
	public void deleteItem(int index)
	{
		if (index >= 0 && index < itemsOnMenu.size()) {
			itemsOnMenu.remove(index);
		}
	}	

	public void addMenuOption(String name)
	{
		// There is no duplicate check, and the item has no tab. Nothing is written to file here.
		DDItemOnMenu item = new DDItemOnMenu(false, name);
		itemsOnMenu.add(item);
	}
	
	public void addMenu(String name)
	{
		DDItemOnMenu item = new DDItemOnMenu(true, name);
		itemsOnMenu.add(item);
	}	
	
	public void addItemTab(int index, String tab)
	{
		if (index >= 0 && index < itemsOnMenu.size()) {
			DDItemOnMenu item = itemsOnMenu.elementAt(index);
			item.setTab(tab);
		}
	}
	
	
	
	// Set various properties associated with the menu
	public void setLabel(String label)
	{
	    this.label = label;
	}
	public void setDevice(String device)
	{
		this.device = device;
	}
	public void setIsMainMenu(boolean isMainMenu)
	{
		this.isMainMenu = isMainMenu;
	}
	public void setImageFile(String imageFile)
	{
		this.imageFile = imageFile;
	}
	
	
	
	//////////////////////////////////////////////////////////////////
	//
	// Construction methods
	//
	//////////////////////////////////////////////////////////////////
	
	protected static DDMenu contructExistingMenu(String name, TProject layer)
		throws EvnoriaException
	{
		// An empty name is rejected as well as null, although the message mentions only null.
		if (name==null || name.equals("")) {
			throw new EvnoriaException("DDMenu.existingMenu(): name cannot be null");
		}
		
		return new DDMenu(name, layer);
	}
	
	protected static DDMenu constructNewMenu(String name, TProject layer)
		throws RepositoryException
	{
		if (name==null || name.equals("")) {
			logger.error("DDMenu.newMenu(): name cannot be null");
			throw new RepositoryException("DDMenu.newMenu(): name cannot be null");
		}
		
		// Mark as loaded, so the new menu is not read from file before saving
		DDMenu menu = new DDMenu(name, layer);
		menu.isLoaded = true;
		menu.saveToFile();
		return menu;
	}
	
	
	/**
	 * @see DDSavableAsFile#useUnicode()
	 */
	protected boolean useUnicode() {
		return USE_UNICODE;
	}


	/**
	 * Return an enumeration of the distinct tab names found in a menu.
	 */
	public Enumeration<String> getTabNames()
	{
		// Returns the distinct tab names in order of first appearance, using equals to detect
		// repeats.
		Vector<String> list = new Vector<String>();
		
		// For each menu option
		Enumeration<DDItemOnMenu> enumx = this.itemsOnMenu.elements();
		while (enumx.hasMoreElements()) {
			DDItemOnMenu item = enumx.nextElement();
			String tabName = item.getTab();
			
			// If we don't already have this tab in the list, add it.
			boolean found = false;
			Enumeration<String> knownTabs = list.elements();
			while (knownTabs.hasMoreElements()) {
				String tmpTabName = knownTabs.nextElement();
				if (tmpTabName.equals(tabName)) {
					found = true;
					break;
				}
			}
			if (! found) {
				list.add(tabName);
			}
		}
		return list.elements();
	}
	
	public boolean isFavoritesMenu()
	{
		// This match is case-sensitive, unlike compareTo.
		return name.equals(DDMenu.FAVORITES_MENU_NAME);
	}

}
