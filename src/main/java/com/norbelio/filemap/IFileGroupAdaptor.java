package com.norbelio.filemap;

import java.io.IOException;
import java.io.InputStream;

/**
 * A named group of files (for example "com.norbelio.home"), addressed by paths relative to the
 * group. Handed out by NorbeLio.getFileGroup().
 */
public interface IFileGroupAdaptor {

	/**
	 * A readable description of where the file is, for messages.
	 */
	public String fileDescription(String relativePath);

	/**
	 * True if the file exists and is a plain file.
	 */
	public boolean isFile(String relativePath);

	/**
	 * Opens the file. The caller closes the stream.
	 */
	public InputStream openForReading(String relativePath) throws IOException;
}
