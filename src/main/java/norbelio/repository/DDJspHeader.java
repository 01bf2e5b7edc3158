package norbelio.repository;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.xpc.XpcException;

import java.io.PrintWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Contains all the information about a template header (typically a
 * common header/footer for all HTML pages) that we want to expose through
 * our API.
 */
public class DDJspHeader extends DDSavableAsFile implements Comparable<DDJspHeader>
{
	static Logger logger = LoggerFactory.getLogger(DDJspHeader.class);

    /* ----------------------------------------------------------------
     * Private information
     * -----------------------------------------------------------------
     */
	protected static final String CONFIG_FILEGROUP = "com.norbelio.model";
	protected static final String DATAMODEL_DIRECTORY = "dataModel";
	protected static final String JSP_HEADER_FILENAME_PREFIX = "jspHeader.";
    
    
    
    /* ----------------------------------------------------------------
     * Properties of a Data Dictionary Object, which will be persisted to disk.
     * -----------------------------------------------------------------
     */
    protected String name;				// Name by which the header will be invoked.
    protected String description = "";	// Description of the header (for the user's benefit)
    protected String url = "";			// URL for the header
    protected String referenceUrl = "";	// Reference URL for the header

    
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
    private DDJspHeader(String name, TProject layer) {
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
		// inside stops a thread that waited on the monitor from reading the file again.
		synchronized(this) {
			// Now we are inside the monitor.
			if (isLoaded) {
				// A thread which was waiting for us has already loaded
				return;
			}
			
			// Load cacheable object attributes
			loadPropertiesFromFile();
			// Set only after loadPropertiesFromFile returns, so a load that throws leaves the
			// object unloaded and the next getter retries.
			isLoaded = true;
			return;
		}
	}

	public void flushCache() throws XpcException {
		// Only clears the flag. The next getter rereads the file, dropping values set but not yet
		// saved.
		isLoaded = false;
	}

    /* ----------------------------------------------------------------
     * Property getters.
     * -----------------------------------------------------------------
     */
	public String getDescription() throws EvnoriaException {
		// The getters load on first use and pass a load failure on to the caller instead of hiding
		// it.
		checkLoaded();
		// This getter and the next two turn null into an empty string, since the setters accept
		// null.
		if (description == null)
			return "";
		return description;
	}
	public String getUrl() throws EvnoriaException {
		checkLoaded();
		if (url == null)
			return "";
		return url;
	}
	public String getReferenceUrl() throws EvnoriaException {
		checkLoaded();
		if (referenceUrl == null)
			return "";
		return referenceUrl;
	}
	public String getName()
    {
    	return name;
    }

	
    public String toString()
    {
    	return "jspHeader[" + name + "]";
    }
    
    /**
     * Used to sort the data dictionary objects
     */
    public int compareTo(DDJspHeader o)
    {
    	// Both factories reject a null or empty name, so name is never null here. Ordering is
    	// case-sensitive.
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
    	// A name of "main" gives "jspHeader.main.xml" in the dataModel directory.
    	return JSP_HEADER_FILENAME_PREFIX + name + ".xml";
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
     * Return the directory that will be used to store this object
     */
    protected String getConfigDirectory(){
    	return DATAMODEL_DIRECTORY;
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
       	// Each child element name must match the one written in writeProperties; renaming one
       	// means renaming the other.
       	description = XData.getChildValue(node, "description");
       	url = XData.getChildValue(node, "url");
       	referenceUrl = XData.getChildValue(node, "referenceUrl");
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
		isOutput |= writeXmlElement(pw, 1, "url", url);
		isOutput |= writeXmlElement(pw, 1, "referenceUrl", referenceUrl);
		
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
    	// Get the XML element for this JSP header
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
	public void setDescription(String description) { this.description = description; }
	public void setUrl(String url) { this.url = url; }
	public void setReferenceUrl(String referenceUrl) { this.referenceUrl = referenceUrl; }
    
	/* ----------------------------------------------------------------
     * Methods related to constructing an object to return through an API method.
     * -----------------------------------------------------------------
     */

    /**
     * Construct an external object for use by the API.
     */
    protected static DDJspHeader constructExistingJspHeader(String name, TProject layer) throws RepositoryException
    {
    	// The name becomes part of the file name, so an empty name is rejected as well as null.
    	// Nothing is read here; the file is read on the first getter call.
    	if (name == null || name.equals(""))
    		throw new RepositoryException("DDJspHeader.constructExistingJspHeader(): name cannot be null");
    	
    	// Construct the object
    	return new DDJspHeader(name, layer);
    }
    
    /**
     * The object is marked loaded before saving, so the empty defaults are what gets written and
     * later getters use them instead of reading the file.
     */
    protected static DDJspHeader constructNewJspHeader(String name, TProject layer) throws RepositoryException
    {
    	if (name == null || name.equals(""))
    		throw new RepositoryException("DDJspHeader.constructNewJspHeader(): name cannot be null");
    	
    	// Construct the object
        DDJspHeader jspHeader = new DDJspHeader(name, layer);
    	// Mark it as loaded, since it is new and about to be saved.
    	jspHeader.isLoaded = true;
    	
    	// Write the new header to disk.
    	jspHeader.saveToFile();
    	
    	// All done, return the new object.
    	return jspHeader;
    }



}
