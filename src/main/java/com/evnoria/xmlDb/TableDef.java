/*
 * Holds one entity directory's table settings, read when constructed from the directory's
 * table.conf. It maps keys to record files named key.xml in that directory, which getRecord
 * parses. A config file that cannot be opened or read raises an EvnoriaException that names it.
 */
package com.evnoria.xmlDb;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Contains all the details about a table in the XML DB for this
 * entity.
 *
 */
public class TableDef {
	private String directory;
	private String uniqueKey;
	private Vector<String> primaryKeys = new Vector<String>();
	private boolean generateKey;
	private boolean primaryKeySameAsUniqueKey;
	
	TableDef(String directory) throws EvnoriaException {
		this.directory = directory;
		String sep = System.getProperty("file.separator");
		String confFile = directory + sep + "table.conf";
		try {
			FileInputStream is = new FileInputStream(confFile);
			XData def = new XData(is);
			is.close();
			uniqueKey = def.getText("//uniqueKey");
			// Any value starting with y or Y enables key generation, so "yes" gives true and "No"
			// or an empty value gives false.
			generateKey = def.getText("//generatekey").toUpperCase().startsWith("Y");
			
			// Get the primary keys
			primaryKeySameAsUniqueKey = true;
			XNodes nodes = def.getNodes("/*/primaryKey");
			while (nodes.next()) {
				String key = nodes.getText(".");
				primaryKeys.add(key);
				if (!key.equals(uniqueKey)) {
					primaryKeySameAsUniqueKey = false;
				}
			}
			
		} catch (IOException e) {
			throw new EvnoriaException("Cannot open config file (" + confFile + ")");
		}
	}
	
	public String getUniqueKey() {
		return uniqueKey;
	}
	
	public Enumeration<String> getPrimaryKeys() {
		return primaryKeys.elements();
	}

	public boolean getGenerateKey() {
		return generateKey;
	}
	
	public boolean getPrimaryKeySameAsUniqueKey() {
		return primaryKeySameAsUniqueKey;
	}
	
	public String getPath(String key) {
		String sep = System.getProperty("file.separator");
		// The key is used as given, so key "42" maps to <directory>/42.xml.
		return directory + sep + key + ".xml";
	}

	public XData getRecord(String path) throws EvnoriaException {
		try {
			FileInputStream is = new FileInputStream(path);
			// The stream is closed in finally whether parsing succeeds or fails; a missing file or
			// unparseable content becomes an EvnoriaException naming the path.
			try {
				return new XData(is);
			} finally {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			
		} catch (FileNotFoundException e) {
			throw new EvnoriaException("Cannot open data file: " + path);
			
		} catch (XDataException e) {
			throw new EvnoriaException("Corrupt data file: " + path + ": " + e.toString());
		}
	}
}
