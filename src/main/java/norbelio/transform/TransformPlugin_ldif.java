package norbelio.transform;

import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import norbelio.misc.TtConfig;
import norbelio.repository.RepositoryException;

/**
 * Load the contents of an LDIF file.
 * 
 *	<strong>Import Definition</strong>
 *	<pre>
 *		&lt;transform plugin="ldif"><strong>
 *		<br> &nbsp; &nbsp; &lt;ldifFile>FILE-WITHIN-LOCAL-DATA-DIRECTORY&lt;/ldifFile>
 *		<br> &nbsp; &nbsp; &lt;dn>
 *		<br> &nbsp; &nbsp; &nbsp; &nbsp; &nbsp;&lt;ou>*&lt;ou>
 *		<br> &nbsp; &nbsp; &nbsp; &nbsp; &nbsp;&lt;o>example.example&lt;/o>
 *		<br> &nbsp; &nbsp; &lt;/dn>
 *		<br> &nbsp; &nbsp; &lt;select>employeeNumber&lt;/select>
 *		<br> &nbsp; &nbsp; &lt;select>cn&lt;/select>
 *		</strong><br> &lt;/transform>
 *	</pre>
 *	
 *	The <strong>&lt;ldifFile&gt;</strong> parameter must specify the datafile to be imported.
 *	A relative path is resolved within the local-data directory.
 *	
 *	In the &lt;dn&gt; section, one or more columns can be specified.
 *	Each one may have a specific value, or a wildcard (*), meaning that
 *	only records with the same values will be included from the file.
 *	
 *	Note that the matching code is fairly dumb. The DN must contain the
 *	same number of layers, and each attribute name must match exactly
 *	(so cn, commonname and cn;lang-en-au are all treated as different names).
 */
public class TransformPlugin_ldif implements TransformPlugin
{
	public final static String LDIF_DUMP_DIRECTORY = "local-data";
	
	/*
	 * Immutable info.
	 */
	private Vector<DnPart> requiredDn = new Vector<DnPart>();
	/**
	 * Maps each <select> attribute name to its output column number.
	 */
	private Hashtable<String, Integer> valuesToKeep = new Hashtable<String, Integer>();
	
	/*
	 * Variable info
	 */
	private boolean currentDnMatches = false;
	private TransformData output;
	/**
	 * Starts at -1 so the first matching dn line moves it to row 0. Rows are counted only for
	 * matching entries.
	 */
	private int currentRow = -1;

	
	/**
	 * Keep track of a component of the DN.
	 */
	private class DnPart
	{
		String name;
		String value;
		
		DnPart(String name, String value)
		{
			this.name = name;
			this.value = value;
		}

		String getName()
		{
			return name;
		}
		
		String getValue()
		{
			return value;
		}
		
		public String toString()
		{
			return name + "=" + value;
		}
	}
	
	/**
	 * Test whether the DN matches the required DN specified in the definition XML file.
	 * 
	 * @pre The number of elements must be the same, and all the required values
	 * must match (or match with wildcards).
	 * @param dn
	 * @return true if the DN matches.
	 * @throws XDataException
	 */
	private boolean matchesTheRequireDn(Vector<DnPart> dn) throws XDataException
	{
		/*
		 * Each section of the DN must match exactly (including the attribute names)
		 */
		if (dn.size() != requiredDn.size())
			return false;
		
		/*
		 * Compare each DN
		 */
		for (int i = 0; i < dn.size(); i++) {
			
			/*
			 * Get the current row.
			 */
			DnPart dnPart = dn.elementAt(i);
			String dnName = dnPart.getName();
			String dnValue = dnPart.getValue();
			
			/*
			 * Get the required row.
			 */
			DnPart requiredDnPart = requiredDn.elementAt(i);
			String requiredDnName = requiredDnPart.getName();
			String requiredDnValue = requiredDnPart.getValue();
			
			/*
			 * Check the parts with the DN.
			 */
			if (!dnName.equals(requiredDnName)) {
				return false;
			}
			// A "*" in the definition accepts any value, but the attribute name must still match
			// exactly.
			if (requiredDnValue.equals("*")) {
				// Accept anything
			} else if (dnValue.equals(requiredDnValue)) {
				// Bingo, its the same
			} else {
				return false;				
			}
		}
		
		return true;
	}
	
	/**
	 * Process a logical line of the LDIF file, after any continuation
	 * lines have been joined onto it.
	 * 
	 * @param line
	 * @throws XDataException
	 */
	private void processLine(String line) throws XDataException, TransformException
	{
		int pos = line.indexOf(":");
		if (pos < 0)
			return; // Just a name, but no value
		String name = line.substring(0, pos).trim();
		String value = line.substring(pos + 1).trim();
		
		// Every dn line starts a new entry. A non-matching dn clears currentDnMatches, so that
		// entry's attributes are dropped.
		if (name.equals("dn")) {
			
			Vector<DnPart> dn = getDn(value);
			currentDnMatches = matchesTheRequireDn(dn);
			
			/*
			 * At the start of a new row, and keep track of which row it is.
			 */
			if (currentDnMatches) {
				currentRow++;
			}
			
		} else if (value.startsWith(":")) {
			
			/*
			 * Values encoded in base 64 (name:: value) are skipped.
			 */
			
		} else {
		
			/*
			 * Does the DN match?
			 */
			if (!currentDnMatches) {
				
				/*
				 * No. That's ok. We're only picking out some records.
				 */
			} else {

				/*
				 * Yes. Check whether we like this entry.
				 */
				Integer columnIndex = valuesToKeep.get(name);
				boolean keepIt = (columnIndex != null);
				if (keepIt) {
					int column = columnIndex.intValue();
					Object currentValue = output.getValue(currentRow, column);
					// Only the first value of a multi-valued attribute is kept; later ones are
					// ignored.
					if (currentValue == null) {
						output.setValue(currentRow, column, (Object) value);
					}
				}
			}
		}
	}
	
	/**
	 * Split up a DN into separate parts, returning them as a list.
	 * 
	 * @pre A DN is a sequence of name=value pairs separated by commas.
	 * 
	 * @param def
	 * @return The list of DN parts.
	 */
	private Vector<DnPart> getDn(String def)
	{
		Vector<DnPart> dn = new Vector<DnPart>();
		
		while (def != null) {
			
			/*
			 * Split off the leading part
			 */
			String part;
			int pos = def.indexOf(",");
			// A comma at position 0 is not treated as a separator, so the whole remainder becomes
			// one part. Commas escaped inside values are also split here.
			if (pos > 0) {
				part = def.substring(0, pos);
				def = def.substring(pos + 1);
			} else {
				part = def;
				def = null;
			}
			
			/*
			 * Get the name/value pair
			 */
			pos = part.indexOf("=");
			// A part with no "=" or with an empty name is dropped, which shortens the DN and can
			// make the length check fail.
			if (pos <= 0) {

				/*
				 * Ignoring strange separator in DN.
				 */
				continue;
			}
			String name = part.substring(0, pos).trim();
			String value = part.substring(pos + 1).trim();
			
			/*
			 * Add this to the list of DN parts.
			 */
			dn.add(new DnPart(name, value));
		}
			
		return dn;
	}
	
	
	/**
	 * Import data from an LDIF file.
	 * 
	 * @param def
	 * @param files
	 * @return "done"
	 * @throws TransformException
	 */
	public String transform(XNodes def, TransformParams files) throws TransformException
	{
		/*
		 * Get context into a handy form.
		 */
		String filename = def.getText("./ldifFile");
		if (filename.equals(""))
			throw new TransformException("Definition does not specify the LDIF file (using element <ldifFile>)");
		
		/*
		 * If it is not an absolute file, assume it is within the local-data directory
		 */
		if (!filename.startsWith("/")) {
			try {
				// If the configuration lookup fails, the relative name is used as given, relative
				// to the working directory.
				filename = TtConfig.cfgLocalFilename(LDIF_DUMP_DIRECTORY, filename);
			} catch (RepositoryException e) {
        		// Ignore
			}
		}
		File file = new File(filename);
		if (!file.exists())
			throw new TransformException("<ldifFile> specifes an unknown file: " + filename);

		try {
			/*
			 * Build a list of the bits we're interested in, from the DN.
			 * We're expecting something like...
			 *	<dn>
			 *		<ou>*<ou>
			 *		<o>example.example</o>
			 *	</dn>
			 */
			XNodes nodes = def.getNodes("./dn/*");
			// Element order in <dn> must follow the order of the DN components in the file.
			while (nodes.next()) {
				String name = nodes.getCurrentNodeTag();
				String value = nodes.getCurrentNodeValue();
				DnPart part = new DnPart(name, value);
				requiredDn.add(part);
			}
			
			/*
			 * Create the output, and map names to column numbers.
			 */
			nodes = def.getNodes("./select");
			String[] columnNames = new String[nodes.getNumNodes()];
			int i = 0;
			while (nodes.next()) {
				String entryName = nodes.getCurrentNodeValue();
				columnNames[i] = entryName;
				valuesToKeep.put(entryName, new Integer(i));
				i++;
			}
			output = new TransformData(columnNames);

            FileInputStream is = new FileInputStream(filename);
            InputStreamReader reader = new InputStreamReader(is);          
            BufferedReader in = new BufferedReader(reader);
            try {
            String currentLine = null;
            int lineNo = 1;
            while (true) {
                String line = in.readLine();
                if (line == null) {
                	if (currentLine != null)
                		processLine(currentLine);
                	break;
                }
                
                /*
                 * Consolidate multiple lines...
                 */
                if (line.equals("")) {
                	/*
                	 * At the end of a  line, which means the previous line is complete.
                	 */
                	if (currentLine != null)
                		processLine(currentLine);
                	currentLine = null;
                } else if (line.charAt(0) == '#') {
                	/*
                	 * Comment line. This means the previous line is complete.
                	 */
                	if (currentLine != null)
                		processLine(currentLine);
                	currentLine = null;
                } else if (line.charAt(0) == ' ') {
                	/*
                	 * Part of a longer line. Append the additional data found on this line
                	 * to that found on the previous one.
                	 */
                	currentLine = currentLine + line.substring(1);
                } else {
                	/*
                	 * At the start of a new line. Process the previous line (if any)
                	 */
                	if (currentLine != null)
                		processLine(currentLine);
                	currentLine = line;
                }
                lineNo++;
            }
            } finally {
                in.close();
            }
		} catch(XDataException e) {
			throw new TransformException("Error loading LDIF file: " + e);
		} catch(IOException e) {
			throw new TransformException("Error loading LDIF file: " + e);
		}

		files.outputs[0] = output;
		return "done";
	}
}
