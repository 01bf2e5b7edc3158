package norbelio.workbench;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Represent a single file or directory which can be included in a Norbelio 
 * application archive (PARC) or export archive.
 * Each file is uniquely identified by a pseudoPath (as used in the parc or export
 * archive), so the identity of this object is the pseudoPath.
 * There may be more than one copy of this file in the application building tree,
 * that is, there may be more than one realPath for any given pseudoPath.
 */
public class ArchivableFile implements Comparable<ArchivableFile> {

	/*
	 * id is set to "c<number>", incrementing each time, so we know the
	 * JSP code can use it as an HTML identifier for every file in the
	 * displayed table. 
	 */
	private static long nextId = 100; // Number used for the next generated id
	/**
	 * Ids run c100, c101 and so on across all instances, because the counter is static.
	 */
	private String id = ("c" + nextId++);	// Unique identifier for pseudo path
	private String realPath;		// File name of on-disk version
	private String pseudoPath;		// Pseudo path within the archive
	private int type;				// File type
	private boolean selectedForParc = false;	// Is this file included in the parc?
	private boolean selectedForExport = false;	// Is this file included in the export archive?
	private boolean ignore = false;				// Ignore this file?
	private String status = "ok";				// ok, ignored etc
	private String description = "";	// If non-null, add this as a title (mouse over)
	private boolean isReadme = false;	// Is this a readme file?
	private boolean isClass = false;	// Is this a compiled class, jar etc?
	private boolean isWeb = false;		// Is this a jsp or other web file?
	private boolean isConfig = false;	// Is this a norbelio config file?
	private String notes = "";
	private boolean hasError = false;					// Does this file have an error?
	private boolean canBeInParc = false;				// Should this file be allowed in a parc?
	private boolean canBeInExport = false;				// Should this file be allowed in export archive?

	
	/**
	 * Constructor.
	 * @param lookup
	 * @param realPath
	 * @param pseudoPath
	 * @param type
	 * @throws IOException 
	 */
	public ArchivableFile(Hashtable<String, ArchivableFile> lookup, String realPath, String pseudoPath, int type) throws IOException {
		// Registered under its id before the other fields are set, so lookup holds every instance
		// that was built.
		lookup.put(this.id, this);
		this.realPath = realPath;
		this.pseudoPath = pseudoPath;
		this.type = type;
	}

	/**
	 * Derives flags, status and description from the file type. The parc and export flags are set
	 * for every type. After that, the first matching type test wins.
	 */
	public void setStatus(PluginFileTypes fileTypes) {

		canBeInParc = fileTypes.inCategory(type, PluginFileTypes.PLUGIN);
		canBeInExport = fileTypes.inCategory(type, PluginFileTypes.CUSTOM);
		
		// Update our status and description based on the file type.
		if (fileTypes.isIgnored(type)) {
			// Files we just ignore
			description = fileTypes.getFileDescription(type);
			this.ignore = true;
			this.status = "ignored";
		} else if (fileTypes.isReadme(type)) {
			// Readme files
			description = fileTypes.getFileDescription(type);
			this.isReadme = true;
			this.status = "ok";
		} else if (fileTypes.isClass(type)) {
			// Class files, other compiled files
			this.isClass = true;
			this.status = "ok";
		} else if (fileTypes.isWeb(type)) {
			description = fileTypes.getFileDescription(type);
			this.isWeb = true;
			this.status = "ok";
		} else if (fileTypes.isConfig(type)) {
			description = fileTypes.getFileDescription(type);
			this.isConfig = true;
			this.status = "ok";
		} else {
			// Unmanaged files - we don't know what to do with these.
			description = fileTypes.getFileDescription(type);
			this.hasError = true;
			this.status = "error";
		}

		// Runs after the type tests, so it overrides their status and sets hasError even for
		// ignored or readme files.
		if (fileTypes.isWrongDirectory(type)) {
			// Some file types are only allowed in certain directories.
			this.status = "wrong directory";
			this.hasError = true;
			String desc = fileTypes.getFileDescription(type);
			String requiredDir = fileTypes.getDirectory(type);
			// Drops one trailing slash, e.g. "web/" becomes "web".
			if (requiredDir.endsWith("/")) {
				requiredDir = requiredDir.substring(0, requiredDir.length() - 1);
			}
			notes =  desc + "files must be located within <B>" + requiredDir + "</B>.";
		}
	}
	
	public String getId() {
		return this.id;
	}
	
	public String getName() {
		// Returns the last element of the pseudo path, e.g. "a/b/c.jsp" gives "c.jsp".
		File file = new File(pseudoPath);
		return file.getName();
	}

	public String getRealPath() {
		return realPath;
	}
	
	public String getPseudoPath() {
		return pseudoPath;
	}
	
	public int getType() {
		return this.type;
	}
	
	public boolean hasError() {
		return hasError;
	}
	
	public String getStatus() {
		return this.status;
	}
	
	public boolean getIgnore() {
		return this.ignore;
	}
	
	public boolean canBeInParc() {
		return this.canBeInParc;
	}

	public boolean canBeInExport() {
		return this.canBeInExport;
	}
	
	public void setSelectedForParc(boolean selected) {
		this.selectedForParc = selected;
	}

	public boolean getSelectedForParc() {
		return this.selectedForParc;
	}

	public void setSelectedForExport(boolean selected) {
		this.selectedForExport = selected;
	}

	public boolean getSelectedForExport() {
		return this.selectedForExport;
	}

	/**
	 * Be able to sort two file.
	 * @param other
	 * @return
	 */
	public int compareTo(ArchivableFile other) {
		// Case is ignored, so paths that differ only in case compare as equal.
		return pseudoPath.toLowerCase().compareTo(other.pseudoPath.toLowerCase());
	}
	
	public String toString() {
		return this.pseudoPath;
	}

	public String getDescription() {
		return description;
	}

	public boolean isClass() {
		return this.isClass;
	}
	public boolean isConfig() {
		return this.isConfig;
	}

	public boolean isReadme() {
		return this.isReadme;
	}

	public boolean isWeb() {
		return this.isWeb;
	}
	
	public String getNotes() {
		return notes;
	}
}
