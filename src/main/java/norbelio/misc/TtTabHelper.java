package norbelio.misc;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;
import com.evnoria.xpc.XpcException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Static helpers for tabbed sections. Each tab entry has a 'name' and a 'pluggin' class name; an
 * entry named "newline" is a gap in the tab row, not a real tab.
 */
public abstract class TtTabHelper
{
	public TtTabHelper()
		throws UiModuleException
	{
		
	}
	

	/**
	 * Load some appropriate data for this tabbed section into the specified section.
	 * <p>
	 * If the request contains a 'save' parameter, the plugin for the tab named
	 * by 'currentMode' is first asked to save its data.
	 * <p>
	 * The tab to load is selected by the 'op' parameter. A value of "*name" selects
	 * the tab called 'name' if it exists, otherwise the first tab. A value of
	 * "defaultTab" selects the first tab. If 'op' does not name a tab, the
	 * 'tab' parameter is used instead.
	 * 
	 * @param req
	 * @param res
	 * @param section
	 * @param loadingInitialData
	 * @param module
	 * @param tabs
	 * @throws ServletException
	 * @throws IOException
	 * @throws EvnoriaException
	 */
	public static UimResult loadDataForTabSection(HttpServletRequest req, HttpServletResponse res,
			String section, boolean loadingInitialData,
			TtPage module, XNodes tabs)
		throws ServletException, IOException, EvnoriaException
	{
		UimResult result = null;

		/*
		 * If this call from the SAVE button, call saveDataForSection() on the
		 * plugin for the tab before we changge to a new plugin.
		 */
		String save = req.getParameter("save"); 
		// Any 'save' parameter, even an empty one, triggers the save. It runs before the new tab
		// is resolved, so the tab being left is saved by its own plugin.
		if(save != null)
		{
			// Find the current tab, and its plugin
			String currentMode = req.getParameter("currentMode"); 
			// With no 'currentMode' this finds no tab, so nothing is saved.
			norbelio.misc.TtTab plugin = findTabPlugin(currentMode, tabs);
			if(plugin != null)
				plugin.saveDataForSection(req, res, module, section, currentMode);
		}

		
		/*
		 * Get the 'op' parameter.
		 * If it starts with "*", the rest is the name of the preferred tab.
		 * If no such tab exists, change to the default tab.
		 */
		String operation = req.getParameter("op");
		// A missing 'op' becomes empty, names no tab, and so falls through to the 'tab' parameter.
		if(operation == null)
			operation = "";
		if(operation.startsWith("*")){
			String preferredTab = operation.substring(1);
			
			// Find the preferred tab if it's specified
			tabs.first();
			boolean foundPreferred = false;
			while(tabs.next())
			{
				String name = tabs.getText("name");
				if(name.equals(preferredTab))
				{
					operation = preferredTab;
					foundPreferred = true;
					break;
				}
			}
			
			// The first entry is the default tab. This relies on the list holding at least one
			// entry.
			if(!foundPreferred)
			{
				// Find the default tab
				tabs.first();
				tabs.next();
				operation = tabs.getText("name");
			}
		}

		/*
		 * If the 'op' parameter is defined as the word 'defaultTab', 
		 * proceed to open the default tab.
		 */
		if(operation.equals("defaultTab")){
			
			// Find the default tab
			tabs.first();
			tabs.next();
			operation = tabs.getText("name");
		}

		
		/*
		 * Get the plugin corresponding to the 'op' and call it to generate the XML.
		 */
		norbelio.misc.TtTab plugin = findTabPlugin(operation, tabs);
		if(plugin != null)
		{
			// Invoke the plugin to generate the tab
			module.setSectionMode(req, section, operation);
			result = plugin.loadDataForSection(req, res, module, section, loadingInitialData, operation);
			return result;
		}
		else
		{
			// An invalid 'op' for the tab.
			// Check that a valid value was specified in the 'tab' parameter
			String currentTab = req.getParameter("tab");
			// An empty 'tab' is treated like a missing one.
			if(currentTab == null || currentTab.equals("")){
				throw new EvnoriaException("Request does not specify 'tab', or a value for 'op' that is the name of a tab");
			}
			plugin = findTabPlugin(currentTab, tabs);
			if(plugin == null)
			{
				throw new EvnoriaException("Request parameter 'tab' does not refer to a valid tab (" + currentTab + ")");
			}
			return plugin.loadDataForSection(req, res, module, section, loadingInitialData, currentTab);
		}
	}


	/**
	 * An empty name gives null and a null name throws NullPointerException. The class needs an
	 * accessible no-argument constructor, and every call creates a new instance.
	 */
	public static TtTab getPlugin(String pluginName)
	throws EvnoriaException
	{
		if (pluginName.equals("")) return null;
		
		TtTab pi = null;
		try{
			Class<?> plugginClass = Class.forName(pluginName);
			Object obj = plugginClass.newInstance();
			if (TtTab.class.isInstance(obj))
				pi = (TtTab) obj;
			else
				throw new EvnoriaException("Invalid workflow configuration: plugin '" + pluginName + "' is not of type TtTab");
		} catch (ClassNotFoundException e) {
			throw new EvnoriaException("Unknown plugin class '" + pluginName + "': " + e);
		} catch (InstantiationException e) {
			throw new EvnoriaException("Error instantiating plugin class '" + pluginName + "': " + e);
		} catch (IllegalAccessException e) {
			throw new EvnoriaException("Error instantiating plugin class '" + pluginName + "': " + e);
		}
		return pi;
	}

	/**
	 * Same as the XData variant, but without validation or callbacks. Keys are tab names and
	 * values are plugin class names. Hashtable order is unspecified, so the buttons follow hash
	 * order.
	 */
	public static void initForAllTabs(HttpServletRequest req,
								HttpServletResponse res,
								TtPage module, String section,
								Hashtable<String, String> tabs
								)
		throws EvnoriaException, ServletException, IOException
	{
		Enumeration<String> enumx = tabs.keys();

		// Loop through tabs, including initialising each one for selection
		while(enumx.hasMoreElements())
		{
			String tabName = enumx.nextElement();
			if(tabName.equals("newline"))
				continue;
			String pluginName = tabs.get(tabName);

			// For each of the tabs, generate a definition for the section.
			// The result will be saved in a field of the initial data, so
			// just before we display the mode, we can modify the section
			// definition to suit.
			String servletUrl = module.servletUrl(req, res);
			XmlSectionDefinition fd = new XmlSectionDefinition();
			norbelio.misc.TtTab plugin = getPlugin(pluginName);
			if(plugin != null)
				plugin.init(req, res, module, fd);
			
			/*
			 * We have created a section definition for the tab.
			 * So go back through the tabs, and define the event handling if we are on
			 * some other tab.
			 */
			Enumeration<String> enum2 = tabs.keys();
			while(enum2.hasMoreElements())
			{
				String tabName2 = enum2.nextElement();
				if(tabName2.equals("newline"))
					continue;
				// Tab names go unescaped into a JavaScript identifier and string literal, so they
				// must be plain identifier characters.
				String functionName = "showTab_" + tabName2;
				
				// Every tab definition gets a button for every tab. With 3 tabs, that is 9
				// functions over 3 definitions.
				String javascript = "function " + functionName + "()\n"
					+ "{\n"
					+ "\tvar url = '" + servletUrl + "?';\n"
					+ "\turl = ttSetParameter(url, 'section', '"
							+ section + "');\n"
					+ "\turl = ttSetParameter(url, 'op', '" + tabName2
							+ "');\n"
					+ "\turl = ttSetParameter(url, 'save', '');\n"
					+ "\turl = ttTimestampParameter(url, 'ts');\n"
					+ "\tttSetSectionUrl('" + section + "', url);\n"
					+ "\treturn false;\n"
					+ "}\n"
					;
				
				// Button field with a raw onClick function
				fd.startField(tabName2, 1);
					fd.addFunction(functionName, 101, 1, javascript);
			}

			{
				// Define in initial data, for later use when the tab is brought in
				String definitionName = section + "_" + tabName + "_fieldDefinition";
				
				// Example: section "sectionA" and tab "edit" give the key
				// "sectionA_edit_fieldDefinition".
				module.setXml_internal(req, definitionName, fd.getDefinition());
			}
			
			// Loop to next tab
		}
		
		
	}
	

	
	
	
	/*
	 * Common code for creating tabs
	 * Sets up appropriately in a given section.
	 */
	public static void initForAllTabs(HttpServletRequest req,
								HttpServletResponse res,
								UimHelper uh, 
								TtPage module, String section,
								XData conf)
		throws EvnoriaException, ServletException, IOException
	{

		// Three separate lists, because each nested loop needs its own cursor. Sharing one would
		// reset the outer loop when first() is called.
		XNodes tabs = conf.getNodes("./tab");
		XNodes tabs2 = conf.getNodes("./tab");
		XNodes tabs3 = conf.getNodes("./tab");

		// Loop through tabs, including initialising each one for selection
		tabs.first();
		while(tabs.next())
		{
			// Get the tab name and the plugin to handle it
			String tabName = tabs.getText("name");
			if(tabName.equals("newline"))
				continue;
			String pluginName = tabs.getText("pluggin");
			
			// For each of the tabs, generate a definition for the section.
			// The result will be saved in a field of the initial data, so
			// just before we display the mode, we can modify the section
			// definition to suit.
			String servletUrl = module.servletUrl(req, res);
			XmlSectionDefinition fd = new XmlSectionDefinition();
			norbelio.misc.TtTab plugin = getPlugin(pluginName);
			if(plugin != null)
				plugin.init(req, res, module, fd);
			
			/*
			 * We have created a section definition for the tab.
			 * So go back through the tabs, and define the event handling if we are on
			 * some other tab.
			 */
			tabs2.first();
			while(tabs2.next())
			{
				String tabName2 = tabs2.getText("name");
				if(tabName2.equals("newline"))
					continue;	// Placeholder for a gap in the tabs. Not a real tab.
				String functionName = "showTab_" + tabName2;
				
				/*
				 * Begin javascript function
				 */
				StringBuffer javascript = new StringBuffer();
				javascript.append("");
				javascript.append("function " + functionName + "()\n");
				javascript.append("{\n");
				
				/* 
				 * Insert any call to the field level validation routines
				 */
				int cnt = 0;
				tabs3.first();
				while(tabs3.next())
				{
					String tabName3 = tabs3.getText("name");
					// Clicking a tab first runs the validation function of the tab currently
					// shown, if that tab has one. A false result cancels the switch.
					if(!tabName2.equals("newline") && !tabName2.equals(tabName3))
					{
						 String validateFunction = tabs3.getText("validationFunction");
						 if(!validateFunction.equals(""))
						 {
							// The header is written only once, so it appears only when at least
							// one tab has a validation function. Only then does clicking the tab
							// already shown do nothing.
							if(cnt==0) {
								// In this variant the section is a JavaScript expression,
								// unquoted. Example: section "2" gives ttGetFieldValue(2, ...)
								// here and the request parameter 'section2' below.
								javascript.append("\tvar currentMode = ttGetFieldValue("+section+",'currentMode',0);\n");
								javascript.append("\tif (currentMode == undefined){}\n");
								javascript.append("\telse if (currentMode == '"+tabName2+"') {return false;}\n");
							}
							
							javascript.append("\telse if (currentMode == '"+tabName3+"')\n");
						 	javascript.append("\t{\n");
							javascript.append("\t\tif ("+validateFunction+"("+section+") == false)\n");
							javascript.append("\t\t\treturn false;\n");
							javascript.append("\t}\n");
							
							cnt++;
						 }
					}
				 }
				
				
				 
				// Read from the target tab. Pre can cancel the switch, Param can rewrite the URL,
				// and Post runs once the section has loaded.
				String preCallbackFunction = tabs2.getText("PreCallbackFunction");
				String postCallbackFunction = tabs2.getText("PostCallbackFunction");
				String paramCallbackFunction = tabs2.getText("ParamCallbackFunction");
				
				if (!preCallbackFunction.equals("")) {
					javascript.append("\tif ("+preCallbackFunction+"("+section+") == false)\n");
					javascript.append("\t\treturn false;\n");
				}
				
				javascript.append("\tvar url = '" + servletUrl + "?';\n");
				
				if (!paramCallbackFunction.equals("")) {
					javascript.append("\turl = "+paramCallbackFunction+"(url, " + section + ");\n");
				}
				
				// Sends the tab being left, which loadDataForTabSection needs in order to save it.
				javascript.append("\turl = ttSetParameterFromField(url, 'currentMode', " + section + ", 'currentMode', 0);\n");
				javascript.append("\turl = ttSetParameter(url, 'section', 'section"
						+ section + "');\n");
				javascript
						.append("\turl = ttSetParameter(url, 'op', '" + tabName2 + "');\n");
				javascript.append("\turl = ttSetParameter(url, 'save', '');\n");
				javascript.append("\turl = ttTimestampParameter(url, 'ts');\n");
				javascript.append("\tttSetSectionUrl(" + section + ", url);\n");
				
				if (!postCallbackFunction.equals("")) {
					javascript.append("\tttWaitForSectionToLoad(" + section + ", \""+postCallbackFunction+"("+section+")\");\n");
				}
				
				javascript.append("\treturn false;\n");
				javascript.append("}\n");
				/** End javascript function **/

				// Button field with a raw onClick function
				fd.startField(tabName2, 1);
					fd.addFunction(functionName, 101, 1, javascript.toString());
			}

			// Define the generated set of fields and event handling
			{
				// Define in initial data, for later use when the tab is brought in
				module.setSectionDefinition(uh, section, tabName, fd);
			}
			
			// Loop to next tab
		}
		return;
	}
	
	
	/*
	 * Find the plugin associated with a given tab
	 */
	static public norbelio.misc.TtTab findTabPlugin(String name, XNodes tabs)
	throws EvnoriaException
	{
		// This resets the cursor of the given list, so callers must not be iterating that same
		// list. It returns null when no tab matches. It throws when the tab matches but its
		// 'pluggin' is empty.
		tabs.first();
		while(tabs.next())
		{
			String tabName = tabs.getText("name");
			if(tabName.equals("newline"))
				continue;
			if(tabName.equals(name))
			{
				String pluginName = tabs.getText("pluggin");
				norbelio.misc.TtTab plugin = getPlugin(pluginName);
				if(plugin == null)
					throw new EvnoriaException("Tab '" + tabName + "' uses unknown plugin (" + pluginName + ")");
				return plugin;
			}
		}
		return null;
	}

	/**
	 * Returns the first entry, without skipping "newline".
	 */
	static public String defaultTab(XNodes tabs)
	throws EvnoriaException
	{
		tabs.first();
		tabs.next();
		return tabs.getText("name");
	}
	
	static public XData loadTabConfig(
			TtPage uim,
			UimHelper uh,
			String configVariable,
			String subDirectory,
			String filename)
		throws EvnoriaException, IOException
	{
		String path = TtConfig.cfgFilename(subDirectory, filename);
		// A missing file is reported as an XpcException rather than an IOException.
		if(path == null)
			throw new XpcException("Could not find configuration file " + subDirectory + File.separator + filename);
		FileInputStream is = new FileInputStream(path);
		XData config = new XData(is);
		is.close();
		config.getDocument();
		// The config is also kept under "tabTemplate" for later requests.
		uh.setXml("tabTemplate", config);
		
		return config;
	}
	
	

	/**
	 * One line per entry, "newline" entries included. Tabs a and b give "    <mode>a</mode>\n
	 * <mode>b</mode>\n". Names are not escaped.
	 */
	public static String pageDefinitionForTabs(XData config)
		throws EvnoriaException
	{
		/*
		 * Generate page definiton with all modes.
		 */
		XNodes tabs = config.getNodes("./tab");
		StringBuffer buf = new StringBuffer();
		tabs.first();
		while(tabs.next())
		{
			String mode = tabs.getText("name");
			buf.append("    <mode>" + mode + "</mode>\n");
		}
		return buf.toString();
	}
}
