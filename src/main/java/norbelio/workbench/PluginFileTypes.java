/*
 * Holds an ordered table of path patterns that classifies entries of a plugin or export archive
 * and answers questions about a classified entry. getFileType walks the table, takes the first
 * pattern that matches the whole path and packs the result into one int: a kind base (a multiple
 * of 1000), plus the row's position in the table, plus 100000 when the path lacks the row's
 * required prefix. The other lookups unpack that int, getIndex for the table row and getBase for
 * the kind. getClassDescription loads a class from the archive to name its plugin role, and
 * getDirectories lists the required prefixes for a category.
 */
package norbelio.workbench;

import com.evnoria.sql.SelectPluggin;
import com.evnoria.sql.UpdatePluggin;
import com.evnoria.ui.UiModule;
import com.evnoria.xpc.XpcMethod;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.misc.AjaxUIM;
import norbelio.misc.TabPluggin;
import norbelio.workflow.WfAction;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfEnabled;

public class PluginFileTypes {
	/*
	 * When running within Eclipse, the class files aren't within the JAR,
	 * and are in the directory build/classes/ttsvr/custom.
	 * Please remember to change this if necessary.
	 */
	public static String ECLIPSE_BUILD_DIR = "build/classes/";
	
	// Logging
	static Logger logger = LoggerFactory.getLogger(PluginFileTypes.class);
	
	private static final int FILE_TYPE_UNKNOWN = 0;			// We don't know about the type of file
	private static final int FILE_TYPE_IGNORE = 1000;		// Files that it is safe to ignore
	private static final int FILE_TYPE_README = 2000;		// Plugin readme file
	private static final int FILE_TYPE_CLASS = 3000;		// Java .class file
	private static final int FILE_TYPE_CONFIG = 4000;		// Configuration file
	private static final int FILE_TYPE_WEB = 5000;			// A thing for the web page

	/**
	 * Since every base and this offset are multiples of 1000, type % 1000 still yields the row
	 * index after the offset is added; that holds only while the table has fewer than 1000 rows.
	 * Example: row 2, a class, out of place gives 3000 + 2 + 100000 = 103002.
	 */
	private static final int WRONG_DIRECTORY = 100000;		// Added to above for a file type in wrong directory

	/**
	 * Row order matters: getFileType returns the first match, and a row's position is part of
	 * every type code, so inserting a row shifts the codes of every row after it.
	 */
	private Vector<FileType> fileTypes = new Vector<FileType>();

	/**
	 * Category values are bit flags tested with &, so a row defined with PLUGIN+CUSTOM (3) belongs
	 * to both archive kinds, while 1 or 2 belongs to one.
	 */
	public static final int PLUGIN = 1;
	public static final int CUSTOM = 2;

	// Definition of one of these
	class FileType {
		
		/**
		 * A null pattern is allowed; getFileType skips such a row, so it is reached only through
		 * the fallback code 0.
		 */
		FileType(int category, int type, String pattern, String mandatoryDirectory, String description) {
			this.category = category;
			this.type = type;
			this.pattern = pattern==null ? null : Pattern.compile(pattern);
			this.mandatoryDirectory = mandatoryDirectory;
			this.description = description;
		}

		Pattern pattern;
		String mandatoryDirectory;
		String description;
		int type;
		int category;
		
		public String toString() {
			return pattern.pattern();
		}
	}
	
	// Shortcut for defining a file type
	private void def(int category, int type, String pattern, String mandatoryDirectory, String description) {
		fileTypes.add(new FileType(category, type, pattern, mandatoryDirectory, description));
	}
	
	/**
	 * Constructor which defines all the file types.
	 */
	public PluginFileTypes() {
		
		// Generic
		def(PLUGIN+CUSTOM, FILE_TYPE_UNKNOWN, null, null, "Unknown");
		
		// Java class files.
		def(PLUGIN, 			FILE_TYPE_CLASS, 	ECLIPSE_BUILD_DIR + "ttsvr/custom/.*/.*\\.class",	null, 				"Java class");
		// Matches any class file below at least one directory; the Eclipse row before it is tried
		// first, so a class in a subdirectory of the build directory is accepted with no required
		// prefix. That row's pattern is built from the static ECLIPSE_BUILD_DIR when the
		// constructor runs, so changing it later does not alter an existing instance.
		def(PLUGIN, 			FILE_TYPE_CLASS, 	".*/.*\\.class",									"itasm/custom/", 	"Java class");

		// Files not in a plugin
		def(PLUGIN, FILE_TYPE_IGNORE, ".*/config.xml",						"config/conf-local", 	"FSA config file");
		// Ignored rows may name a directory, which sets the out-of-place offset and is listed by
		// getDirectories, but PluginFile.verify returns for ignored files before it looks at the
		// directory.
		def(PLUGIN, FILE_TYPE_IGNORE, ".*/itasm.db.config",					"config/conf-local", 	"PHINZA config file");
		def(PLUGIN, FILE_TYPE_IGNORE, ".*/datamart.db.config",				"config/conf-local", 	"Datamart config file");
		def(PLUGIN, FILE_TYPE_IGNORE, "\\./parc-files",						null, 					"List of Files");
		def(PLUGIN, FILE_TYPE_IGNORE, "\\./export-files",					null, 					"List of Files");
		def(PLUGIN, FILE_TYPE_IGNORE, "\\./users",							null, 					"Email addresses");
		def(PLUGIN, FILE_TYPE_IGNORE, "config/plugins/.*",					null, 					"PARC");
		def(PLUGIN, FILE_TYPE_IGNORE, "config/transform-batch/.*",			null, 					"Transform data file");
		def(PLUGIN, FILE_TYPE_IGNORE, "config/linkCheck/.*",				null, 					"Link check report");
		def(PLUGIN, FILE_TYPE_IGNORE, "config/transform-run/.*",			null, 					"Transform run files");
		def(PLUGIN, FILE_TYPE_IGNORE, "testData/.*",						null, 					"Test data");
		def(PLUGIN, FILE_TYPE_IGNORE, "config/xpc-log/.*",					null, 					"Log of call from clxpc");
		def(PLUGIN, FILE_TYPE_IGNORE, "config/temporary-files/.*",			null, 					"Temporary file");
		def(PLUGIN, FILE_TYPE_IGNORE, "config/footprint-system-run/.*",		null, 					"Log of footprint system call");
	
		// Configuration files
		def(PLUGIN,				FILE_TYPE_CONFIG, ".*\\.xpc",													"config/conf-xpc/",					"XPC definition");
		def(PLUGIN,				FILE_TYPE_CONFIG, ".*\\.dataset",												"config/conf-exportDb/",			"ExportDB dataset definition");
		def(PLUGIN, 			FILE_TYPE_CONFIG, ".*/mail.conf",												"config/conf-local/", 				"Mail interface config");
		def(PLUGIN, 			FILE_TYPE_CONFIG, ".*/sms.conf",												"config/conf-local/", 				"SMS interface config");
		def(PLUGIN, 			FILE_TYPE_CONFIG, ".*/bluetooth.conf",											"config/conf/", 					"Bluetooth interface config");
		def(PLUGIN, 			FILE_TYPE_CONFIG, ".*/jms.conf",												"config/conf/", 					"JMS interface configuration");
		def(PLUGIN, 			FILE_TYPE_CONFIG, ".*/quartz.conf",												"config/conf/", 					"Quartz scheduler config");
		// Rows for specific .conf names come first and win over this general rule; for example
		// "config/conf/jms.conf" is taken by the jms row above, whose required prefix it meets.
		def(PLUGIN, 			FILE_TYPE_CONFIG, "config/conf/.*\\.conf",										null, 								"Configuration file");
		def(PLUGIN, 			FILE_TYPE_CONFIG, ".*/.*\\.conectionType",										"config/conf-cableManagement/",		"Cable connection type");
		def(PLUGIN, 			FILE_TYPE_CONFIG, ".*/.*\\.reports",											"config/conf-reports/",				"Report definition");
		def(PLUGIN, 			FILE_TYPE_CONFIG, ".*/ds.conf",													"config/conf-ds/",					"Discovery Services config");
		def(PLUGIN, 			FILE_TYPE_CONFIG, ".*/.*\\.ui",													"config/conf-ui/",					"JSP redirection definition");
		def(PLUGIN, 			FILE_TYPE_CONFIG, ".*/.*\\.action",												"config/conf-workflow/",			"Footprint plugin definition");
		def(PLUGIN, 			FILE_TYPE_CONFIG, ".*/.*\\.autoConfig",											"config/conf-workflow/",			"Footprint plugin definition");
		def(PLUGIN, 			FILE_TYPE_CONFIG, ".*/.*\\.control",											"config/conf-workflow/",			"Footprint plugin definition");
		def(PLUGIN, 			FILE_TYPE_CONFIG, ".*/.*\\.enabler",											"config/conf-workflow/",			"Footprint plugin definition");
		def(PLUGIN, 			FILE_TYPE_CONFIG, ".*/.*\\.layout",												"config/conf-workflow/",			"Footprint plugin definition");
		def(PLUGIN, 			FILE_TYPE_CONFIG, ".*/.*\\.monitor",											"config/conf-workflow/",			"Footprint plugin definition");
		def(PLUGIN, 			FILE_TYPE_CONFIG, ".*/.*\\.workflow",											"config/conf-workflow/",			"Footprint definition");
		def(PLUGIN, 			FILE_TYPE_CONFIG, ".*/.*\\.email",												"config/email-templates/",			"Email template");
		// These rows sit before the web rows, so an .htm or .html under config/email-templates is
		// a config file rather than a web file in the wrong directory.
		def(PLUGIN, 			FILE_TYPE_CONFIG, "config/email-templates/.*\\.htm",							"config/email-templates/",			"Email template");
		def(PLUGIN, 			FILE_TYPE_CONFIG, "config/email-templates/.*\\.html", 							"config/email-templates/",			"Email template");
		def(PLUGIN, 			FILE_TYPE_CONFIG, ".*/.*\\.xsl",												"config/xsl/",						"XML Style Sheet");
		def(PLUGIN, 			FILE_TYPE_CONFIG, "config/strings/.*\\.res",									null,								"Translations");
		// Rows marked CUSTOM only are accepted in export archives; PluginFile.verify with PLUGIN
		// rejects a file matching them as not belonging.
		def(CUSTOM, 			FILE_TYPE_CONFIG, "config/local-data/documents/.*",								null,								"Document");
		def(PLUGIN, 			FILE_TYPE_CONFIG, "config/temporary-files/.*\\.dtd",							null, 								"XML format definition");
		def(PLUGIN, 			FILE_TYPE_CONFIG, ".*\\.transform",												"config/transform/",				"Transform definition");
		def(CUSTOM, 			FILE_TYPE_CONFIG, "config/conf-cableManagement/.*\\.conf", 						null, 								"Cable configuration file");
		def(PLUGIN, 			FILE_TYPE_CONFIG, "config/footprint-system-commands/.*\\.sh",					null, 								"Footprint system exit");
		def(PLUGIN, 			FILE_TYPE_CONFIG, "config/dtd/.*\\.dtd",										null, 								"XML document type definition");
		def(CUSTOM, 			FILE_TYPE_CONFIG, "config/local-data/am/.*\\.jpg",								null, 								"Image file");
		def(CUSTOM, 			FILE_TYPE_CONFIG, "config/local-data/am/.*\\.png",								null, 								"Image file");
		def(CUSTOM, 			FILE_TYPE_CONFIG, "config/local-data/am/.*\\.gif",								null,								 "Image file");
		def(CUSTOM, 			FILE_TYPE_CONFIG, "config/local-data/asset-pics/.*\\.jpg",						null, 								"Asset image");
		def(CUSTOM, 			FILE_TYPE_CONFIG, "config/local-data/asset-pics/.*\\.png",						null, 								"Asset image");
		def(CUSTOM, 			FILE_TYPE_CONFIG, "config/local-data/asset-pics/.*\\.gif",						null, 								"Asset image");
		def(CUSTOM, 			FILE_TYPE_CONFIG, "config/local-data/employee-pics/.*\\.jpg",					null, 								"Employee image");
		def(CUSTOM, 			FILE_TYPE_CONFIG, "config/local-data/employee-pics/.*\\.png",					null, 								"Employee image");
		def(CUSTOM, 			FILE_TYPE_CONFIG, "config/local-data/employee-pics/.*\\.gif",					null, 								"Employee image");
		def(CUSTOM, 			FILE_TYPE_CONFIG, "config/local-data/itemtype-pics/.*\\.jpg",					null, 								"Item type image");
		def(CUSTOM, 			FILE_TYPE_CONFIG, "config/local-data/itemtype-pics/.*\\.png",					null, 								"Item type image");
		def(CUSTOM, 			FILE_TYPE_CONFIG, "config/local-data/itemtype-pics/.*\\.gif",					null,								"Item type image");
		def(CUSTOM, 			FILE_TYPE_CONFIG, "config/local-data/location-pics/.*\\.jpg",					null, 								"Location image");
		def(CUSTOM, 			FILE_TYPE_CONFIG, "config/local-data/location-pics/.*\\.png", 					null, 								"Location image");
		def(CUSTOM, 			FILE_TYPE_CONFIG, "config/local-data/location-pics/.*\\.gif",					null, 								"Location image");
		def(CUSTOM, 			FILE_TYPE_CONFIG, "config/local-data/location-pics/.*\\.svg",					null, 								"Location image");
		def(PLUGIN, 			FILE_TYPE_CONFIG, "config/local-data/workflow-pics/.*\\.jpg",					null, 								"Footprint image file");
		def(PLUGIN, 			FILE_TYPE_CONFIG, "config/local-data/workflow-pics/.*\\.png", 					null, 								"Footprint image file");
		def(PLUGIN, 			FILE_TYPE_CONFIG, "config/local-data/workflow-pics/.*\\.gif",					null, 								"Footprint image file");
		def(CUSTOM,				FILE_TYPE_CONFIG, "config/local-data/company-logo/.*\\.jpg",					null, 								"Company logo");
		def(CUSTOM,				FILE_TYPE_CONFIG, "config/local-data/company-logo/.*\\.png",					null, 								"Company logo");
		def(CUSTOM,				FILE_TYPE_CONFIG, "config/local-data/company-logo/.*\\.gif",					null, 								"Company logo");
		// Pattern matching is case-sensitive, so upper-case extensions need rows of their own.
		def(CUSTOM,				FILE_TYPE_CONFIG, "config/local-data/company-logo/.*\\.JPG",					null, 								"Company logo");
		def(CUSTOM,				FILE_TYPE_CONFIG, "config/local-data/company-logo/.*\\.PNG",					null, 								"Company logo");
		def(CUSTOM,				FILE_TYPE_CONFIG, "config/local-data/company-logo/.*\\.GIF",					null, 								"Company logo");
		// This catch-all comes after the picture rows, but category plays no part in matching, so
		// earlier PLUGIN rows still win: "config/local-data/a.xsl" matches the .xsl row first and
		// is then rejected in an export archive.
		def(CUSTOM,				FILE_TYPE_CONFIG, "config/local-data/.*\\..*",									null, 								"Client specific data");
		def(PLUGIN,				FILE_TYPE_CONFIG, ".*\\.rpt",													"config/report_templates/",			"Report template");
		def(PLUGIN,				FILE_TYPE_CONFIG, ".*\\.jasper",												"config/report_templates/",			"Report template");
		def(PLUGIN,				FILE_TYPE_CONFIG, ".*\\.jrxml",													"config/report_templates/",			"Report template");
		def(PLUGIN,				FILE_TYPE_CONFIG, "config/report_templates/.*\\.jpg",							"config/report_templates/",			"Report image file");
		def(PLUGIN,				FILE_TYPE_CONFIG, "config/report_templates/.*\\.png",							"config/report_templates/",			"Report image file");
		def(PLUGIN,				FILE_TYPE_CONFIG, "config/report_templates/.*\\.gif",							"config/report_templates/",			"Report image file");
		def(PLUGIN,	 			FILE_TYPE_CONFIG, "config/scheduler/job\\..*\\.xml",							null, 								"Scheduled job");
		def(PLUGIN, 			FILE_TYPE_CONFIG, "config/entities/entity\\..*\\.xml",							"config/entities/",				"Entity definition");
		def(PLUGIN, 			FILE_TYPE_CONFIG, "config/dataModel/uim\\..*\\.xml",							"config/dataModel/",				"UiModule definition");
		def(PLUGIN, 			FILE_TYPE_CONFIG, "config/dataModel/menu\\..*\\.xml",							"config/dataModel/",				"Menu definition");
		def(PLUGIN, 			FILE_TYPE_CONFIG, "config/dataModel/menuOption\\..*\\.xml",						"config/dataModel/",				"Menu item definition");

		// Other things, ignored by the system.
		def(PLUGIN, FILE_TYPE_IGNORE, "artwork/.*",																		"artwork",								"Artwork");
		def(PLUGIN, FILE_TYPE_IGNORE, ".*\\.xcf",																null, 									"Gimp file");

		// UI files
		def(PLUGIN,	FILE_TYPE_WEB,	".*\\.gif",																"WebContent/custom/",		"Image file");
		def(PLUGIN,	FILE_TYPE_WEB,	".*\\.jpg",																"WebContent/custom/",		"Image file");
		def(PLUGIN,	FILE_TYPE_WEB,	".*\\.jpeg",															"WebContent/custom/",		"Image file");
		// Unlike the other image rows this one only requires WebContent/, so a PNG anywhere under
		// it is in place while a GIF must sit under WebContent/custom/.
		def(PLUGIN,	FILE_TYPE_WEB,	".*\\.png",																"WebContent/",				"Image file");
		def(PLUGIN,	FILE_TYPE_WEB,	".*\\.jsp",																"WebContent/custom/",		"Java Server Page");
		def(PLUGIN,	FILE_TYPE_WEB,	".*\\.html",															"WebContent/custom/",		"Web file");
		def(PLUGIN,	FILE_TYPE_WEB,	".*\\.htm",																"WebContent/custom/",		"Web file");
		def(PLUGIN,	FILE_TYPE_WEB,	".*\\.css",																"WebContent/custom/",		"Web file");

		// Readme files
		def(PLUGIN,	FILE_TYPE_README,	"\\./README",														null, 	"Plugin archive description");
		// Root-level names reach these rows as "./README" and so on, because getFileType prefixes
		// paths that have no slash; the same name inside a subdirectory does not match them.
		def(PLUGIN,	FILE_TYPE_README,	"\\./readme",														null, 	"Plugin archive description");
		def(PLUGIN,	FILE_TYPE_README,	"\\./README.TXT",													null, 	"Plugin archive description");
		def(PLUGIN,	FILE_TYPE_README,	"\\./README.txt",													null, 	"Plugin archive description");
		def(PLUGIN,	FILE_TYPE_README,	"\\./readme.txt",													null, 	"Plugin archive description");

		// Other allowable files  - these are ignored by the system, but they are likely
		// to be included in a plugin archive.
		def(PLUGIN, FILE_TYPE_IGNORE, "\\.externalToolBuilders/.*", 											null, 		"Eclipse file");
		def(PLUGIN, FILE_TYPE_IGNORE, ".settings/.*", 															null, 		"Eclipse file");
		def(PLUGIN, FILE_TYPE_IGNORE, "META-INF/.*", 															null, 		"Eclipse file");
		def(PLUGIN, FILE_TYPE_IGNORE, "\\./.classpath", 														null, 		"Eclipse file");
		def(PLUGIN, FILE_TYPE_IGNORE, "./.project", 															null, 		"Eclipse file");
		def(PLUGIN, FILE_TYPE_IGNORE, ".*/.*\\.cvsignore", 														null,		"Eclipse file");

		def(PLUGIN, FILE_TYPE_IGNORE, ".*\\.java", 																"src/itasm/custom/",		"Java source");
		// Matches only root entries, since [^/]* cannot cross a slash; a root config.xml is taken
		// earlier by the FSA config row, whose ".*" also matches the leading ".".
		def(PLUGIN, FILE_TYPE_IGNORE, "\\./[^/]*.xml",				 											null,  		"Ant Build or XML");
		def(PLUGIN, FILE_TYPE_IGNORE, ".*/Thumbs.db",															null,  		"Windows system file");
		def(PLUGIN, FILE_TYPE_IGNORE, ".*/backup\\.20.*",														null,  		"Backup file");


		def(PLUGIN, FILE_TYPE_IGNORE, "build/classes/META-INF/MANIFEST.MF",										null, 		"Manifest file");
		def(PLUGIN, FILE_TYPE_IGNORE, "src/META-INF/MANIFEST.MF",												null, 		"Manifest file");

		def(PLUGIN, FILE_TYPE_IGNORE, "config/uimTests/uimTest\\..*\\.xml",										null, 		"UiModule test");
	
		def(PLUGIN, FILE_TYPE_IGNORE, "config/setup/.*",														null, 		"Setup file");

		def(PLUGIN, FILE_TYPE_IGNORE, "config/conf/WARNING",													null, 		"FSA file");
 		def(PLUGIN, FILE_TYPE_IGNORE, "config/conf-exportDb/WARNING",											null, 		"FSA file");
		def(PLUGIN, FILE_TYPE_IGNORE, "config/conf-xpc/WARNING",												null, 		"FSA file");
	

	}


	/**
	 * Based on the path of a file within the plugin ZAR or JAR,
	 * determine its type, and whether it is in the wrong directory.
	 * 
	 * @param path
	 * @return int containing the type of the file
	 */
	public int getFileType(String path) {
		// Handle special case of no directory
		if (path.indexOf("/") < 0) {
			// Gives root-level names a leading "./" so the root rows can match them: "README"
			// becomes "./README". Because of the prefix, a root file never starts with any
			// required directory.
			path = "./" + path;
		}
	
		// Check every defined pattern for a match
		Enumeration<FileType> typeEntries = fileTypes.elements();
		// index counts every row, including the null-pattern row 0, so it equals the matched row's
		// position. When nothing matches, 0 is returned, which decodes to row 0 "Unknown" of kind
		// FILE_TYPE_UNKNOWN, so that row has to stay first.
		int index = 0;
		while (typeEntries.hasMoreElements()) {
			FileType type = typeEntries.nextElement();
			if (type.pattern != null && type.pattern.matcher(path).matches()) {
				// Found a match
				int rv = type.type + index;
				if (type.mandatoryDirectory != null) {
					// Plain string prefix test on the path as given: "WebContent/custom/a.jsp"
					// passes for "WebContent/custom/", while "webcontent/custom/a.jsp" gets the
					// out-of-place offset.
					if (!path.startsWith(type.mandatoryDirectory)) {
						rv += WRONG_DIRECTORY;
					}
				}
				return rv;
			}
			index++;
		}
	
		// No match - treat this as an unknown type of file.
		
		return FILE_TYPE_UNKNOWN;
	}


	/**
	 * Check whether file file should be used in plugin or export archive
	 * 
	 * @param type
	 * @param category
	 * @return
	 */
	public boolean inCategory(int type, int category) {
		// Only the row index is used, so the out-of-place offset does not change the answer.
		// Example: code 0 is row 0 with category 3, and 3 & CUSTOM (2) is nonzero, so unknown
		// files pass this check in both archive kinds.
		int index = getIndex(type);
		FileType ft = fileTypes.elementAt(index);
		return (ft.category & category) != 0;
	}

	public boolean isWrongDirectory(int type) {
		// Codes without the offset stay below 100000, because bases reach only 5000 and the row
		// index stays under 1000.
		return type >= WRONG_DIRECTORY;
	}

	public boolean isUnknown(int type) {
		return getBase(type) == FILE_TYPE_UNKNOWN;
	}

	private int getIndex(int type) {
		return type % 1000;
	}

	private int getBase(int type) {
		// Removes the offset, then drops the row index by integer division: 103002 becomes 3002,
		// then 3 * 1000 = 3000, the class kind.
		if (type > WRONG_DIRECTORY) 
			type -= WRONG_DIRECTORY;
		int base = (type / 1000);
		base *= 1000;
		return base;
	}

	public boolean isIgnored(int type) {
		return getBase(type) == FILE_TYPE_IGNORE;
	}

	public boolean isClass(int type) {
		return getBase(type) == FILE_TYPE_CLASS;
	}

	public boolean isWeb(int type) {
		return getBase(type) == FILE_TYPE_WEB;
	}
	
	public boolean isConfig(int type) {
		return getBase(type) == FILE_TYPE_CONFIG;
	}

	public boolean isReadme(int type) {
		return getBase(type) == FILE_TYPE_README;
	}
	

	public String getFileDescription(int type) {
		int index = getIndex(type);
		FileType fileType = fileTypes.elementAt(index);
		return fileType.description;
	}

	/**
	 * Returns null for rows with no required directory; PluginFile.verify calls this only when the
	 * out-of-place offset is set, which getFileType adds only for rows that have one.
	 */
	public String getDirectory(int type) {
		int index = getIndex(type);
		FileType fileType = fileTypes.elementAt(index);
		return fileType.mandatoryDirectory;		
	}

	/**
	 * The file is a Java class, but it might not be a defined plugin
	 * class. If it is a defined class, determine its type of plugin,
	 * or "unknown" if it isn't a defined class.
	 * 
	 */
	public String getClassDescription(String archivePath, String name) {							
		// Java class files.
		//
		// Note: The name is in the form:
		// 		ttsvr/custom/com.evnoria.itasm/SilentUpdate.class
		//	or	itasm/custom/com/example/actions/MyWfAction.class 	- PLUGIN
		
		// Remove trailing ".class", and convert to Java syntax
		// 		ttsvr.custom.MyWfAction
		//	or	itasm.custom.com.example.actions.MyWfAction
		String className = name.substring(0, name.length() - 6);
		
		// When running this from Eclipse, the class' root directory
		// is build/classes/ttsvr/custom, and not contained within the JAR file.
		// It is necessary to remove this from the name of the class.
		if (className.startsWith(ECLIPSE_BUILD_DIR)) {
			// Uses the current value of the static ECLIPSE_BUILD_DIR, so the rest is the package
			// path. The six characters cut just before are the ".class" suffix.
			className = className.substring(ECLIPSE_BUILD_DIR.length());
		}
		
		int pos;
		// Each pass swaps the first remaining slash, so "a/b/C" takes two passes to become
		// "a.b.C", the dotted name loadClass expects.
		while ((pos = className.indexOf("/")) >= 0) {
			className = className.substring(0, pos) + "." + className.substring(pos+1);
		}
		
		try {
			URL[] urls = new URL[]{
					new URL("file://" + archivePath)
			};
			Class<WfAction> typicalClass = WfAction.class;
			// The parent is the loader that holds WfAction, so supertypes of the loaded class
			// resolve to the same Class objects used in the isAssignableFrom tests below. With
			// parent-first delegation, a class of the same name visible to that parent is found
			// there rather than in the archive.
			URLClassLoader loader = new URLClassLoader(urls, typicalClass.getClassLoader());
			Class<?> loadedClass = loader.loadClass(className);
			// Tests run in this order and the first hit wins, so a class that is both a WfAction
			// and an XpcMethod is reported as a workflow action.
			if (WfAction.class.isAssignableFrom(loadedClass)) {
				return "Workflow Action Plugin";
			} else if (WfControl.class.isAssignableFrom(loadedClass)) {
				return "Workflow Control Plugin";
				
			} else if (WfEnabled.class.isAssignableFrom(loadedClass)) {
				return "Workflow Enabled Plugin";
				
				
			} else if (SelectPluggin.class.isAssignableFrom(loadedClass)) {
				return "XPC Plugin - Database select";
			} else if (UpdatePluggin.class.isAssignableFrom(loadedClass)) {
				return "XPC Plugin - Database update";
			} else if (XpcMethod.class.isAssignableFrom(loadedClass)) {
				return "XPC Plugin";
	
			} else if (UiModule.class.isAssignableFrom(loadedClass)) {
				return "UiModule";
			} else if (AjaxUIM.class.isAssignableFrom(loadedClass)) {
				return "UiModule for multi-section page";
			} else if (TabPluggin.class.isAssignableFrom(loadedClass)) {
				return "Tab Plugin";
			} else {
				return "Unknown Java class";
			}
		} catch (ClassNotFoundException e) {
			// Only these two exceptions are caught and turned into "Unknown Java class"; anything
			// else raised while loading propagates to the caller.
			logger.info("Error loading plugin class: " + className + ": " + e);
			return "Unknown Java class";
		
		} catch(MalformedURLException e) {
			logger.info("Error loading plugin class: " + className + ": " + e);
			return "Unknown Java class";
		}

	}


	/**
	 * Collects the required directories of rows whose category shares a bit with the argument;
	 * they are hash keys, so duplicates collapse, and "-" is only a placeholder value. Strings are
	 * compared exactly, so "config/conf-local" and "config/conf-local/" come back as two entries,
	 * in hash order rather than row order.
	 */
	public Enumeration<String> getDirectories(int category) {
		// Put the required directories into a hash table to
		// avoid duplicates.
		Hashtable<String,String> dirs = new Hashtable<String,String>();
		Iterator<FileType> iterator = fileTypes.iterator();
		while (iterator.hasNext()) {
			FileType ft = iterator.next();
			if ((ft.category & category) != 0 && ft.mandatoryDirectory != null) {
				dirs.put(ft.mandatoryDirectory, "-");
			}						
		}
		return dirs.keys();
	}
}
