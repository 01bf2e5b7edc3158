package norbelio.repository;

import com.evnoria.data.XData;
import com.evnoria.data.XDataException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Base of the data dictionary objects that live in one XML file of a layer:
 * &lt;layer&gt;/&lt;getConfigDirectory()&gt;/&lt;getConfigFilename()&gt;.
 *
 * The writeXml* helpers write to a PrintWriter and return whether they wrote content. Passing a
 * null PrintWriter is a dry run: nothing is written, but the result still tells whether there
 * would be anything worth saving. Markup alone (writeXml, writeXmlHeader) never counts as content.
 */
public abstract class DDSavableAsFile {
	private static Logger logger = LoggerFactory.getLogger(DDSavableAsFile.class);

	/**
	 * Prefix of the copy kept by saveToFile(true).
	 */
	public static final String BACKUP_PREFIX = "backup.";

	/**
	 * Suffix of the file written before it is installed over the real one. It does not end in
	 * ".xml", so a half-written file is never loaded.
	 */
	private static final String TEMPORARY_SUFFIX = ".new";

	public DDSavableAsFile() {
	}

	/**
	 * The file name, relative to the configuration directory.
	 */
	protected abstract String getConfigFilename();

	/**
	 * The directory within the layer, for example "entities" or "dataModel".
	 */
	protected abstract String getConfigDirectory();

	/**
	 * The file group the file belongs to ("com.norbelio.model").
	 */
	protected abstract String getConfigGroup();

	/**
	 * The layer that holds the file.
	 */
	protected abstract TProject getLayer() throws RepositoryException;

	/**
	 * True if the file is written in UTF-8, false for ISO-8859-1.
	 */
	protected abstract boolean useUnicode();

	/**
	 * Writes the whole document. With a null writer nothing is written, and the result tells
	 * whether anything would be saved.
	 */
	protected abstract boolean writeProperties(PrintWriter pw) throws RepositoryException;

	/**
	 * Sets the object's properties from the document read from the file.
	 */
	protected abstract void loadProperties(XData def) throws RepositoryException;


	/**
	 * The path of the file in its layer.
	 */
	protected String getConfigPath(boolean createDirectory) throws RepositoryException {
		TProject layer = getLayer();
		// Objects that live outside a layer must override getConfigPath, as NorbeLio does.
		if (layer == null) {
			throw new RepositoryException("No layer for " + toString());
		}
		return layer.configFilename(getConfigDirectory(), getConfigFilename(), createDirectory);
	}

	/**
	 * Reads the file and passes it to loadProperties. A file that does not exist (yet) is not an
	 * error: the object keeps its current properties.
	 */
	protected void loadPropertiesFromFile() throws RepositoryException {
		String path = getConfigPath(false);
		File file = new File(path);
		// isFile, so a directory at that path also counts as a missing file.
		if (!file.isFile()) {
			logger.debug("No file " + path + " for " + toString());
			return;
		}

		try {
			loadProperties(XData.loadXDataFromFile(path, false, true));
		} catch (XDataException e) {
			throw new RepositoryException("Cannot read '" + path + "': " + e);
		}
	}

	/**
	 * Writes the object to its file in its layer.
	 */
	public void saveToFile() throws RepositoryException {
		saveToFile(false);
	}

	/**
	 * Writes the object to its file in its layer. The document is written to a temporary file
	 * first and then installed over the real one. With keepBackup, the previous file is kept as
	 * "backup." followed by the file name.
	 */
	public void saveToFile(boolean keepBackup) throws RepositoryException {
		String path = getConfigPath(true);
		// For example entities/x.xml is first written as entities/x.xml.new.
		String tmpPath = path + TEMPORARY_SUFFIX;

		try {
			FileOutputStream os = new FileOutputStream(tmpPath);
			// The encoding must agree with the declaration writeXmlHeader writes from the same
			// useUnicode().
			OutputStreamWriter out = new OutputStreamWriter(os, useUnicode() ? "UTF-8" : "ISO-8859-1");
			PrintWriter pw = new PrintWriter(out);
			try {
				// The result is ignored: the file is written even when there is nothing worth
				// saving.
				writeProperties(pw);
			} finally {
				pw.close();
			}
			// PrintWriter swallows IOExceptions, so a failed write only shows here; the real file
			// has not been touched yet.
			if (pw.checkError()) {
				throw new RepositoryException("Could not write '" + tmpPath + "'");
			}
		} catch (IOException e) {
			throw new RepositoryException("Could not write '" + tmpPath + "': " + e, e);
		}

		File file = new File(path);
		// Copied rather than moved, so the real file stays in place until installFile replaces it.
		if (keepBackup && file.exists()) {
			String backupPath = file.getParent() + File.separator + BACKUP_PREFIX + file.getName();
			try {
				Files.copy(file.toPath(), new File(backupPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				// A failed backup stops the save before the install; the new content is left in
				// the .new file.
				throw new RepositoryException("Could not keep backup '" + backupPath + "': " + e, e);
			}
		}
		installFile(tmpPath, path);
		logger.info("Saved " + path);
	}

	/**
	 * True if writing the object would save anything beyond its structure.
	 */
	public boolean isSomethingToSave() throws RepositoryException {
		// A dry run: with a null writer writeProperties only reports whether there is content.
		return writeProperties(null);
	}

	/**
	 * Deletes the object's file from its layer. A missing file is not an error.
	 */
	public void removeFile() throws RepositoryException {
		String path = getConfigPath(false);
		File file = new File(path);
		if (file.exists() && !file.delete()) {
			throw new RepositoryException("Could not remove '" + path + "'");
		}
	}

	/**
	 * Writes the XML declaration in the object's own encoding.
	 */
	protected boolean writeXmlHeader(PrintWriter pw) {
		return writeXmlHeader(pw, useUnicode());
	}


	// ---------------------------------------------------------------- static helpers

	/**
	 * Writes the XML declaration: UTF-8 when unicode is true, otherwise ISO-8859-1. It is not
	 * content, so the result is always false.
	 */
	public static boolean writeXmlHeader(PrintWriter pw, boolean unicode) {
		if (pw != null) {
			pw.println("<?xml version=\"1.0\" encoding=\"" + (unicode ? "UTF-8" : "iso-8859-1") + "\"?>");
		}
		return false;
	}

	/**
	 * Writes one line of markup at the indent level. Structure alone is not content, so the
	 * result is always false.
	 */
	public static boolean writeXml(PrintWriter pw, int indent, String line) {
		if (pw != null) {
			pw.println(indent(indent) + line);
		}
		return false;
	}

	/**
	 * Writes &lt;tag&gt;value&lt;/tag&gt; with the value escaped, but only when the value is not
	 * null or empty. Returns true if the element is (or, with a null writer, would be) written.
	 */
	public static boolean writeXmlElement(PrintWriter pw, int indent, String tag, String value) {
		// So a missing element and a null or empty value read back alike, as null from
		// stringFromXml.
		if (value == null || value.equals("")) {
			return false;
		}
		if (pw != null) {
			pw.println(indent(indent) + "<" + tag + ">" + XData.xmlFmt(value) + "</" + tag + ">");
		}
		return true;
	}

	/**
	 * A true value is written as "Y"; a false one is not written, and reads back as false.
	 */
	public static boolean writeXmlElement(PrintWriter pw, int indent, String tag, boolean value) {
		if (!value) {
			return false;
		}
		return writeXmlElement(pw, indent, tag, "Y");
	}

	public static boolean writeXmlElement(PrintWriter pw, int indent, String tag, int value) {
		// Unlike the boolean overload, 0 is written, as "0".
		return writeXmlElement(pw, indent, tag, Integer.toString(value));
	}

	private static String indent(int indent) {
		StringBuilder sb = new StringBuilder();
		// One tab per level, e.g. indent 2 gives two tabs.
		for (int i = 0; i < indent; i++) {
			sb.append('\t');
		}
		return sb.toString();
	}

	/**
	 * Text of the first child element with that name, or null if there is no such element.
	 */
	public static String stringFromXml(Element node, String name) {
		if (node == null) {
			return null;
		}
		return XData.getChildValue(node, name);
	}

	/**
	 * True if the child element's text starts with Y (either case).
	 */
	public static boolean booleanFromXml(Element node, String name) {
		String value = stringFromXml(node, name);
		// E.g. "yes", " y" and "Y" are true; "N", "true" and a missing element are false.
		return value != null && value.trim().toUpperCase().startsWith("Y");
	}

	/**
	 * The child element's text as a number, or 0 when it is missing or not a number.
	 */
	public static int intFromXml(Element node, String name) {
		String value = stringFromXml(node, name);
		if (value == null) {
			return 0;
		}
		try {
			// E.g. " 12 " gives 12; "12.5", "" and a value outside int range give 0.
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Moves the temporary file over the destination, replacing it.
	 */
	public static void installFile(String tmpPath, String destPath) throws RepositoryException {
		try {
			// REPLACE_EXISTING lets the move overwrite the previous file at destPath.
			Files.move(new File(tmpPath).toPath(), new File(destPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new RepositoryException("Could not install '" + tmpPath + "' as '" + destPath + "': " + e, e);
		}
	}

	/**
	 * True if the two files differ in content, or only one of them exists.
	 */
	public static boolean fileChanged(String path1, String path2) throws IOException {
		File file1 = new File(path1);
		File file2 = new File(path2);
		if (!file1.exists() || !file2.exists()) {
			// Both missing counts as unchanged, exactly one missing as changed.
			return file1.exists() != file2.exists();
		}
		byte[] content1 = Files.readAllBytes(file1.toPath());
		byte[] content2 = Files.readAllBytes(file2.toPath());
		// Both files are read whole into memory.
		return !Arrays.equals(content1, content2);
	}
}
