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
* Helper for modules that manage tabs through tabSection definitions.
* 
* When the definition is loaded, call
* 
*       initForAllTabs() 
*  
* and that will build the definition for each tab, including a javascript
* function for each tab named 'showTab_..tab name..'
* 
* During each call to doPost, after the main definition has been set up (using setXml),
* then you should call 
* 
*  	TabHelper.loadDataForTabSection()
* 
* and that will ask the TabPluggin of the current mode to save its data (if a save
* was requested), and the TabPluggin of the selected tab to load the data for the section.
*/
public abstract class TabHelper
{
	public TabHelper() throws UiModuleException {
	}
	
	
	protected String nextSectionPage = "multiPartSection.jsp";

	/**
	 *  During each call to doPost, this method should be called
	 * 
	 * 
	 * @param req
	 * @param res
	 * @param uh
	 * @param sectionNo
	 * @param loadingInitialData
	 * @param module
	 * @param tabs
	 * @return
	 * @throws ServletException
	 * @throws IOException
	 * @throws EvnoriaException
	 */
	public static UimResult loadDataForTabSection(HttpServletRequest req, HttpServletResponse res, 
			UimHelper uh, int sectionNo, boolean loadingInitialData,
			ServletUiModule module, XNodes tabs) 
				throws ServletException, IOException, EvnoriaException 
	{
		// Did the user click Save
		String save = req.getParameter("save");
		// Any non-null 'save' value, even an empty one, counts as a save request. The tab named by
		// 'currentMode' saves before the requested tab is loaded.
		if (save != null) {
			//	look up the currentMode Mode
			String currentMode = req.getParameter("currentMode");
			//	ask the pluggin for that mode to save the data for this section
			TabPluggin pluggin = findTabPluggin(currentMode, tabs);
			// A 'currentMode' that is missing or names no tab matches nothing in findTabPluggin,
			// so there is nothing to save.
			if (pluggin == null) {
				// do nothing
			} else {
				pluggin.saveDataForSection(uh, sectionNo, currentMode);
			}
		} 
		// Find the operation
		String operation = req.getParameter("op");
		// A missing 'op' becomes empty so the string tests below cannot fail on null. An empty
		// 'op' matches no tab and falls through to the 'tab' parameter.
		if (operation == null) operation = "";
		if (operation.startsWith("*")) {		// '*name' asks for that tab, or the first tab if there is no such tab
			String preferredTab = operation.substring(1);
			boolean found = false;
			tabs.first();
			while (tabs.next()) {
				String name = tabs.getText("name");
				if (name.equals(preferredTab)) {
					operation = preferredTab;
					found = true;
					break;
				}
			}
			// The fallback takes the first node as it is. If that node is 'newline',
			// findTabPluggin below returns null and the 'tab' parameter decides.
			if (!found) {
				tabs.first();
				tabs.next();
				operation = tabs.getText("name");
			}
		}
		// The literal op 'defaultTab' stands for the first node's name, the same as
		// defaultTab(tabs).
		if (operation.equals("defaultTab")) {
			tabs.first();
			tabs.next();
			operation = tabs.getText("name");
		}
		
		// Find the pluggin for this operation
		TabPluggin pluggin = findTabPluggin(operation, tabs);
		// Null here means 'op' names no tab.
		if (pluggin != null) {
			// Save away the operation, so if there's an exception we know
			// what tab caused the problem.
			AjaxUIM.setSectionMode(req, sectionNo, operation);
			
			// Ask the pluggin to load the correct sub-url/jsp.
			return pluggin.loadDataForSection(uh, sectionNo, loadingInitialData, operation);
		}
		
		// The 'op' parameter was not telling us what to do. Check if
		// we have an overriding 'tab' parameter.
		String currentTab = req.getParameter("tab");
		// This path loads the tab without calling setSectionMode.
		if (currentTab != null && currentTab.equals("") == false) {
			// Yes we have a 'tab' parameter. Let's ask for this tab.
			pluggin = findTabPluggin(currentTab, tabs);
			if (pluggin != null) {
				return pluggin.loadDataForSection(uh, sectionNo, loadingInitialData, currentTab);
			}
			throw new EvnoriaException("Request parameter 'tab' does not refer to a valid tab (" + currentTab + ")");
		}
		
		
		// Reached only when neither 'op' nor 'tab' names a tab with a pluggin.
		throw new EvnoriaException("Request does not specify 'tab', or a value for 'op' that is the name of a tab");
	}

	
	/**
	 * Get the class for a pluggin.
	 * 
	 * @param plugginName The name of the pluggin class.
	 * @return The pluggin.
	 * @throws EvnoriaException 
	 */
	public static TabPluggin getPluggin(String plugginName) throws EvnoriaException {
		// An empty name gives null rather than an exception. initForAllTabs then skips init(),
		// while findTabPluggin turns null into an error.
		if (plugginName.equals("")) return null;		// unknown pluggin
		TabPluggin pi = null;
		try {
			// The cast is unchecked at run time, so the isInstance test below is the real type
			// check. newInstance() needs an accessible no-argument constructor. Every call creates
			// a new instance, so pluggin fields do not carry over between lookups.
			Class<TabPluggin> plugginClass = (Class<TabPluggin>) Class.forName(plugginName);
			Object obj = plugginClass.newInstance();
			if (!(TabPluggin.class.isInstance(obj)))
				throw new EvnoriaException("Invalid workflow configuration: pluggin '" + plugginName + "' is not of type TabPluggin");
			return (TabPluggin) obj;
		} catch (ClassNotFoundException e) {
			throw new EvnoriaException("Unknown pluggin class '" + plugginName + "': " + e);
		} catch (InstantiationException e) {
			throw new EvnoriaException("Error instantiating pluggin class '" + plugginName + "': " + e);
		} catch (IllegalAccessException e) {
			throw new EvnoriaException("Error instantiating pluggin class '" + plugginName + "': " + e);
		}
	}
	
	
	/**
	 * This method should be used when the definition is loaded
	 * to build the javascript for the functions to display each tab.
	 * 
	 * The pluggin of each tab is asked, through init(), to define the
	 * fixed fields and functions for that tab.
	 * 
	 * The javascript functions to switch between tabs will be 'showTab_..tab name..'
	 * 
	 * @param tabs The tabs to create definitions for, mapping tab name to pluggin class name
	 * @throws EvnoriaException 
	 */
	
	public static void initForAllTabs(AjaxUIM module, UimHelper uh, int sectionNo, Hashtable<String,String> tabs)
			throws EvnoriaException, ServletException, IOException 
	{
		
		// Hashtable keys come back in no defined order. The functions therefore follow hash order,
		// not the order the tabs were configured in.
		Enumeration<String> names = tabs.keys();	
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			// A 'newline' key is a layout break in the tab row, not a tab.
			if (name.equals("newline")) {
				// Blank lines don't have a pluggin
			} else {
				// This is a tab. Get the details of this entity type.
				String plugginName = tabs.get(name);
				String servletUrl = uh.servletUrl();
				XmlSectionDefinition fd = new XmlSectionDefinition();			
				// Each tab gets its own definition. The pluggin fills in its fixed fields first,
				// then a showTab_ function for every tab, itself included, is appended.
				TabPluggin pluggin = getPluggin(plugginName);
				if (pluggin != null)
					pluggin.init(uh, fd);
				// Define all of the functions to jump between tabs.			
				Enumeration<String> names2 = tabs.keys();
				while (names2.hasMoreElements()) {
					String name2 = names2.nextElement();
					if (name2.equals("newline")) {
						// Ignore blank lines
						continue;
					}
					
					// Tab -- define a JavaScript function to jump to this tab.
					String functionName = "showTab_" + name2;
					// This variant emits no validation or callback code, unlike the XData version
					// below.
					String javascript = 
						"function " + functionName + "()\n" +
						"{\n" +
						"	var url = '" + servletUrl+ "?';\n" +
						"	url = ttSetParameter(url, 'section', 'section" + sectionNo + "');\n" +
						"	url = ttSetParameter(url, 'op', '" + name2 + "');\n" +
						"	url = ttSetParameter(url, 'save', '');\n" +
						"	url = ttTimestampParameter(url, 'ts');\n" +
						"	ttSetSectionUrl(" + sectionNo + ", url);\n" +
						"	return false;\n" +
						"}\n" +
						"";
					

					fd.startField(name2, 1);
					fd.addFunction(functionName, 101, 1, javascript);
				}
				
				// Set the definition in the UimHelper
				String definitionName = "section" + sectionNo + "_" + name + "_fieldDefinition";
				// For example, section 2 and tab 'address' give
				// "section2_address_fieldDefinition".
				uh.setXml(definitionName, fd.getDefinition());
			}
		}
	}
	
	/**
	 * This method should be used when the definition is loaded
	 * to build the javascript for the functions to display each tab.
	 * 
	 * The pluggin of each tab is asked, through init(), to define the
	 * fixed fields and functions for that tab.
	 * 
	 * The javascript functions to switch between tabs will be 'showTab_..tab name..'
	 * 
	 * @param conf The tab configuration, containing the tabs to create definitions for
	 * @throws EvnoriaException 
	 */
	public static void initForAllTabs(ServletUiModule module, UimHelper uh, int sectionNo, XData conf)
			throws EvnoriaException, ServletException, IOException 
	{
		// Three independent cursors are needed because the loops nest. If they shared one XNodes,
		// the first()/next() calls in an inner loop would move the outer loop's position.
		XNodes tabs = conf.getNodes("./tab");								// main loop
		XNodes tabs2 = conf.getNodes("./tab");								// section loop
		XNodes tabs3 = conf.getNodes("./tab");								// Nested loop (yes, nasty)
		
		tabs.first();
		while (tabs.next()) {
			String name = tabs.getText("name");
			if (name.equals("newline")) {
				// Blank lines don't have a pluggin
			} else {
				// This is a tab. Get the details of this entity type.
				String plugginName = tabs.getText("pluggin");
				String servletUrl = uh.servletUrl();
				XmlSectionDefinition fd = new XmlSectionDefinition();			
				TabPluggin pluggin = getPluggin(plugginName);
				if (pluggin != null) {
					pluggin.init(uh, fd);
				}
				
				// Define all of the functions to jump between tabs.			
				tabs2.first();
				while (tabs2.next()) {
					String name2 = tabs2.getText("name");
					if (name2.equals("newline")) {
						// Ignore blank lines
						continue;
					}
					
					// Tab -- define a JavaScript function to jump to this tab.
					String functionName = "showTab_" + name2;
					StringBuffer javascript = new StringBuffer();
					
					javascript.append("");
					javascript.append("function " + functionName + "()\n");
					javascript.append("{\n");
					
					// See if there are any validation functions we need to call
					int cnt = 0;
					tabs3.first();
					while (tabs3.next()) {
						String name3 = tabs3.getText("name");
						// Only tabs other than the target get a check. The target is handled by
						// the early return emitted on the first check.
						if (!name2.equals("newline") && !name2.equals(name3)) {
							String validateFunction = tabs3.getText("validationFunction");
							// Skip tabs without a validation function
							if (validateFunction.equals("")) continue;
							// The first check opens an if/else-if chain. For target 'b', tab 'a'
							// with validateA and section 3, the output is: var currentMode =
							// ttGetFieldValue(3,'currentMode',0); if (currentMode == undefined){}
							// else if (currentMode == 'b') {return false;} else if (currentMode ==
							// 'a') { if (validateA(3) == false) return false; }. With no
							// validation functions at all, none of this is emitted, including the
							// return for the current tab.
							if (cnt == 0) {
								javascript.append("	var currentMode = ttGetFieldValue("+sectionNo+",'currentMode',0);\n");
								javascript.append("	if (currentMode == undefined){}\n");
								javascript.append("	else if (currentMode == '" + name2 + "') {return false;}\n");
							}
							
							javascript.append("	else if (currentMode == '" + name3 + "')\n");
							javascript.append("	{\n");
							javascript.append("		if (" + validateFunction + "("+sectionNo+") == false)\n");
							javascript.append("			return false;\n");
							javascript.append("	}\n");
							cnt++;
						}
					}
					
					
					// These element names are case-sensitive. An empty value means the callback is
					// left out.
					String preCallbackFunction = tabs2.getText("PreCallbackFunction");
					String postCallbackFunction = tabs2.getText("PostCallbackFunction");
					String paramCallbackFunction = tabs2.getText("ParamCallbackFunction");
					
					if (!(preCallbackFunction.equals("")))
					{	
						// Returning false from the pre-callback cancels the tab switch before any
						// URL is built.
						javascript.append("	if (" + preCallbackFunction + "("+sectionNo+") == false)\n");
						javascript.append("		return false;\n");
					}
					
					javascript.append("	var url = '" + servletUrl+ "?';\n");
					
					if (!(paramCallbackFunction.equals("")))
					{
						// The param callback receives the URL and section number and must return
						// the URL to use.
						javascript.append("	url = " + paramCallbackFunction + "(url, "+sectionNo+");\n");
					}
					
					// Pass the current mode, so the tab being left can save its data.
					// 'save' is blank.
					javascript.append("	url = ttSetParameterFromField(url, 'currentMode', "+sectionNo+", 'currentMode', 0);\n");
					javascript.append("	url = ttSetParameter(url, 'section', 'section" + sectionNo + "');\n");
					javascript.append("	url = ttSetParameter(url, 'op', '" + name2 + "');\n");
					javascript.append("	url = ttSetParameter(url, 'save', '');\n");
					javascript.append("	url = ttTimestampParameter(url, 'ts');\n");
					javascript.append("	ttSetSectionUrl(" + sectionNo + ", url);\n");
					
					if (!(postCallbackFunction.equals("")))
					{
						// The post-callback is passed as a code string. For example, 'afterLoad'
						// in section 3 becomes "afterLoad(3)", run once the section has loaded.
						javascript.append("	ttWaitForSectionToLoad(" + sectionNo + ", \"" + postCallbackFunction + "("+sectionNo+")\");\n");
					}
					
					javascript.append("	return false;\n");
					javascript.append("}\n");
					

					fd.startField(name2, 1);
					fd.addFunction(functionName, 101, 1, javascript.toString());
				}
				
				// Set the definition in the UimHelper
				uh.setSectionDefinition("section" + sectionNo, name, fd);
			}
		}
	}

	/**
	 * Find the pluggin corresponding to an operation (e.g., the name of the tab
	 * requested).
	 *  
	 * @param name The name of the tab.
	 * @param tabs The tab definitions.
	 * @return The pluggin for this tab.
	 * @throws EvnoriaException 
	 */
	public static TabPluggin findTabPluggin(String name, XNodes tabs) 
	    throws EvnoriaException
	{
		// This resets the caller's cursor on tabs, so callers reposition with first() before
		// reusing it.
		tabs.first();
		while (tabs.next()) {
			String tabName = tabs.getText("name");
			// 'newline' entries never match, even when the name asked for is "newline".
			if (tabName.equals("newline"))
				continue;
			
			if (tabName.equals(name)) {
				// This is the tab wanted. 
				String plugginName = tabs.getText("pluggin");
				// A matching tab with an empty pluggin name is an error here, although getPluggin
				// itself returns null for it.
				TabPluggin pluggin = getPluggin(plugginName);
				if (pluggin == null) {
					throw new EvnoriaException("Tab '" + tabName + "' uses unknown pluggin (" + plugginName + ")");
				}
				return pluggin;
			}
		}
		
		// Null is also the result for a null name, because equals(null) is false.
		return null; 		// not a valid tab	
	}


	/**
	 * Get the name of the first tab.
	 * 
	 * @param tabs The tab configuration
	 * @return 
	 * @throws EvnoriaException
	 */
	public static String defaultTab(XNodes tabs) throws EvnoriaException
	{
		// This takes the first node without skipping 'newline' entries.
		tabs.first();
		tabs.next();
		return tabs.getText("name");
	}
	
	/**
	 * Load the configuration information for the tab sub-section.
	 * 
	 * @param uim
	 * @param uh
	 * @param configVariable
	 * @param subDirectory
	 * @param filename
	 * @return
	 * @throws EvnoriaException 
	 * @throws IOException 
	 */
	public static XData loadTabConfig(AjaxUIM uim, UimHelper uh, String configVariable, String subDirectory, String filename) 
			throws EvnoriaException, IOException {
		
		String path = TtConfig.cfgFilename(subDirectory, filename);
		if (path == null) {
			throw new XpcException("Could not find configuration file " + subDirectory + File.separator + filename);
		}
		FileInputStream is = new FileInputStream(path);
		XData config = new XData(is);
		is.close();
		config.getDocument();		
		
		// The configuration is always stored under the fixed name "tabTemplate".
		uh.setXml("tabTemplate",config);
		
		return config;
	}
	
	/**
	 * Create the part of the definition which is equivalent to 
	 * the 'pages' part of the panel XML definition, using the
	 * tab names.
	 * 
	 * @param config
	 * @return
	 * @throws EvnoriaException
	 */
	public static String pageDefinitionForTabs(XData config) throws EvnoriaException {
		XNodes tabs = config.getNodes("./tab");	// each tab		
		StringBuffer buf = new StringBuffer();
		tabs.first();
		while (tabs.next()) {
			// Tab
			String mode = tabs.getText("name");
			// Every node, 'newline' included, becomes a mode. Tabs 'a' and 'b' give "
			// <mode>a</mode>\n    <mode>b</mode>\n".
			buf.append("    <mode>" + mode + "</mode>\n");
		}
		return buf.toString();
	}
	
	/**
	 * Set the section mode to the tab, and forward to a JSP.
	 * 
	 * @param uh
	 * @param sectionNo
	 * @param tabName
	 * @param url
	 * @return
	 * @throws UiModuleException
	 * @throws ServletException
	 * @throws IOException
	 */
	@Deprecated
    public static final UimResult forwardToTabJsp(UimHelper uh,
		int sectionNo, String tabName, String url)
	throws UiModuleException, ServletException, IOException
	{
		// The module must be an AjaxUIM or this cast throws. The mode is set before forwarding so
		// the JSP sees the selected tab.
		AjaxUIM module = (AjaxUIM) uh.getUim();
		AjaxUIM.setSectionMode(uh.getRequest(), sectionNo, tabName);
		return module.forward_internal(uh.getRequest(), uh.getResponse(), url);
	}

	@Deprecated
    public static final UimResult forwardToTabJsp(UimHelper uh,
		RegisteredSectionMode sm, String url)
	throws UiModuleException, ServletException, IOException
	{
		AjaxUIM module = (AjaxUIM) uh.getUim();
		AjaxUIM.setSectionMode(uh.getRequest(), sm.getSectionNo(), sm.getMode());
		return module.forward_internal(uh.getRequest(), uh.getResponse(), url);
	}

	@Deprecated
    public static final UimResult forwardToTabJsp(UimHelper uh,
		int sectionNo, RPanel panel, String url)
	throws UiModuleException, ServletException, IOException
	{
		AjaxUIM module = (AjaxUIM) uh.getUim();
		AjaxUIM.setSectionMode(uh.getRequest(), sectionNo, panel.getName());
		return module.forward_internal(uh.getRequest(), uh.getResponse(), url);
	}

	
	/**
	 * This variant takes the section as a name rather than a number.
	 */
	public static final UimResult forwardToTabJsp(UimHelper uh,
		String section, RPanel panel, String url)
	throws UiModuleException, ServletException, IOException
	{
		AjaxUIM module = (AjaxUIM) uh.getUim();
		AjaxUIM.setSectionMode(uh.getRequest(), section, panel.getName());
		return module.forward_internal(uh.getRequest(), uh.getResponse(), url);
	}

}
