/*
 * Answers a select request from an XML store where each record is a key-named file in a directory
 * derived from the request root's element name. runMethod resolves that directory with
 * getDirectory and reads its TableDef. It then either loads one record by unique key, or scans
 * every file ending in .xml and keeps those whose fields equal the request's child values. Both
 * paths return <notfound/> when nothing matches.
 */
package com.evnoria.xmlDb;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.xpc.XpcMethod;
import com.evnoria.xpc.XpcSecurity;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class SelectPluggin implements XpcMethod {
	static Logger logger = LoggerFactory.getLogger(SelectPluggin.class);

	public void runAfterSelect(XData results) throws EvnoriaException {
	}

	/**
	 * Execute the select
	 */
	@Override
	public XData runMethod(XpcSecurity security, Element parms)
			throws EvnoriaException {

		// Find the correct directory
		XData inputData = new XData(parms);
		Element root = inputData.getRootElement();
		String fullEntityName = root.getNodeName();
		File directory = getDirectory(fullEntityName);

		// Get "table definition" file for this entity
		TableDef def = new TableDef(directory.getAbsolutePath());

		XData criteria = new XData(parms);
		// A non-empty unique-key value takes the direct lookup; otherwise every child element of
		// the request becomes an equality criterion.
		String keyValue = criteria.getText("/*/" + def.getUniqueKey());
		if (!keyValue.equals("")) {
			// Search by key
			String path = def.getPath(keyValue);
			File file = new File(path);
			// Canonical paths are compared, so a key that resolves outside the entity directory,
			// for example through "..", is reported as not found.
			if (!isInsideDirectory(directory, file) || !file.exists()) {
				// No record with this key
				return new XData("<notfound/>");
			}
			return def.getRecord(path);

		} else {
			// Search by some other criteria
			XNodes nodes = criteria.getNodes("/*/*");
			String[] names = new String[nodes.getNumNodes()];
			String[] values = new String[nodes.getNumNodes()];
			int i = 0;
			while (nodes.next()) {
				names[i] = nodes.getCurrentNodeTag();
				values[i] = nodes.getText(".");
				NamedNodeMap map = nodes.getCurrentNode().getAttributes();
				// Criteria use element text only, so any attribute on a criterion element is
				// rejected.
				if (map.getLength() > 0) {
					throw new EvnoriaException("XmlDb does not support operations on "
							+ fullEntityName + "." + names[i]);
				}
				i++;
			}

			// Prepare the resulting document
			XData output = new XData("<select/>");
			Document outputDocument = output.getDocument();
			Element outputRoot = output.getRootElement();

			// Search all records in the directory
			int numRecords = 0;
			File[] files = directory.listFiles();
			// With no criteria, match stays true, so every .xml record in the directory is
			// returned.
			for (int j = 0; j < files.length; j++) {
				String filePath = files[j].getAbsolutePath();
				if (!filePath.endsWith(".xml"))
					continue;

				// See if this record matches the requirements
				XData data = def.getRecord(filePath);

				boolean match = true;
				for (int k = 0; k < names.length; k++) {
					String value = data.getText("/*/" + names[k]);
					if (!value.equals(values[k])) {
						match = false;
						break;
					}
				}

				if (match) {
					// Insert this record into the output document.
					Element element = data.getRootElement();
					// importNode deep-copies the record root, because a node from another document
					// cannot be appended directly.
					Node newNode = outputDocument
							.importNode(element, true);
					outputRoot.appendChild(newNode);
					output.notifyDocumentChanged();
					numRecords++;
				}
			}

			// If anything was found, return the document.
			if (numRecords > 0) {
				return output;
			}
			// Otherwise return <notfound/>
			return new XData("<notfound/>");
		}
	}

	/**
	 * The appended separator stops a sibling such as data2 from passing for data, and the
	 * directory itself also fails the test.
	 */
	private static boolean isInsideDirectory(File directory, File file) throws EvnoriaException {
		try {
			String base = directory.getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			throw new EvnoriaException("Cannot resolve path: " + file.getPath());
		}
	}

	/**
	 * Translate an entity name to a directory.
	 */
	public static File getDirectory(String name) throws EvnoriaException {
		String baseDirectory = System.getProperty("itasm.local");
		String sep = System.getProperty("file.separator");
		String dir = baseDirectory + sep + "XmlDb";
		// Consumes the dotted name one segment per pass and checks that each level is a readable
		// directory first; "a.b" checks XmlDb, then XmlDb/a, then returns XmlDb/a/b.
		for (;;) {
			File file = new File(dir);
			if (!file.isDirectory()) {
				throw new EvnoriaException("Unknown directory (" + dir + ")");
			}
			if (!file.canRead()) {
				throw new EvnoriaException("Cannot read directory (" + dir + ")");
			}
			if (name.equals("")) {
				return file;
			}
			int pos = name.indexOf(".");
			if (pos < 0) {
				dir = dir + sep + name;
				name = "";
				continue;
			}
			// Drops the leading dot left by the previous segment.
			if (pos == 0) {
				name = name.substring(1);
				continue;
			}
			dir = dir + sep + name.substring(0, pos);
			name = name.substring(pos);
		}
	}

}
