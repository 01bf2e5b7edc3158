package norbelio.misc;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.misc.AltLang;
import com.evnoria.ui.UiModuleApplicationUrls;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcSecurity;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import norbelio.basic.LoginDirector;
import norbelio.repository.RepositoryException;
import norbelio.repository.TProject;
import norbelio.repository.TWebapp;
import norbelio.repository.NorbeLio;

/**
 * Read configuration files.
 * Several of the functions in this class are deprecated.
 *
 */
public class TtConfig implements UiModuleApplicationUrls, Serializable {
	/**
	 * Changing this breaks deserialization of previously serialized instances.
	 */
	private static final long serialVersionUID = -3071612107168452470L;
	public static final String MOBILE_BAD_LOGIN_URL = "/norbelio/basic/badLogin-mobile.jsp";// Location of Bad Login Page for mobile devices
	private static final String CONTEXT_ROOT_URL = "/ttsvr/"; // Context Root
	public static final String DEFAULT_BAD_LOGIN_URL = "/norbelio/basic/badLogin.jsp";// Location of Bad Login
	public static final String DEFAULT_ERROR_URL = "/norbelio/basic/error.jsp";		// Location of Error Page eg. 500 (Internal Error)
	public static final String DEFAULT_TIMEOUT_URL = "/norbelio/basic/timeout.jsp";	  	// Location of Timeout Page
	/**
	 * Built from LoginDirector's class name, giving
	 * "/servlet/norbelio.basic.LoginDirector?op=login". Renaming or moving that class changes
	 * this URL and LOGOUT_URL.
	 */
	public static final String LOGIN_URL  = "/servlet/" + LoginDirector.class.getName() + "?op=login";		 	// Location of Login
	public static final String LOGOUT_URL = "/servlet/" + LoginDirector.class.getName() + "?op=logout"; 	// Location of Logout
	public static final String MOBILE_TIMEOUT_URL = "/norbelio/basic/timeout-mobile.jsp";
	/**
	 * The same "phinza" literal is written out in jspUserDescription and the URL methods for
	 * session lookups, so it must stay equal to this value.
	 */
	public static final String USER_TYPE = "phinza";	 	// Name used to stored user details and preferences in the session.
	public static final String APPLICATION_CONTEXT_NAME = "phinza";	
	
	// Name of the Phinza scheduler
		private static final String PHINZA_SCHEDULER_NAME = "phinzaScheduler";
	// Credentials of the internal Phinza login user
		private static final String PHINZA_INTERNAL_LOGIN = "itasmInternal";
		private static final String PHINZA_INTERNAL_PASSWORD = "<INTERNAL_PASSWORD>";
	
	// These flags are used to store things in the session, using the NorbelioSession.
	public static final String LANG_COOKIE_NAME = "NORBELIO-LANG";// Same as LANG cookie
	public static final String SKIN_COOKIE_NAME = "NORBELIO-SKIN";// Same as SKIN cookie
	
	public static final String LOGIN_DIRECTOR_FLAG = "fgLoginDirector";
	
	/***************************************************************************
	 * Return the path to a subdirectory of the plugin config directory,
	 * creating it if it does not exist.
	 */
	public static String cfgPluginDirectory(String subDirectory) throws RepositoryException {
		// mkdir creates only the final directory level. The path is returned whether or not
		// creation succeeded.
		String sep = System.getProperty("file.separator");
		String dir = NorbeLio.getPluginConfigDir();
		
		if(dir == null)
			throw new RepositoryException("Plugin config directory not defined properly");

		String path = dir + sep + subDirectory;
		File file = new File(path);
		if(!file.exists())
			file.mkdir(); // Create directory if they do not exist.
		return path;
	}
	
	/***************************************************************************
	 * @deprecated 
	 */
	@Deprecated
	public static String cfgPluginFilename(String subDirectory, String name) throws RepositoryException {
		// Unlike cfgPluginDirectory, an undefined plugin config directory gives null here rather
		// than an exception, and nothing is created.
		String sep = System.getProperty("file.separator");
		String localDir = NorbeLio.getPluginConfigDir();
		if(localDir == null)
			return null;
		return localDir + sep + subDirectory + sep + name;
	}
	
	/***************************************************************************
	 * Return the path to a configuration directory in the top layer.
	 *
	 * @param subDirectory the path for the configuration directory, eg. "conf" or "certificates"
	 * @return the path to the directory
	 */
	public static String cfgLocalDirectory(String subDirectory) throws RepositoryException {
		TWebapp project = NorbeLio.getCurrentWebapp();
		TProject topLayer = project.getTopLayer();
		return topLayer.configDirectory(subDirectory, true);
	}
	
	/***************************************************************************
	 * Return the path to a configuration directory in the bottom layer.
	 *
	 * @param subDirectory the path for the configuration directory, eg. "conf" or "certificates"
	 * @return the path to the directory
	 */
	public static String cfgCoreDirectory(String subDirectory) throws RepositoryException {
		TWebapp project = NorbeLio.getCurrentWebapp();
		TProject bottomLayer = project.getBottomLayer();
		return bottomLayer.configDirectory(subDirectory, true);
	}
	
	/***************************************************************************
	 * Return the full pathname of a configuration file.
	 * This function returns the filename in the top layer of the configuration
	 * directory, even if that file does not exist.
	 *
	 * @param subDirectory the configuration directory, eg "conf"
	 * @param filename the name of this configuration file, eg. "search.conf"
	 * @return the fully qualified name of this configuration file
	 */
	public static String cfgLocalFilename(String subDirectory, String filename) throws RepositoryException {
		TWebapp project = NorbeLio.getCurrentWebapp();
		TProject topLayer = project.getTopLayer();
		return topLayer.configFilename(subDirectory, filename, true);
	}	
	/***************************************************************************
	 * Return the full pathname of a configuration file.
	 * This function returns the filename in the bottom layer of the configuration
	 * directory, even if that file does not exist.
	 *
	 * @param subDirectory the configuration directory, eg "conf"
	 * @param name the name of this configuration file, eg. "search.conf"
	 * @return the fully qualified name of this configuration file
	 * @deprecated Use cfgLocalFilename()
	 */
	@Deprecated
	public static String cfgCoreFilename(String subDirectory, String name) throws RepositoryException {
		return cfgCoreFilename(subDirectory, name, false);
	}

	/***************************************************************************
	 * Return the full pathname of a configuration file.
	 * This function returns the filename in the base layer of the configuration
	 * directory, even if that file does not exist.
	 *
	 * @param subDirectory the configuration directory, eg "conf", relative to the bottom layer
	 * @param filename the name of this configuration file, eg. "search.conf"
	 * @param bCreateDirectory ignored; the directory is always created if it does not exist.
	 * @return the fully qualified name of this configuration file
	 * @deprecated Use cfgLocalFilename() which uses the top layer 
	 */
	@Deprecated
	public static String cfgCoreFilename(String subDirectory, String filename, boolean bCreateDirectory)
			throws RepositoryException {
		TWebapp project = NorbeLio.getCurrentWebapp();
		TProject bottomLayer = project.getBottomLayer();
		return bottomLayer.configFilename(subDirectory, filename, true);
	}
	
	/***************************************************************************
	 * Return the full pathname of a configuration file.
	 * This function returns the filename in the top layer of the configuration
	 * directory, even if that file does not exist.
	 *
	 * @param subDirectory the configuration directory, eg. "conf"
	 * @param filename the name of this configuration file, eg. "search.conf"
	 * @return the fully qualified name of this configuration file
	 */
	@Deprecated
	public static String cfgFilenameForWriting(String subDirectory, String filename) throws RepositoryException {
		return topLayerConfigFilename(subDirectory, filename, true);
	}

	/***************************************************************************
	 * Return pathname of a configuration file in the top layer.
	 *
	 * @param subDirectory the configuration directory, eg. "conf"
	 * @param filename the name of this configuration file, eg. "search.conf"
	 * @param bCreateDirectory true if the directory should be created if it does not exist.
	 * @return the fully qualified name of this configuration file
	 */
	public static String topLayerConfigFilename(String subDirectory, String filename, boolean bCreateDirectory)
			throws RepositoryException {
		TWebapp project = NorbeLio.getCurrentWebapp();
		TProject topLayer = project.getTopLayer();
		return topLayer.configFilename(subDirectory, filename, bCreateDirectory);
	}
	
	/***************************************************************************
	 * Return pathname of a configuration file, in the bottom layer,
	 * regardless of whether the file exists or not.
	 *
	 * @param subDirectory the configuration directory, eg. "conf"
	 * @param filename the name of this configuration file, eg. "search.conf"
	 * @param bCreateDirectory true if the directory should be created if it does not exist.
	 * @return the fully qualified name of this configuration file
	 */
	public static String bottomLayerConfigFilename(String subDirectory, String filename, boolean bCreateDirectory)
			throws RepositoryException {
		TWebapp project = NorbeLio.getCurrentWebapp();
		TProject bottomLayer = project.getBottomLayer();
		return bottomLayer.configFilename(subDirectory, filename, bCreateDirectory);
	}
	
	/***************************************************************************
	 * Return the full pathname of a configuration file.
	 * This function returns the filename in the top-most layer that has
	 * this file.
	 *
	 * @param subDirectory the configuration directory, eg. "conf"
	 * @param filename the name of this configuration file, eg. "search.conf"
	 * @return the fully qualified name of this configuration file, or null if it is not found
	 * @deprecated
	 */
	@Deprecated
	public static String cfgFilename(String subDirectory, String filename) throws RepositoryException {
		
		TWebapp project = NorbeLio.getCurrentWebapp();
		
		//Loop through the layers to find the layer which has that file.
		int num = project.numProjectLayers();
		// Scanning from numProjectLayers() - 1 downward returns the top-most copy. Passing false
		// avoids creating directories in layers that are only being searched.
		for(int i = num-1; i >= 0; i--) {
			TProject layer = project.getProjectLayer(i);
			String path = layer.configFilename(subDirectory, filename, false);
			if(path != null) {
				File file = new File(path);
				if(file.exists())
					return path;
			}			
		}		
		
		// The filename can't be found.
		return null;
	}
	
	/***************************************************************************
	 * Return a configuration file.
	 * This function returns the file in the top-most layer that has
	 * this file.
	 *
	 * @param subDirectory the configuration directory, eg. "conf"
	 * @param filename the name of this configuration file, eg. "search.conf"
	 * @return the configuration file, or null if it is not found
	 */
	public static NorbelioConfigFile findConfigFile(String subDirectory, String filename) throws RepositoryException {
		
		// Refuse filenames that may refer to files outside the configuration directory.
		if(filename.startsWith("..") || filename.indexOf("/../") >= 0)
			return null;
		
		// A null filename throws NullPointerException here, before any layer is searched.
		TWebapp project = NorbeLio.getCurrentWebapp();
		
		//Loop through the layers to find the layer which has that file.
		int numLayers = project.numProjectLayers();
		// Same top-down search as cfgFilename. The result also records the layer in which the file
		// was found.
		for(int i = numLayers-1; i >= 0; i--) {
			TProject layer = project.getProjectLayer(i);
			String path = layer.configFilename(subDirectory, filename, false);
			if(path != null) {
				File file = new File(path);
				if(file.exists())
					return new NorbelioConfigFile(file.getName(), file.getAbsolutePath(), layer);
			}			
		}
		
		// The file can't be found.
		return null;
	}

	
	/***************************************************************************
	 * Return an enumeration of all configuration files in this directory,
	 * across all layers, sorted.
	 * @param subdirectory the name of the directory under the project base, eg. "conf/searchEngine";
	 * @param prefix an optional prefix for the filename, null to get all files.
	 * @param suffix an optional suffix for the filename, null to get all files.
	 * @return an enumeration of NorbelioConfigFile objects.
	 * @throws XpcException
	 * @throws RepositoryException
	 */
	public static Enumeration<NorbelioConfigFile> cfgFiles(String subdirectory, String prefix, String suffix) throws XpcException, RepositoryException
	{
		// First get a hashtable of all the filenames.
		Hashtable<String, NorbelioConfigFile> filenames = new Hashtable<String, NorbelioConfigFile>();
		
		// Layers are visited in getProjectLayers() order, and a later layer overwrites path and
		// layer. Each entry therefore ends up with the last layer holding that name, while
		// setUsedInLayer flags every layer that has it.
		TWebapp project = NorbeLio.getCurrentWebapp();
		int cntLayer = 0;
		int numLayers = project.numProjectLayers();
		for (TProject layer : project.getProjectLayers()) {
			// Only plain files directly in this directory are collected. When both prefix and
			// suffix are given, both must match.
			String path = layer.getAbsolutePath() + File.separator + subdirectory;
			File file = new File(path);
			if (file.canRead() && file.isDirectory()) {
				// Scan this directory for this prefix
				File[] files = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					if (!files[i].isDirectory()) {
						String name = files[i].getName();
						if ((prefix != null && !name.startsWith(prefix))
							|| (suffix != null && !name.endsWith(suffix)))
						{
							// Doesn't match this filename pattern
							continue;
						}
						
						path = files[i].getAbsolutePath();
						NorbelioConfigFile cfgFile = filenames.get(name);
						if (cfgFile == null) {
							// Brand new name. Create and store a config file entry
							cfgFile = new NorbelioConfigFile(name, path, layer, numLayers);
						} else {
							// Update with the details from this layer
							cfgFile.setPath(path);
							cfgFile.setLayer(layer);
						}
						// Mark it as used at this layer
						cfgFile.setUsedInLayer(cntLayer, true);
						filenames.put(name, cfgFile);
					}
				}
			}
			// Incremented even when a layer lacks the directory, so cntLayer always equals the
			// layer's position and the usage flags line up with numLayers.
			++cntLayer;
		}

		// Now move the file names into a vector so we can sort them.
		Vector<NorbelioConfigFile> newList = new Vector<NorbelioConfigFile>();
		// Hashtable enumeration has no defined order, hence the sort, which relies on
		// NorbelioConfigFile's natural ordering. Names found in several layers are already merged
		// into one entry.
		Enumeration<NorbelioConfigFile> enumx = filenames.elements();
		while (enumx.hasMoreElements()) {
			NorbelioConfigFile cfgFile = enumx.nextElement();
			newList.add(cfgFile);
		}
		Collections.sort(newList);
		
		return newList.elements();

	}
	

	/***************************************************************************
	 * Return an enumeration of all configuration files in this directory
	 * of the bottom layer.
	 * @param subdirectory the name of the directory under the project base, eg. "conf/searchEngine";
	 * @param prefix an optional prefix for the filename, null to get all files.
	 * @param suffix an optional suffix for the filename, null to get all files.
	 * @return an enumeration of NorbelioConfigFile objects.
	 * @throws XpcException
	 * @throws RepositoryException
	 * @deprecated Use cfgFiles()
	 */
	@Deprecated
	public static Enumeration<NorbelioConfigFile> cfgCoreFiles(String subdirectory, String prefix, String suffix) throws XpcException, RepositoryException
	{
		TWebapp currentProject = NorbeLio.getCurrentWebapp();
		TProject bottomLayer = currentProject.getBottomLayer();
		return bottomLayer.configFiles(subdirectory, prefix, suffix);
	}

	/***************************************************************************
	 * Return an enumeration of all configuration files in this directory
	 * of the top layer.
	 * @param subdirectory the name of the directory under the project base, eg. "conf/searchEngine";
	 * @param prefix an optional prefix for the filename, null to get all files.
	 * @param suffix an optional suffix for the filename, null to get all files.
	 * @return an enumeration of NorbelioConfigFile objects.
	 * @throws XpcException
	 * @throws RepositoryException
	 * @deprecated Use cfgFiles()
	 */
	@Deprecated
	public static Enumeration<NorbelioConfigFile> cfgLocalFiles(String subdirectory, String prefix, String suffix) throws XpcException, RepositoryException
	{
		TWebapp currentProject = NorbeLio.getCurrentWebapp();
		TProject topLayer = currentProject.getTopLayer();
		return topLayer.configFiles(subdirectory, prefix, suffix);
	}
	
	/**
	 * Reads "imagesPath" from the session data stored under USER_TYPE.
	 */
	public static String jspImagesPath(PageContext pageContext) {
		HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse)pageContext.getResponse();
		return XpcSecurity.getString(req, res, USER_TYPE, "imagesPath");
	}
	
	/***************************************************************************
	 * Return the full URL for a stylesheet, based on the user's skin
	 * preferences, and locale preferences. 
	 *
	 * This function is used for the JSP tag, and for the wrapper.
	 ***************************************************************************/
	public static String styleSheet(HttpServletRequest req, HttpServletResponse res, String filename) {
		//Check the stylesheet configuration for an alternate name.
		String altFilename = StyleSheetsConfig.getAlternateCSS(filename);
		
		// Check the session for a stylesheet path
		String stylesheetPath = XpcSecurity.getString(req, res, USER_TYPE, "stylesheetPath");

		if(stylesheetPath == null) {
			String prefix = "http://";
			if(req.isSecure())
				prefix = "https://";
			String path = prefix + req.getServerName() + ":" + req.getServerPort() + req.getContextPath();
			stylesheetPath = path + "/stylesheet/alloy";
		}
					
		// Combine the stylesheet path with the css name
		return stylesheetPath + "/" + altFilename;
	}
		
	/***************************************************************************
	 * Return the full URL for a stylesheet, based on the user's skin
	 * preferences, and locale preferences. 
	 *
	 * This function is used for the JSP tag, and for the wrapper.
	 * @deprecated
	 ***************************************************************************/
	@Deprecated
	public static String jspStyleSheet(PageContext pageContext, String filename) {
		HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse)pageContext.getResponse();
		return styleSheet(req, res, filename);
	}
	
	public static String jspUserDescription(PageContext pageContext) {
		HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse)pageContext.getResponse();
		
		// Result is "companyName (userName)". A null value from the session appears as the text
		// "null".
		String companyName = "";
		AltLang lang = new AltLang(req, res, "phinza");
		if(lang.useAlternateLanguage()) {
			companyName = XpcSecurity.getString(req, res, "phinza", "companyNameAltLang");
		} else {
			companyName = XpcSecurity.getString(req, res, "phinza", "companyName");
		}
		
		String userName = XpcSecurity.getString(req, res, "phinza", "userName");
		return companyName + " (" + userName + ")";
	}
	
	@Override
	public String getBadLoginUrl(HttpServletRequest req, HttpServletResponse res) {
		// The session lookup comes before the mobile check, so a EvnoriaException gives
		// DEFAULT_BAD_LOGIN_URL even for mobile requests. Otherwise the mobile page goes through
		// getAlternateUrl like the configured one.
		try {
			String badLoginUrl = NorbeLio.getCurrentWebapp().getBadloginUrl();
			
			XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, "phinza");
			
			if(LoginDirector.isMobile(req)){
				return ServletUiModule.getAlternateUrl(security, null, MOBILE_BAD_LOGIN_URL);
			}

			return ServletUiModule.getAlternateUrl(security, null, badLoginUrl);
			
		} catch (EvnoriaException e) {
			return DEFAULT_BAD_LOGIN_URL;
		}
	}
	
	/**
	 * Fixed value, not taken from the request's context path.
	 */
	public static String getContextRoot() {
		return CONTEXT_ROOT_URL;
	}
	
	@Override
	public String getErrorUrl(HttpServletRequest req, HttpServletResponse res) {
		// On a EvnoriaException the fixed DEFAULT_ERROR_URL is used instead of the webapp's
		// configured page.
		try {
			String errorUrl = NorbeLio.getCurrentWebapp().getErrorUrl();
			
			XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, "phinza");
			return ServletUiModule.getAlternateUrl(security, null, errorUrl);
		} catch (EvnoriaException e) {
			return DEFAULT_ERROR_URL;
		}
	}
	
	@Override
	public String getLoginUrl(HttpServletRequest req, HttpServletResponse res) {
		// If session security cannot be obtained, the plain LOGIN_URL is returned without
		// alternate URL mapping.
		try {			
			XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, "phinza");
			return ServletUiModule.getAlternateUrl(security, null, LOGIN_URL);
		} catch (EvnoriaException e) {
			return LOGIN_URL;
		}
	}
	
	@Override
	public String getLogoutUrl(HttpServletRequest req, HttpServletResponse res) {
		try {
			XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, "phinza");
			return ServletUiModule.getAlternateUrl(security, null, LOGOUT_URL);
		} catch (EvnoriaException e) {
			return LOGOUT_URL;
		}
	}
	
	@Override
	public String getTimeoutUrl(HttpServletRequest req, HttpServletResponse res) {
		// Unlike the other URL methods, this does no session lookup, applies no alternate URL
		// mapping and catches nothing. Mobile requests always get MOBILE_TIMEOUT_URL.
		String timeoutUrl = NorbeLio.getCurrentWebapp().getTimeoutUrl();

		if(LoginDirector.isMobile(req)){
			return MOBILE_TIMEOUT_URL;
		}
		
		return timeoutUrl;
	}
	
	@Override
	public String getUserType() {
		return USER_TYPE;
	}
	
	/**
	 *  Name of the scheduler
	 * 
	 * @return the scheduler name
	 */
	public static String getSchedulerName() { return PHINZA_SCHEDULER_NAME; }
	
	/**
	 * Name of the internal phinza login name
	 * 
	 * @return the internal login name
	 */
	public static String getInternalLoginName() { return PHINZA_INTERNAL_LOGIN; }
	
	/**
	 * Password of the internal phinza login name
	 * 
	 * @return the internal login password
	 */
	public static String getInternalLoginPassword() { return PHINZA_INTERNAL_PASSWORD; }
	
	/**
	 * Get version of Phinza from version.conf xml file
	 * 
	 * @return the version, or "unknown" if it cannot be read
	 */
	public static String getVersion() {
		
		//Initialise version
		String version = "unknown";
		
		try {
			//Get file name
			String fileName = TtConfig.cfgFilename("conf", "version.conf");
			// Load the version configuration file
			FileInputStream is = new FileInputStream(fileName);
			XData config = new XData(is);
			is.close();
			config.getDocument();
			
			/* Read version */
			version = config.getText("/*/version"); // Version

		} catch (Exception e) {}
		
		return version;
	}
}
