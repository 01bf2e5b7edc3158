/*
 * Builds one webapp's settings from its configuration node, resolving each named layer to a
 * TProject through the owning NorbeLio's layerHashtable, so that table must already be filled
 * before construction. The settings can be read through getters, changed through some setters, and
 * written back as XML by writeXml using DDSavableAsFile helpers. getDbUrl fills placeholders in
 * the stored URL template from the hostname, port and dbname settings. cfgFilename and the layer
 * accessors depend on the bottom-to-top order built by the constructor. Saving is delegated to the
 * owning NorbeLio, which is assumed to call writeXml for each webapp.
 */
package norbelio.repository;

import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One webapp entry from norbelio.conf. Its project layers are ordered bottom (index 0) to top,
 * and lookups that search them go from the top down.
 */
public class TWebapp implements Comparable<TWebapp> {
	static Logger logger = LoggerFactory.getLogger(TWebapp.class);

	private String property_name = null;
	private String property_mainProject;
	private boolean property_useDataSource = false;
	private String property_jdbcDriver = null;
	private String property_dbUrl = null;
	private String property_username = null;
	private String property_password = null;
	private String property_hostname = null;
	/**
	 * Default kept when the configured port text is not a valid integer.
	 */
	private int property_port = 22221;
	private String property_dbname = null;
	private String property_application = null;
	private String property_dataSource = null;
	/**
	 * Numeric code from dbTypeString2Int, 1 to 6; dbTypeInt2String turns it back into a name when
	 * writing.
	 */
	private int property_dbType = 0;
	private boolean property_verbose = false;
	private boolean property_printTimes = false;
	private String property_loginUrl = null;
	private String property_logoutUrl = null;
	private String property_badLoginUrl = null;
	private String property_timeoutUrl = null;
	private String property_errorUrl = null;
	/**
	 * Name to value pairs read from the config element's children; the constructor replaces this
	 * map with a fresh one.
	 */
	private Map<String,String> configParams = new HashMap<String,String>();

	// The data
	Vector<TProject> projectLayers = new Vector<TProject>();  // 0 is the bottom layer
	private Hashtable<String, String> defaultUserPreferences = new Hashtable<String, String>();
	
	/**
	 * Owning dictionary: it supplies the layer lookup table during construction and performs
	 * saveToFile.
	 */
	private NorbeLio dataDictionary;

	
	public TWebapp(NorbeLio dataDictionary, XNodes node) throws RepositoryException, XDataException {
		this.dataDictionary = dataDictionary;

		// Populate our properties
		
		// Name
		property_name = node.getText("name");
		
		// Get the top level project	
		property_mainProject = node.getText("mainProject");	
		// A missing or empty mainProject ends the whole process with exit status 1 after logging
		// to both the logger and stderr, so no exception reaches the caller.
		if (property_mainProject == null || property_mainProject.equals("")){
			logger.error("Property 'mainProject' is not defined in norbelio.conf for webapp '"+property_name+"'");
			logger.error("It is too dangerous to continue, and the server will now shut down.");
			System.err.println("Property 'mainProject' is not defined in norbelio.conf for webapp '"+property_name+"'");
			System.err.println("It is too dangerous to continue, and the server will now shut down.");
			System.exit(1);
		}
		
		// Application name
		property_application = node.getText("application");
		// An empty application name falls back to the webapp name, so name "shop" with an empty
		// application gives "shop".
		if (property_application.equals("")) {
			property_application = property_name;
		}
		
		// Get the data source properties
		property_useDataSource = node.getText("useDatasource").toUpperCase().startsWith("Y");
		// An unrecognised database type name throws RepositoryException out of the constructor;
		// empty text maps to mysql.
		property_dbType = dbTypeString2Int(node.getText("dbType"));
		property_jdbcDriver = node.getText("jdbcDriver");
		property_dbUrl = node.getText("dbUrl");
		property_username = node.getText("username");
		property_password = node.getText("password");
		property_hostname = node.getText("hostname");
		// Text such as "abc" or an empty value makes parseInt throw NumberFormatException, which
		// is swallowed so 22221 stays.
		try {
			String portStr = node.getText("port");
			property_port = Integer.parseInt(portStr);
		} catch (NumberFormatException nfe){
			// Keep the default port
		}
		property_dbname = node.getText("dbname");
		property_dataSource = node.getText("dataSource");
		property_verbose = node.getText("verbose").toUpperCase().startsWith("Y");
		property_printTimes = node.getText("printTimes").toUpperCase().startsWith("Y");
		property_loginUrl = node.getText("loginUrl");
		property_logoutUrl = node.getText("logoutUrl");
		property_badLoginUrl = node.getText("badLoginUrl");
		property_timeoutUrl = node.getText("timeoutUrl");
		property_errorUrl = node.getText("errorUrl");

		// Get the project layers
		XNodes nodes = node.getNodes("./projectLayer");
		// Each projectLayer child holds a layer name; unknown names are logged and skipped, so the
		// known ones keep their file order from bottom to top.
		while (nodes.next()) {
			String layerName = nodes.getText(".");
			TProject layer = dataDictionary.layerHashtable.get(layerName);
			if (layer == null) {
				logger.error("Ignoring unknown layer "+layerName+" in project " + property_name);
				continue;
			}
			projectLayers.add(layer);
		}
		
		// Get the config parameters
		configParams = new HashMap<String,String>();
		XNodes params = node.getNodes("./config");
		// The child elements of every config block become entries keyed by their tag; a tag that
		// repeats, even across blocks, keeps its last value.
		while (params.next()) {
			XNodes pref = params.getNodes("./*");
			while (pref.next()) {					
				String name = pref.getCurrentNodeTag();
				String value = pref.getText(".");
				configParams.put(name, value);
			}
		}
		
		// Get the default user preferences
		defaultUserPreferences = new Hashtable<String, String>();
		XNodes preferences = node.getNodes("./defaultUserPreferences");
		// Preferences are read the same way as config parameters: one entry per child element, the
		// last duplicate winning.
		while (preferences.next()) {
			XNodes pref = preferences.getNodes("./*");
			while (pref.next()) {					
				String name = pref.getCurrentNodeTag();
				String value = pref.getText(".");
				defaultUserPreferences.put(name, value);
			}
		}
		
	
		// Get the layers
		nodes = node.getNodes("./layer");
		while (nodes.next()) {
			String layerName = nodes.getText(".");
			TProject layer = dataDictionary.layerHashtable.get(layerName);
			if (layer == null) {
				logger.error("Ignoring unknown layer "+layerName+" in project " + property_name);
				continue;
			}
			projectLayers.add(layer);
		}
	}

	
	
	/**
	 * Writes the webapp element at indent level 1, its fields at level 2 and map entries at level
	 * 3, returning true if any helper call reported output. The non-short-circuit |= makes every
	 * write run even after one returns true.
	 */
	protected boolean writeXml(PrintWriter pw) {
		boolean isOutput = false;
		
		isOutput |= DDSavableAsFile.writeXml(pw,1, "<webapp>");
		isOutput |= DDSavableAsFile.writeXmlElement(pw,2, "name", property_name);
		isOutput |= DDSavableAsFile.writeXmlElement(pw,2, "application", property_application);
		isOutput |= DDSavableAsFile.writeXmlElement(pw,2, "useDatasource", property_useDataSource);
		isOutput |= DDSavableAsFile.writeXmlElement(pw,2, "dbType", dbTypeInt2String(property_dbType));
		isOutput |= DDSavableAsFile.writeXmlElement(pw,2, "jdbcDriver", property_jdbcDriver);
		isOutput |= DDSavableAsFile.writeXmlElement(pw,2, "dbUrl", property_dbUrl);
		isOutput |= DDSavableAsFile.writeXmlElement(pw,2, "username", property_username);
		isOutput |= DDSavableAsFile.writeXmlElement(pw,2, "password", property_password);
		isOutput |= DDSavableAsFile.writeXmlElement(pw,2, "hostname", property_hostname);
		isOutput |= DDSavableAsFile.writeXmlElement(pw,2, "port", property_port);
		isOutput |= DDSavableAsFile.writeXmlElement(pw,2, "dbname", property_dbname);
		isOutput |= DDSavableAsFile.writeXmlElement(pw,2, "dataSource", property_dataSource);
		isOutput |= DDSavableAsFile.writeXmlElement(pw,2, "verbose", property_verbose);
		isOutput |= DDSavableAsFile.writeXmlElement(pw,2, "printTimes", property_printTimes);
		isOutput |= DDSavableAsFile.writeXmlElement(pw,2, "loginUrl", property_loginUrl);
		isOutput |= DDSavableAsFile.writeXmlElement(pw,2, "logoutUrl", property_logoutUrl);
		isOutput |= DDSavableAsFile.writeXmlElement(pw,2, "badLoginUrl", property_badLoginUrl);
		isOutput |= DDSavableAsFile.writeXmlElement(pw,2, "timeoutUrl", property_timeoutUrl);
		isOutput |= DDSavableAsFile.writeXmlElement(pw,2, "errorUrl", property_errorUrl);
		isOutput |= DDSavableAsFile.writeXmlElement(pw,2, "mainProject", property_mainProject);
		
		// Every layer is written back as a projectLayer element, bottom first, so a reload
		// rebuilds the same order.
		for (TProject layer: projectLayers) {
			isOutput |= DDSavableAsFile.writeXmlElement(pw,2, "projectLayer", layer.getName());
		}
		
		isOutput |= DDSavableAsFile.writeXml(pw,2, "<config>");
		// HashMap iteration order is unspecified, so config entries may be written in a different
		// order than they were read.
		for (String name : configParams.keySet()) {
			String value = configParams.get(name);
			isOutput |= DDSavableAsFile.writeXmlElement(pw,3, name, value);
		}
		isOutput |= DDSavableAsFile.writeXml(pw,2, "</config>");
		
		isOutput |= DDSavableAsFile.writeXml(pw,2, "<defaultUserPreferences>");
		for (String name : defaultUserPreferences.keySet()) {
			String value = defaultUserPreferences.get(name);
			isOutput |= DDSavableAsFile.writeXmlElement(pw,3, name, value);
		}
		isOutput |= DDSavableAsFile.writeXml(pw,2, "</defaultUserPreferences>");
		
		isOutput |= DDSavableAsFile.writeXml(pw,1, "</webapp>");
		return isOutput;
	}
	


	
	public String getDbname() {
		return property_dbname;
	}

	public void setDbname(String property_dbname) {
		this.property_dbname = property_dbname;
	}

	/**
	 * Returns the raw URL template with its placeholders still in place, which is also the form
	 * writeXml saves.
	 */
	public String getDbUrlProperty() {
		return property_dbUrl;
	}

	public String getDbUrl() {
		String REPLACE_PORT = "[[port]]";
		String REPLACE_HOSTNAME = "[[hostname]]";
		String REPLACE_DBNAME = "[[dbname]]";
		int pos;

		String url = property_dbUrl;
		pos = url.indexOf(REPLACE_PORT);
		if (pos > 0)
			url = url.substring(0, pos) + property_port + url.substring(pos + REPLACE_PORT.length());
		pos = url.indexOf(REPLACE_HOSTNAME);
		if (pos > 0)
			url = url.substring(0, pos) + property_hostname + url.substring(pos + REPLACE_HOSTNAME.length());
		pos = url.indexOf(REPLACE_DBNAME);
		if (pos > 0)
			url = url.substring(0, pos) + property_dbname + url.substring(pos + REPLACE_DBNAME.length());

		return url;
	}
	
	
	public void setDbUrl(String property_dbUrl) {
		this.property_dbUrl = property_dbUrl;
	}



	public String getHostname() {
		return property_hostname;
	}

	public void setHostname(String property_hostname) {
		this.property_hostname = property_hostname;
	}

	public String getJdbcDriver() {
		return property_jdbcDriver;
	}

	public void setJdbcDriver(String property_jdbcDriver) {
		this.property_jdbcDriver = property_jdbcDriver;
	}

	public String getName() {
		return property_name;
	}

	public String getMainProject() {
		return property_mainProject;
	}
	
	public String getApplication() {
		return property_application;
	}

	public String getPassword() {
		return property_password;
	}

	public void setPassword(String property_password) {
		this.property_password = property_password;
	}

	public int getPort() {
		return property_port;
	}

	public void setPort(int property_port) {
		this.property_port = property_port;
	}

	public String getUsername() {
		return property_username;
	}

	public void setUsername(String property_username) {
		this.property_username = property_username;
	}

	/**
	 * Saves the whole dictionary, not only this webapp.
	 */
	public void saveToFile() throws RepositoryException {
		dataDictionary.saveToFile();
		
	}

	public String getDataSource() {
		return property_dataSource;
	}
	public void setDataSource(String property_dataSource) {
		this.property_dataSource = property_dataSource;
	}
	
	public int getDbType() {
		return property_dbType;
	}
	public void setDbType(int dbType) {
		this.property_dbType = dbType;
	}

	public boolean getPrintTimes() {
		return property_printTimes;
	}

	public void setPrintTimes(boolean property_printTimes) {
		this.property_printTimes = property_printTimes;
	}

	public String getLoginUrl() {
		return property_loginUrl;
	}

	public String getLogoutUrl() {
		return property_logoutUrl;
	}

	public String getBadloginUrl() {
		return property_badLoginUrl;
	}

	public String getTimeoutUrl() {
		return property_timeoutUrl;
	}

	public String getErrorUrl() {
		return property_errorUrl;
	}


	public boolean getUseDataSource() {
		return property_useDataSource;
	}

	public void setUseDataSource(boolean property_useDataSource) {
		this.property_useDataSource = property_useDataSource;
	}

	public boolean getVerbose() {
		return property_verbose;
	}

	public void setVerbose(boolean property_verbose) {
		this.property_verbose = property_verbose;
	}

	/**
	 * Inverse of dbTypeString2Int; any other number, including the initial 0, gives "mysql".
	 */
	public static String dbTypeInt2String(int dbType){
		if (dbType == 1)
			return "mysql";
		
		if (dbType == 2)
			return "oracle";
		
		if (dbType == 3)
			return "db2";
		
		if (dbType == 4)
			return "sqlSvr";
		
		if (dbType == 5)
			return "informix";
		
		if (dbType == 6)
			return "ingres";
		
		return "mysql";
	}
	
	/**
	 * Matching is exact and case-sensitive, so "Oracle" throws while "oracle" gives 2; null and
	 * empty text both give 1 for mysql.
	 */
	public static int dbTypeString2Int(String type)
			throws RepositoryException {
		if ((type == null) || (type.equals("")) || type.equals("mysql")) {
			return 1;
		}
		
		if (type.equals("oracle")) {
			return 2;
		}
		if (type.equals("db2")) {
			return 3;
		}
		if (type.equals("sqlSvr")) {
			return 4;
		}
		if (type.equals("informix")) {
			return 5;
		}
		if (type.equals("ingres")) {
			return 6;
		}
		throw new RepositoryException("Unknown dbType " + type);
	}



	
	// ---------- Project management ----------

	
	public Iterable<TProject> getProjectLayers() {
		return projectLayers;
	}
	
	/**
	 * An out-of-range index gives null rather than an exception.
	 */
	public TProject getProjectLayer(int index) {
		if (index < 0 || index >= projectLayers.size())
			return null;
		return projectLayers.elementAt(index);
	}
	
	public int numProjectLayers(){
		return projectLayers.size();
	}
	
	/**
	 * Compares by identity, not equals, and returns -1 when the layer is not in this webapp.
	 */
	public int getProjectLayerIndex(TProject layer) {
		int i = 0;
		for (TProject tmp: projectLayers) {
			if (tmp == layer)
				return i;
			++i;
		}
		return -1;
		
	}


	/**
	 * Index 0 is the bottom layer; null when no layers were resolved.
	 */
	public TProject getBottomLayer() {
		if (projectLayers.size() < 1)
			return null;
		return projectLayers.elementAt(0);
	}
	
	/**
	 * The last index is the top layer, for example index 2 of three layers; null when the list is
	 * empty.
	 */
	public TProject getTopLayer() {
		int num = projectLayers.size();
		if (num < 1)
			return null;
		return projectLayers.elementAt(num-1);
	}


	// ---------- Default Preferences ----------

	
	public Iterable<String> getDefaultUserPreferenceNames() throws RepositoryException {
		// Returns the map's live key set view, not a copy.
		return defaultUserPreferences.keySet();
	}
	
	public String getDefaultUserPreferenceValue(String name) throws RepositoryException {
		return defaultUserPreferences.get(name);
	}

	
	// ---------- Configuration Parameters ----------


	public Set<String> getConfigParameters() {
		return configParams.keySet();
	}

	public String getConfigParameter(String name) {
		return configParams.get(name);
	}
	
		
	// ---------- Misc ----------
	

	@Override
	public String toString() {
		return "project[" + property_name + "]";
	}

	@Override
	public int compareTo(TWebapp other) {
		// Orders webapps by name ignoring case through upper-casing, so "alpha" sorts before
		// "Beta".
		return this.property_name.toUpperCase().compareTo(
				other.property_name.toUpperCase());
	}
	
	/**
	 * If the passed filename exists in any layer of the project, this
	 * function returns the path of the highest level occurence.
	 * 
	 * If the passed filename does not exist in any layer, null is returned.
	 * 
	 * @param subDirectory
	 * @param filename
	 * @return the path of the file in the highest layer containing it, or null
	 * @throws RepositoryException
	 */
	public String cfgFilename(String subDirectory, String filename)	throws RepositoryException {
		
		// Work down through the layers.
		int num = this.numProjectLayers();
		// Starts from the top layer, for example index 2 of three, and goes down to index 0. A
		// layer may return a path that does not exist on disk, so each path is checked with
		// File.exists before it is accepted.
		for (int i = num - 1; i >= 0; i--) {
			TProject layer = this.getProjectLayer(i);
			String path = layer.configFilename(subDirectory, filename, false);
			if (path != null) {
				File file = new File(path);
				if (file.exists())
					return path;
			}
		}
		return null;	
	}
}
