package norbelio.repository;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.xpc.XpcException;

import java.io.PrintWriter;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Contains the information about a field type (its description and
 * implementing class name) that we want to expose through our API.
 */
public class DDFieldType extends DDSavableAsFile implements Comparable<DDFieldType>
{
	static Logger logger = LoggerFactory.getLogger(DDFieldType.class);

    /* ----------------------------------------------------------------
     * Private information
     * -----------------------------------------------------------------
     */
	protected static final String CONFIG_FILEGROUP = "com.norbelio.model";
	protected static final String DATAMODEL_DIRECTORY = "dataModel";
	protected static final String FIELD_TYPE_FILENAME_PREFIX = "fieldType.";
    
    
    
    /* ----------------------------------------------------------------
     * Properties of a Data Dictionary Object, which will be persisted to disk.
     * -----------------------------------------------------------------
     */
    protected String name;				// Name of the field type.
    protected String description = "";	// Description of the field type (for the user's benefit)
    protected String className = "";
    protected Vector<String> primitiveTypes = new Vector<String>();

    
    private TProject layer;
    
    /* ----------------------------------------------------------------
     * Private information
     * -----------------------------------------------------------------
     */
    protected boolean isLoaded = false;
    
    /**
     * Construct the object (information is loaded from disk lazily).
     * Private, so that we don't allow anyone to construct one.
     * 
     * @param name
     * @param layer
     * 				The layer we will be saving to.
     */
    private DDFieldType(String name, TProject layer) {
    	this.name = name;
    	this.layer = layer;
    }

	/* ----------------------------------------------------------------
	 * Methods related to lazy caching (only pull this object from disk when needed).
	 * -----------------------------------------------------------------
	 */
    protected void checkLoaded() throws RepositoryException {
    
		// Use double checked locking
		if (isLoaded)
			return;
		// The check outside the lock lets objects that are already loaded skip it. The check
		// inside stops a thread that waited on the monitor from loading the file a second time.
		synchronized(this) {
			// Now we are inside the monitor.
			if (isLoaded) {
				// A thread which was waiting for us has already loaded
				return;
			}
			
			// Load cacheable object attributes
			loadPropertiesFromFile();
			// Set only after loadPropertiesFromFile returns, so a load that throws leaves the
			// object unloaded and the next call retries.
			isLoaded = true;
			return;
		}
	}

	public void flushCache() throws XpcException {
		// Only clears the flag. The next getter or setter rereads the file and discards values set
		// but not yet saved.
		isLoaded = false;
	}

    /* ----------------------------------------------------------------
     * Property getters.
     * -----------------------------------------------------------------
     */
	public String getDescription() {
		// Unlike getClassName, a load failure is swallowed here and shows up as an empty
		// description.
		try {
			checkLoaded();
			// Never returns null, since setDescription accepts null.
			if (description == null)
				return "";
			return description;
		}
		catch (EvnoriaException e) {
			return "";
		}
	}
	public String getClassName() throws EvnoriaException {
		checkLoaded();
		if (className == null)
			return "";
		return className;
	}
	public String getName()
    {
    	return name;
    }

	
    public String toString()
    {
    	return "fieldType[" + name + "]";
    }
    
    /**
     * Used to sort the data dictionary objects
     */
    public int compareTo(DDFieldType o)
    {
    	// Both factories reject a null or empty name before the private constructor runs, so name
    	// is never null here. Ordering is case-sensitive String order.
    	return name.compareTo(o.name);
    }
    
    
    /* ----------------------------------------------------------------
     * Methods related to persistence - saving and loading from disk.
     * -----------------------------------------------------------------
     */

    /**
     * Return the file name that will be used to store this object
     */
    protected String getConfigFilename()
    {
    	// A name of "price" gives "fieldType.price.xml" in the dataModel directory.
    	return FIELD_TYPE_FILENAME_PREFIX + name + ".xml";
    }

    
    
    
    
    /**
     * Return the directory that will be used to store this object
     */
    protected String getConfigDirectory(){
    	return DATAMODEL_DIRECTORY;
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
     * Returns the repository layer referenced by this object.
     */
    public TProject getLayer()
    {
    	return layer;
    }

    
    /**
	 * Set the properties of the object from its XML definition.
	 */
	private void loadFromXml(Element node) throws RepositoryException
	{
       	description = XData.getChildValue(node, "description");
       	className = XData.getChildValue(node, "className");
	}

	/**
     * Write the properties of an object as XML into an output stream.
     */
    protected boolean writeProperties(PrintWriter pw) throws RepositoryException
    {
    	boolean isOutput = false;
		
		/*
		 * Write the root node.
		 */
    	isOutput |= writeXmlHeader(pw);
		isOutput |= writeXml(pw, 0, "<jspHeader>");
		
		/*
		 * Write the rest of the properties.
		 */
		isOutput |= writeXmlElement(pw, 1, "description", description);
		isOutput |= writeXmlElement(pw, 1, "className", className);
		
		/*
		 * Close the root node.
		 */
		isOutput |= writeXml(pw, 0, "</jspHeader>");
		
		// All done
		return isOutput;
    }
    
    /**
     * Load the properties from an XData structure.
     * @param def An XData structure reflecting the DataDictionary configuration of the object
     * @throws RepositoryException
     */
    protected void loadProperties(XData def) throws RepositoryException
    {
    	// Get the XML element for this field type
		Element root = def.getRootElement();
		// A file that yields no root element is rejected instead of quietly keeping the empty
		// defaults.
		if (root == null)
            throw new RepositoryException("Error loading definition for " + this.toString() +
            	": perhaps wrong Unicode?");
		loadFromXml(root);
    }

    
    /**
     * Should this object write it's contents in Unicode?
     */
    protected boolean useUnicode()
    {
    	return false;
    }

    /* ----------------------------------------------------------------
     * Property setters
     * -----------------------------------------------------------------
     */

    /**
	 * @param description The description to set.
	 */
	public void setDescription(String description) { ensureLoaded(); this.description = description; }
	/**
	 * Loading before assigning stops a later lazy load from replacing the new value with the one
	 * on disk. If the load fails it is only logged, and the assignment still happens.
	 */
	public void setClassName(String className) { ensureLoaded(); this.className = className; }

	private void ensureLoaded() {
		try {
			checkLoaded();
		}
		catch (EvnoriaException e) {
			logger.warn("Could not load " + this.toString(), e);
		}
	}
    
	/* ----------------------------------------------------------------
     * Methods related to constructing an object to return through an API method.
     * -----------------------------------------------------------------
     */

    /**
     * Construct an external object for use by the API.
     */
    protected static DDFieldType constructExistingFieldType(String name, TProject layer) throws RepositoryException
    {
    	// The name becomes part of the file name, so an empty name is rejected as well as null.
    	// Nothing is read here; the file is read on first use.
    	if (name == null || name.equals(""))
    		throw new RepositoryException("DDJspHeader.constructExistingFieldType(): name cannot be null");
    	
    	// Construct the object
    	return new DDFieldType(name, layer);
    }
    
    /**
     * The object is marked loaded before saving, so the empty defaults are what gets written and
     * later getters use them instead of reading the file.
     */
    protected static DDFieldType constructNewFieldType(String name, TProject layer) throws RepositoryException
    {
    	if (name == null || name.equals(""))
    		throw new RepositoryException("DDJspHeader.constructNewFieldType(): name cannot be null");
    	
    	// Construct the object
        DDFieldType fieldType = new DDFieldType(name, layer);
    	// Mark it as loaded, since it is new and about to be saved.
    	fieldType.isLoaded = true;
    	
    	// Write the new field type to disk.
    	fieldType.saveToFile();
    	
    	// All done, return the new object.
    	return fieldType;
    }



}
