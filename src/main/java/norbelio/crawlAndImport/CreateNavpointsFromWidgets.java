/*
 * Builds a navpoint XML file from a hard-coded menu table of groups and widget keys, where each
 * key is a library-relative widget directory. The constructor fills groups, widgets and
 * widgetLookup. checkWidgetsInTable then scans a library directory and adds any unlisted page
 * directory to the "other" group, so it must run before writeFile for those pages to be written.
 * writeFile emits one group navpoint per Group, with a page navpoint for each of its widgets whose
 * directory holds a conf.xml. nextId is shared by every writer method, so ids follow write order.
 * doIt is a separate path that lists a library directly, without the table.
 */
package norbelio.crawlAndImport;

import com.evnoria.data.XData;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Create a file of navpoints, based on a library of widgets.
 * 
 * The widgets in a specified library will be added to a menu.
 * Each widget in the library becomes a page navpoint.
 */
@Deprecated
public class CreateNavpointsFromWidgets {
	/**
	 * Root under which each widget key is resolved; keys have the form "library/dirName".
	 */
	private final String libraryDir = "/norbelio/norbelio_mactel_core_m1.0/devel/aia/config/libraries";
	private final String navpointDir = "/norbelio/norbelio_mactel_core_m1.0/devel/aia/config/navpoints";
	/**
	 * Starts at 1 because the top-level header always writes newId 0. Each written group or page
	 * takes the next value, and numbering continues across calls on the same object.
	 */
	private int nextId = 1;

	/**
	 * Keeps definition order, which becomes the page order inside each group; duplicate keys stay
	 * as separate entries.
	 */
	Vector<Widget> widgets = new Vector<Widget>();
	/**
	 * One entry per key, so a key defined twice maps to the later Widget. For example,
	 * "aia-product-pages/p_sghr" maps to its "senior" entry, while both entries stay in widgets.
	 * It is only used to test whether a scanned directory is already in the table.
	 */
	Hashtable<String, Widget> widgetLookup = new Hashtable<String, Widget>();
	
	/** 
	 * A group of widgets, written as a group navpoint.
	 */
	private class Group {
		/**
		 * Matched by string equality against Widget.getGroup() to decide which pages go under this
		 * group.
		 */
		private String name;
		private String label;
		/**
		 * Library-relative key of the group's own page; it is written with slashes turned into
		 * dots.
		 */
		private String pageWidget;
		
		public Group(String name, String label, String pageWidget) {
			this.name = name;
			this.label = label;
			this.pageWidget = pageWidget;
		}
		public String getName() {
			return name;
		}
		public String getLabel() {
			return label;
		}
		public String getPageWidget() {
			return pageWidget;
		}
	}
	/**
	 * Iteration order here is the order in which group navpoints are written.
	 */
	private Vector<Group> groups = new Vector<Group>();
	
	/** 
	 * An entry to be added to the navpoints
	 */
	private class Widget {
		private String key;
		/**
		 * Must equal some Group name, or writeFile never writes this widget; checkWidgetsInTable
		 * reports such cases.
		 */
		private String group;
		private String label;
		
		public Widget(String key, String group, String label) {
			this.key = key;
			this.group = group;
			this.label = label;
		}
		
		public String getKey() {
			return key;
		}
		public String getGroup() {
			return group;
		}
		public String getLabel() {
			return label;
		}
		/**
		 * Used by writeGroup and writeWidget to check that the widget directory and its conf.xml
		 * exist before writing.
		 */
		public File getDir() {
			return new File(libraryDir + "/" + getKey());
		}
	}
	
	/**
	 * Each defineWidget call must name a group already passed to defineGroup. A key may be listed
	 * under several groups and is then written under each one.
	 */
	public CreateNavpointsFromWidgets() {
		// Define the map
		defineGroup("savings", "Savings", "aia-product-pages/4_1sav");
			defineWidget("savings", "aia-product-pages/p_5ygia", "Acme 5-Year Guaranteed Interest Account");
			defineWidget("savings", "aia-product-pages/p_stsp", "Special Target Saver Plus");
			defineWidget("savings", "aia-product-pages/p_tsp", "Target Saver Plus");
			defineWidget("savings", "aia-product-pages/p_goldenyears", "Golden Years Income Plan");
			defineWidget("savings", "aia-product-pages/executive_life", "Executive Life and Executive Critical Illness Rider");
			defineWidget("savings", "aia-product-pages/p_qs", "Quick Saver Whole Life");
			defineWidget("savings", "aia-product-pages/p_spwlap", "Single Premium Whole Life AP - Par");
			defineWidget("savings", "aia-product-pages/p_lesap", "Life Endowment Special AP");
			defineWidget("savings", "aia-product-pages/p_tlesap", "Triennial Life Endowment Special AP");
			defineWidget("savings", "aia-product-pages/p_tspap", "Tri-Star Plus AP");
			defineWidget("savings", "aia-product-pages/p_ex-ppap", "Excel Protection Plus AP");
			defineWidget("savings", "aia-product-pages/p_ex-gpwlap", "Excel Graded Premium Whole Life AP");
			defineWidget("savings", "aia-product-pages/p_ex-20plap", "Excel 20 Pay Life AP");
			
		defineGroup("investment", "Investment Linked", "aia-product-pages/4_2ili");
			defineWidget("investment", "aia-product-pages/treasure_accumulator", "\"Treasure Accumulator\"");
			defineWidget("investment", "aia-product-pages/treasuremaster", "\"Treasure Master\"");
			defineWidget("investment", "aia-WealthFlexiProtector-pages/index", "Wealth FlexiProtector");
			defineWidget("investment", "aia-product-pages/p_aa", "Acme Asset Accumulator (Enhanced Death Benefit)");			
			// Same key as the line above, so the same page is written twice under "investment"
			// with two labels; the lookup keeps this second entry.
			defineWidget("investment", "aia-product-pages/p_aa", "Acme Asset Accumulator");			
			defineWidget("investment", "aia-product-pages/p_bt", "Better Tomorrow Investment Savings Plan");			
			defineWidget("investment", "aia-product-pages/4_2ili", "Apex Capital Builder by Acme");			
			defineWidget("investment", "aia-product-pages/p_awlp", "Asset Whole Life Plan");			
			
		defineGroup("universal", "Universal Life", "aia-product-pages/4_2b_ul");
			defineWidget("universal", "aia-product-pages/tontine", "Tontine Saver");
			defineWidget("universal", "aia-product-pages/4_2b_ul", "Acme Interest Safeguard Annuity Account");
			defineWidget("universal", "aia-product-pages/p_pl", "Acme Premier Life Plan");
		
		defineGroup("medical", "Medical", "aia-product-pages/4_3med");
			defineWidget("medical", "aia-product-pages/p_health100", "Health 100");			
			defineWidget("medical", "aia-product-pages/p_hospitalIncome", "Premium Refund-Hospital Income");
			defineWidget("medical", "aia-product-pages/p_sgh", "Super Good Health Medical Plan");			
			defineWidget("medical", "aia-product-pages/p_sghr", "Super Good Health Hospital & Surgical Rider");			
			defineWidget("medical", "aia-product-pages/p_outpatient_basic", "Outpatient Basic");
			defineWidget("medical", "aia-product-pages/p_hb", "Hospitalization Benefit Rider");			
			defineWidget("medical", "aia-product-pages/p_medi650", "Flexi-MediGuard Hospital Income Plan");			
			defineWidget("medical", "aia-product-pages/p_medishield", "MediShield Insurance Plan");			
		
		defineGroup("critical", "Critical Illness", "aia-product-pages/4_4cri");
			defineWidget("critical", "aia-product-pages/executive", "Executive Life and Executive Critical Illness Rider");
			defineWidget("critical", "aia-product-pages/p_hg39", "HealthGuard 39");			
			defineWidget("critical", "aia-product-pages/p_scip", "Superior Critical Illness Plan");			
			defineWidget("critical", "aia-product-pages/p_ropci", "Premium Refund - CI");			
			defineWidget("critical", "aia-product-pages/p_scir", "Superior Critical Illness Rider");			
			defineWidget("critical", "aia-product-pages/p_ecir", "Enhanced Critical Illness Rider");			
			defineWidget("critical", "aia-product-pages/p_cir", "Critical Illness Rider");		
		
		defineGroup("female", "Female", "aia-product-pages/4_5female");
			defineWidget("female", "aia-product-pages/p_ladychoice", "Lady's Choice AP");			
			defineWidget("female", "aia-product-pages/p_pcr", "\"Pretty Choice\" Rider");			
		
		defineGroup("child", "Child Education", "aia-product-pages/4_6child");
			defineWidget("child", "aia-product-pages/p_tb", "Talent Builder");			
			defineWidget("child", "aia-product-pages/p_ex_kidap", "Excel Kid's Choice AP");			
		
		defineGroup("senior", "Senior", "aia-product-pages/4_7senior");
			// These keys also appear in other groups, so their pages are written under both groups
			// with the same id element.
			defineWidget("senior", "aia-product-pages/p_sghr", "Super Good Health Hospital & Surgical Rider");			
			defineWidget("senior", "aia-product-pages/p_scir", "Superior Critical Illness Rider");			
			defineWidget("senior", "aia-product-pages/p_hb", "Hospitalization Benefit Rider");			
			defineWidget("senior", "aia-product-pages/p_pcr", "Pretty Choice Rider");			
			defineWidget("senior", "aia-product-pages/p_pacselect", "PAC Select");			
			defineWidget("senior", "aia-product-pages/p_qs", "Quick Saver Whole Life");			
		
		defineGroup("term", "Term", "aia-product-pages/4_8term");
			defineWidget("term", "aia-product-pages/treasure", "Treasure Term Life Plan - 20 Years");			
			defineWidget("term", "aia-product-pages/p_comfort", "Comfort Term Life Plan - 20 Years");			
			defineWidget("term", "aia-product-pages/p_5yt", "5-Year Term");			
			defineWidget("term", "aia-product-pages/p_yrt", "Yearly Renewable Term");			
		
		defineGroup("mortgage", "Mortgage", "aia-product-pages/4_9mor");
			defineWidget("mortgage", "aia-product-pages/4_9mor", "Mortgage Insurance");			
		
		defineGroup("accident", "Accident", "aia-product-pages/4_10acc");
			defineWidget("accident", "aia-product-pages/105PremiumRefund-AMR", "105 Premium Refund - AMR");			
			defineWidget("accident", "aia-product-pages/105PremiumRefund-ADIP", "105 Premium Refund - ADIP");			
			defineWidget("accident", "aia-product-pages/105ADD", "105 Premium Refund - ADD");
			defineWidget("accident", "aia-product-pages/p_rohahi", "Premium Refund - Accidental HI");			
			defineWidget("accident", "aia-product-pages/protection_accumulator", "Protection Accumulator Rider");
			defineWidget("accident", "aia-product-pages/excelSchool", "Excel School Days");
			defineWidget("accident", "aia-product-pages/family", "Family Protector");
			defineWidget("accident", "aia-product-pages/p_ai", "Accident Indemnity Rider");			
			defineWidget("accident", "aia-product-pages/p_lifestyle", "Lifestyle Personal Accident Insurance");
			defineWidget("accident", "aia-product-pages/p_pacselect", "PAC Select");
			defineWidget("accident", "aia-product-pages/p_travelsmart", "TravelSmart");
			defineWidget("accident", "aia-product-pages/p_assistchina", "Apex Assist China Protection Plan");
			defineWidget("accident", "aia-product-pages/p_protection4life", "Protection for Life Accident Insurance Plan");			
			defineWidget("accident", "aia-product-pages/p_superchoice", "SuperChoice Accident Protection Plan");			
			defineWidget("accident", "aia-product-pages/p_happydays", "Happy Days");			
			defineWidget("accident", "aia-product-pages/p_careplus", "PA Care Plus Select");			
		
		defineGroup("home", "Home", "aia-product-pages/4_11hom");
			defineWidget("home", "aia-product-pages/Building", "Building & Household Contents");			
			// Three entries share one key, so the Building page appears three times under "home",
			// each with its own label.
			defineWidget("home", "aia-product-pages/Building", "Building Coverage");			
			defineWidget("home", "aia-product-pages/Building", "Household Contents Coverage");			
			defineWidget("home", "aia-product-pages/DomesticWorker", "Acme Domestic Worker Protector");			
			defineWidget("home", "aia-product-pages/Golfers", "Golfers");			
		
			// Miscellaneous	
		defineGroup("other", "Other Products", "aia-product-pages/4_1sav");
	}
	
	/**
	 * Duplicate names are not rejected; each added Group is written separately.
	 */
	private void defineGroup(String name, String label, String widget) {
		groups.add(new Group(name, label, widget));	
	}
	
	/**
	 * Define a widget that appears in the library listing.
	 * 
	 * @param group
	 * @param key
	 * @param label
	 */
	private void defineWidget(String group, String key, String label) {
		Widget widget = new Widget(key, group, label);
		widgets.add(widget);
		// put replaces any earlier Widget with the same key, but the add above still keeps both in
		// the list.
		widgetLookup.put(key, widget);
	}
	
	/**
	 * Adds to group "other" every page directory in the library that is neither a table key nor a
	 * group's page widget, then reports any widget whose group has no definition. If the library
	 * directory is missing, it prints an error and returns with nothing added.
	 */
	public void checkWidgetsInTable(String library) throws IOException {
		
		String libraryPath = libraryDir + "/" + library + "/";
		File dir = new File(libraryPath);
		if (!dir.exists()) {
			System.err.println("Error: can't find " + libraryPath);
			return;
		}
		for (File widgetDir : dir.listFiles()) {
			if (widgetDir.isDirectory()) {
				// Skips CVS bookkeeping directories and hidden directories, just as writeGroup
				// does.
				if (widgetDir.getName().equals("CVS")) {
					continue;
				}
				if (widgetDir.getName().startsWith(".")) {
					continue;
				}
				
				// Does the directory represents a page?
				File confFile = new File(widgetDir.getAbsolutePath() + "/conf.xml");
				// Only directories containing conf.xml count as pages.
				if (confFile.exists()) {
					String widgetName = widgetDir.getName();
					
					// Built the same way as the table keys: library "aia-product-pages" and
					// directory "p_tb" give "aia-product-pages/p_tb", which the lookup finds.
					String key = library + "/" + widgetName;
					Widget widget = widgetLookup.get(key);
					if (widget == null) {
						// It's probably an orphan - add it to Other Products
						
						// See if it's part of another group
						boolean usedByGroup = false;
						// A directory used only as a group landing page, such as
						// "aia-product-pages/4_7senior", is not an orphan even though no widget
						// lists it.
						for (Group group : groups) {
							if (group.getPageWidget().equals(key)) {
								usedByGroup = true;
								break;
							}
						}
						if (!usedByGroup) {
							// The orphan's label is its key. defineWidget also puts it in the
							// lookup, so it is added once.
							defineWidget("other", key, key);
						}
					}
				}
			}
		}
			
		// Check all groups have definitions
		for (Widget widget : widgets) {
			String widgetGroupName = widget.getGroup();
			boolean found = false;
			for (Group definedGroup : groups) {
				if (definedGroup.getName().equals(widgetGroupName)) {
					found = true;
					break;
				}
			}
			
			if (!found) {
				System.err.println("Error: Missing label definition for group " + widgetGroupName);
			}
		}

	}
	
	private void writeFile(String hierarchyName) throws IOException {
		
		// For example, hierarchyName "aiaHkProducts" gives navpoints.aiaHkProducts.xml under
		// navpointDir.
		String navpointPath = navpointDir + "/navpoints." + hierarchyName + ".xml";
		File navpointFile = new File(navpointPath);
		// Refuses to overwrite an existing file; nothing is written and no ids are used.
		if (navpointFile.exists()) {
			System.err.println("Error: navpoint file already exists: " + navpointPath);
			return;
		}
		
		PrintWriter writer = new PrintWriter(navpointFile);
		
		// Write the header
		writer.println("<navpoint>");
		writer.println("  <id>" + hierarchyName + "</id>");
		writer.println("  <newId>0</newId>");
		writer.println("  <type>group</type>");
		writer.println("  <label>" + hierarchyName + "</label>");
		writer.println("  <useSSL>N</useSSL>");
		writer.println("  <notes>Parts of this hierarchy is used for product menus.</notes>");
		writer.println("  <onlyContainsAliases>N</onlyContainsAliases>");
		
		// Write the groups
		for (Group group : groups) {
			writeGroup(writer, group);
		}
		writer.println("</navpoint>");
		writer.close();
		System.out.println("all finished ok");
	}
	

	private void writeGroup(PrintWriter writer, Group group) throws IOException {

		// The group takes its id before its pages. The first group, "savings", gets 1 and its
		// first written page gets 2.
		int newId = nextId++;
		
		String label = group.getLabel();
		String pageWidget = group.getPageWidget();
		// For example, "aia-product-pages/4_1sav" becomes "aia-product-pages.4_1sav".
		pageWidget = pageWidget.replace("/", ".");
		
		writer.println("  <navpoint>");
		writer.println("    <id>" + group.getName() + "</id>");
		writer.println("    <newId>" + newId + "</newId>");
		writer.println("    <type>group</type>");
		writer.println("    <label>" + XData.xmlFmt(label) + "</label>");
		writer.println("    <useSSL>N</useSSL>");
		
		writer.println("    <pageWidget>" + pageWidget + "</pageWidget>");
		writer.println("    <onlyContainsAliases>N</onlyContainsAliases>");
		
		// Scans the whole widget list once per group and keeps only entries whose group name
		// matches, in definition order.
		for (Widget widget : widgets) {
			String tmpGroup = widget.getGroup();
			if (!tmpGroup.equals(group.getName())) {
				continue;
			}
			File widgetDir = widget.getDir();
			// Missing directories are skipped before writeWidget runs, so they use no id.
			if (!widgetDir.isDirectory()) {
				continue;
			}
			// Checks the last path component of the key, the same names the library scan skips.
			if (widgetDir.getName().equals("CVS")) {
				continue;
			}
			if (widgetDir.getName().startsWith(".")) {
				continue;
			}			
			writeWidget(writer, widget);
		}
		writer.println("  </navpoint>");
	}

	private void writeWidget(PrintWriter writer, Widget widget) throws IOException {

		File widgetDir = widget.getDir();
		File confFile = new File(widgetDir.getAbsolutePath() + "/conf.xml");
		// Returns before nextId is used, so ids stay consecutive over the pages actually written.
		if (!confFile.exists()) {
			return;
		}
		
		// Get the display name of the folder
		String name = widgetDir.getName();

		// Get the page widget name, with dots instead of slashes
		String pageWidget = widget.getKey();
		// For example, "aia-product-pages/p_hb" becomes "aia-product-pages.p_hb".
		pageWidget = pageWidget.replace("/", ".");
		
		// Get the label for the page
		String label = widget.getLabel();

		// Taken only after every skip check has passed.
		int newId = nextId++;

		// Write the details
		writer.println("    <navpoint>");
		writer.println("      <id>" + name + "</id>");
		writer.println("      <newId>" + newId + "</newId>");
		writer.println("      <type>page</type>");
		writer.println("      <label>" + XData.xmlFmt(label) + "</label>");
		writer.println("      <useSSL>N</useSSL>");
		writer.println("      <pageWidget>" + pageWidget + "</pageWidget>");
		writer.println("    </navpoint>");
	}
	
	/**
	 * Writes a flat file straight from a directory listing of the library, ignoring the table. The
	 * group argument names the file and the header. Each page is labelled from its _label file if
	 * present, otherwise from its directory name, and no pageWidget element is written. Page order
	 * follows File.listFiles, which guarantees no order.
	 */
	@Deprecated
	public void doIt(String group, String library) throws IOException {
		
		String navpointPath = navpointDir + "/navpoints." + group + ".xml";
		File navpointFile = new File(navpointPath);
		// Same overwrite guard as writeFile.
		if (navpointFile.exists()) {
			System.err.println("Error: navpoint file already exists: " + navpointPath);
			return;
		}
		PrintWriter writer = new PrintWriter(navpointFile);

		String libraryPath = libraryDir + "/" + library + "/";
		File dir = new File(libraryPath);
		if (!dir.exists()) {
			System.err.println("Error: can't find " + libraryPath);
			return;
		}
		
		// Write the header
		writer.println("<navpoint>");
		writer.println("  <id>" + group + "</id>");
		writer.println("  <newId>0</newId>");
		writer.println("  <type>group</type>");
		writer.println("  <label>" + group + "</label>");
		writer.println("  <useSSL>N</useSSL>");
		writer.println("  <notes>The hierarchy below here forms the main menu of most pages.</notes>");
		writer.println("  <onlyContainsAliases>N</onlyContainsAliases>");
		
		// Write the body
		for (File widgetDir : dir.listFiles()) {
			if (!widgetDir.isDirectory()) {
				continue;
			}
			if (widgetDir.getName().equals("CVS")) {
				continue;
			}
			if (widgetDir.getName().startsWith(".")) {
				continue;
			}
			File confFile = new File(widgetDir.getAbsolutePath() + "/conf.xml");
			if (!confFile.exists()) {
				continue;
			}
			String name = widgetDir.getName();
			
			String label = name;
			
			// Use the label file, if there is one
			File labelFile = new File(widgetDir.getAbsolutePath() + "/_label");
			// Reads at most 200 characters in one read call and trims them, so "  Talent
			// Builder\n" gives "Talent Builder". An empty file keeps the directory name.
			if (labelFile.exists() && labelFile.isFile()) {
				FileReader fis = new FileReader(labelFile);
				char[] arr = new char[200];
				int len = fis.read(arr);
				if (len > 0) {
					label = new String(arr, 0, len).trim();
				}
				fis.close();
			}

			// Pages here take ids from 1 upward, while the header always uses 0.
			int newId = nextId++;
			
			writer.println("  <navpoint>");
			writer.println("    <id>" + name + "</id>");
			writer.println("    <newId>" + newId + "</newId>");
			writer.println("    <type>page</type>");
			writer.println("    <label>" + XData.xmlFmt(label) + "</label>");
			writer.println("    <useSSL>N</useSSL>");
			writer.println("  </navpoint>");
		}
		writer.println("</navpoint>");
		writer.close();
		System.out.println("all finished ok");
	}
	
	public static void main(String[] args) {
		try {
			CreateNavpointsFromWidgets obj = new CreateNavpointsFromWidgets();
			// The scan must come before the write so that orphans added to "other" appear in the
			// output.
			obj.checkWidgetsInTable("aia-product-pages");
			obj.writeFile("aiaHkProducts");
		} catch(Exception e) {
			System.err.println("Error generating navpoint file: " + e);
			System.exit(1);
		}
		System.exit(0);
	}
}
