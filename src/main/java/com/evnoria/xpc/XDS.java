package com.evnoria.xpc;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.xpc.backend.XpcInternal;
import com.norbelio.xdata.XD;
import com.norbelio.xdata.XDException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import norbelio.repository.RepositoryException;
import norbelio.repository.TProject;
import norbelio.repository.TWebapp;
import norbelio.repository.NorbeLio;

/**
 * XDS is a service layer which uses the XD tree structure to represent
 * information, rather than XML documents.
 * <p>
 * It also provides paths for saving and locating XPC call snapshots.
 *
 */
public class XDS {
	public static final String XPC_LOG_DIRECTORY = "xpc-log";
	public static final String XPC_SNAPSHOT_DIRECTORY = "xpc-snapshot";



	/**
	 * Runs an XPC service with XD data. An XData result is converted to XD, and any other result
	 * class raises XDException. EvnoriaException is wrapped in XDException.
	 */
	public static XD call(XpcSecurity credentials, String objectName, String methodName, XD input) throws XDException {
		try {
	        XpcInternal xpcInternal = new XpcInternal(credentials);
			Object output = xpcInternal.callService(objectName, methodName, input);
	        if (output instanceof XD) {
	        	return (XD) output;
	        	
	        } else if (output instanceof XData) {
	        	XData xdata = (XData) output;
	        	return xdata.getXD();
	        	
	        } else {
	        	throw new XDException("Internal error: unknown class returned by xpcinternal.callService: " + output.getClass().getName());
	        }
		} catch (EvnoriaException e) {
			throw new XDException(e);
		}
	}

	public static final String snapshotDir() throws RepositoryException {
		
		TWebapp currentProject = NorbeLio.getCurrentWebapp();
		TProject topLayer = currentProject.getTopLayer();
		return topLayer.configDirectory(XPC_SNAPSHOT_DIRECTORY, true);
	}
	
	/**
	 * Entity "order", method "select" and snapshot "s1" give <snapshotDir>/order#select#s1#in.xml.
	 * A null or empty snapshot name drops that segment, giving order#select#in.xml.
	 */
	public static final String snapshotInPath(String entityName, String method, String snapshotName) throws RepositoryException {
		String path = snapshotDir() + File.separator + entityName + "#" + method;
		if (snapshotName!=null && !snapshotName.equals(""))
			path += "#" + snapshotName;
		path += "#in.xml";
		return path;
	}

	/**
	 * Same layout as snapshotInPath, but ending in #out.xml.
	 */
	public static final String snapshotOutPath(String entityName, String method, String snapshotName) throws RepositoryException {
		String path = snapshotDir() + File.separator + entityName + "#" + method;
		if (snapshotName!=null && !snapshotName.equals(""))
			path += "#" + snapshotName;
		path += "#out.xml";
		return path;
	}

	/**
	 * Writes the request and the response to their snapshot files, each followed by a newline.
	 */
	public static final void saveSnapshot(XData input, XData output, String snapshotName)
			throws EvnoriaException, IOException {
		// The root of the XPC xml must be <xpc>
		Document doc = input.getDocument();
		Element elem = doc.getDocumentElement();
		String name = elem.getNodeName();
		if (!name.equals("xpc")) {
			throw new XpcException("Root node of XML passed to Xpc must be named 'xpc'");
		}
		
		// Get the object name and method, and determine the file paths for this snapshot.
		// If there are several child elements, the last one is used.
		String inPath = null;
		String outPath = null;
		NodeList list = elem.getChildNodes();
		// Non-element children such as whitespace text are skipped.
		for (int i = 0; i < list.getLength(); i++) {
			Node child = list.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				Element childElement = (Element) child;
				String type = childElement.getNodeName();
				String method = childElement.getAttribute("method");
				inPath = snapshotInPath(type, method, snapshotName);
				outPath = snapshotOutPath(type, method, snapshotName);
			}
		}

		// Save the data that was passed in.
		FileOutputStream os = new FileOutputStream(inPath);
		// No charset is given, so the platform default encoding is used.
		OutputStreamWriter out = new OutputStreamWriter(os);
		char[] arr = input.getXml().toCharArray();
		out.write(arr);
		out.write("\n");
		// Closing the writer flushes its buffered characters into the stream.
		out.close();
		os.close();
		
		// Save the xml that was sent back
		os = new FileOutputStream(outPath);
		out = new OutputStreamWriter(os);
		arr = output.getXml().toCharArray();
		out.write(arr);
		out.write("\n");
		out.close();
		os.close();
	}
}
