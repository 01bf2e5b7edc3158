/*
 * Represents one layer of the data dictionary: its settings (name, type, path, module, tag) come
 * from an XML node, and its record tables are filled from files under the layer's directory.
 * checkLoaded scans fixed subdirectories for files matching a prefix and suffix, builds a fresh
 * table for each kind of record, and swaps the new tables in; on an EvnoriaException it empties
 * every table and rethrows as a RepositoryException. The add methods insert a record only when its
 * key is absent, returning the new record or null, and the getters read the same tables.
 * Translatable strings are kept one per line as "original:alternate:sourceFile", with escaping.
 * writeStringToFile produces that format and readStringFromFile parses it, and the save and
 * translate passes rewrite one file per string set and language through a temporary file.
 */
package norbelio.repository;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XNodes;
import com.evnoria.xpc.XpcException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.misc.NorbelioConfigFile;
import norbelio.misc.TtConfig;

/**
 * Represents a single layer in a data dictionary.
 */
public class TProject {
	/**
	 * Shared by every instance; used by checkLoaded and by the static readStringFromFile parser.
	 */
	static Logger logger = LoggerFactory.getLogger(TProject.class);

	@Deprecated
	public enum LayerType {
		/**
		 * The code string, not the constant name, is what the constructor matches against the
		 * "type" element and what writeXml writes back.
		 */
		PARC("parc"),
		DIRECTORY("directory");

		private String code;
		LayerType(String code) {
			this.code = code;
		}

		String getCode() {
			return code;
		}
	};

	private String property_name = "";
	/**
	 * DIRECTORY is the default here and also the fallback the constructor uses when the type text
	 * matches no code.
	 */
	private LayerType property_type = LayerType.DIRECTORY;
	/**
	 * May be absolute (leading "/") or relative to the development directory; getAbsolutePath
	 * resolves it.
	 */
	private String property_path = "";
	private String property_cvsModule = "";
	private String property_cvsTag = "";

	// Repository data
	private Hashtable<String, DDEntity> entityListHashtable = new Hashtable<String, DDEntity>();
	/**
	 * Keyed by the UiModule class name; addUiModule and checkLoaded both use the class name as the
	 * key.
	 */
	private Hashtable<String, DDUiModule> uiModuleHashtable = new Hashtable<String, DDUiModule>();
	private Hashtable<String, DDMenuOption> menuOptionHashtable = new Hashtable<String, DDMenuOption>();
	private Hashtable<String, DDMenu> menuHashtable = new Hashtable<String, DDMenu>();
	private Hashtable<String, DDPopup> popupHashtable = new Hashtable<String, DDPopup>();
	/**
	 * addValidator keys entries by the name argument, while checkLoaded keys them by
	 * DDValidator.getId().
	 */
	private Hashtable<String, DDValidator> validatorHashtable = new Hashtable<String, DDValidator>();
	/**
	 * Sorted names of the string sets found in string filenames; after checkLoaded it always
	 * contains "core".
	 */
	private TreeSet<String> stringSetList = new TreeSet<String>();
	/**
	 * Sorted language codes taken from string filenames; each one yields its own file per set when
	 * strings are saved or appended.
	 */
	private TreeSet<String> languageList = new TreeSet<String>();
	/**
	 * Keyed by the untranslated original text, so each original has exactly one DDString, which
	 * carries one set, one source file and an alternate per language.
	 */
	private Hashtable<String, DDString> stringsHashtable = new Hashtable<String, DDString>();
	private Hashtable<String,DDPermission> permissionsHashtable = new Hashtable<String,DDPermission>();
	private Hashtable<String,DDPrivilege> privilegeHashtable = new Hashtable<String,DDPrivilege>();


	private Hashtable<String, DDJspHeader> jspHeaderHashtable = new Hashtable<String, DDJspHeader>();
	private Hashtable<String, DDFieldType> fieldTypeHashtable = new Hashtable<String, DDFieldType>();

	/**
	 * Alternate text written for a newly added string before any translation exists.
	 */
	private static final String STRING_NOT_DEFINED = "NOT_DEFINED";

	// The string set which may be edited
	private static final String STRING_SET_NEW = "new";

	// The string set which should not be edited
	private static final String STRING_CORE_SET = "core";

	/**
	 * String files live in this subdirectory and are named prefix + set + "." + language + suffix,
	 * for example "strings.core.fr.res".
	 */
	public static final String STRINGS_DIRECTORY = "strings";
	protected static final String STRINGS_FILENAME_PREFIX = "strings.";
	protected static final String STRINGS_FILENAME_SUFFIX = ".res";



	/**
	 * Creates a new NorbeLio repository (application layer) object,
	 * and loads the data from the XML file.
	 *
	 * @param dataDictionary
	 * @param node
	 * @throws RepositoryException
	 */
	public TProject(NorbeLio dataDictionary, XNodes node) throws RepositoryException {

		// Store the properties for this layer
		property_name = node.getText("name");
		// Matching is exact and case-sensitive; a code that matches no LayerType leaves the
		// DIRECTORY default.
		String typeName = node.getText("type");
		property_type = LayerType.DIRECTORY;
		for (LayerType lt : LayerType.values()) {
			if (typeName.equals(lt.getCode())) {
				property_type = lt;
				break;
			}
		}
		// Stored as given; only getAbsolutePath interprets it.
		property_path = node.getText("path");
		property_cvsModule = node.getText("cvsModule");
		property_cvsTag = node.getText("cvsTag");
	}


	/**
	 * Writes the settings as a <project> element at indent level 1 with the children at level 2.
	 * The boolean |= does not short-circuit, so every element is written, and the result is true
	 * if any single call returned true.
	 */
	protected boolean writeXml(PrintWriter pw) {
		boolean isOutput = false;
		isOutput |= DDSavableAsFile.writeXml(pw, 1, "<project>");
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "name", property_name);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "type", property_type.getCode());
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "path", property_path);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "cvsModule", property_cvsModule);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "cvsTag", property_cvsTag);
		isOutput |= DDSavableAsFile.writeXml(pw, 1, "</project>");
		return isOutput;
	}


	public String getName() {
		return property_name;
	}

	public void setName(String property_name) {
		this.property_name = property_name;
	}

	public LayerType getType() {
		return property_type;
	}

	public void setType(LayerType type) {
		property_type = type;
	}

	public String getPath() {
		return property_path;
	}

	public void setPath(String path) {
		property_path = path;
	}

	/**
	 * A path starting with "/" is returned unchanged; anything else is appended to
	 * NorbeLio.getDevelDir() with the platform separator, so "app" with development directory
	 * "/devel" gives "/devel/app" on Unix.
	 */
	public String getAbsolutePath() throws RepositoryException {
		if (property_path.startsWith("/")) {
			// Path already starts with a /
			return property_path;
		}

		return NorbeLio.getDevelDir() + File.separatorChar + property_path;
	}

	/**
	 * Get a list of files within a directory, with a given prefix and suffix.
	 *
	 * @param subdirectory
	 * @param prefix
	 * @param suffix
	 * @return
	 * @throws RepositoryException
	 */
	public Enumeration<NorbelioConfigFile> configFiles(String subdirectory, String prefix, String suffix) throws XpcException, RepositoryException {

		// Matches are keyed by filename; Hashtable order is unspecified, which is why the list is
		// sorted before it is returned.
		Hashtable<String, NorbelioConfigFile> filenames = new Hashtable<String, NorbelioConfigFile>();

		String path = getAbsolutePath() + File.separator + subdirectory;
		File file = new File(path);
		// A missing, unreadable or non-directory path is not an error; the method then returns an
		// empty enumeration.
		if(file.canRead()==true && file.isDirectory()) {
			File[] files = file.listFiles();
			for(int i=0; i<files.length; i++){
				String name = files[i].getName();
				// A null prefix or suffix disables that check. For example, prefix "entity." and
				// suffix ".xml" accept "entity.abc.xml" but not "entity.abc.new".
				if ((prefix == null || name.startsWith(prefix)) && (suffix == null || name.endsWith(suffix))) {
					path = files[i].getAbsolutePath();
					// Each file records this layer, which checkLoaded later passes on as the
					// owning layer through file.getLayer().
					NorbelioConfigFile cfgFile = new NorbelioConfigFile(name, path, this);
					filenames.put(name, cfgFile);
				}
			}
		}

		Vector<NorbelioConfigFile> newList = new Vector<NorbelioConfigFile>();
		Enumeration<NorbelioConfigFile> enumx = filenames.elements();
		while (enumx.hasMoreElements()) {
			NorbelioConfigFile cfgFile = enumx.nextElement();
			newList.add(cfgFile);
		}
		// Sorting uses NorbelioConfigFile's natural ordering. The result is a copy, so later
		// changes to the directory do not affect it.
		Collections.sort(newList);
		return newList.elements();
	}

	/**
	 * Returns the layer path joined with subDirectory. The directory and its parents are created
	 * only when createDirectory is true and the path does not yet exist; otherwise the path is
	 * returned whether or not it exists.
	 */
	public String configDirectory(String subDirectory, boolean createDirectory) throws RepositoryException {

		// Make sure that the layer directory exists
		String layerDir = getAbsolutePath();
		if (layerDir == null) {
			throw new RepositoryException("Layer directory does not exist: " + property_name + ": " + layerDir);
		}

		String dirPath = layerDir + File.separator + subDirectory;
		File file = new File(dirPath);

		// Make sure the directory exists
		if (!file.exists() && createDirectory) {
			file.mkdirs();
		}
		return dirPath;
	}

	/**
	 * With a null or empty subDirectory the filename is returned as is, without the layer path;
	 * otherwise it is placed inside configDirectory's result, which may create the directory.
	 */
	public String configFilename(String subDirectory, String filename, boolean createDirectory) throws RepositoryException {

		// Make sure the file's directory part exists
		if (subDirectory != null && !subDirectory.equals("")) {
			return configDirectory(subDirectory, createDirectory) + File.separator + filename;
		}

		return filename;
	}


	public String toString() {
		return property_name;
	}


	@Deprecated
	protected DDEntity addEntity(String scopeType, String scope, String name) throws RepositoryException {
		// The key comes from DDEntity.getId, so getEntity and findEntity must build it the same
		// way to find this record.
		String id = DDEntity.getId(scopeType, scope, name);

		// Does it already exist?
		DDEntity entity = entityListHashtable.get(id);
		// An existing entry is never replaced; null tells the caller the id was already taken.
		if (entity != null) {
			return null;
		}

		entity = new DDEntity(scopeType, scope, name, this);
		entityListHashtable.put(id, entity);
		return entity;
	}

	/**
	 * Same as the String overload, but the scope type is an EntityType.
	 */
	protected DDEntity addEntity(EntityType scopeType, String scope, String name) throws RepositoryException {
		String id = DDEntity.getId(scopeType, scope, name);

		// Does it already exist?
		DDEntity entity = entityListHashtable.get(id);
		if (entity != null) {
			return null;
		}

		entity = new DDEntity(scopeType, scope, name, this);
		entityListHashtable.put(id, entity);
		return entity;
	}

	@Deprecated
	public DDEntity getEntity(String scopeType, String scope, String name) throws RepositoryException {
		String id = DDEntity.getId(scopeType, scope, name);
		return entityListHashtable.get(id);
	}

	public DDEntity getEntity(EntityType scopeType, String scope, String name) throws RepositoryException {
		String id = DDEntity.getId(scopeType, scope, name);
		return entityListHashtable.get(id);
	}

	/**
	 * Returns the new menu, or null when a menu with this name already exists; the existing one is
	 * left untouched.
	 */
	protected DDMenu addMenu(String name) throws RepositoryException {

		// Create the new menu
		DDMenu menu = menuHashtable.get(name);
		if (menu == null) {
			menu = DDMenu.constructNewMenu(name, this);
			menuHashtable.put(name, menu);
			return menu;
		}
		return null;
	}

	public DDMenu getMenu(String name) throws RepositoryException {
		return menuHashtable.get(name);
	}

	/**
	 * Add a data dictionary UiModule, if it does not already exist.
	 *
	 * For example, norbelio.autogenarate.AutogenForm
	 */
	protected DDUiModule addUiModule(String className) throws RepositoryException {

		// A null class name returns null here, whereas the other add methods throw a
		// RepositoryException for a null name.
		if (className == null) {
			return null;
		}

		// Does it already exist?
		DDUiModule uim = uiModuleHashtable.get(className);
		if (uim == null) {

			// Does not already exist. Add it.
			uim = new DDUiModule(className, this);
			uiModuleHashtable.put(className, uim);
			return uim;
		}
		return null;
	}

	public DDUiModule getUiModule(String className) {
		return uiModuleHashtable.get(className);
	}

	/**
	 * Same add-if-absent pattern as addMenu, but a null name throws instead of failing in the
	 * table lookup.
	 */
	protected DDMenuOption addMenuOption(String name) throws RepositoryException {

		// Create the new menu option
		if (name == null) {
			throw new RepositoryException("addMenuOption: name may not be null");
		}

		DDMenuOption option = menuOptionHashtable.get(name);
		if (option == null) {
			option = DDMenuOption.constructNewMenuOption(name, this);
			menuOptionHashtable.put(name, option);
			return option;
		}
		return null;
	}

	public DDMenuOption getMenuOption(String name) {
		return menuOptionHashtable.get(name);
	}

	/**
	 * Creates through DDJspHeader.constructNewJspHeader only when the name is new; a duplicate
	 * returns null.
	 */
	protected DDJspHeader addJspHeader(String name) throws RepositoryException {

		// Create the new JSP header
		if (name == null) {
			throw new RepositoryException("addJspHeader: name may not be null");
		}

		DDJspHeader jspHeader = jspHeaderHashtable.get(name);
		if (jspHeader == null) {
			jspHeader = DDJspHeader.constructNewJspHeader(name, this);
			jspHeaderHashtable.put(name, jspHeader);
			return jspHeader;
		}
		return null;
	}

	public DDJspHeader getJspHeader(String name) {
		return jspHeaderHashtable.get(name);
	}


	/**
	 * Creates through DDFieldType.constructNewFieldType only when the name is new; a duplicate
	 * returns null.
	 */
	protected DDFieldType addFieldType(String name) throws RepositoryException {

		// Create the new field type
		if (name == null) {
			throw new RepositoryException("addFieldType: name may not be null");
		}

		DDFieldType fieldtype = fieldTypeHashtable.get(name);
		if (fieldtype == null) {
			fieldtype = DDFieldType.constructNewFieldType(name, this);
			fieldTypeHashtable.put(name, fieldtype);
			return fieldtype;
		}
		return null;
	}

	public DDFieldType getFieldType(String name) {
		return fieldTypeHashtable.get(name);
	}

	/**
	 * Returns the new popup, or null when one with this name already exists.
	 */
	protected DDPopup addPopup(String name) throws RepositoryException {
		// Create the new popup
		if (name == null) {
			throw new RepositoryException("addPopup: name may not be null");
		}
		DDPopup popup = popupHashtable.get(name);
		if (popup == null) {
			popup = new DDPopup(name, this);
			popupHashtable.put(name, popup);
			return popup;
		}
		return null;
	}

	public DDPopup getPopup(String name) {
		return popupHashtable.get(name);
	}


	/**
	 * Both arguments are required, but the table key is the name alone, so a second validator with
	 * the same name and a different uim gets null.
	 */
	protected DDValidator addValidator(String uim,String name) throws RepositoryException {
		// Create the new validator
		if (uim == null) {
			throw new RepositoryException("addValidator: uim parameter may not be null");
		}
		if (name == null) {
			throw new RepositoryException("addValidator: name parameter may not be null");
		}
		DDValidator validator = validatorHashtable.get(name);
		if (validator == null) {
			validator = new DDValidator(uim,name, this);
			validatorHashtable.put(name, validator);
			return validator;
		}
		return null;
	}

	public DDValidator getValidator(String name) {
		return validatorHashtable.get(name);
	}


	/**
	 * Unlike getEntity, any null argument returns null before the id is built.
	 */
	public DDEntity findEntity(String scopeType, String scope, String name) throws RepositoryException {

		if (scopeType == null || scope == null || name == null) {
			return null;
		}

		return entityListHashtable.get(DDEntity.getId(scopeType, scope, name));
	}



	/**
	 * Looks up by the exact original text, across all string sets.
	 */
	public DDString getString(String original) {
		return stringsHashtable.get(original);
	}


	/**
	 * Add a string to the 'new' string set, and append it
	 * to the 'new' strings file for each language.
	 *
	 * @param original
	 * @param sourceFile
	 * @throws EvnoriaException
	 */
	protected synchronized void addNewStringToXmlFiles(String original, String sourceFile) throws EvnoriaException {

		// Add it to the new set of strings which have not yet been translated.
		DDString newString = new DDString(original, STRING_SET_NEW, sourceFile);
		// Replaces any in-memory entry with the same original, which also moves it into the "new"
		// set, before any file is written.
		stringsHashtable.put(original, newString);

		// Add it persistently to the strings files.
		for (String language : languageList) {

			// For example, language "en" gives "strings.new.en.res".
			String filename = STRINGS_FILENAME_PREFIX + STRING_SET_NEW + "." + language + STRINGS_FILENAME_SUFFIX;
			// The strings directory is created if needed, so the first append for a language
			// creates its file.
			String path = configFilename(STRINGS_DIRECTORY, filename, true);
			try {
				// Opened in append mode, so earlier lines in the file are kept.
				FileOutputStream os = new FileOutputStream(path, true);
				if (os == null) {
					throw new RepositoryException("Could not open/create '" + path + "'");
				}

				// Write the new string to the end of the file
				OutputStreamWriter out = new OutputStreamWriter(os,"UTF-8");
				writeStringToFile(out, original, STRING_NOT_DEFINED, sourceFile);

				// Close the file
				out.close();
				os.close();

			} catch (IOException e) {
				// Any I/O failure stops the loop, so languages later in the sorted list are not
				// written.
				throw new RepositoryException("DataDictionary.getAltLangString: Could not add string to " +
						"end of " + path + ": " + e);
			}

		}
	}

	/**
	 * Writes one line: original and alternate, each with newline, colon and backslash escaped,
	 * then the source file unescaped. For example "a:b" with a null alternate and source "X.java"
	 * gives "a\:b::X.java". The reader takes everything after the second unescaped colon as the
	 * source file, so that part may contain colons but not a newline.
	 */
	private void writeStringToFile(OutputStreamWriter pw, String original, String alternate, String sourceFile) throws IOException {
		char[] arr = original.toCharArray();
		for (int i = 0; i < arr.length; i++) {
			switch (arr[i]) {
			case '\n':
				pw.write("\\n");
				break;
			case ':':
				pw.write("\\:");
				break;
			case '\\':
				pw.write("\\\\");
				break;
			default:
				pw.write(arr[i]);
				break;
			}
		}
		// Field separator; escaping colons in the text keeps this the first unescaped colon on the
		// line.
		pw.write(":");

		// A string with no translation for this language is written with an empty alternate.
		if (alternate == null) {
			alternate = "";
		}
		arr = alternate.toCharArray();
		for (int i = 0; i < arr.length; i++) {
			switch (arr[i]) {
			case '\n':
				pw.write("\\n");
				break;
			case ':':
				pw.write("\\:");
				break;
			case '\\':
				pw.write("\\\\");
				break;
			default:
				pw.write(arr[i]);
				break;
			}
		}
		pw.write(':');
		pw.write(sourceFile);
		// A "\n" terminator is written on every platform; BufferedReader.readLine in checkLoaded
		// accepts it.
		pw.write("\n");
	}


	/**
	 * Rewrites every file for every set and language pair from memory, each from scratch rather
	 * than by appending. Core files go to the layer's strings directory and every other set goes
	 * to the location given by TtConfig.cfgLocalFilename. Each file is written to a temporary name
	 * and then installed over the real one.
	 */
	protected synchronized void saveAllStringsToFile() throws RepositoryException {

		// Ensure each file exists even if no strings are written to it.
		for (String stringSet : stringSetList) {
			for (String language : languageList) {

				// For set "core" and language "fr" this gives "strings.core.fr.res" and
				// "strings.core.fr.new"; the temporary name lacks the ".res" suffix, so
				// configFiles never loads it as a string file.
				String filename = STRINGS_FILENAME_PREFIX + stringSet + "." + language + STRINGS_FILENAME_SUFFIX;
				String tmpName = STRINGS_FILENAME_PREFIX + stringSet + "." + language + ".new";
				String path;
				String tmpPath;
				if (stringSet.equals(STRING_CORE_SET)) {
					path = configFilename(STRINGS_DIRECTORY, filename, true);
					tmpPath = configFilename(STRINGS_DIRECTORY, tmpName, true);
				} else {
					path = TtConfig.cfgLocalFilename(STRINGS_DIRECTORY, filename);
					tmpPath = TtConfig.cfgLocalFilename(STRINGS_DIRECTORY, tmpName);
				}

				try {
					FileOutputStream os = new FileOutputStream(tmpPath, false);
					if (os == null) {
						throw new RepositoryException("Could not open/create '" + tmpPath + "'");
					}

					// Write each string to the end of the file
					OutputStreamWriter out = new OutputStreamWriter(os,"UTF-8");
					// The whole table is scanned once for each file and filtered by set, so each
					// string lands only in its own set's files.
					Enumeration<DDString> strings = stringsHashtable.elements();
					while (strings.hasMoreElements()) {
						DDString string = strings.nextElement();
						if (!string.getStringSet().equals(stringSet))
						continue;


						String original = string.getString();
						// A null alternate becomes an empty field in writeStringToFile.
						String alternate = string.getAlternate(language);
						String sourceFile = string.getSourceFile();
						writeStringToFile(out, original, alternate, sourceFile);


					}

					// Close the file
					out.close();
					os.close();
				} catch (IOException e) {
					throw new RepositoryException("DataDictionary.getAltLangString: Could not add string to " +
							"end of " + tmpPath + ": " + e);
				}

				// Install the file
				DDSavableAsFile.installFile(tmpPath, path);
			}
		}
	}


	/**
	 * Same file rewrite as saveAllStringsToFile, but the alternates come from
	 * DDString.doMachineTranslate. All sets, core included, are written under the layer's strings
	 * directory.
	 */
	protected synchronized void machineTranslateAllStrings() throws RepositoryException {

		for (String stringSet : stringSetList) {
			for (String language : languageList) {
				// The comparison ignores case; files for a skipped language are not rewritten at
				// all.
				if (language.equalsIgnoreCase("ja_JP")) {
					// The Japanese language must not be machine translated
					continue;
				}

				String filename = STRINGS_FILENAME_PREFIX + stringSet + "." + language + STRINGS_FILENAME_SUFFIX;
				String tmpName = STRINGS_FILENAME_PREFIX + stringSet + "." + language + ".new";
				String path;
				String tmpPath;
				path = configFilename(STRINGS_DIRECTORY, filename, true);
				tmpPath = configFilename(STRINGS_DIRECTORY, tmpName, true);

				try {
					FileOutputStream os = new FileOutputStream(tmpPath, false);
					if (os == null) {
						throw new RepositoryException("Could not open/create '" + tmpPath + "'");
					}

					// Write each string to the end of the file
					OutputStreamWriter out = new OutputStreamWriter(os,"UTF-8");
					Enumeration<DDString> strings = stringsHashtable.elements();
					while (strings.hasMoreElements()) {
						DDString string = strings.nextElement();
						if (!string.getStringSet().equals(stringSet))
						continue;


						String original = string.getString();
						String alternate = string.doMachineTranslate(language);
						String sourceFile = string.getSourceFile();
						writeStringToFile(out, original, alternate, sourceFile);


					}

					// Close the file
					out.close();
					os.close();
				} catch (IOException e) {
					throw new RepositoryException("DataDictionary.getAltLangString: Could not add string to " +
							"end of " + tmpPath + ": " + e);
				}

				// Install the file
				DDSavableAsFile.installFile(tmpPath, path);
			}
		}
	}


	/**
	 * Parses one line in the writeStringToFile format into table. For example "a\:b::X.java" gives
	 * original "a:b", an empty alternate and source "X.java". "\n" unescapes to a newline and any
	 * other backslash pair to the following character. A line without two unescaped colons is
	 * logged and skipped.
	 */
	private static void readStringFromFile(Hashtable<String,DDString> table, String stringSet, String language, String line) {
		char[] arr = line.toCharArray();
		int i = 0;
		// Unescaping never lengthens text, so a buffer the size of the line always has room.
		char[] origArr = new char[arr.length];
		int origLen = 0;
		for (; i < arr.length && arr[i] != ':'; i++) {
			if (arr[i] == '\\') {
				switch (arr[i + 1]) {
				case 'n':
					origArr[origLen++] = '\n';
					break;
				default:
					origArr[origLen++] = arr[i + 1];
					break;
				}
				// Skips the escaped character so that an escaped colon does not end the field.
				i++;
			} else {
				origArr[origLen++] = arr[i];
			}
		}
		String original = new String(origArr, 0, origLen);
		// No separator was found, so the line has only an original.
		if (i >= arr.length) {
			logger.error("Error in strings file for " + stringSet + "." + language + " for '" + original + "'");
			return;
		}

		char[] altArr = new char[arr.length];
		int altLen = 0;
		// Skips the first separator.
		i++;
		for (; i < arr.length && arr[i] != ':'; i++) {
			if (arr[i] == '\\') {
				switch (arr[i + 1]) {
				case 'n':
					altArr[altLen++] = '\n';
					break;
				default:
					altArr[altLen++] = arr[i + 1];
					break;
				}
				i++;
			} else {
				altArr[altLen++] = arr[i];
			}
		}
		String alternate = new String(altArr, 0, altLen);
		if (i >= arr.length) {
			logger.error("Error in strings file for " + stringSet + "." + language + " for '" + original + "'");
			return;
		}
		// Skips the second separator; the remainder, possibly empty, is the source file.
		i++;

		String sourceFile = new String(arr, i, arr.length - i);

		// Add to the table
		DDString ddString = table.get(original);
		if (ddString == null) {
			ddString = new DDString(original, stringSet, sourceFile);
			table.put(original, ddString);
		}
		ddString.setAlternate(language, alternate);
	}


	/**
	 * Each getter returns a live view of the current table; checkLoaded installs new tables, so a
	 * view taken before a reload still shows the old records.
	 */
	public Iterable<DDEntity> getEntities() {
		return entityListHashtable.values();
	}


	public Iterable<DDUiModule> getUiModules() {
		return uiModuleHashtable.values();
	}

	public Iterable<DDMenuOption> getMenuOptions() {
		return menuOptionHashtable.values();
	}

	public Iterable<DDJspHeader> getJspHeaders() {
		return jspHeaderHashtable.values();
	}

	public Iterable<DDFieldType> getFieldTypes() {
		return fieldTypeHashtable.values();
	}

	public Iterable<DDMenu> getMenus() {
		return menuHashtable.values();
	}


	public Iterable<DDString> getStrings() {
		return stringsHashtable.values();
	}

	public Iterable<String> getLanguages() {
		return languageList;
	}


	public Iterable<DDPopup> getPopups() {
		return popupHashtable.values();
	}




	/**
	 * Permission types available in this repository.
	 */
	public Iterable<String> getPermissionModes() {
		// The keys are the names taken from "permission.<name>.xml" files.
		return permissionsHashtable.keySet();
	}

	/**
	 * Get details for a type of permission.
	 */
	public DDPermission getPermission(String mode) {
		return permissionsHashtable.get(mode);
	}

	public Iterable<String> getPrivilegeNames() {
		return privilegeHashtable.keySet();
	}

	public DDPrivilege getPrivelege(String name) {
		return privilegeHashtable.get(name);
	}


	/**
	 * Reloads every record kind in a fixed order (entities, UiModules, menu options, menus,
	 * popups, validators, strings, permissions, privileges, JSP headers, field types) into local
	 * tables, then assigns them to the fields.
	 */
	protected int checkLoaded() throws RepositoryException {
		int errors = 0;
		int numRecs = 0;

		try {

			Hashtable<String, DDEntity> newEntityListHashtable = new Hashtable<String, DDEntity>();
			Hashtable<String, DDUiModule> newUiModuleHashtable = new Hashtable<String, DDUiModule>();
			Hashtable<String, DDMenuOption> newMenuOptionHashtable = new Hashtable<String, DDMenuOption>();
			Hashtable<String, DDMenu> newMenuHashtable = new Hashtable<String, DDMenu>();
			Hashtable<String, DDPopup> newPopupHashtable = new Hashtable<String, DDPopup>();
			Hashtable<String, DDValidator> newValidatorHashtable = new Hashtable<String, DDValidator>();
			Hashtable<String, DDString> newStringsHashtable = new Hashtable<String, DDString>();
			TreeSet<String> newStringSetList = new TreeSet<String>();
			TreeSet<String> newLanguageList = new TreeSet<String>();

			Hashtable<String,DDPermission> newPermissionsHashtable = new Hashtable<String,DDPermission>();
			Hashtable<String,DDPrivilege> newPrivilegeHashtable = new Hashtable<String,DDPrivilege>();

			Hashtable<String, DDJspHeader> newJspHeaderHashtable = new Hashtable<String, DDJspHeader>();
			Hashtable<String, DDFieldType> newFieldTypeHashtable = new Hashtable<String, DDFieldType>();

			// Load the new records into memory
			numRecs = 0;
			Enumeration<NorbelioConfigFile> enumeration = configFiles("entities", "entity.", ".xml");
			while (enumeration.hasMoreElements()) {
				NorbelioConfigFile file = enumeration.nextElement();
				String filename = file.getName();
				// Removes the prefix and the ".xml" suffix, so "entity.abc.xml" gives id "abc",
				// which the DDEntity helpers split into scope type, scope and name.
				String id = filename.substring("entity.".length());
				id = id.substring(0, id.length() - ".xml".length());
				String scope = DDEntity.getScopeFromNewId(id);
				String scopeType = DDEntity.getScopeTypeFromNewId(id);
				String name = DDEntity.getNameFromNewId(id);


				DDEntity entity = new DDEntity(scopeType, scope, name, file.getLayer());
				// Keyed by entity.getId(), the same key addEntity and getEntity build.
				newEntityListHashtable.put(entity.getId(), entity);
				// Called on each entity right after it is added to the new table.
				entity.checkPass1Complete();
				numRecs++;
			}
			if (numRecs > 0) {
				logger.info("Layer " + property_name + ": loaded " + numRecs + " entities");
			}
			// The entity table is replaced here, before the other kinds are loaded. It is emptied
			// again if a EvnoriaException occurs later.
			entityListHashtable = newEntityListHashtable;

			enumeration = configFiles("dataModel", "uim.", ".xml");
			numRecs = 0;
			while (enumeration.hasMoreElements()) {
				NorbelioConfigFile file = enumeration.nextElement();
				String filename = file.getName();
				// For "uim.a.b.Form.xml" the class name is "a.b.Form", because only the fixed
				// prefix and suffix are removed.
				String className = filename.substring("uim.".length());
				className = className.substring(0, className.length() - ".xml".length());
				DDUiModule uim = new DDUiModule(className, file.getLayer());
				newUiModuleHashtable.put(className, uim);
				numRecs++;
			}
			if (numRecs > 0) {
				logger.info("Layer " + property_name + ": loaded " + numRecs + " UiModules");
			}

			enumeration = configFiles("dataModel", "menuOption.", ".xml");
			numRecs = 0;
			while (enumeration.hasMoreElements()) {
				NorbelioConfigFile file = enumeration.nextElement();
				String filename = file.getName();
				String name = filename.substring("menuOption.".length());
				name = name.substring(0, name.length() - ".xml".length());
				// Records found on disk are built with the constructExisting factories; the add
				// methods use the constructNew ones.
				DDMenuOption mo = DDMenuOption.constructExistingMenuOption(name, file.getLayer());
				newMenuOptionHashtable.put(name, mo);
				numRecs++;
			}
			if (numRecs > 0) {
				logger.info("Layer " + property_name + ": loaded " + numRecs + " menu options");
			}

			enumeration = configFiles("dataModel", "menu.", ".xml");
			numRecs = 0;
			while (enumeration.hasMoreElements()) {
				NorbelioConfigFile file = enumeration.nextElement();
				String filename = file.getName();
				String menuName = filename.substring("menu.".length());
				menuName = menuName.substring(0, menuName.length() - ".xml".length());
				DDMenu menu = DDMenu.contructExistingMenu(menuName, file.getLayer());
				newMenuHashtable.put(menuName, menu);
				numRecs++;
			}
			if (numRecs > 0) {
				logger.info("Layer " + property_name + ": loaded " + numRecs + " menus");
			}

			enumeration = configFiles("dataModel", "popup.", ".xml");
			numRecs = 0;
			while (enumeration.hasMoreElements()) {
				NorbelioConfigFile file = enumeration.nextElement();
				String filename = file.getName();
				String name = filename.substring("popup.".length());
				name = name.substring(0, name.length() - ".xml".length());
				DDPopup popup = new DDPopup(name, file.getLayer());
				newPopupHashtable.put(name, popup);
				numRecs++;
			}
			if (numRecs > 0) {
				logger.info("Layer " + property_name + ": loaded " + numRecs + " popups");
			}

			enumeration = configFiles("dataModel", "validator.", ".xml");
			numRecs = 0;
			while (enumeration.hasMoreElements()) {
				NorbelioConfigFile file = enumeration.nextElement();
				String filename = file.getName();
				String validatorName = filename.substring("validator.".length());
				validatorName = validatorName.substring(0, validatorName.length() - ".xml".length());
				String uim = "";
				String name = validatorName;
				// Splits at the first dot: "validator.form.check.xml" gives uim "form" and name
				// "check", and a name without a dot gets a null uim.
				int pos = validatorName.indexOf(".");
				if (pos >= 0) {
					uim = validatorName.substring(0, pos);
					name = validatorName.substring(pos + 1);
				} else {
					uim = null;
					name = validatorName;
				}

				DDValidator validator = new DDValidator(uim,name, file.getLayer());
				newValidatorHashtable.put(validator.getId(), validator);
				numRecs++;
			}
			if (numRecs > 0) {
				logger.info("Layer " + property_name + ": loaded " + numRecs + " validators");
			}

			// Load the strings
			newStringSetList.add(STRING_CORE_SET);
			enumeration = configFiles(STRINGS_DIRECTORY, STRINGS_FILENAME_PREFIX, STRINGS_FILENAME_SUFFIX);
			numRecs = 0;
			while (enumeration.hasMoreElements()) {
				NorbelioConfigFile file = enumeration.nextElement();
				String filename = file.getName();
				String path = file.getPath();
				// "strings.core.fr.res" becomes "core.fr", and then set "core" and language "fr";
				// any further dots stay in the language part.
				String name = filename.substring(STRINGS_FILENAME_PREFIX.length());
				name = name.substring(0, name.length() - STRINGS_FILENAME_SUFFIX.length());
				int pos = name.indexOf(".");
				// A name such as "strings.fr.res" has no set part; it is logged and skipped, but
				// numRecs still counts it.
				if (pos < 0) {
					logger.error("Invalid strings filename: " + path);
				} else {
					String stringSet = name.substring(0, pos);
					String language = name.substring(pos + 1);
					newStringSetList.add(stringSet);
					newLanguageList.add(language);

					// Load each string
					FileInputStream is = null;
					InputStreamReader in = null;
					BufferedReader reader = null;
					try {
						is = new FileInputStream(path);
						if (is == null) {
							throw new EvnoriaException("Could not load '" + path + "'");
						}

						// Read the strings from the file
						in = new InputStreamReader(is, "UTF-8");
						reader = new BufferedReader(in);
						while (true) {
							String line = reader.readLine();
							if (line == null) {
								break;
							}

							// Process this string
							readStringFromFile(newStringsHashtable, stringSet, language, line);
						}

					} catch (IOException e) {
						throw new RepositoryException("Error: Cannot read strings file '" + path + "': " + e);
					} finally {
						// Each stream that was opened is closed, and close errors are ignored so
						// they cannot hide the outcome of reading.
						try {
							if (reader != null) {
								reader.close();
							}
							if (in != null) {
								in.close();
							}
							if (is != null) {
								is.close();
							}
						} catch (IOException e) { }
					}
				}
				numRecs++;
			}
			if (numRecs > 0) {
				logger.info("Layer " + property_name + ": loaded " + numRecs + " string files");
			}


			enumeration = configFiles("dataModel", "permission.", ".xml");
			numRecs = 0;
			while (enumeration.hasMoreElements()) {
				NorbelioConfigFile file = enumeration.nextElement();
				String filename = file.getName();
				String name = filename.substring("permission.".length());
				name = name.substring(0, name.length() - ".xml".length());
				logger.debug("Have permission " + name);
				// Unlike the other records, permissions are built from the name alone, without the
				// owning layer.
				DDPermission rec = new DDPermission(name);
				newPermissionsHashtable.put(name, rec);
				numRecs++;
			}
			if (numRecs > 0) {
				logger.info("Layer " + property_name + ": loaded " + numRecs + " permission types");
			}

			enumeration = configFiles("dataModel", "privilege.", ".xml");
			numRecs = 0;
			while (enumeration.hasMoreElements()) {
				NorbelioConfigFile file = enumeration.nextElement();
				String filename = file.getName();
				String name = filename.substring("privilege.".length());
				name = name.substring(0, name.length() - ".xml".length());
				logger.debug("Have privilege " + name);
				DDPrivilege rec = new DDPrivilege(name, file.getLayer());
				newPrivilegeHashtable.put(name, rec);
				numRecs++;
			}
			if (numRecs > 0) {
				logger.info("Layer " + property_name + ": loaded " + numRecs + " privilege types");
			}


			enumeration = configFiles("dataModel", "jspHeader.", ".xml");
			numRecs = 0;
			while (enumeration.hasMoreElements()) {
				NorbelioConfigFile file = enumeration.nextElement();
				String filename = file.getName();
				String name = filename.substring("jspHeader.".length());
				name = name.substring(0, name.length() - ".xml".length());
				DDJspHeader jspHeader = DDJspHeader.constructExistingJspHeader(name, file.getLayer());
				newJspHeaderHashtable.put(name, jspHeader);
				numRecs++;
			}
			if (numRecs > 0) {
				logger.info("Layer " + property_name + ": loaded " + numRecs + " jsp Headers");
			}

			enumeration = configFiles("dataModel", "fieldType.", ".xml");
			numRecs = 0;
			while (enumeration.hasMoreElements()) {
				NorbelioConfigFile file = enumeration.nextElement();
				String filename = file.getName();
				String name = filename.substring("fieldType.".length());
				name = name.substring(0, name.length() - ".xml".length());
				DDFieldType fieldType = DDFieldType.constructExistingFieldType(name, file.getLayer());
				newFieldTypeHashtable.put(name, fieldType);
				numRecs++;
			}
			if (numRecs > 0) {
				logger.info("Layer " + property_name + ": loaded " + numRecs + " field types");
			}

			// Everything has been sucessfully loaded into memory without errors!
			// Save the new records
			uiModuleHashtable = newUiModuleHashtable;
			menuOptionHashtable = newMenuOptionHashtable;
			menuHashtable = newMenuHashtable;
			popupHashtable = newPopupHashtable;
			validatorHashtable = newValidatorHashtable;
			stringsHashtable = newStringsHashtable;
			languageList = newLanguageList;
			stringSetList = newStringSetList;
			permissionsHashtable = newPermissionsHashtable;
			privilegeHashtable = newPrivilegeHashtable;
			jspHeaderHashtable = newJspHeaderHashtable;
			fieldTypeHashtable = newFieldTypeHashtable;

		} catch (EvnoriaException e) {
			logger.error("Layer " + property_name + ": Could not load data model from repository: " + e, e);
			e.printStackTrace();

			entityListHashtable = new Hashtable<String, DDEntity>();
			uiModuleHashtable = new Hashtable<String, DDUiModule>();
			menuOptionHashtable = new Hashtable<String, DDMenuOption>();
			menuHashtable = new Hashtable<String, DDMenu>();
			popupHashtable = new Hashtable<String, DDPopup>();
			validatorHashtable = new Hashtable<String, DDValidator>();
			stringsHashtable = new Hashtable<String, DDString>();
			languageList = new TreeSet<String>();
			stringSetList = new TreeSet<String>();
			permissionsHashtable = new Hashtable<String,DDPermission>();
			privilegeHashtable = new Hashtable<String,DDPrivilege>();
			jspHeaderHashtable = new Hashtable<String,DDJspHeader>();
			fieldTypeHashtable = new Hashtable<String,DDFieldType>();

			RepositoryException newException = new RepositoryException("checkLoaded(): repository " +
					"errors - check log file for details: " + e);
			// The new exception takes the original stack trace, so the trace points at the failure
			// site rather than at this handler.
			newException.setStackTrace(e.getStackTrace());
			throw newException;
		}

		return errors;
	}

}
