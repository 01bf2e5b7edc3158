/*
 * Describes one entry of a ZIP archive, given the archive's file path and the entry path, and
 * classifies it with a PluginFileTypes table. verify computes the entry's type code once and fills
 * description, status, notes and at most one kind flag, which the getters then report; before
 * verify runs they hold empty strings and false. getContent opens the archive and returns a stream
 * for the entry, and close releases that archive. compareTo orders entries by directory, then
 * name, ignoring case.
 */
package norbelio.workbench;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class PluginFile implements Comparable<PluginFile>{
	private String archivePath;
	private String path;
	private String name;
	private String directory;
	private String description = "";
	private String status = "";
	private String notes = "";
	private boolean hasError = false;
	private boolean ignore = false;
	private boolean isReadme = false;
	private boolean isClass = false;
	private boolean isConfig = false;
	private boolean isWeb = false;
	private ZipFile archiveFileWhileGettingContent = null;
	
	/**
	 * Splits at the last slash: "WebContent/custom/a.jsp" gives directory "WebContent/custom" and
	 * name "a.jsp"; a path with no slash, such as "README", gets directory "" and keeps the whole
	 * path as its name.
	 */
	public PluginFile(String archivePath, String path) {
		this.archivePath = archivePath;
		this.path = path;
		
		// Extract the directory and name from the path
		int pos = path.lastIndexOf("/");
		if (pos < 0) {
			directory = "";
			name = path;
		} else {
			directory = path.substring(0, pos);
			name = path.substring(pos + 1);
		}
	}

	
	/**
	 * Checks run in a fixed order and the first two end the method: a type outside the archive
	 * category is an error with a category-specific note, and an ignored type is only marked
	 * ignored, so neither reaches the wrong-directory step. Otherwise one kind flag is set from
	 * the type, and an out-of-place type then overwrites status and notes while keeping the
	 * description.
	 */
	public void verify(PluginFileTypes fileTypes, int category) {
		int type = fileTypes.getFileType(path);
		if (!fileTypes.inCategory(type, category)) {
			description = fileTypes.getFileDescription(type);
			hasError = true;
			status = "does not belong here";
			if (category == PluginFileTypes.PLUGIN) {
				notes = "There are files that don't belong in a plugin archive: " + description;
			} else if (category == PluginFileTypes.CUSTOM) {
				notes = "There are files that don't belong in an export file: " + description;
			} else {
				notes = "There are files that don't belong in this type of archive: " + description;
			}
			return;
		}
		
		if (fileTypes.isIgnored(type)) {
			description = fileTypes.getFileDescription(type);
			ignore = true;
			status = "ignored";
			return;
		}
		
		if (fileTypes.isReadme(type)) {
			description = fileTypes.getFileDescription(type);
			isReadme = true;
			status = "ok";
		} else if (fileTypes.isClass(type)) {
			String classType = fileTypes.getClassDescription(archivePath, path);
			if (classType == null) {
				description = "Incompatible class file";
				status = "error";
				hasError = true;
			} else {
				description = classType;
				isClass = true;
				status = "ok";
			}
		} else if (fileTypes.isWeb(type)) {
			description = fileTypes.getFileDescription(type);
			isWeb = true;
			status = "ok";
		} else if (fileTypes.isConfig(type)) {
			description = fileTypes.getFileDescription(type);
			isConfig = true;
			status = "ok";
		} else {
			// Unknown type of file
			description = fileTypes.getFileDescription(type);
			status = "error";
			hasError = true;
		}
		

		if (fileTypes.isWrongDirectory(type)) {
			status = "wrong directory";
			hasError = true;
			String desc = fileTypes.getFileDescription(type);
			String requiredDir = fileTypes.getDirectory(type);
			// Example: "lib/x.jsp" matches the JSP row with required directory
			// "WebContent/custom/", trimmed so the note reads "Java Server Page files must be
			// located within <B>WebContent/custom</B>.".
			if (requiredDir.endsWith("/")) {
				requiredDir = requiredDir.substring(0, requiredDir.length() - 1);
			}
			notes = desc + " files must be located within <B>" + requiredDir + "</B>.";
		}
		
		
	}


	public String getPath() {
		return path;
	}


	public String getDirectory() {
		return directory;
	}


	public String getName() {
		return name;
	}


	public String getDescription() {
		return description;
	}


	public String getStatus() {
		return status;
	}


	/**
	 * Each call opens a new ZipFile and keeps only the latest in the field, so call close after
	 * the stream has been read and before the next getContent; closing the ZipFile also closes the
	 * streams it returned.
	 */
	public InputStream getContent() throws ZipException, IOException {
		// Open the plugin
		File file = new File(archivePath);
		archiveFileWhileGettingContent = new ZipFile(file);
		ZipEntry entry = archiveFileWhileGettingContent.getEntry(path);
		InputStream is = archiveFileWhileGettingContent.getInputStream(entry);

		return is;
	}


	public void close() throws IOException {
		if (archiveFileWhileGettingContent != null) {
			archiveFileWhileGettingContent.close();
			archiveFileWhileGettingContent = null;
		}
	}


	public boolean hasError() {
		return hasError;
	}
	
	public boolean isReadme() {
		return isReadme;
	}
	
	public boolean isClass() {
		return isClass;
	}
	
	public boolean isConfig() {
		return isConfig;
	}
	
	public boolean isWeb() {
		return isWeb;
	}
	
	public boolean isIgnored() {
		return ignore;
	}
	
	public String getNotes() {
		return notes;
	}
	
	public String toString() {
		return "PluginArchiveFile " + path;
	}


	/**
	 * Files at the archive root have directory "" and so sort before all others.
	 */
	@Override
	public int compareTo(PluginFile other) {
		int rv = 0;
		rv = this.directory.toLowerCase().compareTo(other.directory.toLowerCase());
		if (rv == 0) {
			rv = this.name.toLowerCase().compareTo(other.name.toLowerCase());
		}
		return rv;
	}
}
