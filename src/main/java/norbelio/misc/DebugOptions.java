package norbelio.misc;

/**
 * Some debug options that are sometimes useful.
 * 
 *
 */
public class DebugOptions {
	
	/**
	 * Check for bad characters as records are saved in
	 * the tt_entity table.
	 * 
	 * @return
	 */
	public static boolean debugDatabaseEncoding() {
		// Always true, so every caller runs the encoding check; change this literal to turn the
		// check off.
		return true;		// Okay to leave on in development mode
	}
	
	/**
	 * Option to only debug one attribute.
	 *  
	 * @return
	 */
	public static String debugDatabaseAttribute() {
		// Only this attribute is checked. It should match the name tested in
		// loadingAttributeFromDatabase so both debug the same attribute.
		return "headingAltLang";
	}
	
	/**
	 * After a change to the data dictionary XML, flush the current
	 * copies to the database, and reload from the XML.
	 * 
	 * Intended for use in developer mode only, not in production.
	 * 
	 * @return
	 */
	public static boolean alwaysReloadDataDictionary() {
		return false; // possibly okay to leave set to true in development mode
	}
	
	/**
	 * When a low-level database attribute is read 
	 * @param attribute
	 */
	public static void loadingAttributeFromDatabase(String attribute) {
		// The attribute must not be null, because equals is called on it.
		if (attribute.equals("headingAltLang")) {
			// Set a breakpoint on this line for debugging if required
			return;
		}
	}
}
