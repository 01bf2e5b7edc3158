/*
 * Serves a file group straight from disk: each relative path is resolved against one base
 * directory by file(), and the description, the file check and the read stream all work on that
 * resolved File.
 */
package com.norbelio.filemap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file group whose files live below one directory on disk.
 */
public class DirectoryFileGroup implements IFileGroupAdaptor {

	private File baseDirectory;

	public DirectoryFileGroup(File baseDirectory) {
		this.baseDirectory = baseDirectory;
	}

	private File file(String relativePath) {
		return new File(baseDirectory, relativePath);
	}

	@Override
	public String fileDescription(String relativePath) {
		return file(relativePath).getAbsolutePath();
	}

	@Override
	public boolean isFile(String relativePath) {
		return file(relativePath).isFile();
	}

	@Override
	public InputStream openForReading(String relativePath) throws IOException {
		// Throws FileNotFoundException, an IOException, when the path is missing, names a
		// directory or cannot be opened.
		return new FileInputStream(file(relativePath));
	}
}
