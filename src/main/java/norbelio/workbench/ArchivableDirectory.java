/*
 * Holds the archivable file entries under one directory path, keeping one entry per pseudo path.
 * It hands them out in case-insensitive pseudo-path order through a sorted copy that is rebuilt
 * only when needed.
 */
package norbelio.workbench;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ArchivableDirectory implements Comparable<ArchivableDirectory> {

	private String				path;
	private Hashtable<String,ArchivableFile> children = new Hashtable<String,ArchivableFile>();
	/**
	 * Cleared whenever getChild adds an entry, so the next getChildren call rebuilds the sorted
	 * vector.
	 */
	boolean						sorted = false;
	private Vector<ArchivableFile> sortedChildren = new Vector<ArchivableFile>();
	
	public ArchivableDirectory(String path) {
		this.path = path;
	}

	public int compareTo(ArchivableDirectory other) {
		return path.toLowerCase().compareTo(other.path.toLowerCase());
	}

	/**
	 * Returns the existing entry for pseudoPath. Only the first request builds a new file, which
	 * registers itself in idLookup, so later calls with another realPath keep the first one.
	 */
	ArchivableFile getChild(Hashtable<String, ArchivableFile> idLookup, String realPath, String pseudoPath, int type,
			boolean inParcProject) throws IOException {
		
		ArchivableFile file = children.get(pseudoPath);
		if (file == null) {
			file = new ArchivableFile(idLookup, realPath, pseudoPath, type);
			children.put(pseudoPath, file);
			sorted = false;
		}
		return file;
	}

	
	public String getPath() {
		return path;
	}

	public Enumeration<ArchivableFile> getChildren() {
		if (! sorted) {
			
			// Put all the children in a vector so we can sort them
			Vector<ArchivableFile> list = new Vector<ArchivableFile>();
			for (ArchivableFile file : children.values()) {
				list.add(file);
			}
			Collections.sort(list);
			sortedChildren = list;
			sorted = true;
		}
		return sortedChildren.elements();
	}

	public boolean hasVisibleFiles(boolean hideIgnordFiles) {
		for (ArchivableFile file : children.values()) {
			// A directory with no children yields false even when hideIgnordFiles is false.
			if (! file.getIgnore() || ! hideIgnordFiles) {
				return true;
			}
		}
		
		
		return false;
	}

	public String toString() {
		return path;
	}
}
