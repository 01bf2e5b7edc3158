package norbelio.misc;

import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;

import norbelio.repository.RepositoryException;

/**
 * Maps base stylesheet names to the alternate chosen for the configured project type. The map is
 * loaded once, on first use.
 */
public class StyleSheetsConfig {
	
	private static Hashtable<String, String> htStyleSheets = new Hashtable<String, String>();
	private static boolean configLoaded = false;

	/**
	 * See if the config has been initialised.
	 * Be sure to call this method at the start of each public method.
	 * 
	 * The htStyleSheets is a hashtable of base stylesheets, with the
	 * value being an alternate stylesheet (that is one applicable for the
	 * current project).
	 * 
	 * Note that a stylesheet may be the same in all projects.
	 * 
	 * The current type is determined by reading the file
	 * cfgFilename("conf", "stylesheet_current_type.conf"),
	 * which should be a java properties file with the element, for example
	 * 
	 * 		type=incident
	 * 
	 * @throws RepositoryException
	 */
	private static void checkConfigIsLoaded() throws RepositoryException
	{
		// Set this to true to reload the config every time. Useful when debugging.
		boolean alwaysReload = false;
		if (configLoaded && ! alwaysReload)
			return;
		
		
		// Make sure updates are synchronized
		synchronized(htStyleSheets) {
			// Checked again inside the lock, because another thread may have finished loading
			// while this one waited.
			if (configLoaded)
				return; // Another thread just finished loading the config
			// The flag is set before the files are read. If reading throws, later calls skip
			// loading and see the emptied or partly filled map.
			configLoaded = true;
			
			// Remove any existing configuration
			htStyleSheets = new Hashtable<String, String>();

			// Read the file "stylesheet_current_type.conf" to get the
			// current style project, then the alternates from "stylesheets.conf".
			String path = TtConfig.cfgFilename("conf", "stylesheets.conf");
			{
				try {
					// Loading the config
					Properties props = null;
					String propName = TtConfig.cfgFilename("conf", "stylesheet_current_type.conf");
					FileInputStream is;
					try {
						is = new FileInputStream(propName);
						props = new Properties();
						props.load(is);
						is.close();
					} catch (IOException e) {
						throw new RepositoryException("Could not load '" + propName + "'");
					}
					String type = props.getProperty("type").trim();
					
					// See if there is an alternate stylesheet to use.
					is = new FileInputStream(path);
					XData data = new XData(is);
					is.close();
					XNodes record = data.getNodes("/*/stylesheet");
					record.first();
					while(record.next()) {
						String base = record.getText("base");
						
						// See if there is an override for the type
						XNodes alternates = record.getNodes("alternate");
						while (alternates.next()) {
							String altType = alternates.getText("type");
							// Only alternates whose type matches the configured type are kept. If
							// several match the same base, the last one wins.
							if (altType.equals(type)) {
								// This is the one that we want.
								String altCSS = alternates.getText("alt");
								htStyleSheets.put(base, altCSS);
							}
						}
					}
				} catch (FileNotFoundException e) {
					throw new RepositoryException("Fatal Error: Could not read configuration file ("
							+ path
							+ "):\n" + e);
				} catch (IOException e) {
					throw new RepositoryException("Fatal Error: Could not read configuration file ("
							+ path
							+ "):\n" + e);
				} catch (XDataException e) {
					throw new RepositoryException("Fatal Error: Corrupt configuration file ("
							+ path
							+ "):\n" + e);
				}
			}
			return;
		}
	}
	
	
	/**
	 * Never throws. A load failure is printed, and the base name is returned whenever no non-empty
	 * alternate is mapped.
	 */
	public static String getAlternateCSS(String base)
	{
		try {
			checkConfigIsLoaded();
		} catch (RepositoryException e) {
			e.printStackTrace();
		}
		String alternateCSS = htStyleSheets.get(base);
		if (alternateCSS == null || alternateCSS.equals(""))
			return base;
		return alternateCSS; // Replace btn_green.css with btn_blue.css
	}
}
