/*
 * Represents a validator definition kept in its own XML file under the data model directory, named
 * from an optional UIM and the validator name. Getters for the file-backed properties call
 * checkLoaded, which reads the file once and ends in loadProperties and loadFromXml, while the
 * name and uim come from the constructor and make up the file name. writeProperties writes back
 * the same five child elements that loadFromXml reads.
 */
package norbelio.repository;

import com.evnoria.data.XData;
import com.evnoria.xpc.XpcException;

import java.io.PrintWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class DDValidator extends DDSavableAsFile implements Comparable<DDValidator> {
	static Logger logger = LoggerFactory.getLogger(DDValidator.class);

	protected static final String	CONFIG_FILEGROUP 		= "com.norbelio.model";
	protected static final String	DATAMODEL_DIRECTORY		= "dataModel";
	public static final String 		VALIDATOR_FILENAME_PREFIX 		= "validator.";
	
	protected	String				uim;
 	protected	String				name;
 	protected	String				property_type;
 	protected	String				property_useUrl;
 	protected	String				property_javascript;
 	protected	String				property_locator;
	protected	String				property_description;
	
 	private 	TProject		layer;
 	protected 	boolean 		isLoaded			= false;
	
 	
 	/**
 	 * Leaves isLoaded false so the properties are read from the file on first use.
 	 */
 	protected DDValidator(String uim, String name, TProject layer)
 	{
 		this.uim 		= uim;
 		this.name		= name;
 		this.layer 		= layer;
 	}
 	
 	/**
 	 * Only the five properties are filled from the element's children; uim, name and layer are
 	 * left null.
 	 */
 	protected DDValidator(
 			Element node) 
 	throws RepositoryException
 	{
 		loadFromXml(node);
 		
 		isLoaded			= true;
 	}
 	
	/**
	 * pageName is stored as the uim, and isLoaded is set so no file is read for this instance.
	 */
	public DDValidator(String pageName, 
			String name, 
			String type, 
			String useUrl,
			String javascript, 
			String locator, 
			String description)
	throws RepositoryException, XpcException
	{
		this.uim				= pageName;
		this.name				= name;
		this.property_type		= type;
		this.property_useUrl	= useUrl;
		this.property_javascript = javascript;
		this.property_locator			= locator;
		this.property_description		= description;
		
		this.isLoaded = true;
	}
 	
 	public String getUim() {
 		return uim;
 	}
 	
 	public String getName() {
 		return name;
 	}
 	
 	public String getType() 
 	throws RepositoryException
 	{
 		checkLoaded();
 		return property_type;
 	}

 	public String getUseUrl() 
 	throws RepositoryException
 	{
 		checkLoaded();
 		return property_useUrl;
 	}

 	public String getJavascript() 
 	throws RepositoryException 
 	{
 		checkLoaded();
 		return property_javascript;
 	}

 	public String getLocator() 
 	throws RepositoryException
 	{
 		checkLoaded();
 		return property_locator;
 	}

 	public String getDescription() 
 	throws RepositoryException
 	{
 		checkLoaded();
 		return property_description;
 	}

 	
 	// Compare names
 	public int compareTo(DDValidator other) {
 		// Orders by name only, so validators with the same name under different UIMs compare as
 		// equal.
 		return name.compareTo(other.name);
 	}

 	
 	/**
 	 * Same double-checked loading as the UI module: the second test under the lock prevents a
 	 * second read, and isLoaded stays false if loading throws.
 	 */
 	protected void checkLoaded()
 	throws RepositoryException
 	{
 		if (isLoaded) {
 			return;
 		}

 		synchronized(this) {
 			if (isLoaded) {
 				return;
 			}

 			
	 		// The attributes need loading from the file
	 		loadPropertiesFromFile();
	 		isLoaded = true;
 		}
 	}
 	

 	private void loadFromXml(Element node) 
 	throws RepositoryException
 	{
 		this.property_type			= XData.getChildValue(node, "type");
 		this.property_useUrl	 	= XData.getChildValue(node, "useUrl");
 		this.property_javascript	= XData.getChildValue(node, "javascript");
 		this.property_locator		= XData.getChildValue(node, "locator");
 		this.property_description	= XData.getChildValue(node, "description");
 	}
 	
 	
 	
 	public void flushCache() throws XpcException 
 	{
 		isLoaded = false;
 	}


 	
	@Override
	protected String getConfigFilename() {
		// For example, uim "orders" and name "checkZip" give "validator.orders.checkZip.xml",
		// while a null or empty uim gives "validator.checkZip.xml".
		if (uim == null || uim.equals("")) {
			return VALIDATOR_FILENAME_PREFIX + name + ".xml";
		}
		return VALIDATOR_FILENAME_PREFIX + uim + "." + name + ".xml";
	}

	@Override
	protected String getConfigDirectory() {
		return DATAMODEL_DIRECTORY;
	}


	@Override
	protected String getConfigGroup() {
		return CONFIG_FILEGROUP;
	}

	/**
	 * uim and name are not written, because the file name carries them.
	 */
	@Override
	protected boolean writeProperties(PrintWriter pw) 
	throws RepositoryException 
	{
		boolean isOutput = false;
		isOutput |= writeXmlHeader(pw);
		isOutput |= writeXml(pw, 0, "<validator>");
		
			isOutput |= writeXmlElement(pw, 1, "type", property_type);
			isOutput |= writeXmlElement(pw, 1, "useUrl", property_useUrl);
			isOutput |= writeXmlElement(pw, 1, "javascript", property_javascript);
			isOutput |= writeXmlElement(pw, 1, "locator", property_locator);
			isOutput |= writeXmlElement(pw, 1, "description", property_description);
			
		isOutput |= writeXml(pw, 0, "</validator>");
		return isOutput;
	}

	@Override
	protected void loadProperties(XData def)
	throws RepositoryException 
	{
		// Load the stuff in the root element
		Element root = def.getRootElement();
		if (root == null) {
			throw new RepositoryException("Error loading definition for " + toString() + ": perhaps wrong Unicode?");
		}
		loadFromXml(root);
	}

 	/**
 	 * Follows getConfigFilename without the prefix and extension, for example "orders.checkZip",
 	 * or just the name when uim is empty.
 	 */
 	public String getId() {
 		if (uim == null || uim.equals("")) {
 			return name;
 		}
 		return uim + "." + name;
 	}
 
 	public String toString() {
 		return "validator[" + name + "]";
 	}

	@Override
	protected boolean useUnicode() {
		return true;
	}

	@Override
	protected TProject getLayer() 
	throws RepositoryException 
	{
		return layer;
	}
	

 	
}
