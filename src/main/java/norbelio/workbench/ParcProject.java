package norbelio.workbench;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.repository.DDSavableAsFile;
import norbelio.repository.RepositoryException;
import norbelio.repository.NorbeLio;

/**
 * This class represents a project directory that holds a plugin archive.
 * 
 */
public class ParcProject {
	/**
	 * Shared by every instance; errors from exportArchive are logged here and also printed to the
	 * console.
	 */
	static Logger logger = LoggerFactory.getLogger(ParcProject.class);

	private final static String PLUGIN_ARCHIVE_PROJECT_PREFIX = "parc_";

	/**
	 * The name of the file which lists the files that will be exported when
	 * building an parc.
	 * 
	 * File filenames are listed one file per-line. eg WebContent/file.html
	 * src/itasm/MyClass.java WebContent/file2.jar
	 */
	public static final String PARC_FILES = "parc-files";
	public static final String PARC_FILES_TEMPORARY = "parc-files.temporary";

	/**
	 * The name of the file which lists the files that will be exported when
	 * exporting to a different server for use.
	 * 
	 * File filenames are listed one file per-line. eg WebContent/file.html
	 * src/itasm/MyClass.java WebContent/file2.jar
	 */
	public static final String EXPORT_FILES = "export-files";
	public static final String EXPORT_FILES_TEMPORARY = "export-files.temporary";

	private final static String README_FILE = "README.txt";

	/**
	 * Final path component of the project directory; used as the file name of exported archives
	 * and in the generated README.
	 */
	private String name;
	/**
	 * Directory path exactly as passed to the constructor; every file path in this class is built
	 * by appending to it.
	 */
	private String path;

	/**
	 * Set only once getFilesForPluginProject has scanned the directory; later calls to that method
	 * return at once.
	 */
	private boolean loaded = false;
	private PluginFileTypes fileTypes = new PluginFileTypes();
	/**
	 * Every scanned file, keyed by the id that the web form uses as the suffix of its "p" and "e"
	 * parameter names.
	 */
	private Hashtable<String, ArchivableFile> idLookup = new Hashtable<String, ArchivableFile>();
	/**
	 * One entry per directory pseudo-path, so each directory is represented once; "." stands for
	 * the project root.
	 */
	private Hashtable<String, ArchivableDirectory> dirLookup = new Hashtable<String, ArchivableDirectory>();

	/**
	 * Cleared whenever dirLookup gains an entry, so getDirList rebuilds sortedDirlist on its next
	 * call.
	 */
	private boolean dirlistSorted = false;
	private Vector<ArchivableDirectory> sortedDirlist = null;

	private String defaultPluginConfigDirectories[] = {
			"config",
			"config/conf",
			"config/conf-xpc",
			"config/setup",
			"config/conf-exportDb",
			"config/uimTests",
			"config/conf-ui",
	};

	/**
	 * Private, so instances are created only by getParcProjects. Nothing is read from disk until
	 * getDirList is called.
	 */
	private ParcProject(File dir) {
		this.path = dir.getPath();
		this.name = dir.getName();
	}

	// ====================================================================
	// Getters and Setters
	// ====================================================================

	/**
	 * Returns the name of this plugin project.
	 * 
	 * @return Project name (without leading path).
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Returns the path of this plugin project
	 * 
	 * @return The real path,
	 */
	public String getPath() {
		return this.path;
	}

	// ====================================================================
	// Other Methods
	// ====================================================================

	/**
	 * Load a Vector of all plugin projects from the server.
	 * 
	 * @return Return a vector of the available plugin projects on this server.
	 * @throws RepositoryException
	 */
	public static Vector<ParcProject> getParcProjects()
			throws RepositoryException {
		Vector<ParcProject> list = new Vector<ParcProject>();

		// Every immediate subdirectory of the devel directory becomes a project; plain files in it
		// are skipped. listFiles returns null if the path is not a readable directory, which would
		// throw at children.length.
		String develDir = NorbeLio.getDevelDir();
		File dir = new File(develDir);
		File children[] = dir.listFiles();
		for (int i = 0; i < children.length; i++) {

			if (children[i].isDirectory()) {
				ParcProject proj = new ParcProject(children[i]);
				list.add(proj);
			}
		}

		return list;
	}

	/**
	 * Read the contents of a plugin project
	 * 
	 * @throws RepositoryException
	 * @throws IOException
	 */
	private void getFilesForPluginProject() throws RepositoryException,
			IOException {
		// This check runs outside the lock, so two threads can both pass it. The second thread
		// then rescans after the first finishes, which repeats the work but leaves the same data.
		if (loaded)
			return;

		 //Synchronized so different threads don't try and do this
		 // at the same time.
		synchronized (this) {

			// Read the files in the plugin archive,
			// scan them to assess what they are, and to determine whether they
			// need to
			// be selected for inclusion in the plugin archive by default.
			File devel = new File(this.path);
			// Top-level entries use bare names as pseudo-paths, so project-relative paths look
			// like "config/x.xml" with no leading separator.
			String children[] = devel.list();
			for (int i = 0; i < children.length; i++) {
				String childPath = path + File.separatorChar + children[i];
				String childPseudoPath = children[i];
				checkConfigFile(childPath, childPseudoPath);
			}

			// Read the list of files for the PARC
			boolean someWereSet = false;
			// Both calls must run, so the non-short-circuit |= is used deliberately: each call
			// sets its own flag on every file. Defaults apply only when neither list file selects
			// anything.
			someWereSet |= setSelectedFilesFromFileList(true);
			someWereSet |= setSelectedFilesFromFileList(false);
			if (!someWereSet) {
				// need to apply defaults
				setDefaultSelection();
			}

			// checkConfigFile may have added directories, so the cached sorted list is no longer
			// valid.
			this.dirlistSorted = false;
			loaded = true;
		}
	}

	// ===============================================
	//
	// Method to recurse through the directories.
	//
	// ===============================================
	private void checkConfigFile(String path, String pseudoPath)
			throws IOException {
		// Recursive walk. path is the real file system path, and pseudoPath is the same location
		// relative to the project root, always joined with '/'.
		File file = new File(path);
		if (file.isDirectory()) {

			// Ignore CVS directories
			if (file.getName().equals("CVS"))
				return;

			// Ignore the '.settings' directory
			if (pseudoPath.equals(".settings"))
				return;

			String children[] = file.list();
			for (int i = 0; i < children.length; i++) {
				// dirname adds a trailing '/', so for example "config" plus "a.xml" gives
				// "config/a.xml". The real path is joined with '/' too, even though the top level
				// used File.separatorChar.
				String childPath = dirname(path) + children[i];
				String childPseudoPath = dirname(pseudoPath) + children[i];
				checkConfigFile(childPath, childPseudoPath);
			}
			return;
		}

		// Files we want to ignore
		// The config/transform-batch directory
		if (pseudoPath.startsWith("config/transform-batch/"))
			return;

		// Old backup files
		if (file.getName().startsWith("backup.20"))
			return;

		// A file. Add it to the data structures.
		int type = fileTypes.getFileType(pseudoPath);
		// A top-level file has no parent in its pseudo-path, so it is filed under the "."
		// directory.
		String dirPseudoPath = new File(pseudoPath).getParent();
		if (dirPseudoPath == null)
			dirPseudoPath = ".";
		ArchivableDirectory dir = findDirectory(dirPseudoPath);
		ArchivableFile cf = dir.getChild(idLookup, path, pseudoPath, type,
				false);
		cf.setStatus(fileTypes);
	}

	/**
	 * Returns the directory for this pseudo-path, creating and registering it on first use.
	 */
	private ArchivableDirectory findDirectory(String pseudoPath) {
		ArchivableDirectory dir = dirLookup.get(pseudoPath);
		if (dir == null) {
			dir = new ArchivableDirectory(pseudoPath);
			dirLookup.put(pseudoPath, dir);
			this.dirlistSorted = false;
		}
		return dir;
	}

	/**
	 * Turns a directory into a prefix for joining. An empty string stays empty, so a top-level
	 * name is not given a leading '/'. For example "config" becomes "config/" and "a/" is returned
	 * unchanged.
	 */
	private static String dirname(String dir) {
		if (dir.equals(""))
			return "";
		if (!dir.endsWith("/"))
			dir += "/";
		return dir;
	}

	/**
	 * Set the selected files for the plugin archive or the export based on
	 * what is in the parc-files or export-files file. Note that this will
	 * clear any previous selection.
	 * 
	 * @param useParcFile
	 *            True to use the parc-files file, false to use the
	 *            export-files file.
	 * @return Returns true if the file was found and at least one file was
	 *         selected, false otherwise.
	 */
	public boolean setSelectedFilesFromFileList(boolean useParcFile)
			throws IOException {

		// Get the list of files
		Hashtable<String, String> selectedFilesList = new Hashtable<String, String>();
		String filesFile = (useParcFile ? PARC_FILES : EXPORT_FILES);
		String configFile = this.path + File.separatorChar + filesFile;
		// A missing list file leaves every file's current flag unchanged and returns false. This
		// is what lets the caller fall back to the defaults.
		if (!(new File(configFile)).exists())
			return false;

		// Read through the individual lines
		FileReader fr = new FileReader(configFile);
		BufferedReader in = new BufferedReader(fr);
		while (true) {
			// Get the next line and process it.
			String line = in.readLine();
			if (line == null)
				break;

			// Ignore blank lines and comments
			String filename = line.trim();
			// Lines are trimmed before matching, so "  config/a.xml " still selects config/a.xml.
			// Entries that match no scanned file are simply ignored.
			if (filename.startsWith("#"))
				continue;
			if (filename.equals(""))
				continue;
			selectedFilesList.put(line.trim(), "-");
		}
		in.close();
		fr.close();

		// Set whether each file is selected or not
		boolean someSet = false;
		// Every known file is set, selected or not, so anything absent from the list is
		// deselected.
		for (ArchivableFile file : this.idLookup.values()) {
			String path = file.getPseudoPath();
			boolean selected = (selectedFilesList.get(path) != null);
			if (useParcFile)
				file.setSelectedForParc(selected);
			else
				file.setSelectedForExport(selected);
			if (selected) {
				someSet = true;
			}
		}
		return someSet;
	}

	/**
	 * Sets the files to be included in a plugin archive and an export based on
	 * user input via a web interface. Note that this will overwrite any
	 * previous configuration.
	 * 
	 * The results are written to the parc-files and export-files files.
	 * 
	 * @param req
	 *            The user-interface request.
	 * @param res
	 *            The user-interface result.
	 * @return Returns true if either of the original files was changed,
	 *         other false if there were no changes.
	 * @throws IOException
	 */
	public synchronized boolean setSelectedFilesFromRequest(
			HttpServletRequest req, HttpServletResponse res) throws IOException,
			RepositoryException {

		/**
		 * Write the files to PARC_FILES and EXPORT_FILES temporary files
		 */
		boolean changes = false;
		Vector<String> parcFileList = new Vector<String>();
		Vector<String> exportFileList = new Vector<String>();
		// A checkbox parameter is sent only when the box is ticked, so a missing "p"+id or "e"+id
		// parameter means the file is deselected.
		for (String id : this.idLookup.keySet()) {
			ArchivableFile file = this.idLookup.get(id);
			String val = req.getParameter("p" + id);
			boolean selected = (val != null);
			file.setSelectedForParc(selected);
			if (selected) {
				parcFileList.add(file.getPseudoPath());
			}

			val = req.getParameter("e" + id);
			selected = (val != null);
			file.setSelectedForExport(selected);
			if (selected) {
				exportFileList.add(file.getPseudoPath());
			}
		}

		// Write the PARC file to a temporary file
		Collections.sort(parcFileList);
		String parcFilesTmpFile = this.path + File.separatorChar
				+ "parc-files.temporary";
		String parcFiles = this.path + File.separatorChar + "parc-files";
		// The new list is written to a temporary file first. The real list is replaced only when
		// the content differs, so the returned flag reflects an actual change.
		FileOutputStream parcOs = new FileOutputStream(parcFilesTmpFile);
		PrintWriter parcPw = new PrintWriter(parcOs);
		for (String pseudoPath : parcFileList) {
			parcPw.println(pseudoPath);
		}
		parcPw.close();
		parcOs.close();

		/**
		 * Check if the temporary file is different to the original. If so,
		 * overwrite the original.
		 */
		if (DDSavableAsFile.fileChanged(parcFiles, parcFilesTmpFile)) {
			/*
			 * Rename the temporary file.
			 */
			File from = new File(parcFilesTmpFile);
			File to = new File(parcFiles);
			// The existing list is deleted before the rename because renameTo may fail when the
			// target already exists. The return values of delete and renameTo are ignored.
			if (to.exists()) {
				to.delete();
			}
			from.renameTo(to);
			changes = true;
		} else {
			/*
			 * No changes - just delete the temporary file
			 */
			File from = new File(parcFilesTmpFile);
			from.delete();
		}

		// Write the export file to a temporary file
		String exportFilesTmpFile = this.path + File.separatorChar
				+ "export-files.temporary";
		String exportFiles = this.path + File.separatorChar + "export-files";
		FileOutputStream exportOs = new FileOutputStream(exportFilesTmpFile);
		PrintWriter exportPw = new PrintWriter(exportOs);
		for (String pseudoPath : exportFileList) {
			exportPw.println(pseudoPath);
		}
		exportPw.close();
		exportOs.close();

		/**
		 * Check if the temporary file is different to the original. If so,
		 * overwrite the original.
		 */
		if (DDSavableAsFile.fileChanged(exportFiles, exportFilesTmpFile)) {
			/*
			 * Rename the temporary file.
			 */
			File from = new File(exportFilesTmpFile);
			File to = new File(exportFiles);
			if (to.exists()) {
				to.delete();
			}
			from.renameTo(to);
			changes = true;
		} else {
			/*
			 * No changes - just delete the temporary file
			 */
			File from = new File(exportFilesTmpFile);
			from.delete();
		}
		return changes;
	}

	/**
	 * Specifies the file selections as the defaults.
	 */
	public void setDefaultSelection() {
		// Both flags are cleared first, so a file that is skipped below ends up in neither list.
		for (ArchivableFile file : this.idLookup.values()) {
			file.setSelectedForExport(false);
			file.setSelectedForParc(false);

			// If this file is to be ignored, or has an error
			// leave it out.
			if (file.getIgnore())
				continue;
			if (file.hasError())
				continue;

			// Files that may be in either list are left unselected;
			// otherwise add the file to the list it can be in.
			if (file.canBeInExport() && file.canBeInParc())
				continue;
			if (file.canBeInExport())
				file.setSelectedForExport(true);
			if (file.canBeInParc())
				file.setSelectedForParc(true);
		}
	}

	/**
	 * Return a sorted enumeration of the directories in this plugin archive.
	 * 
	 * @throws IOException
	 * 
	 * @throws RepositoryException
	 */
	public Enumeration<ArchivableDirectory> getDirList()
			throws RepositoryException, IOException {
		// Loads the project on first use, so this call may read the entire project tree.
		getFilesForPluginProject();

		// Sort the directories, if necessary
		if (!this.dirlistSorted) {
			// Make a list of the directories
			Vector<ArchivableDirectory> list = new Vector<ArchivableDirectory>();
			// The copy is sorted by ArchivableDirectory's natural ordering, and the result is
			// cached until dirLookup changes.
			for (ArchivableDirectory dir : this.dirLookup.values()) {
				list.add(dir);
			}

			// Now sort them
			Collections.sort(list);
			this.sortedDirlist = list;
			this.dirlistSorted = true;
		}

		return this.sortedDirlist.elements();
	}

	/**
	 * Export this plugin project as a ZIP file.
	 */
	public void exportArchive(HttpServletResponse res, boolean exportParc)
			throws RepositoryException, IOException {
		String desc = (exportParc ? "plugin archive" : "config");
		try {
			String suffix = (exportParc ? ".parc" : ".export");
			// The headers must be set before getOutputStream and before any zip bytes are written.
			res.setContentType("application/parc");
			res.setHeader("Content-Disposition", "attachment; filename="
					+ this.name + suffix);
			ServletOutputStream os = res.getOutputStream();
			ZipOutputStream zipoutputstream = new ZipOutputStream(os);
			zipoutputstream.setMethod(ZipEntry.DEFLATED);

			// Walks idLookup directly, so callers must have loaded the project and set the
			// selection flags first.
			for (ArchivableFile cf : idLookup.values()) {
				if (cf.getIgnore())
					continue;

				// Only include files selected for this kind of archive
				boolean selected = (exportParc ? cf.getSelectedForParc() : cf
						.getSelectedForExport());
				if (!selected)
					continue;

				String path = cf.getRealPath();
				String pseudoPath = cf.getPseudoPath();

				// Open the current entry.
				File file = new File(path);
				// Each file is read twice: the first pass computes the CRC, and the second pass
				// writes the data.
				byte _buf[] = new byte[4096];
				CRC32 crc32 = new CRC32();
				FileInputStream fileinputstream = new FileInputStream(file);
				for (int i; (i = fileinputstream.read(_buf)) > -1;)
					crc32.update(_buf, 0, i);

				fileinputstream.close();
				ZipEntry zipentry = new ZipEntry(pseudoPath);
				// Size, time and CRC are filled in before putNextEntry, taken from the file on
				// disk. If the file changes between the two reads, these values will not match the
				// written data.
				zipentry.setSize(file.length());
				zipentry.setTime(file.lastModified());
				zipentry.setCrc(crc32.getValue());
				zipoutputstream.putNextEntry(zipentry);

				// Write the current entry.
				fileinputstream = new FileInputStream(file);
				for (int k; (k = fileinputstream.read(_buf)) > -1;)
					zipoutputstream.write(_buf, 0, k);

				fileinputstream.close();
				zipoutputstream.closeEntry();
			}

			zipoutputstream.close();
		} catch (Exception e) {
			logger.error("Error exporting " + desc + ": " + this.name + ": "
					+ e.toString());
			System.out.println("Error exporting " + desc + ": " + this.name
					+ ": " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only if the directory was missing. mkdir creates a single level, so parent
	 * directories must already exist, and a failed mkdir still counts as a change.
	 */
	private boolean checkDirectoryExists(String dirPath) {
		File dir = new File(dirPath);
		if (!dir.exists()) {
			dir.mkdir();
			return true; // changed
		}
		return false;
	}

	/**
	 * This checks that various basic directories and files exist within the
	 * plugin archive, creating them if necessary.
	 * 
	 * @return Returns true if changes were made.
	 * @throws IOException
	 * @throws RepositoryException
	 */
	public boolean checkFilesAndDirectoriesExist() throws IOException,
			RepositoryException {
		boolean wereChanges = false;

		// Create any configuration directories that we expect
		for (int i = 0; i < defaultPluginConfigDirectories.length; i++) {
			// The list runs parents before children, for example "config" before "config/conf",
			// which is why single-level mkdir is enough here.
			wereChanges |= checkDirectoryExists(this.path + File.separatorChar
					+ defaultPluginConfigDirectories[i]);
		}

		// Create the web content and source directories, if necessary
		wereChanges |= checkDirectoryExists(this.path + "/WebContent");
		wereChanges |= checkDirectoryExists(this.path + "/WebContent/custom");
		wereChanges |= checkDirectoryExists(this.path + "/src");
		wereChanges |= checkDirectoryExists(this.path + "/src/itasm");
		wereChanges |= checkDirectoryExists(this.path + "/src/itasm/custom");

		/**
		 * The plugin archive README.txt file, if necessary.
		 */
		String readmePath = this.path + File.separatorChar + README_FILE;
		File readmeFile = new File(readmePath);
		// An existing README is never overwritten.
		if (!readmeFile.exists()) {
			FileOutputStream os = new FileOutputStream(readmePath);
			PrintWriter pw = new PrintWriter(os);
			pw.println("Plugin Archive '" + this.name + "'");
			pw.println("This plugin archive (parc) adds support for....");
			pw.close();
			os.close();
			wereChanges = true;
		}

		return wereChanges;
	}

	@Override
	public String toString() {
		return this.name;
	}
}
