package norbelio.repository;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;
import com.norbelio.filemap.DirectoryFileGroup;
import com.norbelio.filemap.IFileGroupAdaptor;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.misc.REntity;

/**
 * The data dictionary. Its settings come from $NORBELIO_HOME/conf/norbelio.conf, which lists the
 * projects (layers), the webapps and the workbench users. The data (entities, UI modules, menus,
 * menu options, strings, ...) comes from the layers of the current webapp; lookups search them
 * from the top layer down, so a higher layer overrides a lower one, and new objects are written
 * to the top layer.
 *
 * The one instance is held by DataDictionarySingleton and is loaded on first use. The static
 * methods are the API used everywhere else.
 */
public class NorbeLio extends DDSavableAsFile {
	private static Logger logger = LoggerFactory.getLogger(NorbeLio.class);

	/**
	 * The system property (and web.xml env-entry) naming the configuration home.
	 */
	public static final String NORBELIO_HOME = "NORBELIO_HOME";

	/**
	 * The file group of the configuration home.
	 */
	public static final String HOME_FILE_GROUP = "com.norbelio.home";

	private static final String CONF_DIRECTORY = "conf";
	private static final String CONF_FILENAME = "norbelio.conf";
	private static final String DEFAULT_DEVEL_DIR = "devel";
	private static final String DEFAULT_DEVELOPMENT_MODE = "production";

	/**
	 * The permission mode used when an attribute names none.
	 */
	private static final String DEFAULT_PERMISSION_MODE = "always";
	/**
	 * Plug-ins must live in PermissionPlugin_always's package: mode "x" becomes that package name
	 * plus ".PermissionPlugin_x".
	 */
	private static final String PERMISSION_PLUGIN_PREFIX = PermissionPlugin_always.class.getPackage().getName() + ".PermissionPlugin_";

	// Global settings, from the root of norbelio.conf
	private String property_develDir = "";
	private String property_webappsDir = "";
	private String property_pluginConfigDir = "";
	private String property_developmentMode = "";
	private String property_fsaLookAndFeel = "";
	private boolean property_footprintDebugMessages = false;
	private String property_currentWebapp = "";

	/**
	 * The projects (layers) of norbelio.conf, keyed by name, in file order. TWebapp looks its
	 * layers up here, so the projects are loaded before the webapps.
	 */
	Map<String, TProject> layerHashtable = new LinkedHashMap<String, TProject>();
	private Map<String, TWebapp> webappHashtable = new LinkedHashMap<String, TWebapp>();
	private Map<String, DDFsaUser> userHashtable = new LinkedHashMap<String, DDFsaUser>();

	private Hashtable<String, DDSectionType> sectionTypeHashtable = new Hashtable<String, DDSectionType>();

	/**
	 * loaded is set only after a successful load; loading is true while load() runs, so a nested
	 * call does not start another load.
	 */
	private boolean loaded = false;
	private boolean loading = false;
	/**
	 * The NORBELIO_HOME of the last successful load; a different value makes the next call load
	 * again.
	 */
	private String loadedHome = null;

	/**
	 * Static, so these survive reloads and are shared by every instance.
	 */
	private static long versionNumber = 0;
	private static String currentParcProject = null;


	public NorbeLio() {
	}


	// ---------------------------------------------------------------- loading

	/**
	 * The loaded data dictionary. The first call reads norbelio.conf and the layers (again after
	 * NORBELIO_HOME has changed). A call made while that load is running (from the layer code, on
	 * the same thread) gets the dictionary as loaded so far.
	 */
	private static NorbeLio dd() throws RepositoryException {
		NorbeLio dd = DataDictionarySingleton.getDataDictionary();
		// checkLoaded is synchronized, so other threads wait here until a running load has
		// finished.
		dd.checkLoaded(false);
		return dd;
	}

	/**
	 * As dd(), for the methods that throw no checked exception. A failed load is logged.
	 */
	private static NorbeLio ddNoException() {
		// On failure the dictionary is returned anyway, as far as it got loaded.
		NorbeLio dd = DataDictionarySingleton.getDataDictionary();
		try {
			dd.checkLoaded(false);
		} catch (RepositoryException e) {
			logger.error("Cannot load the data dictionary: " + e);
		}
		return dd;
	}

	/**
	 * Loads the dictionary if it is not loaded, or was loaded from another NORBELIO_HOME, or if
	 * reload is true. If loading fails after a successful load from the same home, the
	 * dictionary loaded before stays in use.
	 */
	private synchronized void checkLoaded(boolean reload) throws RepositoryException {
		// The monitor is reentrant, so a nested call from the layer code on the loading thread
		// reaches here and gets the half-loaded dictionary.
		if (loading) {
			return;
		}
		String home = System.getProperty(NORBELIO_HOME);
		// With NORBELIO_HOME unset this never matches, so every call tries to load and fails in
		// getHomeDir.
		if (!reload && loaded && home != null && home.equals(loadedHome)) {
			return;
		}
		// What was loaded before stays in use if the new load fails
		boolean wasLoaded = loaded && home != null && home.equals(loadedHome);
		// load() clears these fields first, so they are kept here to put back if it fails.
		String[] settings = { property_develDir, property_webappsDir, property_pluginConfigDir,
				property_developmentMode, property_fsaLookAndFeel, property_currentWebapp };
		boolean footprintDebugMessages = property_footprintDebugMessages;
		Map<String, TProject> layers = layerHashtable;
		Map<String, TWebapp> webapps = webappHashtable;
		Map<String, DDFsaUser> users = userHashtable;
		Hashtable<String, DDSectionType> sectionTypes = sectionTypeHashtable;

		loaded = false;
		loading = true;
		try {
			load();
			loaded = true;
			loadedHome = home;
		} catch (RepositoryException e) {
			// A failed first load, or one after a change of home, leaves the dictionary as load()
			// left it with loaded false, so the next call tries again.
			if (wasLoaded) {
				logger.error("Reload failed, keeping the data dictionary loaded before: " + e);
				property_develDir = settings[0];
				property_webappsDir = settings[1];
				property_pluginConfigDir = settings[2];
				property_developmentMode = settings[3];
				property_fsaLookAndFeel = settings[4];
				property_currentWebapp = settings[5];
				property_footprintDebugMessages = footprintDebugMessages;
				layerHashtable = layers;
				webappHashtable = webapps;
				userHashtable = users;
				sectionTypeHashtable = sectionTypes;
				loaded = true;
			}
			throw e;
		} finally {
			loading = false;
		}
	}

	/**
	 * Reads norbelio.conf, then loads every layer.
	 */
	private void load() throws RepositoryException {
		// Cleared first so a reload never mixes objects from the old and new configuration.
		property_develDir = "";
		property_webappsDir = "";
		property_pluginConfigDir = "";
		property_developmentMode = "";
		property_fsaLookAndFeel = "";
		property_footprintDebugMessages = false;
		property_currentWebapp = "";
		layerHashtable = new LinkedHashMap<String, TProject>();
		webappHashtable = new LinkedHashMap<String, TWebapp>();
		userHashtable = new LinkedHashMap<String, DDFsaUser>();
		sectionTypeHashtable = new Hashtable<String, DDSectionType>();

		// Checked here because loadPropertiesFromFile treats a missing file as no error and would
		// leave an empty dictionary.
		String path = getConfigPath(false);
		if (!new File(path).isFile()) {
			throw new RepositoryException("Cannot find " + path);
		}
		logger.info("Loading data dictionary from " + path);
		loadPropertiesFromFile();

		// Layers are loaded only after the whole of norbelio.conf has been read.
		for (TProject layer : layerHashtable.values()) {
			try {
				layer.checkLoaded();
			} catch (RepositoryException e) {
				// The layer has been emptied; the other layers are still usable.
				logger.error("Layer " + layer.getName() + " not loaded: " + e);
			}
		}
		TWebapp webapp = getCurrentWebapp();
		logger.info("Data dictionary loaded: " + layerHashtable.size() + " layers, "
				+ webappHashtable.size() + " webapps, " + userHashtable.size() + " users; current webapp "
				+ ((webapp == null) ? "(none)" : webapp.getName() + " " + webapp.getProjectLayers()));
	}

	@Override
	protected void loadProperties(XData def) throws RepositoryException {
		try {
			def.checkParsed();
			// A missing element leaves the setting null; the getters treat null like empty, and
			// writeProperties skips it.
			property_develDir = stringFromXml(def.getRootElement(), "develDir");
			property_webappsDir = stringFromXml(def.getRootElement(), "webappsDir");
			property_pluginConfigDir = stringFromXml(def.getRootElement(), "pluginConfigDir");
			property_developmentMode = stringFromXml(def.getRootElement(), "developmentMode");
			property_fsaLookAndFeel = stringFromXml(def.getRootElement(), "fsaLookAndFeel");
			property_footprintDebugMessages = booleanFromXml(def.getRootElement(), "footprintDebugMessages");
			property_currentWebapp = stringFromXml(def.getRootElement(), "currentWebapp");

			// Projects first, since TWebapp looks its layers up in layerHashtable. A repeated name
			// replaces the earlier entry but keeps the earlier place.
			XNodes nodes = def.getNodes("/*/project");
			while (nodes.next()) {
				TProject layer = new TProject(this, nodes);
				layerHashtable.put(layer.getName(), layer);
			}
			nodes = def.getNodes("/*/webapp");
			while (nodes.next()) {
				TWebapp webapp = new TWebapp(this, nodes);
				webappHashtable.put(webapp.getName(), webapp);
			}
			nodes = def.getNodes("/*/user");
			while (nodes.next()) {
				DDFsaUser user = new DDFsaUser(this, nodes);
				userHashtable.put(user.getName(), user);
			}
		} catch (XDataException e) {
			throw new RepositoryException("Corrupt " + CONF_FILENAME + ": " + e);
		}
	}

	/**
	 * Forgets everything loaded and reads norbelio.conf and the layers again. If that fails, the
	 * dictionary loaded before stays in use, and the error is thrown.
	 */
	public static void flushCache() throws RepositoryException {
		NorbeLio dd = DataDictionarySingleton.getDataDictionary();
		logger.info("Flushing the data dictionary");
		// reload true forces a load even from the same home; on failure checkLoaded puts the
		// previous dictionary back before rethrowing.
		dd.checkLoaded(true);
	}

	/**
	 * Loads the configuration (norbelio.conf and the layers), if not already loaded. Errors are
	 * logged.
	 */
	public static void getFilemap() {
		ddNoException();
	}

	/**
	 * The files of a group. The group "com.norbelio.home" is the NORBELIO_HOME directory.
	 */
	public static IFileGroupAdaptor getFileGroup(String groupName) throws IOException {
		// Only the home group is known here; any other name gives an IOException.
		if (!HOME_FILE_GROUP.equals(groupName)) {
			throw new IOException("Unknown file group " + groupName);
		}
		String home = System.getProperty(NORBELIO_HOME);
		if (home == null || home.equals("")) {
			throw new IOException(NORBELIO_HOME + " is not set");
		}
		return new DirectoryFileGroup(new File(home).getAbsoluteFile());
	}

	/**
	 * The NORBELIO_HOME directory, from the system property of that name. A relative path is taken
	 * from the working directory.
	 */
	private static String getHomeDir() throws RepositoryException {
		String home = System.getProperty(NORBELIO_HOME);
		if (home == null || home.equals("")) {
			throw new RepositoryException(NORBELIO_HOME + " is not set");
		}
		return new File(home).getAbsolutePath();
	}

	/**
	 * A directory setting: empty gives the default under NORBELIO_HOME, a relative path is taken
	 * from NORBELIO_HOME.
	 */
	private static String homeRelative(String value, String defaultValue) throws RepositoryException {
		if (value == null || value.equals("")) {
			if (defaultValue == null) {
				// A null default makes the setting optional: unset gives null, not a path.
				return null;
			}
			value = defaultValue;
		}
		// E.g. with NORBELIO_HOME at h, "" gives h/devel, "work" gives h/work, and an absolute
		// path stays as it is.
		File file = new File(value);
		if (!file.isAbsolute()) {
			file = new File(getHomeDir(), value);
		}
		return file.getAbsolutePath();
	}


	// ---------------------------------------------------------------- environment

	/**
	 * The webapp named by currentWebapp in norbelio.conf, or the first webapp listed.
	 */
	public static TWebapp getCurrentWebapp() {
		NorbeLio dd = ddNoException();
		synchronized (dd) {
			TWebapp webapp = null;
			// A currentWebapp that names no known webapp falls back to the first one, as if unset.
			if (dd.property_currentWebapp != null && !dd.property_currentWebapp.equals("")) {
				webapp = dd.webappHashtable.get(dd.property_currentWebapp);
			}
			if (webapp == null && !dd.webappHashtable.isEmpty()) {
				// LinkedHashMap, so this is the first webapp listed in norbelio.conf. Null only
				// when there are no webapps.
				webapp = dd.webappHashtable.values().iterator().next();
			}
			return webapp;
		}
	}

	/**
	 * A project (layer) by name, or null.
	 */
	public static TProject getLayer(String name) throws RepositoryException {
		NorbeLio dd = dd();
		synchronized (dd) {
			return dd.layerHashtable.get(name);
		}
	}

	/**
	 * The base of relative layer paths: develDir in norbelio.conf, by default $NORBELIO_HOME/devel.
	 */
	public static String getDevelDir() throws RepositoryException {
		return homeRelative(dd().property_develDir, DEFAULT_DEVEL_DIR);
	}

	/**
	 * pluginConfigDir in norbelio.conf, or null if it is not defined.
	 */
	public static String getPluginConfigDir() throws RepositoryException {
		return homeRelative(dd().property_pluginConfigDir, null);
	}

	/**
	 * developmentMode in norbelio.conf ("core", "custom" or "production"; "production" if unset).
	 */
	public static String getDevelopmentMode() {
		String mode = ddNoException().property_developmentMode;
		if (mode == null || mode.equals("")) {
			return DEFAULT_DEVELOPMENT_MODE;
		}
		return mode;
	}

	/**
	 * fsaLookAndFeel in norbelio.conf: the workbench style directory, or null for the old look.
	 */
	public static String getFsaLookAndFeel() {
		String style = ddNoException().property_fsaLookAndFeel;
		if (style == null || style.equals("")) {
			return null;
		}
		return style;
	}

	public static boolean getFootprintDebugMessages() {
		return ddNoException().property_footprintDebugMessages;
	}

	public static String getCurrentParcProject() {
		// Not reset by a reload, and not synchronized.
		return currentParcProject;
	}

	public static void setCurrentParcProject(String project) {
		currentParcProject = project;
	}

	/**
	 * A number that grows with every call, used to tell versions of objects apart.
	 */
	public static synchronized long nextVersionNumber() {
		// Static synchronized locks the class, not the dictionary instance. Starts at 1 and is
		// never reset, not even by a reload.
		return ++versionNumber;
	}

	/**
	 * The layers of the current webapp, bottom first. Empty when there is no webapp.
	 */
	private static Vector<TProject> layers() throws RepositoryException {
		// Makes sure the dictionary is loaded and lets a load error through, unlike
		// getCurrentWebapp, which only logs it.
		dd();
		Vector<TProject> list = new Vector<TProject>();
		TWebapp webapp = getCurrentWebapp();
		if (webapp != null) {
			for (TProject layer : webapp.getProjectLayers()) {
				list.add(layer);
			}
		}
		return list;
	}


	// ---------------------------------------------------------------- entities

	/**
	 * The entity from the highest layer that has it, or null.
	 */
	public static DDEntity findEntity(String scopeType, String scope, String name) throws RepositoryException {
		Vector<TProject> layers = layers();
		// layers() is bottom first, so counting down searches the highest layer first.
		for (int i = layers.size() - 1; i >= 0; i--) {
			DDEntity entity = layers.elementAt(i).findEntity(scopeType, scope, name);
			if (entity != null) {
				return entity;
			}
		}
		return null;
	}

	public static DDEntity findEntity(String scope, EntityType type, String name) throws RepositoryException {
		if (type == null) {
			return null;
		}
		return findEntity(type.getCode(), scope, name);
	}

	public static DDEntity findEntity(REntity entity) throws RepositoryException {
		return findEntity(entity.getScope(), entity.getType(), entity.getName());
	}

	/**
	 * The entity from the highest layer below the named layer, or null. Used for inheritance and
	 * joins.
	 */
	public static DDEntity findEntity(String scopeType, String scope, String name, String belowLayerName) throws RepositoryException {
		Vector<TProject> layers = layers();
		// E.g. layers core, app, custom with belowLayerName custom: app, then core, are searched.
		// An unknown belowLayerName leaves i at -1, so nothing is searched and the result is null.
		int i = layers.size() - 1;
		for (; i >= 0; i--) {
			if (layers.elementAt(i).getName().equals(belowLayerName)) {
				break;
			}
		}
		for (i--; i >= 0; i--) {
			DDEntity entity = layers.elementAt(i).findEntity(scopeType, scope, name);
			if (entity != null) {
				return entity;
			}
		}
		return null;
	}

	/**
	 * The copy of the entity in the top layer, where changes are saved. If only a lower layer
	 * defines the entity, an empty copy that inherits from it is added to the top layer. Null if
	 * no layer has the entity.
	 */
	public static DDEntity findEditableEntity(String scopeType, String scope, String name) throws RepositoryException {
		DDEntity entity = findEntity(scopeType, scope, name);
		if (entity == null) {
			return null;
		}
		// findEntity found the entity in a layer, so there is a current webapp here.
		TProject topLayer = getCurrentWebapp().getTopLayer();
		if (entity.getLayer() == topLayer) {
			return entity;
		}
		return addEntity(scopeType, scope, name, topLayer);
	}

	public static DDEntity findEntityAndCreateIfNotFound(String scopeType, String scope, String name, TProject layer) throws RepositoryException {
		DDEntity entity = findEntity(scopeType, scope, name);
		if (entity == null) {
			entity = addEntity(scopeType, scope, name, layer);
		}
		return entity;
	}

	/**
	 * As findEntity, but searches the layers as they are, without loading anything.
	 */
	public static DDEntity findEntityButDontCheckLoaded(String scopeType, String scope, String name) throws RepositoryException {
		TWebapp webapp = getCurrentWebapp();
		if (webapp == null) {
			return null;
		}
		for (int i = webapp.numProjectLayers() - 1; i >= 0; i--) {
			DDEntity entity = webapp.getProjectLayer(i).findEntity(scopeType, scope, name);
			if (entity != null) {
				return entity;
			}
		}
		return null;
	}

	/**
	 * The entity of that scope type and scope whose database table name is the given name; if
	 * there is none, the entity with that name.
	 */
	public static DDEntity findEntityWithDBName(String scopeType, String scope, String name) throws RepositoryException {
		// allEntities is keyed by id, so when several entities share the table name the one with
		// the lowest id wins.
		for (DDEntity entity : allEntities().values()) {
			if (entity.getScopeType().equals(scopeType) && entity.getScope().equals(scope)
					&& entity.getTableName().equals(name)) {
				return entity;
			}
		}
		return findEntity(scopeType, scope, name);
	}

	/**
	 * Adds a new entity to the layer. If the layer already has it, that one is returned.
	 */
	public static DDEntity addEntity(String scopeType, String scope, String name, TProject layer) throws RepositoryException {
		DDEntity entity;
		EntityType type = EntityType.getType(scopeType);
		if (type != null) {
			// A scopeType that is an EntityType code goes through the typed overload; any other is
			// passed on as a string.
			entity = layer.addEntity(type, scope, name);
		} else {
			entity = layer.addEntity(scopeType, scope, name);
		}
		// The layer returns null when it already has the entity, so the existing one is looked up.
		if (entity == null) {
			entity = layer.findEntity(scopeType, scope, name);
		}
		return entity;
	}

	/**
	 * Every entity id, with the copy from the highest layer.
	 */
	private static TreeMap<String, DDEntity> allEntities() throws RepositoryException {
		TreeMap<String, DDEntity> map = new TreeMap<String, DDEntity>();
		for (TProject layer : layers()) {
			for (DDEntity entity : layer.getEntities()) {
				// Layers come bottom first, so a higher layer's entity replaces a lower one with
				// the same id.
				map.put(entity.getId(), entity);
			}
		}
		return map;
	}

	public static Enumeration<DDEntity> getEntitiesInAlphabeticOrder() throws RepositoryException {
		Vector<DDEntity> list = new Vector<DDEntity>(allEntities().values());
		// Sorted by DDEntity's own order, not by the id keys of the map.
		Collections.sort(list);
		return list.elements();
	}


	// ---------------------------------------------------------------- UI modules, section types, permissions

	public static DDUiModule findUiModule(String className) throws RepositoryException {
		Vector<TProject> layers = layers();
		for (int i = layers.size() - 1; i >= 0; i--) {
			DDUiModule uim = layers.elementAt(i).getUiModule(className);
			if (uim != null) {
				// Only the module found is loaded; the copies in lower layers are not.
				uim.checkLoaded();
				return uim;
			}
		}
		return null;
	}

	public static Enumeration<DDUiModule> getUiModulesInAlphabeticOrder() throws RepositoryException {
		TreeMap<String, DDUiModule> map = new TreeMap<String, DDUiModule>();
		for (TProject layer : layers()) {
			for (DDUiModule uim : layer.getUiModules()) {
				map.put(uim.getClassName(), uim);
			}
		}
		Vector<DDUiModule> list = new Vector<DDUiModule>(map.values());
		Collections.sort(list);
		return list.elements();
	}

	/**
	 * The section type with this class name, or null if there is no such DDSectionType class.
	 * One instance of each type is kept.
	 */
	public static DDSectionType findSectionType(String className) {
		if (className == null || className.equals("")) {
			return null;
		}
		NorbeLio dd = ddNoException();
		// Hashtable makes each get and put atomic but not the pair, so two threads may each create
		// an instance; the later put wins.
		DDSectionType st = dd.sectionTypeHashtable.get(className);
		if (st == null) {
			// Failures are not cached, so each call with a bad name tries again and logs again.
			try {
				Class<?> cls = Class.forName(className);
				if (!DDSectionType.class.isAssignableFrom(cls)) {
					logger.error("Not a section type: " + className);
					return null;
				}
				// The class needs a public no-argument constructor.
				st = (DDSectionType) cls.newInstance();
				// The cache belongs to the dictionary instance and is emptied on every reload.
				dd.sectionTypeHashtable.put(className, st);
			} catch (ClassNotFoundException e) {
				logger.error("Unknown section type " + className);
			} catch (InstantiationException e) {
				logger.error("Cannot create section type " + className + ": " + e);
			} catch (IllegalAccessException e) {
				logger.error("Cannot create section type " + className + ": " + e);
			}
		}
		return st;
	}

	/**
	 * The permission plug-in for a privilege mode. The modes are declared by the layers'
	 * dataModel/permission.&lt;mode&gt;.xml files, and mode "x" is handled by PermissionPlugin_x.
	 * An empty mode gives PermissionPlugin_always; an undeclared mode gives null.
	 */
	public static DDPermissionPlugin getPermissionPlugin(String privilegeMode) {
		if (privilegeMode == null || privilegeMode.equals("")) {
			privilegeMode = DEFAULT_PERMISSION_MODE;
		}
		try {
			Vector<TProject> layers = layers();
			for (int i = layers.size() - 1; i >= 0; i--) {
				DDPermission permission = layers.elementAt(i).getPermission(privilegeMode);
				if (permission != null) {
					// The highest layer that declares the mode decides, even when its plug-in
					// class is missing and the result is null.
					return permission.getPlugin();
				}
			}
			// Only "always" works without a declaration, with a new instance for each call.
			if (privilegeMode.equals(DEFAULT_PERMISSION_MODE)) {
				return new PermissionPlugin_always();
			}
		} catch (RepositoryException e) {
			logger.error("Cannot find permission plugin for mode " + privilegeMode + ": " + e);
		}
		return null;
	}

	/**
	 * The class name of the plug-in for a permission mode.
	 */
	static String permissionPluginClassName(String mode) {
		return PERMISSION_PLUGIN_PREFIX + mode;
	}


	// ---------------------------------------------------------------- menus

	public static DDMenu findMenu(String name) throws RepositoryException {
		Vector<TProject> layers = layers();
		for (int i = layers.size() - 1; i >= 0; i--) {
			DDMenu menu = layers.elementAt(i).getMenu(name);
			if (menu != null) {
				menu.checkLoaded();
				return menu;
			}
		}
		return null;
	}

	public static DDMenuOption findMenuOption(String name) throws RepositoryException {
		Vector<TProject> layers = layers();
		for (int i = layers.size() - 1; i >= 0; i--) {
			DDMenuOption option = layers.elementAt(i).getMenuOption(name);
			if (option != null) {
				option.checkLoaded();
				return option;
			}
		}
		return null;
	}

	/**
	 * Adds a new menu to the layer and saves it. If the layer already has it, that one is
	 * returned.
	 */
	public static DDMenu addMenu(String name, TProject layer) throws RepositoryException {
		DDMenu menu = layer.addMenu(name);
		if (menu == null) {
			menu = layer.getMenu(name);
		}
		return menu;
	}

	/**
	 * Adds a new menu option to the layer and saves it. If the layer already has it, that one is
	 * returned.
	 */
	public static DDMenuOption addMenuOption(String name, TProject layer) throws RepositoryException {
		DDMenuOption option = layer.addMenuOption(name);
		if (option == null) {
			option = layer.getMenuOption(name);
		}
		return option;
	}

	public static Enumeration<DDMenu> getMenusInAlphabeticOrder() throws RepositoryException {
		TreeMap<String, DDMenu> map = new TreeMap<String, DDMenu>();
		for (TProject layer : layers()) {
			for (DDMenu menu : layer.getMenus()) {
				map.put(menu.getName(), menu);
			}
		}
		Vector<DDMenu> list = new Vector<DDMenu>();
		for (DDMenu menu : map.values()) {
			// Each menu is loaded before it is listed and sorted.
			menu.checkLoaded();
			list.add(menu);
		}
		Collections.sort(list);
		return list.elements();
	}

	public static Enumeration<DDMenuOption> getMenuOptionsInAlphabeticOrder() throws RepositoryException {
		TreeMap<String, DDMenuOption> map = new TreeMap<String, DDMenuOption>();
		for (TProject layer : layers()) {
			for (DDMenuOption option : layer.getMenuOptions()) {
				map.put(option.getName(), option);
			}
		}
		Vector<DDMenuOption> list = new Vector<DDMenuOption>();
		for (DDMenuOption option : map.values()) {
			option.checkLoaded();
			list.add(option);
		}
		Collections.sort(list);
		return list.elements();
	}


	// ---------------------------------------------------------------- strings

	/**
	 * Every string, with the copy from the highest layer.
	 */
	public static Enumeration<DDString> getStringsInAlphabeticOrder() throws RepositoryException {
		TreeMap<String, DDString> map = new TreeMap<String, DDString>();
		for (TProject layer : layers()) {
			for (DDString string : layer.getStrings()) {
				// Keyed by the original text; a higher layer's copy replaces a lower one's.
				map.put(string.getString(), string);
			}
		}
		Vector<DDString> list = new Vector<DDString>(map.values());
		Collections.sort(list);
		return list.elements();
	}

	/**
	 * The languages of the strings files of all layers, sorted.
	 */
	public static Enumeration<String> getLanguages() throws RepositoryException {
		TreeSet<String> set = new TreeSet<String>();
		for (TProject layer : layers()) {
			for (String language : layer.getLanguages()) {
				set.add(language);
			}
		}
		return new Vector<String>(set).elements();
	}

	/**
	 * Rewrites the strings files of every layer of the current webapp.
	 */
	public static void saveAllStringsToFile() throws RepositoryException {
		for (TProject layer : layers()) {
			layer.saveAllStringsToFile();
		}
	}

	/**
	 * The translation of a string into a language, from the highest layer that has the string.
	 * Null if the string has no translation into that language. A string no layer knows is added
	 * to the top layer's new strings, to be translated later.
	 */
	public static String getAltLangString(String original, String language, String sourceFile) throws EvnoriaException {
		Vector<TProject> layers = layers();
		for (int i = layers.size() - 1; i >= 0; i--) {
			DDString string = layers.elementAt(i).getString(original);
			if (string != null) {
				String alternate = string.getAlternate(language);
				// The highest layer with the string decides: an empty translation there gives
				// null, and lower layers are not consulted.
				if (alternate.equals("")) {
					return null;
				}
				return alternate;
			}
		}
		if (!layers.isEmpty()) {
			// lastElement is the top layer, since layers() is bottom first; a null sourceFile is
			// recorded as empty.
			layers.lastElement().addNewStringToXmlFiles(original, (sourceFile == null) ? "" : sourceFile);
		}
		return null;
	}


	// ---------------------------------------------------------------- workbench users

	/**
	 * A workbench user by name, or null.
	 */
	public static DDFsaUser findUser(String name) {
		if (name == null) {
			return null;
		}
		NorbeLio dd = ddNoException();
		synchronized (dd) {
			return dd.userHashtable.get(name);
		}
	}

	/**
	 * Adds a user with no password and no privileges. It is saved with norbelio.conf.
	 */
	public static DDFsaUser addUser(String name) throws RepositoryException {
		NorbeLio dd = dd();
		synchronized (dd) {
			DDFsaUser user = dd.userHashtable.get(name);
			if (user == null) {
				// The new user exists only in memory until norbelio.conf is saved.
				user = new DDFsaUser(name);
				dd.userHashtable.put(name, user);
			}
			return user;
		}
	}


	// ---------------------------------------------------------------- norbelio.conf

	@Override
	protected String getConfigPath(boolean createDirectory) throws RepositoryException {
		File dir = new File(getHomeDir(), CONF_DIRECTORY);
		if (createDirectory && !dir.exists()) {
			// The result of mkdirs is not checked; a failure shows when the file is written.
			dir.mkdirs();
		}
		return new File(dir, CONF_FILENAME).getPath();
	}

	@Override
	protected String getConfigFilename() {
		return CONF_FILENAME;
	}

	@Override
	protected String getConfigDirectory() {
		return CONF_DIRECTORY;
	}

	@Override
	protected String getConfigGroup() {
		return HOME_FILE_GROUP;
	}

	/**
	 * norbelio.conf lives in NORBELIO_HOME, not in a layer.
	 */
	@Override
	protected TProject getLayer() {
		return null;
	}

	@Override
	protected boolean useUnicode() {
		return true;
	}

	/**
	 * Writes norbelio.conf: the global settings, then the projects, webapps and users.
	 */
	@Override
	protected boolean writeProperties(PrintWriter pw) throws RepositoryException {
		boolean isOutput = false;
		// writeXmlHeader and writeXml always return false, so only settings, projects, webapps and
		// users with content make this true.
		isOutput |= writeXmlHeader(pw);
		isOutput |= writeXml(pw, 0, "<norbelio>");
		// Null or empty settings are not written, and read back as null.
		isOutput |= writeXmlElement(pw, 1, "develDir", property_develDir);
		isOutput |= writeXmlElement(pw, 1, "webappsDir", property_webappsDir);
		isOutput |= writeXmlElement(pw, 1, "pluginConfigDir", property_pluginConfigDir);
		isOutput |= writeXmlElement(pw, 1, "developmentMode", property_developmentMode);
		isOutput |= writeXmlElement(pw, 1, "fsaLookAndFeel", property_fsaLookAndFeel);
		isOutput |= writeXmlElement(pw, 1, "footprintDebugMessages", property_footprintDebugMessages);
		isOutput |= writeXmlElement(pw, 1, "currentWebapp", property_currentWebapp);
		for (TProject layer : layerHashtable.values()) {
			isOutput |= layer.writeXml(pw);
		}
		for (TWebapp webapp : webappHashtable.values()) {
			isOutput |= webapp.writeXml(pw);
		}
		for (DDFsaUser user : userHashtable.values()) {
			isOutput |= user.writeXml(pw);
		}
		isOutput |= writeXml(pw, 0, "</norbelio>");
		return isOutput;
	}

	public String toString() {
		return CONF_FILENAME;
	}
}
