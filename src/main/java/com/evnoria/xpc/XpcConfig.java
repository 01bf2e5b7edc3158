package com.evnoria.xpc;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.xpc.backend.UserType;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import norbelio.misc.NorbelioConfigFile;
import norbelio.misc.TtConfig;
import norbelio.repository.RepositoryException;

/**
 * This class provides access to the configuration
 * information defining how requests are processed by the XPC.
 * <p>
 * XPC objects can be static or dynamically defined.
 * The statically defined objects are defined in the
 * configuration in XML.
 * <p>
 * Dynamic XPC objects are provided by plug-in classes
 * (see DynamicEntityTypeSpecifier), which are named in
 * the configuration files.
 * 
 * <h3>Configuration file(s)</h3>
 * All the ".xpc" files in the XPC configuration directory are loaded
 * the first time the configuration is required.
 * <p>
 * <a href="#XpcConfig.reloadConfig()">reloadConfig</a>
 * simply flushes the data held in memory, so it will be reloaded next time it is required.
 * <p>
 * Example configuration file:
 * <pre>
 * &lt;xpcConfig&gt;
 *   &lt;entityType name="xxxx"&gt;
 *   ...
 *   &lt;/entityType&gt;
 *   &lt;entityTypeSpecifier&gt;
 *   ...
 *   &lt;/entityTypeSpecifier&gt;
 *   &lt;userType&gt;
 *   ...
 *   &lt;/userType&gt;
 * &lt;/xpcConfig&gt;
 * </pre>
 *
 */
public class XpcConfig {
	public static final String CONFIG_DIRECTORY_NAME = "conf-xpc";
	static Logger logger = LoggerFactory.getLogger(XpcConfig.class);
    /**
     * These tables are replaced, not cleared, on each load, so an Enumeration handed out earlier
     * keeps iterating the old table.
     */
    private static Hashtable<String,XpcObject>xpcObjectTypes = new Hashtable<String,XpcObject>();
    private static Hashtable<String,UserType>userTypeList = new Hashtable<String,UserType>();
	private static boolean configLoaded = false;
	private static Vector<DynamicEntityTypeSpecifier> dynamicXpcObjectSpecifiers = new Vector<DynamicEntityTypeSpecifier>();



	/**
	 * Load the XPC configuration files, if they are not already loaded.
	 */
	private static void checkConfigIsLoaded() throws XpcException {
		// When set to true, every call reloads all files.
		boolean alwaysReload = false;
		
		// Check if the config is already loaded.
		if (configLoaded && !alwaysReload) {
			return;
		}
		
		synchronized(XpcConfig.class) {
			// Checked again under the lock because another thread may have finished loading while
			// this one waited.
			if (configLoaded && !alwaysReload) {
				return;
			}
			// Specifiers are rebuilt too, so each load creates fresh plugin instances.
			xpcObjectTypes = new Hashtable<String,XpcObject>();
			userTypeList = new Hashtable<String,UserType>();
			dynamicXpcObjectSpecifiers = new Vector<DynamicEntityTypeSpecifier>();
			
			// Get a list of all the files in the config directory
		    int totalFiles = 0;
			Enumeration<NorbelioConfigFile> enumx;

			try {
				enumx = TtConfig.cfgFiles(CONFIG_DIRECTORY_NAME, null, ".xpc");
			} catch (RepositoryException e1) {
				throw new XpcException("Error finding XPC config: " + e1);
			}
			// Files are applied in enumeration order, and a later entityType or userType with the
			// same name replaces an earlier one. Any failing file aborts the load with
			// configLoaded still false, so the next call tries again.
			while (enumx.hasMoreElements()) {
				NorbelioConfigFile file = enumx.nextElement();
				String name = file.getName();
				String path = file.getPath();
				// Read the file into XML
				try {
					FileInputStream is = new FileInputStream(path);
					XData data = new XData(is);
					is.close();

					// Process the configuration from this file
					Document doc = data.getDocument();
					loadConfigFromXml(name, doc.getDocumentElement());
					totalFiles++;
					
				} catch (FileNotFoundException e) {
					throw new XpcException("Fatal Error: Could not read configuration file (" + path + "):\n" + e);
				} catch (IOException e) {
					throw new XpcException("Fatal Error: Could not read configuration file (" + path + "):\n" + e);
				} catch (XDataException e) {
					throw new XpcException("Fatal Error: Corrupt configuration file (" + path + "):\n" + e);
				}
			}

			// If no config files found, there is something wrong
			if (totalFiles == 0) {
				throw new XpcException("Fatal Error: no XPC configuration files found");
			}
			// Set only after every file loaded without error.
			configLoaded = true;
		}
    }


    /**
	 * Create a dynamic entity type specifier from its definition in a config file.
	 * A dynamic entity type specifier is an object that can set up an XPC entity type
	 * definition on demand. It is called when searching for an entity type that is
	 * not defined in the configuration files.
	 * <br/>
	 * The class named in the definition must implement
	 * <a href="#DynamicEntityTypeSpecifier">DynamicEntityTypeSpecifier</a>.
	 * 
	 * @param filename		Name of config file containing this definition (for error messages)
	 * @param element 		Description of the required specifier.
	 */
	private static DynamicEntityTypeSpecifier getDynamicEntityTypeSpecifier(String filename, Element element)
			throws XpcConfigException {

		// Parse the XML
		String className = null;
		// Params default to an empty string when absent; description and any other unknown child
		// elements are ignored.
		String params = "";
		NodeList children = element.getChildNodes();
		for (int k=0; k<children.getLength(); k++) {
			Node child = children.item(k);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				Element elem = (Element) child;
				String name = child.getNodeName();
				
				if (name.equals("class")) {
					className = XData.getText(elem);
				}
				if (name.equals("params")) {
					params = XData.getText(elem);
					
				} else if (name.equals("description")) {
					// Not used
				}
			}
		}
		
		// Make sure we have all the required values
		if (className == null) {
			throw new XpcConfigException("Configuration file contains invalid definition for entityTypeLoader: " + filename);
		}

		// Create an instance of the specified class, and initialise it with the parameters.
		try {
			// The class needs an accessible no-argument constructor; setParams is called once,
			// before the specifier is registered.
			DynamicEntityTypeSpecifier dets = (DynamicEntityTypeSpecifier) Class.forName(className).newInstance();
			dets.setParams(params);
			return dets;

		} catch (ClassNotFoundException e) {
			throw new XpcConfigException("Unknown class: " + className + ": " + filename);
		} catch (InstantiationException e) {
			throw new XpcConfigException("Could not instantiate class: " + className);
		} catch (IllegalAccessException e) {
			throw new XpcConfigException("Illegal Access Exception while creating object (is it public?): " + className + ": " + filename);
		}
	}


	/**
	 * Get XPC entity definition for an entity type supported by this server.
	 * This may be either a static entity definition from a configuration file
	 * (ie. an EntityType), or a dynamic definition loaded by a plugin
	 * (ie an EntityTypeLoader).
	 * 
	 * @param type
	 * @return
	 * @throws EvnoriaException
	 */
	public static XpcObject getXpcObjectType(String type) throws EvnoriaException {
		// Static definitions win over plugins. Plugins are asked in configuration order and the
		// first non-null answer is used; null means no one knows the type.
		checkConfigIsLoaded();

		// The normal case, a definition was specified in the
		// configuration file for this type.
		XpcObject et = xpcObjectTypes.get(type);
		if (et != null) {
			return et;
		}
		
		// Next, look in all the plugins we have
		for (int i=0; i < dynamicXpcObjectSpecifiers.size(); i++) {
			DynamicEntityTypeSpecifier spec = dynamicXpcObjectSpecifiers.elementAt(i);
			et = spec.getEntityType(type);
			if (et != null) {
				return et;
			}
		}
		
		// We don't know anything about this type
		return null;
	}
	
	
	/**
	 * Get an enumeration of all the entity types defined by this XPC server.
	 * 
	 * @return List of entity types.
	 * @throws EvnoriaException
	 */
	public static Enumeration<XpcObject> getXpcObjectTypes() throws EvnoriaException {
		checkConfigIsLoaded();

		// If there are no dynamically loaded entity types, return an enumeration of
		// the ones loaded from the configuration file.
		if (dynamicXpcObjectSpecifiers.size() == 0) {
			// Without plugins, the table's own enumeration is returned directly, without a copy.
			return xpcObjectTypes.elements();
		}
		
		// Add the set from the configuration file
		Vector<XpcObject> newList = new Vector<XpcObject>();
		Enumeration<?> enumx = xpcObjectTypes.elements();
		while (enumx.hasMoreElements()) {
			XpcObject et = (XpcObject) enumx.nextElement();
			newList.addElement(et);
		}
		
		// Now append any that were loaded dynamically
		for (int i=0; i < dynamicXpcObjectSpecifiers.size(); i++) {
			DynamicEntityTypeSpecifier spec = dynamicXpcObjectSpecifiers.elementAt(i);
			enumx = spec.getEntityTypes();
			while (enumx.hasMoreElements()) {
				XpcObject et = (XpcObject) enumx.nextElement();
				newList.addElement(et);
			}
		}

		return newList.elements();
	}

	
	

	/**
	 * Returns null for an unknown user type.
	 */
	public static UserType getUserType(String type) throws XpcException {
		checkConfigIsLoaded();
		return userTypeList.get(type);
	}
	
	/**
	 * Get an enumeration of all the user types defined by this XPC server.
	 * 
	 * @return List of userTypes.
	 * @throws XpcException
	 */
	public static Enumeration<UserType> getUserTypes() throws XpcException {
		checkConfigIsLoaded();
		return userTypeList.elements();
	}

	/**
	 * Load an XPC configuration file.
	 * 
	 * @param filename		Name of the config file.
	 * @param element		The XML config file.
	 */
	private static void loadConfigFromXml(String filename, Element element) throws XpcConfigException {
		// The root must be xpcConfig, and any unknown top-level element fails the whole load.
		if (!element.getNodeName().equals("xpcConfig")) {
			throw new XpcConfigException("Configuration file should start with <xpcConfig>: " + filename);
		}
		
		// Process each top-level element
		NodeList children = element.getChildNodes();
		for (int k=0; k<children.getLength(); k++) {
			Node child = children.item(k);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				String name = child.getNodeName();
				if (name.equals("entityType")) {
					XpcObject et = new XdbEntityType((Element) child);
					xpcObjectTypes.put(et.getType(), et);
				} else if (name.equals("entityTypeSpecifier")) {
					DynamicEntityTypeSpecifier spec = getDynamicEntityTypeSpecifier(filename, (Element) child);
					dynamicXpcObjectSpecifiers.addElement(spec);
				} else if (name.equals("userType")) {
					UserType ut = new UserType((Element) child);
					String userType = ut.getUserType();
					userTypeList.put(userType, ut);
				} else {
					throw new XpcConfigException("Unknown element '" + name + "' in " + filename);
				}
			}
		}
	}


	/**
	 * Flush the configuration held in memory, so it will be reloaded
	 * next time it is required.
	 * 
	 * @throws XpcConfigException
	 */
	public static void reloadConfig() throws XpcConfigException {
		// Only the flag and two tables are reset here; the specifier list is rebuilt by the next
		// load.
		synchronized(XpcConfig.class) {
			xpcObjectTypes = new Hashtable<String,XpcObject>();
			userTypeList = new Hashtable<String,UserType>();
			configLoaded = false;
		}
	}
}
