/*
 * Models one repository entity, identified by scope type, scope and name within a project layer,
 * together with its properties, attributes and joins. Loading is lazy and runs in two passes
 * tracked by initStatus. Pass one reads the entity's XML definition through the inherited file
 * loader and the loadProperties override. Pass two either builds proxy attributes from the joins
 * or, when there are none, links each attribute to the matching entity found by
 * NorbeLio.findEntity. Description lookups build XPC request XML, run it through
 * ServletUiModule.staticXpc, and cache the results per session-variable key when the cache
 * property is set; writeProperties turns the entity back into XML for saving.
 */
package norbelio.repository;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;
import com.evnoria.misc.AltLang;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.misc.ServletUiModule;

/**
 * Equality and ordering use scopeType, scope and name only, so entities with the same id in
 * different layers compare equal.
 */
public class DDEntity extends DDSavableAsFile implements Comparable<DDEntity>, Serializable {
	static private Logger logger = LoggerFactory.getLogger(DDEntity.class);

	private static final long serialVersionUID = -6470224964609302256L;
	
	
	/**
	 * Holds the code string of the scope type; it is the first part of the colon-separated id and
	 * is compared with ARCHETYPE_DESCRIPTION in several methods.
	 */
	private String scopeType;
	private String scope;
	private String name;
	/**
	 * The name of this layer is passed to NorbeLio.findEntity in pass two, and it prefixes
	 * toString.
	 */
	private TProject layer;
	protected AttributeList attribList = new AttributeList();
	private JoinList joinList = new JoinList();
	/**
	 * Caches the XML returned by the description query, keyed by the Vector that
	 * getSessionVariableKey builds; it is declared with Object keys but always filled with that
	 * Vector.
	 */
	private Hashtable<Object, XData> allRecordsBySessionVariables = new Hashtable<Object, XData>();
	/**
	 * Maps each session-variable key to a table from record key value to its DescriptionPair, as
	 * built by getDescriptionTable.
	 */
	private Hashtable<Vector<String>,Hashtable<String, DescriptionPair>> descriptionsBySessionVariables =
		new Hashtable<Vector<String>,Hashtable<String, DescriptionPair>>();
	/**
	 * Holds the same descriptions as sorted vectors for getSortedDescriptions; none of these three
	 * caches is cleared by reset, only by flushDescriptions.
	 */
	private Hashtable<Object,Vector<DescriptionPair>> sortedDescriptionsBySessionVariables =
		new Hashtable<Object,Vector<DescriptionPair>>();

	/**
	 * Set by the constructor and bumped on every change or completed pass two, so holders of an
	 * old value can detect that the entity changed; flushCache sets it back to -1.
	 */
	private long versionNumber = -1;
	/**
	 * Set by beenModified and read by saveToFileIfChanged to skip writing an unchanged entity.
	 */
	private boolean dirty = false;
	
	
	protected static final String CONFIG_FILEGROUP = "com.norbelio.model";
	protected static final String ENTITY_CONFIG_DIRECTORY = "entities";
	public static final String ENTITY_FILENAME_PREFIX = "entity.";
	public static final String ENTITY_BACKUP_PREFIX = "backup.entity";

	
	/**
	 * The status codes rise as loading progresses, so tests such as initStatus >=
	 * PASS_ONE_COMPLETED cover every later stage as well.
	 */
	private static final int NOT_INITIALISED = 100;
	private static final int PASS_ONE_IN_PROGRESS = 101;
	private static final int PASS_ONE_COMPLETED = 102;
	private static final int PASS_TWO_IN_PROGRESS = 103;
	private static final int PASS_TWO_COMPLETED = 104;
	/**
	 * Volatile so the unsynchronised first check in checkPass1Complete sees status writes made by
	 * another thread under the lock.
	 */
	private volatile int initStatus = NOT_INITIALISED;
	
	// Properties of an entity
	private String[] allProperties = new String[numProperties];
	/**
	 * Each PROPERTY_ constant takes the next index from this counter in declaration order:
	 * TABLE_NAME is 0 and LONG_NAME is 8, which leaves numProperties at 9. allProperties is sized
	 * from it when an instance is built, after these static initialisers have run, and setProperty
	 * uses it as the upper bound.
	 */
	public static int numProperties = 0;
	public static int PROPERTY_TABLE_NAME = numProperties++;
	public static int PROPERTY_HEADING = numProperties++;
	@Deprecated
	public static int PROPERTY_HEADING_ALT_LANG = numProperties++;
	public static int PROPERTY_CACHE = numProperties++;
	public static int PROPERTY_DESCRIPTION = numProperties++;
	public static int PROPERTY_KEY_SEQUENCE = numProperties++;
	public static int PROPERTY_AUDIT_ENABLED = numProperties++;
	public static int PROPERTY_ARCHETYPE = numProperties++;
	public static int PROPERTY_LONG_NAME = numProperties++;
	
	
	/**
	 * These single-letter codes are what getArchtypeDescription maps to text;
	 * ARCHETYPE_DESCRIPTION is also compared directly against scopeType.
	 */
	public final static String ARCHETYPE_MOMENT_INTERVAL = "M";  // when and how long something happens
	public final static String ARCHETYPE_ROLE = "R";  // what relationship an entity has to something else
	public final static String ARCHETYPE_DESCRIPTION = "D";  // values and descriptions used for fields, etc
	public final static String ARCHETYPE_PARTY_PLACE_THING = "P";  // subject/object of business interest


	
	
	/**
	 * Lookup key handed to AltLang.getString when translating the heading.
	 */
	private static final String VARIABLE_ENTITY_HEADING_STRING = "entity.heading";

	
	/**
	 * Nothing is loaded here; the first accessor that calls checkPass1Complete or
	 * checkPass2Complete triggers loading.
	 */
	protected DDEntity(EntityType scopeType, String scope, String name, TProject layer) {
		this.scopeType = scopeType.getCode();
		this.scope = scope;
		this.name = name;
		this.versionNumber = -1;
		this.layer = layer;
		this.versionNumber = NorbeLio.nextVersionNumber();
	}
	
	/**
	 * Same as the EntityType constructor, except the scope type code is taken as given.
	 */
	@Deprecated
	protected DDEntity(String scopeType, String scope, String name, TProject layer) {
		this.scopeType = scopeType;
		this.scope = scope;
		this.name = name;
		this.versionNumber = -1;
		this.layer = layer;
		this.versionNumber = NorbeLio.nextVersionNumber();
	}
	
	/**
	 * Clears only the loaded attributes and joins and the load status; allProperties, inheritFrom
	 * and the description caches keep their values.
	 */
	public void reset() {
		attribList.reset();
		joinList.reset();
		initStatus = NOT_INITIALISED;
	}
	
	/**
	 * True when the cache property, the entity's own value or an inherited one, starts with Y in
	 * any case, for example "yes"; an empty value gives false.
	 */
	public boolean getCache() throws RepositoryException {
		checkPass1Complete();
		String val = getInheritedProperty(PROPERTY_CACHE);
		return (val != null && val.toUpperCase().startsWith("Y"));
	}
	
	/**
	 * Keeps the text after the last dot of the class name, so "a.b.Panel" with panel "main" gives
	 * "Panel_main"; a name with no dot is used whole, because lastIndexOf returns -1.
	 */
	public static String layoutEntityName(String uimClass, String panelName) throws RepositoryException {
		int pos = uimClass.lastIndexOf(".");
		return uimClass.substring(pos+1) + "_" + panelName;
	}
	
	/**
	 * Uses double-checked locking: a fast volatile read, then a second check under the entity lock
	 * so only one thread loads.
	 */
	protected void checkPass1Complete() throws RepositoryException {
		if (initStatus >= PASS_ONE_COMPLETED) {
			return;
		}
		
		synchronized(this) {
			if(initStatus >= PASS_ONE_COMPLETED) {
				return;
			}
		
			try {
				// Clearing first means a retried load starts from empty attribute and join lists
				// instead of adding to a half-filled set.
				reset();
				initStatus = PASS_ONE_IN_PROGRESS;
				
				/*
				 * Force the joins to load.
				 */
				joinList.numJoins();

				// Reads properties, attributes and joins from the entity's XML definition file.
				checkPass1Complete_loadFromXmlFile();
				
				initStatus = PASS_ONE_COMPLETED;
			} catch (EvnoriaException e) {
				// On failure the status goes back to NOT_INITIALISED so the next access tries
				// again; the wrapped exception keeps the original stack trace.
				reset();
				initStatus = NOT_INITIALISED;
				RepositoryException ex = new RepositoryException(e.toString());
				ex.setStackTrace(e.getStackTrace());
				throw ex;
			}
		}
	}
	
	private void checkPass1Complete_loadFromXmlFile() throws EvnoriaException {
		loadPropertiesFromFile();
	}

	/**
	 * If the entity is unloaded, or the calling thread does not hold its lock, pass one is ensured
	 * first; checkPass1Complete returns at once when it is already done. A thread that holds the
	 * lock while pass one is still in progress is inside pass one, and asking for pass two there
	 * is reported as an error.
	 */
	private void checkPass2Complete() throws RepositoryException {
		
		if (initStatus == NOT_INITIALISED || !Thread.holdsLock(this)) {
			checkPass1Complete();
		} else if (initStatus == PASS_ONE_IN_PROGRESS) {
			String msg = "Internal error: Entity " + getId() + ": trying to load pass 2 while pass 1 is still in progress";
			logger.error(msg);
			throw new RepositoryException(msg);
		}
		
		// See if need to do a pass 2
		boolean needToLoad = false;
		// Pass two runs again after completion if any join reports that its proxy attributes still
		// need creating.
		if (initStatus < PASS_TWO_COMPLETED) {
			needToLoad = true;
		} else {
			for (DDEntityJoin join : joinList.joins()) {
				if (join.needToCreateProxyAttributes()) {
					needToLoad = true;
					break;
				}
			}
		}
		if (needToLoad) {
			
			synchronized(this) {
				// The lock is reentrant, so a call back into pass two from inside it on the same
				// thread reaches this check and fails instead of looping.
				if (initStatus == PASS_TWO_IN_PROGRESS) {
					String msg = "Internal error: Entity " + getId() + ": recursion in load pass 2";
					logger.error(msg);
					throw new RepositoryException(msg);
				}
				initStatus = PASS_TWO_IN_PROGRESS;
				try {
				
				// Unused attribute entries are dropped before proxies or inherited links are
				// added.
				attribList.removeAttributesThatDefineNothing();
	
				// If the entity has a join, use it's attributes in preference
				boolean haveJoin = false;
				// Any join means the join's attributes are used and inheritance from a lower layer
				// is skipped.
				for (DDEntityJoin join : joinList.joins()) {
					haveJoin = true;
					join.createProxyAttributes();
				}
				if (!haveJoin) {
					// Looks up an entity with the same scope type, scope and name, passing this
					// entity's layer name; inheritFrom stays null when none is found.
					inheritFrom = NorbeLio.findEntity(scopeType, scope, name, layer.getName());
					if (inheritFrom != null) {
						for (DDAttribute lowerAttrib : inheritFrom.attributes()) {
							/*
							 * If this entity overrides this attribute, use it, otherwise create a new attribute from
							 * the lowerAttrib.
							 */
							DDAttribute attrib = attribList.findAttribute(lowerAttrib.getName());
							// When this entity does not override a lower-layer attribute, a blank
							// attribute is built from an empty attribute element to stand for it.
							if (attrib == null) {
								try {
									XNodes nodes = new XData("<attribute/>").getNodes("/attribute");
									nodes.next();
									attrib = new DDAttribute(this, nodes);
								} catch (XDataException e) {
									// This should never happen
								}
							}
							// Links the local attribute, whether overriding or blank, to the
							// lower-layer attribute it falls back on.
							attrib.setInheritFrom(lowerAttrib);
						}
					}
				}		
				initStatus = PASS_TWO_COMPLETED;
				// A fresh version number tells holders of the old number that the attribute set
				// has changed.
				versionNumber = NorbeLio.nextVersionNumber();
				} finally {
					// Reached with PASS_TWO_IN_PROGRESS only when an exception left the pass
					// unfinished; reset puts the entity back to NOT_INITIALISED so the next access
					// reloads from the start.
					if (initStatus == PASS_TWO_IN_PROGRESS) {
						reset();
					}
				}
			}
		}
	}

	
	/**
	 * Compares field by field; for example "D:app:city" against "D:app:country" is decided by
	 * name, giving a negative result.
	 */
	public int compareTo(DDEntity otherEntity) {
		
		/*
		 * Compare scopeType, scope, name
		 */
		int rv = scopeType.compareTo(otherEntity.scopeType);
		if (rv == 0) {
			rv = scope.compareTo(otherEntity.scope);
		}
		if (rv == 0) {
			rv = name.compareTo(otherEntity.name);
		}
		return rv;
	}

	
	/**
	 * Return information about a attribute.
	 * 
	 * @param attributeName  The name of the attribute.
	 * @return  The data for the attribute.
	 */
	public DDAttribute findAttribute(String attributeName) throws RepositoryException {
		// Loads fully before the lookup, even when the name is null, in which case null is
		// returned.
		checkPass2Complete();
		
		if (attributeName == null) {
			return null;
		}
		return attribList.findAttribute(attributeName);
	}
	
	/**
	 * The next accessor reloads the definition; cached description data stays until
	 * flushDescriptions is called.
	 */
	public void flushCache() throws XpcException {
		
		versionNumber = -1;
		reset();
	}
	
	/**
	 * Replaces the maps instead of clearing them, so a caller still holding an old table or vector
	 * keeps a consistent copy.
	 */
	public void flushDescriptions() throws XpcException {
		
		allRecordsBySessionVariables = new Hashtable<Object, XData>();
		descriptionsBySessionVariables = new Hashtable<Vector<String>, Hashtable<String, DescriptionPair>>();
		sortedDescriptionsBySessionVariables = new Hashtable<Object, Vector<DescriptionPair>>();
		logger.info("Flushing cached records for entity " + getId());
	}
	
	/**
	 * Return all the attributes in the entity.
	 */
	public Enumeration<DDAttribute> getAttributes() throws RepositoryException {
		checkPass2Complete();
		return attribList.getAttributes();
	}
	public Iterable<DDAttribute> attributes() throws RepositoryException {
		checkPass2Complete();
		return attribList.attributes();
	}
	
	/**
	 * Return all the attributes, in the entity, sorted alphabetically by name.
	 */
	public Enumeration<DDAttribute> getAttributesSortedByName() throws RepositoryException {
		checkPass2Complete();
		return attribList.getAttributesSortedByName();
	}

	
	/**
	 * Tries the cached description table first; a missing pair or a pair with a null description
	 * falls through to a one-record query.
	 */
	public String getDescription(HttpServletRequest req, HttpServletResponse res, String value) throws EvnoriaException {
		
		if (getCache()) {
			Hashtable<String, DescriptionPair> table = getDescriptionTable(req, res);
			DescriptionPair descriptionPair = table.get(value);
			if (descriptionPair != null) {
				String desc = descriptionPair.getDescription();
				if (desc != null) { 
					return desc;
				}
			}
		}
		
		// Didn't find it in the cache, so go to the database
		String keyName = findUniqueKey().getName();
		// With scope type "D", entity "country", unique key "code" and value "NZ", the request is
		// a phinza.D.country element with maxRecords='1' and method "description" that contains
		// code set to NZ.
		String entityName = "phinza." + getScopeType() + "." + getName();
		String xml = "<xpc>\n"
				+ "  <" + entityName + " maxRecords='1' method=\"description\">\n"
		 		+ "    <" + keyName + ">" + XData.xmlFmt(value) + "</" + keyName + ">\n"
		 		+ "  </" + entityName + ">\n"
		 		+ "</xpc>";
		
		// The option string "select;notfound" is passed through unchanged to the XPC call.
		XData data = ServletUiModule.staticXpc(req, res, new XData(xml), "select;notfound");
		String desc = "";
		// The result joins the text of every description attribute with single spaces; if no
		// record matches, an empty string is returned.
		XNodes nodes = data.getNodes("/*/" + getName());
		if (nodes.next()) {
			Enumeration<DDAttribute> enumx = getDescriptionAttributes();
			String sep = "";
			while (enumx.hasMoreElements()) {
				DDAttribute attrib = enumx.nextElement();
				String name = attrib.getName();
				String str = nodes.getText("./" + name);
				desc += sep + str;
				sep = " ";
			}
		}
		return desc;
	}
	
	/**
	 * Keeps only attributes flagged as description fields, in attribute list order, which also
	 * sets the word order of built descriptions.
	 */
	public Enumeration<DDAttribute> getDescriptionAttributes() throws RepositoryException {
		checkPass2Complete();
		Vector<DDAttribute> list = new Vector<DDAttribute>();
		Enumeration<DDAttribute> enumx = attribList.getAttributes();
		while (enumx.hasMoreElements()) {
			DDAttribute attrib = enumx.nextElement();
			if (attrib.g_IsDescription()) {
				list.add(attrib);
			}
		}
		return list.elements();
	}
	
	
	/**
	 * The cache key is computed before the cache check because it also depends on the current
	 * language and session values.
	 */
	public XData getDescriptionData(HttpServletRequest req, HttpServletResponse res) throws EvnoriaException {
		
		Object sessionVariableKey = getSessionVariableKey(req, res);
		
		if (getCache()) {
			XData cachedData = allRecordsBySessionVariables.get(sessionVariableKey);
			if (cachedData != null) {
				return cachedData;
			}
		}


		// Not cached, or we don't have the records, so load them
		String entityName = "phinza." +  getScopeType() + "." + getName();
 		String xml = "<xpc>\n"
 			+ "  <" + entityName + " method=\"description\">\n";
		
		// Attributes bound to environment variables are used as "where" parameters
 		Enumeration<DDAttribute> attribs = getAttributes();
		while (attribs.hasMoreElements()) {
			DDAttribute attrib = attribs.nextElement();
			if (attrib.g_SetValueMode().equals("E")) {
				String name = attrib.g_EnvironmentName();
				String value = XpcSecurity.getString(req, res, "phinza", name);
				xml += "    <" + name + ">" + XData.xmlFmt(value) + "</" + name + ">\n";
			}
		}
		xml +=  "  </" + entityName + ">\n"
				+ "</xpc>";
 		XData data = ServletUiModule.staticXpc(req, res, new XData(xml), "select;notfound");
 		
 		// The result is stored only when caching is enabled; otherwise every call queries again.
 		if (getCache()) {
    		allRecordsBySessionVariables.put(sessionVariableKey, data);
 		}
 		
 		return data;
	}
	
	/**
	 * Adds field lengths, falling back to the column length when a field length is zero or
	 * negative; for example lengths 20 and (0, column 30) give 50. The separating spaces are not
	 * counted.
	 */
	public long getDescriptionLength() throws EvnoriaException {
		long len = 0;
		Enumeration<DDAttribute> enumx = getDescriptionAttributes();
		while (enumx.hasMoreElements()) {
			DDAttribute attrib = enumx.nextElement();
			long tmp = attrib.g_FieldLength();
			if (tmp <= 0) {
				tmp = attrib.g_ColumnLength();
			}
			len += tmp;
		}		
		return len;
	}
	
	/**
	 * When caching is on, a table already built for this language and these session values is
	 * reused; otherwise it is built from getDescriptionData.
	 */
	public Hashtable<String, DescriptionPair> getDescriptionTable(HttpServletRequest req, HttpServletResponse res) throws EvnoriaException {
		
		Vector<String> sessionVariableKey = getSessionVariableKey(req, res);
		
		if (getCache()) {
			Hashtable<String, DescriptionPair> descriptions = descriptionsBySessionVariables.get(sessionVariableKey);
			if (descriptions != null) {
				return descriptions;
			}
			logger.info("Loading description cache for entity " + getId());
		}


		// Get list of description attributes
		Enumeration<DDAttribute> enumx = getDescriptionAttributes();
		Vector<String> vec = new Vector<String>();
		while (enumx.hasMoreElements()) {
			DDAttribute attrib = enumx.nextElement();
			String name = attrib.getName();
			vec.addElement(name);
		}
		// Copies the description attribute names into an array so each record can be read by
		// position.
		String[] names = new String[vec.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = vec.elementAt(i);
		}
		
        // Get the data and the keyname
        AltLang lang = new AltLang(req, res, "phinza");
        XData data = getDescriptionData(req, res);
        XNodes nodes = data.getNodes("/*/" + getName());
    	String keyName = findUniqueKey().getName();

		// Now we have the data, load it into a hashtable
		Hashtable<String, DescriptionPair> descriptionTable = new Hashtable<String, DescriptionPair>();
		int cnt = 0;
		// For an attribute "label" in the base language, ./label is read first, then
		// ./labelAltLang if that is empty; in the alternate language the order is reversed. The
		// parts are joined with single spaces.
		while (nodes.next()) {
			String key = nodes.getText("./" + keyName);
			String desc = "";
			String sep = "";
			for (int i = 0; i < names.length; i++) {
				String str = "";
				if (!lang.useAlternateLanguage()) {
					str = nodes.getText("./" + names[i]);
					if (str.equals("")) {
						str =  nodes.getText("./" + names[i] + "AltLang");
					}
				} else {
					str = nodes.getText("./" + names[i] + "AltLang");
					if (str.equals("")) {
						str = nodes.getText("./" + names[i]);
					}
				}	
				desc += sep + str;
				sep = " ";
			}
			// A record counts as deleted when ttPseudoDelete starts with Y in any case.
			boolean deletedFlag = nodes.getText("./ttPseudoDelete").toUpperCase().startsWith("Y");
			// If two records share a key value, the later one replaces the earlier.
			descriptionTable.put(key, new DescriptionPair(key, desc, deletedFlag));
			cnt++;
		}
		
		if (getCache()) {
			descriptionsBySessionVariables.put(sessionVariableKey, descriptionTable);
		} else {
			logger.info("NOTE: Descriptions for entity '" + getId() + "' not cached");
		}
		return descriptionTable;
	}

	
	/**
	 * Falls back from heading to long name, and long name falls back to the entity name, so the
	 * result is never empty for a named entity.
	 */
	public String getHeading() throws RepositoryException {
		String heading = getInheritedProperty(PROPERTY_HEADING);
		if (heading == null || heading.equals("")) {
			heading = getLongName();
		}
		return heading;
	}
	
	public String getArchtype() throws RepositoryException {
		return getInheritedProperty(PROPERTY_ARCHETYPE);
	}

	/**
	 * Returns only this entity's own value, with "" for null and no inheritance; an index outside
	 * the array throws ArrayIndexOutOfBoundsException.
	 */
	public String getProperty(int property) throws RepositoryException {
		checkPass1Complete();
		String val = allProperties[property];
		if (val == null) {
			val = "";
		}
		return val;
	}
	
	/**
	 * A null value is ignored, and setting the same value again does not mark the entity modified;
	 * any real change sets dirty and bumps the version.
	 */
	public void setProperty(int property, String value) throws RepositoryException {
		if (property < 0 || property >= numProperties) {
			throw new RepositoryException("Internal Error: setProperty: unknown property (" + property + ")");
		}
		if (value == null) {
			return;
		}
		String oldValue = allProperties[property];
		if (oldValue == null || !oldValue.equals(value)) {
			allProperties[property] = value;
			beenModified();
		}
	}
	
	/**
	 * Set during pass two, and only when the entity has no joins.
	 */
	private DDEntity inheritFrom = null;
	
	/**
	 * The entity's own non-empty value wins. A joined entity never inherits. Otherwise the lower
	 * entity's own value is read through getProperty, so this lookup goes down one layer only.
	 */
	private String getInheritedProperty(int property) throws RepositoryException {
		checkPass2Complete();

		String val = allProperties[property];
		if (val == null) {
			val = "";
		}
		if (!val.equals("")) {
			return val;
		}
		if (getNumJoins() > 0) {
			return val;
		}		
		if (inheritFrom == null) {
			return val;
		} else {
			return inheritFrom.getProperty(property);
		}
	}
	
	public String getKeySequence() throws RepositoryException {
		return getInheritedProperty(PROPERTY_KEY_SEQUENCE);
	}
	
	public String getHeadingAltLang(AltLang lang) throws EvnoriaException {		
		return getHeading(lang);
	}
	
	/**
	 * The heading text is passed as the default, and VARIABLE_ENTITY_HEADING_STRING is the lookup
	 * key for a translation.
	 */
	public String getHeading(AltLang lang) throws EvnoriaException {		
		return lang.getString(getHeading(), null, VARIABLE_ENTITY_HEADING_STRING);
	}
	
	/**
	 * Scope type "D", scope "app" and name "country" give "D:app:country"; getNewId gives
	 * "app.D.country".
	 */
	public String getId() {
		return scopeType + ":" + scope + ":" + name;
	}
	public String getNewId() {
		return scope + "." + scopeType + "." + name;
	}
	@Deprecated
	static public String getId(String scopeType, String scope, String name) {
		return scopeType + ":" + scope + ":" + name;
	}
	@Deprecated
	static public String getId(EntityType type, String scope, String name) {
		return type.getCode() + ":" + scope + ":" + name;
	}
	static public String getId(String scope, EntityType type, String name) {
		return type.getCode() + ":" + scope + ":" + name;
	}
	@Deprecated
	static public String getNewId(String scopeType, String scope, String name) {
		return scope + "." + scopeType + "." + name;
	}
	static public String getNewId(EntityType scopeType, String scope, String name) {
		return scope + "." + scopeType.getCode() + "." + name;
	}
	
	public String getLongName() throws RepositoryException {
		String longName = getInheritedProperty(PROPERTY_LONG_NAME);
		if (longName == null || longName.equals("")) {
			longName = getName();
		}
		return longName;
	}
	
	/**
	 * Falls back to the heading, which in turn falls back to the long name and then the name.
	 */
	public String getDescription() throws RepositoryException {
		String desc = getInheritedProperty(PROPERTY_DESCRIPTION);
		if (desc == null || desc.equals("")) {
			desc = getHeading();
		}
		return desc;
	}
	
	
	public String getName() {
		return name;
	}
	
	/**
	 * Primary key attributes are returned in attribute list order.
	 */
	public Enumeration<DDAttribute> getPrimaryKeyAttributes() throws RepositoryException {
		checkPass2Complete();
		Vector<DDAttribute> list = new Vector<DDAttribute>();
		Enumeration<DDAttribute> enumx = attribList.getAttributes();
		while (enumx.hasMoreElements()) {
			DDAttribute attrib = enumx.nextElement();
			if (attrib.g_PrimaryKey()) {
				list.add(attrib);
			}
		}
		return list.elements();
	}
	
	public String getScope() {
		return scope;
	}
	
	public String getScopeType() {
		return scopeType;
	}

	/**
	 * Keeps attributes flagged as searchable, in list order.
	 */
	public Enumeration<DDAttribute> getSearchableAttributes() throws RepositoryException {
		checkPass2Complete();
		Vector<DDAttribute> list = new Vector<DDAttribute>();
		Enumeration<DDAttribute> enumx = attribList.getAttributes();
		while (enumx.hasMoreElements()) {
			DDAttribute attrib = enumx.nextElement();
    		if (attrib.g_IsSearchable()) {
    			list.add(attrib);
    		}
		}
		return list.elements();
	}
	
	/**
	 * Keeps attributes flagged for the search list, in list order.
	 */
	public Enumeration<DDAttribute> getSearchListAttributes() throws RepositoryException {
		checkPass2Complete();
		Vector<DDAttribute> list = new Vector<DDAttribute>();
		Enumeration<DDAttribute> enumx = attribList.getAttributes();
		while (enumx.hasMoreElements()) {
			DDAttribute attrib = enumx.nextElement();
    		if (attrib.g_InSearchList()) {
    			list.add(attrib);
    		}
		}
		return list.elements();
	}


	/**
	 * Returns every record, deleted ones included.
	 */
	public Vector<DescriptionPair> getSortedDescriptions(HttpServletRequest req, HttpServletResponse res) throws EvnoriaException {
		return getSortedDescriptions(req, res, false, null);
	}

	/**
	 * Return the description table as a <i>sorted vector</i>, rather than a hashtable.
	 * 
	 * The method <code>getDescriptionTable()</code> returns a table of descriptions.
	 * 
	 * @param req
	 * @param res
	 * @param hideDeletedRecords True to return only non-deleted records.
	 * @param currentValue The current selection. A deleted record with this value is still returned.
	 * Used only if hideDeletedRecords is set.
	 * @return
	 * @throws EvnoriaException
	 */
	public Vector<DescriptionPair> getSortedDescriptions(HttpServletRequest req, HttpServletResponse res, boolean hideDeletedRecords, String currentValue) throws EvnoriaException {

		Vector<DescriptionPair> listCache;

		/*
		 * Avoid synchronising unnecessarily. First see if we can get it from the cache,
		 * and if not, hold the entity-specific lock before we move on.
		 */
		Object sessionVariableKey = getSessionVariableKey(req, res);
		// The first, unlocked read avoids taking the entity lock when the sorted list is already
		// cached.
		listCache = sortedDescriptionsBySessionVariables.get(sessionVariableKey);
		
		if (listCache == null) {
			synchronized (this) {
				// Checked again under the lock, because another thread may have built the list
				// while this one waited.
				listCache = sortedDescriptionsBySessionVariables.get(sessionVariableKey);
				if (listCache == null) {
					listCache = new Vector<DescriptionPair>();
					Hashtable<String, DescriptionPair> desc = getDescriptionTable(req, res);
					Enumeration<DescriptionPair> enumx = desc.elements();
					while (enumx.hasMoreElements()) {
						DescriptionPair pair = enumx.nextElement();
						listCache.add(pair);
					}
				}
				// Sorted by DescriptionPair's natural order before being stored for reuse.
				Collections.sort(listCache);
				sortedDescriptionsBySessionVariables.put(sessionVariableKey, listCache);
			}
		}
		
		/*
		 *  If we have to hide deleted records, copy the cached vector, removing the
		 *  records we don't want to display.
		 */
		if (!hideDeletedRecords) {
			// No need to hide deleted records. Point to the original, unfiltered vector.
			return listCache;
		}
		// Filtering builds a new vector, which leaves the cached one untouched.
		Vector<DescriptionPair> list = new Vector<DescriptionPair>();
		Enumeration<DescriptionPair> enumx = listCache.elements();
		while (enumx.hasMoreElements()) {
			DescriptionPair pair = enumx.nextElement();
			String value = pair.getValue();
			if (!pair.isDeleted()) {
				list.add(pair);
				continue;
			}
			
			/*
			 * The record is marked as deleted. If it's not the current value,
			 * don't display it. Otherwise alter it's description to
			 *   desc (not available)
			 */
			if (currentValue == null || !value.equals(currentValue)) {
				continue;
			}
			// A new pair is created so the cached pair keeps its plain description; the "(not
			// available)" suffix is translated through AltLang for the session's language.
			XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, "phinza");
			String desc = pair.getDescription() + AltLang.getString(security, "(not available)", null, getClass().getName());
			pair = new DescriptionPair(value, desc, true);
			list.add(pair);
		}
		return list;
	}

	/**
	 * Only entities whose scope type is the description archetype have a table name. A stored
	 * value wins; an entity with joins has none; otherwise the lower layer is asked, and because
	 * getTableName recurses, the search continues down through every layer.
	 */
	public String getTableName() throws RepositoryException {
		checkPass2Complete();
		if (!scopeType.equals(ARCHETYPE_DESCRIPTION)) {
			return "";
		}
		/*
		 * If table name is stored at the entity, return it.
		 */
		String val = allProperties[PROPERTY_TABLE_NAME];
		if (val != null && !val.equals("")) {
			return val;
		}
		
		/*
		 * If the entity has a join, the table name is not relevant.
		 */
		if (getNumJoins() > 0) {
			return "";
		}
		
		/*
		 * See if we find the table name in a lower layer.
		 */
		if (inheritFrom == null) {
			return "";
		} else {
			return inheritFrom.getTableName();
		}
	}
	
	/**
	 * Returns the first attribute flagged as unique key in list order, or null when there is none.
	 */
	public DDAttribute findUniqueKey() throws RepositoryException {
		checkPass2Complete();

		Enumeration<DDAttribute> enumx = attribList.getAttributes();
		while (enumx.hasMoreElements()) {
			DDAttribute attrib = enumx.nextElement();
    		if (attrib.g_UniqueKey()) {
    			return attrib;
    		}
		}
		return null;
	}
	
	/**
	 * Element texts are stored as read; PROPERTY_HEADING_ALT_LANG is not loaded from the file.
	 */
	private void loadPropertiesFromXml(XNodes node) throws RepositoryException {
		allProperties[PROPERTY_TABLE_NAME] = node.getText("tableName");
		allProperties[PROPERTY_LONG_NAME] = node.getText("longName");
		allProperties[PROPERTY_DESCRIPTION] = node.getText("description");
		allProperties[PROPERTY_HEADING] = node.getText("heading");
		allProperties[PROPERTY_CACHE] = node.getText("cache");
		allProperties[PROPERTY_KEY_SEQUENCE] = node.getText("keySequence");
		allProperties[PROPERTY_AUDIT_ENABLED] = node.getText("auditEnabled");
		allProperties[PROPERTY_ARCHETYPE] = node.getText("archetype");
	}
	
	/**
	 * An unchanged entity is skipped; a changed entity with nothing left to save has its file
	 * removed.
	 */
	public void saveToFileIfChanged() throws EvnoriaException, IOException {
		if (!dirty) {
			return;
		}
		// See if there is anything to store
		if (isSomethingToSave()) {
			// yes, save to a file
			saveToFile();
		} else {
			// No, just remove the file
			removeFile();
		}
	}

	/**
	 * Each writer helper reports whether it produced output, and the flags are combined with OR. A
	 * join or attribute is written only when a trial call with a null writer says it has something
	 * to write; when pw is null, that trial result is used directly.
	 */
	@Override
	protected boolean writeProperties(PrintWriter pw) throws RepositoryException {
		boolean isOutput = false;
		isOutput |= writeXmlHeader(pw);
		isOutput |= writeXml(pw, 0, "<entity>");
		isOutput |= writeXmlElement(pw, 1, "tableName", allProperties[PROPERTY_TABLE_NAME]);
		isOutput |= writeXmlElement(pw, 1, "longName", allProperties[PROPERTY_LONG_NAME]);
		isOutput |= writeXmlElement(pw, 1, "heading", allProperties[PROPERTY_HEADING]);
		isOutput |= writeXmlElement(pw, 1, "cache", allProperties[PROPERTY_CACHE]);
		isOutput |= writeXmlElement(pw, 1, "description", allProperties[PROPERTY_DESCRIPTION]);
		isOutput |= writeXmlElement(pw, 1, "keySequence", allProperties[PROPERTY_KEY_SEQUENCE]);
		isOutput |= writeXmlElement(pw, 1, "auditEnabled", allProperties[PROPERTY_AUDIT_ENABLED]);
		isOutput |= writeXmlElement(pw, 1, "archetype", allProperties[PROPERTY_ARCHETYPE]);
		
		// And joins
		for (Iterator<DDEntityJoin> iterator = joinList.joins().iterator(); iterator.hasNext(); ) {
			DDEntityJoin join = iterator.next();
			if (pw == null || join.writeXml(null)) {
				isOutput |= join.writeXml(pw);
			}
		}

		// Next, the attribute definitions
		Enumeration<DDAttribute> atts = attribList.getAttributesSortedByName();
		while (atts.hasMoreElements()) {
			DDAttribute attrib = atts.nextElement();
			if (pw == null || attrib.writeXml(null)) {
				isOutput |= attrib.writeXml(pw);
			}
		}
		isOutput |= writeXml(pw, 0, "</entity>");
		return isOutput;
	}
	
	
	public String toString() {
		return layer.getName() + ".entity[" + getId() + "]";
	}
	
	/**
	 * Validate the structure of an entity.
	 * 
	 * @return null if no errors, a string with the error message if it isn't right.
	 */
	public String validate() throws RepositoryException {
		String heading = "<BR><B>Error in entity " + name + ":</B><BR>";
		String result = "";
		
		/*
		 * Find attributes in the unique index, the primary key, and overlaps between the two.
		 */
		int numUnique = 0;
		int numPkey = 0;
		int numPkeyMarkedUnique = 0;
		int numPkeyNotUniqueBound = 0;
		Enumeration<DDAttribute> enumx = attribList.getAttributes();
		while (enumx.hasMoreElements()) {
			DDAttribute attrib = enumx.nextElement();
    		if (attrib.g_UniqueKey()) {
    			numUnique++;
    		}
			// For example: unique key A is also in the primary key, and primary key B is bound to
			// an environment variable, so numPkey 2 = 1 marked unique + 1 bound, and rule 3
			// passes. If B were not bound, 1 + 0 would not equal 2.
			if (attrib.g_PrimaryKey()) {
				numPkey++;
				if (attrib.g_UniqueKey()) {
					numPkeyMarkedUnique++;
				} else if (attrib.g_SetValueMode().equals("E")) {
					numPkeyNotUniqueBound++;
				}
			}
		}
		
		// The rules
		String rules = "Rule 1 - There must be one, and only one attribute in the unique key.<BR>\n"
					+ "Rule 2 - There must be at least one attribute in the primary key.<BR>\n"
					+ "Rule 3 - If the unique key forms part of the primary key, other attributes<BR>\n"
					+ "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;in the primary key must be bound to environment variables.<BR>\n";
		
		// Check the rules
		int errcnt = 0;
		if (numUnique < 1) {
			result += "No attributes in the unique index. See rule 1 below.<BR>";
			errcnt++;
		} else if (numUnique > 1) {
			result += "Multiple attributes in the unique index. See rule 1 below.<BR>";
			errcnt++;
		}
		
		if (numPkey < 1) {
			result += "No attributes in the primary key. See rule 2 below.<BR>";
			errcnt++;
		}
		
		if (numPkeyMarkedUnique > 0  &&  numPkeyMarkedUnique + numPkeyNotUniqueBound != numPkey) {
			result += "Incorrectly defined overlapping unique and primary keys. See rule 3 below.<BR>";
			errcnt++;
		}		
		
		// The rule text is added once after the structural messages, and only when one of the
		// rules failed.
		if (errcnt > 0) {
			result += "<BR>" + rules;
		}
		
		// Continue checking the attributes
		enumx = attribList.getAttributes();
		// Each attribute's own validate message also counts as an error and is appended.
		while (enumx.hasMoreElements()) {
			DDAttribute attrib = enumx.nextElement();
			String tmpResult = attrib.validate();
			if (tmpResult != null) {
				errcnt++;
				result += tmpResult;
			}
		}
		
		if (errcnt == 0) {
			return null;
		} else {
			return heading + result;
		}
}


	/**
	 * Return a key for the current language and session variable values. This is used in
	 * keying cached XML and description tables.
	 * 
	 * @param req
	 * @param res
	 * @return
	 * @throws RepositoryException
	 */
	private Vector<String> getSessionVariableKey(HttpServletRequest req, HttpServletResponse res) throws RepositoryException {

		
		/*
		 *  Build the key used to lookup the cached data from the values of the session variables.
		 */
		Vector<String> key = new Vector<String>();
        // The key starts with a language marker, then adds the session value of each
        // environment-bound attribute in attribute order; for example, the base language and one
        // bound value "42" give ["BASE_LANG", "42"]. Vector equality compares elements, so equal
        // contents find the same cache entry.
        AltLang lang = new AltLang(req, res, "phinza");
		String altKey = "BASE_LANG";
		if (lang.useAlternateLanguage()) {
			altKey = "ALTERNATE_LANG";
		}
		key.add(altKey);
				
		// Add any set environment variables to the cache key
		Enumeration<DDAttribute> attribs = getAttributes();
		while (attribs.hasMoreElements()) {
			DDAttribute attrib = attribs.nextElement();
			if (attrib.g_SetValueMode().equals("E")) {
				String name = attrib.g_EnvironmentName();
				String value = XpcSecurity.getString(req, res, "phinza", name);
				key.add(value);
			}
		}
		
		return key;

	}

	/**
	 * Final, and it matches compareTo on the same three fields.
	 */
	public final boolean equals(Object obj) {
	
		if (! (obj instanceof DDEntity)) {
    		return false;
    	}
    	DDEntity other = (DDEntity) obj;
		return scopeType.equals(other.scopeType) && scope.equals(other.scope) && name.equals(other.name);
	}
	
	/**
	 * Needs only pass one, since the joins are loaded there; the alias must match exactly, and
	 * null is returned when none does.
	 */
	public DDEntityJoin findEntityJoin(String name) throws RepositoryException {
		checkPass1Complete();

		for (DDEntityJoin join : joinList.joins()) {
			if (join.getAlias().equals(name)) {
				return join;
			}
		}
		return null;
	}
	
	/**
	 * Neither joins nor getNumJoins triggers loading here.
	 */
	public Iterable<DDEntityJoin> joins() {

		return joinList.joins();
	}
	
	public int getNumJoins() {
		return joinList.numJoins();
	}

	
	/**
	 * Returns the text before the first colon; an id with no colon is rejected.
	 */
	static public String getScopeTypeFromId(String id) throws EvnoriaException {
		int pos = id.indexOf(":");
		if (pos < 0) {
			throw new EvnoriaException("Invalid id (" + id + ")");
		}
		return id.substring(0, pos);
	}
	
	/**
	 * For "D:app:country" it returns "app"; it fails if the id has fewer than two colons.
	 */
	static public String getScopeFromId(String id) throws EvnoriaException {
		int pos = id.indexOf(":");
		if (pos < 0) {
			throw new EvnoriaException("Invalid id (" + id + ")");
		}
		id = id.substring(pos+1);
		pos = id.indexOf(":");
		if (pos < 0) {
			throw new EvnoriaException("Invalid id (" + id + ")");
		}
		return id.substring(0, pos);
	}
	
	/**
	 * Returns everything after the second colon, so "D:app:a:b" gives "a:b".
	 */
	static public String getNameFromId(String id) throws EvnoriaException {
		int pos = id.indexOf(":");
		if (pos < 0) {
			throw new EvnoriaException("Invalid id (" + id + ")");
		}
		id = id.substring(pos+1);
		pos = id.indexOf(":");
		if (pos < 0) {
			throw new EvnoriaException("Invalid id (" + id + ")");
		}
		return id.substring(pos+1);
	}
	
	/**
	 * The scope type is the middle part of the dotted id: "app.D.country" gives "D".
	 */
	static public String getScopeTypeFromNewId(String id) throws EvnoriaException {
		int pos = id.indexOf(".");
		if (pos < 0) {
			throw new EvnoriaException("Invalid id (" + id + ")");
		}
		id = id.substring(pos+1);
		pos = id.indexOf(".");
		if (pos < 0) {
			throw new EvnoriaException("Invalid id (" + id + ")");
		}
		return id.substring(0, pos);
	}
	
	/**
	 * Returns the text before the first dot, so "app.D.country" gives "app".
	 */
	static public String getScopeFromNewId(String id) throws EvnoriaException {
		int pos = id.indexOf(".");
		if (pos < 0) {
			throw new EvnoriaException("Invalid id (" + id + ")");
		}
		return id.substring(0, pos);
	}
	
	/**
	 * Returns everything after the second dot, so any further dots stay in the name.
	 */
	static public String getNameFromNewId(String id) throws EvnoriaException {
		int pos = id.indexOf(".");
		if (pos < 0) {
			throw new EvnoriaException("Invalid id (" + id + ")");
		}
		id = id.substring(pos+1);
		pos = id.indexOf(".");
		if (pos < 0) {
			throw new EvnoriaException("Invalid id (" + id + ")");
		}
		return id.substring(pos+1);
	}

	/**
	 * The new sequence is one more than the highest existing one, and a non-numeric sequence
	 * counts as 0. Sequences "3", "x" and "7" give 8, and no attributes give 0. It reads
	 * attribList without forcing a load.
	 */
	public DDAttribute createNewAttribute() throws RepositoryException {
		// Create new XML
		DDAttribute newAttribute = null;
		try {
			// Generate the next sequence internal
			int nextSeq = 0;
			Enumeration<DDAttribute> attributes = attribList.getAttributes();
			while (attributes.hasMoreElements()) {
				DDAttribute tmp = attributes.nextElement();
				String str = tmp.getProperty(DDAttribute.PROPERTY_SEQUENCE);
				int tmpSeq = 0;
				try {
					tmpSeq = Integer.parseInt(str);
				} catch (NumberFormatException ex) {
				}
				if (tmpSeq >= nextSeq) {
					nextSeq = tmpSeq + 1;
				}
			}
			
			
			String xml = "<attribute></attribute>";
			XNodes nodes = new XData(xml).getNodes("/attribute");
			nodes.next();
			newAttribute = new DDAttribute(this, nodes);
			newAttribute.setProperty(DDAttribute.PROPERTY_SEQUENCE, Integer.toString(nextSeq));
		} catch (EvnoriaException ex) {
			throw new RepositoryException("Error creating a new attirbute: " + ex);
		}
		return newAttribute;
	}
	
	/**
	 * Add an attribute to this entity.
	 * 
	 * @param attrib
	 */
	protected void addAttribute(DDAttribute attrib) throws RepositoryException {

		attribList.addAttribute(attrib);
	}
	
	/**
	 * Add a join to this entity.
	 * 
	 * @param join
	 */
	protected void addJoin(DDEntityJoin join) {

		joinList.addJoin(join);
	}
	
	public long getVersion() {
		return versionNumber;
	}
	/**
	 * Every change marks the entity for saving and gives it a new version number.
	 */
	public void beenModified() {
		dirty = true;
		versionNumber = NorbeLio.nextVersionNumber();
	}

	
	/**
	 * Maps each linked entity to a comma-separated list of the attribute names that link to it;
	 * for example, attributes a and b linking to the same entity give "a, b".
	 */
	public Hashtable<DDEntity, String> findLinksFromThisEntity() throws RepositoryException {
		Hashtable<DDEntity, String> table = new Hashtable<DDEntity, String>();
		Enumeration<DDAttribute> list = attribList.getAttributes();
		while (list.hasMoreElements()) {
			DDAttribute attrib = list.nextElement();
			DDEntity entity = attrib.findLinkedEntity(true);
			if (entity != null) {
				String names = table.get(entity);
				if (names == null) {
					names = attrib.getName();
				} else {
					names += ", " + attrib.getName();
				}
				table.put(entity, names);
			}
		}
		return table;
	}
	
	/**
	 * Only description-archetype entities can be link targets here. Every description entity is
	 * scanned, and a link matches when its scope, scope type and name equal this entity's.
	 */
	public Hashtable<DDEntity, String> findLinksToThisEntity() throws RepositoryException {
		checkPass2Complete();

		Hashtable<DDEntity, String> table = new Hashtable<DDEntity, String>();
		if (!scopeType.equals(ARCHETYPE_DESCRIPTION)) {
			return table;
		}
		Enumeration<DDEntity> entities = NorbeLio.getEntitiesInAlphabeticOrder();
		while (entities.hasMoreElements()) {
			DDEntity entity = entities.nextElement();
			if (!entity.getScopeType().equals(ARCHETYPE_DESCRIPTION)) {
				continue;
			}
			Enumeration<DDAttribute> attributes = entity.getAttributes();
			while (attributes.hasMoreElements()) {
				DDAttribute attrib = attributes.nextElement();
				DDEntity entity2 = attrib.findLinkedEntity(true);
				if (entity2 != null) {
                    if (entity2.getScope().equals(scope) && entity2.getScopeType().equals(ARCHETYPE_DESCRIPTION) && entity2.getName().equals(name)) {
                        String names = table.get(entity);
                        if (names == null) {
                            names = attrib.getName();
                        } else {
                            names += ", " + attrib.getName();
                        }
                        table.put(entity, names);
                    }
                }
			}
		}
		return table;
	}
	
	/**
	 * Follows a chain of single joins down to a description entity; any other entity with zero
	 * joins or several joins gives null.
	 */
	public DDEntity getDatabaseEntity() {
		if (scopeType.equals(ARCHETYPE_DESCRIPTION)) {
			return this;
		}
		if (joinList.numJoins() == 1) {
			return joinList.getJoin(0).getJoinEntity().getDatabaseEntity();
		}
		return null;
	}
	
	/**
	 * Auditing is enabled when the own or inherited value starts with Y in any case.
	 */
	public boolean getAuditEnabled() throws RepositoryException {
		String value = getInheritedProperty(PROPERTY_AUDIT_ENABLED);
		return (value != null && value.toUpperCase().startsWith("Y"));
	}

	/**
	 * Returns the first attribute marked as the audit parent, or null.
	 */
	public DDAttribute findAuditParent() throws RepositoryException {		
		Enumeration<DDAttribute> attributes = getAttributes();
		while (attributes.hasMoreElements()) {
			DDAttribute attrib = attributes.nextElement();
			if (attrib.g_linkIsAuditParent()) {
				return attrib;
			}
		}
		return null;
	}
	
	@Override
	protected String getConfigFilename() {
		// For example, "entity.app.D.country.xml".
		return DDEntity.ENTITY_FILENAME_PREFIX + getNewId() + ".xml";
	}
	@Override
	protected String getConfigDirectory() {
		return ENTITY_CONFIG_DIRECTORY;
	}
	@Override
	protected String getConfigGroup() {
		return DDEntity.CONFIG_FILEGROUP;
	}
	@Override
	public TProject getLayer() {
		return layer;
	}

	@Override
	protected void loadProperties(XData def) throws RepositoryException {
		try {
			// The parse is checked first so that a badly encoded file gives a clear repository
			// error.
			def.checkParsed();
		} catch (XDataException e) {
			throw new RepositoryException("Error loading definition for " + toString() + ": perhaps wrong Unicode?: " + e);
		}
		
		try {
			XNodes entityNode = def.getNodes("/entity");
			entityNode.next();
			loadPropertiesFromXml(entityNode);
	
			// Load the attributes
			XNodes list = entityNode.getNodes("./attribute");
			list.first();
			while (list.next()) {
				try {
					new DDAttribute(this, list);
				} catch (RepositoryException e) {
					// ignore error
				}
			}
		} catch (EvnoriaException e) {
			// A corrupt file is logged and loading stops without an exception, so pass one still
			// completes with whatever was read.
			logger.error("Corrupt entity definition file for " + getId() + ": " + e.toString());
			return;
		}
		
		try {

			// Load the joins on this entity
			XNodes list = def.getNodes("/*/join");
			// Joins are numbered from 0 in document order; a join that fails still uses up its
			// number.
			int joinSequence = 0;
			list.first();
			while (list.next()) {
				try {
					new DDEntityJoin(this, list, joinSequence++);
				} catch (RepositoryException e) {
					// ignore error
				}
			}

		} catch (EvnoriaException e) {
			logger.error("Corrupt entity definition file for " + getId() + ": " + e.toString());
			return;
		}
	}
	
	/**
	 * Return all acceptable values for the archetype.
	 * 
	 * @return
	 */
	public static Enumeration<String> getValidArchetypes() {
		// A new vector is built on each call, in the same order as the constants.
		Vector<String> list = new Vector<String>();
		list.add(ARCHETYPE_MOMENT_INTERVAL);  // when and how long something happens
		list.add(ARCHETYPE_ROLE);  // what relationship an entity has to something else
		list.add(ARCHETYPE_DESCRIPTION);  // values and descriptions used for fields, etc
		list.add(ARCHETYPE_PARTY_PLACE_THING);  // subject/object of business interest
		return list.elements();
	}

	/**
	 * Return a text description of the archetype.
	 * 
	 * @param type
	 * @return
	 */
	public static String getArchtypeDescription(String type) {
		// An unknown code gives an empty string; a null type throws NullPointerException.
		if (type.equals(ARCHETYPE_MOMENT_INTERVAL)) {
			return "Moment/Interval";
		} else if (type.equals(ARCHETYPE_ROLE)) {
			return "Role";
		} else if (type.equals(ARCHETYPE_DESCRIPTION)) {
			return "Description";
		} else if (type.equals(ARCHETYPE_PARTY_PLACE_THING)) {
			return "Party/Place/Thing";
		} else {
			return "";
		}
	}

	@Override
	protected boolean useUnicode() {
		// This entity's definition files are not handled as Unicode.
		return false;
	}
}
