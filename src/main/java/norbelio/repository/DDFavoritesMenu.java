package norbelio.repository;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;
import com.evnoria.xpc.XpcSecurity;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Per-user list of favorite menu options, kept in the HTTP session and saved as
 * userFavorites/<username>.xml in the top layer.
 */
public class DDFavoritesMenu extends DDSavableAsFile {

	// Tab label given to every item on the favorites menu.
	public static final String FAVORITES_TAB = "favorites";
	
    /* ----------------------------------------------------------------
     * Private information
     * -----------------------------------------------------------------
     */
    protected static final String CONFIG_FILEGROUP = "com.norbelio.model";
	private static final String FAVORITES_DIRECTORY = "userFavorites";
	private static final String SESSION_VARIABLE_FAVORITES = "DDFavoritesMenu-favorites";
    
    private String username;
    private Vector<DDItemOnMenu> itemsOnMenu = new Vector<DDItemOnMenu>();

	/**
	 * Returns the menu cached in the session, building and loading it only on the first call.
	 * Later calls in the same session reuse that instance, so changes show without rereading the
	 * file.
	 */
	public static DDFavoritesMenu getFavorites(HttpServletRequest req,
			HttpServletResponse res) throws RepositoryException {
		HttpSession session = req.getSession();
		
		// Get this user's list of favourites
		DDFavoritesMenu favorites = (DDFavoritesMenu) session.getAttribute(SESSION_VARIABLE_FAVORITES);
		if (favorites == null) {
			// Construct the favorites menu
			String userName = XpcSecurity.getString(req, res,
					"phinza", "userName");
			favorites = new DDFavoritesMenu(userName);
			session.setAttribute(SESSION_VARIABLE_FAVORITES, favorites);
		}
		return favorites;
	}

	/**
	 * Unknown options and options already in the list are ignored. Each real addition is written
	 * to disk at once.
	 */
	public void addMenuOption(String menuOption) throws EvnoriaException {
		// Do nothing if this option does not exist
		if (NorbeLio.findMenuOption(menuOption) == null) {
			return;
		}
		
		// Do nothing if it's already in the list
		for (DDItemOnMenu item : itemsOnMenu) {
			if (item.getName().equals(menuOption)) {
				return;
			}
		}
		
		// Add it to the list
		DDItemOnMenu item = new DDItemOnMenu(false, menuOption);
		item.setTab(FAVORITES_TAB);
		itemsOnMenu.add(item);
		saveToFile();
	}

	public void removeMenuOption(String menuOption) throws RepositoryException {
		// The break straight after remove ends the for-each loop, so it never goes on over the
		// changed Vector. Only the first match is removed, and nothing is saved when no item
		// matches.
		for (DDItemOnMenu item : itemsOnMenu) {
			if (item.getName().equals(menuOption)) {
				itemsOnMenu.remove(item);
				saveToFile();
				break;
			}
		}
		
	}

    /**
     * Construct the object (load information from disk if the user's file exists)
     * Private, so that we don't allow anyone to construct one.
     * 
     * @param username
     * 				The user whose favorites are stored.
     * @throws RepositoryException
     */
    private DDFavoritesMenu(String username) throws RepositoryException {
    	this.username = username;
    	
    	/*
    	 * First check that the file that contains the list of favorites exists.
    	 * If not, then do nothing - we'll just have an empty list, and the
    	 * file will be created when the first item is added.
    	 */
    	TProject topLayer = NorbeLio.getCurrentWebapp().getTopLayer();
    	// A null path means this user has no favorites file yet. The list stays empty, and the
    	// file is created by the first saveToFile.
    	String path = topLayer.configFilename(getConfigDirectory(), getConfigFilename(), true);
    	if (path != null) {
    		/*
    		 * Load the favorites from disk.
    		 */
    		loadPropertiesFromFile();
    	}
    }
    
    /* ----------------------------------------------------------------
     * Methods which implement DDSavable - used to save to disk.
     * -----------------------------------------------------------------
     */
    
    /**
     * Return the directory that will be used to store this object
     */
    protected String getConfigDirectory() {
    	return FAVORITES_DIRECTORY;
    }
    
    /**
     * Return the file name that will be used to store this object
     */
    protected String getConfigFilename() {
    	// For user "user1" this gives "user1.xml"; the user name is used as given.
    	return username + ".xml";
    }
    
    /**
     * Return the configFileGroup to be used when generating the XML
     * headed for disk.
     */
    protected String getConfigGroup()
    {
    	return CONFIG_FILEGROUP;
    }
    
	/**
     * Extract the properties of an object from XML and set them
     * into the object.
     * @param def
     */
    protected void loadProperties(XData def) {
    	// Clearing first keeps a reload from duplicating entries. An XDataException leaves the
    	// list empty.
    	itemsOnMenu.clear();
    	try {
			// Matches menuOption children of whatever root is present, which covers the
			// <favorites> root written by writeProperties.
			XNodes nodes = def.getNodes("/*/menuOption");
			while (nodes.next()) {
				String menuOption = nodes.getText(".");
				DDItemOnMenu item = new DDItemOnMenu(false, menuOption);
				// Loaded items get the same tab as newly added ones, so callers cannot tell them
				// apart.
				item.setTab(FAVORITES_TAB);
				itemsOnMenu.add(item);
			}
		}
		catch (XDataException e) {
			// No menu options
		}
    }

    
    /**
     * Should this object write it's contents in Unicode?
     */
    protected boolean useUnicode()
    {
    	return false;
    }

	protected boolean writeProperties(PrintWriter pw)
			throws RepositoryException {
		boolean isOutput = false;
		
		/*
		 * Write the root node.
		 */
		isOutput |= writeXml(pw, 0 , "<favorites>");
        
		/*
		 * Write the items in the menu to remember
		 */
		for (DDItemOnMenu item : itemsOnMenu) {
			String menuOption = item.getName();
			isOutput |= writeXmlElement(pw, 2, "menuOption", menuOption);
		}
		
		/*
		 * Close the root node.
		 */
		isOutput |= writeXml(pw, 0 , "</favorites>");
		
		// All done
		return isOutput;
	}

    public Enumeration<DDItemOnMenu> getItemsOnMenu() {
		// The enumeration reads the live Vector, so adds and removes made while it is in use show
		// through.
		return itemsOnMenu.elements();
	}

    /**
     * Returns the repository layer referenced by this object.
     * 
     * @throws RepositoryException 
     */
    protected TProject getLayer() throws RepositoryException
    {
    	TWebapp project = NorbeLio.getCurrentWebapp();
    	return project.getTopLayer();
    }
}
