/*
 * Lists the entries of a zip archive on disk as sorted PluginFile objects and checks them on
 * demand. A load failure does not throw; it only leaves error text in the notes and an empty or
 * partial file list. Once verify completes, the archive is in error if any entry is, and each
 * distinct entry note is appended to its notes.
 */
package norbelio.workbench;

import java.io.File;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PluginArchive implements Comparable<PluginArchive> {

	private String path;
	private boolean hasError = false;
	private Vector<PluginFile> files = new Vector<PluginFile>();
	private String notes = "";
	private boolean verified = false;

	public PluginArchive(String path) {
		ZipFile archive = null;
		try {
			// Open the plugin archive
			this.path = path;
			File file = new File(path);
			// ZipFile throws here for a missing or unreadable file, which the catch turns into the
			// error note.
			archive = new ZipFile(file);

			// Iterate through the files
			Enumeration<? extends ZipEntry> enumx = archive.entries();

			while (enumx.hasMoreElements()) {
				ZipEntry entry = enumx.nextElement();
				String name = entry.getName();
				PluginFile f = new PluginFile(path, name);
				files.add(f);
			}
			// getReadme returns the first readme in this sorted order.
			Collections.sort(files);
		} catch (Exception e) {
			this.notes = "ERROR: Could not load archive: " + e.toString();
		} finally {
			if (archive != null) {
				try {
					archive.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public boolean beenVerified() {
		return verified;
	}

	public void verify() {
		// This unlocked check skips the lock once verification is done; the second check stops a
		// thread that waited on the lock from repeating the work.
		if (verified) {
			return;
		}

		// Only verify the archive once, even if several threads ask at the
		// same time.
		synchronized (this) {
			if (verified) {
				return;
			}

			PluginFileTypes fileTypes = new PluginFileTypes();

			// Table keys drop duplicate notes, so three files with one note add it once, in
			// Hashtable order rather than file order.
			Hashtable<String, String> noteList = new Hashtable<String, String>();
			for (PluginFile f : files) {
				f.verify(fileTypes, PluginFileTypes.PLUGIN);
				if (f.hasError()) {
					this.hasError = true;
				}

				String notes = f.getNotes();
				if (notes != null && !notes.trim().equals("")) {
					noteList.put(notes, "-");
				}
			}

			// Eliminate duplicates and set the notes for the whole archive.
			for (String s : noteList.keySet()) {
				// Appends to any load error text set by the constructor.
				this.notes += s + "<BR>\n";
			}

			verified = true;
			return;
		}
	}

	/**
	 * @return Returns the path.
	 */
	public String getPath() {
		return path;
	}

	/**
	 * @return Returns the file name.
	 */
	public String getName() {
		File file = new File(path);
		return file.getName();
	}
	
	public String getNotes() {
		return this.notes;
	}

	/**
	 * @return Returns the files.
	 */
	public Enumeration<PluginFile> getFiles() {
		return files.elements();
	}

	public boolean hasError() {
		return this.hasError;
	}

	public PluginFile getReadme() {
		for (PluginFile file : files) {
			if (file.isReadme()) {
				return file;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "PluginArchive " + this.path;
	}

	@Override
	public int compareTo(PluginArchive other) {
		// Ordering is by the full path string, case-sensitive.
		return this.path.compareTo(other.path);
	}
}
