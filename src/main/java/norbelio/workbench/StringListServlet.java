/*
 * Serves the translations tab of the workbench: it lists the strings for one language and saves
 * edits posted back from that page. doGet resolves the request's tab and handles paging, closing
 * and project changes. It then applies any submitted edits and renders stringList.jsp. newTab
 * creates or reuses the tab and seeds its language and filter. State between requests lives in the
 * tab's values language, filter, label and pageNo.
 */
package norbelio.workbench;

import com.evnoria.ui.UimHelper;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.repository.DDString;
import norbelio.repository.RepositoryException;
import norbelio.repository.NorbeLio;

/*
 * Display a list of all the strings, and allow them to be edited.
 */
public class StringListServlet extends HttpServlet
{
	private static final long serialVersionUID = 4624731909749132513L;
	public static final String TAB_LABEL = "Strings";
	public static final String VARIABLE_FILTER = "filter";
	public static final String VARIABLE_LANGUAGE = "language";

	private static final String CONTENT_JSP = "stringList.jsp";
	/**
	 * The SUB_MENU labels are the keys in the string built by subMenuList; SUB_MENU_STRINGS is
	 * passed as this page's own entry.
	 */
	public static final String MAIN_MENU = "utilities";
	public static final String SUB_MENU_CONFIG_FILES = "Config";
	public static final String SUB_MENU_STRINGS = "Translations";
	public static final String SUB_MENU_CACHE_INFO = "Cache";
	public static final String SUB_MENU_SYS_INFO = "Sysinfo";
	public static final String SUB_MENU_EXPORT = "Export";
	public static final String SUB_MENU_EDIT_CONFIG = "Edit config";
	public static final String SUB_MENU_CONTROL_PANEL = "Control Panel";
	public static final String SUB_MENU_IMPORT = "Import";
	public static final String SUB_MENU_USERS = "Users";
	private static final boolean SHOW_FILTER = true;
	

	
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		try {
			// Get the tab associated with this request
			FsaTab tab = FsaTab.getTabForServlet(req, res);
			if (tab == null) {
				return;
			}
				
			// Update the page number, if necessary
			if (UimHelper.getRequestValue(req, "pageNo") != null) {
				String pageNo = UimHelper.getRequestValue(req, "pageNo");
				tab.setValue("pageNo", pageNo);
			}
	
			if (UimHelper.getRequestValue(req, "closeTab") != null) {
				FsaTab.deleteTab(req, res, tab.getId());
				// Display the menu page
				FsaMenuServlet.gotoMenu(req, res);
				return;
			}
	
			
			// If the selected project has changed, we need to start again
			FsaTab.checkForChangeOfProject(req, res);
			

			// The 'filter' parameter is present when the form was submitted.
			// Process the update.
			if (UimHelper.getRequestValue(req, "filter") != null) {
				// Save any changed translations
				boolean changed = false;
				// The language is read from the tab before the new one is stored below, so posted
				// values are saved against the language the page was showing, not the one just
				// chosen.
				String currentLanguage = (String) tab.getValue(VARIABLE_LANGUAGE);
				Enumeration<DDString> enumx = NorbeLio.getStringsInAlphabeticOrder();
				while (enumx.hasMoreElements()) {
					DDString string = enumx.nextElement();
					long id = string.getId();
					// Each text field is named s plus the string's id, for example s42 for id 42.
					// Strings whose field is absent from the request keep their value.
					String param = "s" + id;
					
					String newValue = UimHelper.getRequestValue(req, param);
					if (newValue != null) {
						String currentValue = string.getAlternate(currentLanguage);
						if (!currentValue.equals(newValue)) {
							string.setAlternate(currentLanguage, newValue);
							changed = true;
						}
					}
				}

				// The strings file is written at most once per submit, and only when some value
				// actually differed.
				if (changed) {
					NorbeLio.saveAllStringsToFile();
				}

				// Remember the new filter and language
				String filter = UimHelper.getRequestValue(req, "filter");
				String newLanguage = UimHelper.getRequestValue(req, "language");
				tab.setValue(VARIABLE_FILTER, filter);
				tab.setValue(VARIABLE_LANGUAGE, newLanguage);
				tab.setValue("label", getLabel(filter));
				// A new filter or language changes the list, so paging restarts at page 0.
				tab.setValue("pageNo", "0");
			}
			
			/* Display the page */
			tab.jumpToContentPage(req, res, CONTENT_JSP, MAIN_MENU, subMenuList(), SUB_MENU_STRINGS, true, SHOW_FILTER);
			
			
		} catch (Throwable t) {
			// Any failure, including runtime errors, goes to FsaTab.handleException instead of
			// reaching the container.
			FsaTab.handleException(req, res, t);
		}
	}
	
	
	/**
	 * Returns label=url pairs, each ending in a semicolon. Export is included only in custom or
	 * core development mode. SystemInfoServlet reuses this list for its own menu.
	 */
	public static String subMenuList()
	{
		String str = "" +
			SUB_MENU_CONTROL_PANEL + "=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=displayPanel;" +
			SUB_MENU_CONFIG_FILES + "=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=configList;" +
			SUB_MENU_SYS_INFO + "=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=systemInfo;" +
			SUB_MENU_CACHE_INFO + "=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=cacheInfo;" +
			SUB_MENU_STRINGS + "=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=stringList;";

		String mode = NorbeLio.getDevelopmentMode();
		if (mode.equals("custom") || mode.equals("core")) {
			str += SUB_MENU_EXPORT + "=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=export;";
		}
		
		str += SUB_MENU_IMPORT + "=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=import;" +
				SUB_MENU_USERS + "=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=users;";
		
		return str;
}
	
	
	/**
	 * Create a new tab.
	 * 
	 * @param req
	 * @param res
	 * @throws ServletException
	 * @throws IOException
	 */
	protected static void newTab(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{	      
		// See if we've already got a tab for this servlet
		String label = getLabel("");
		// An existing tab for this servlet with the unfiltered label is reused, keeping its stored
		// language and filter.
		FsaTab tab = FsaTab.getTabForServlet(req, res, StringListServlet.class.getName(), label);
		if (tab == null) {

			tab = new FsaTab(req, res,
					StringListServlet.class.getName(),
					label,
					"workbench2/utility1.gif",
					"workbench2/utility2.gif");
			// The first language from the repository becomes the default. ja_JP is used only when
			// there are none or the lookup throws RepositoryException.
			String defaultLanguage = "ja_JP";
			try {
				Enumeration<String> languages = NorbeLio.getLanguages(); 	
				if (languages != null && languages.hasMoreElements()) {
					defaultLanguage = languages.nextElement();
				}		
			} catch (RepositoryException e) {
				// Use default value
			}
			tab.setValue("language", defaultLanguage);
			tab.setValue("filter", "");
		}

		// If not already logged in, display the login form
		if (FsaTab.checkSignedin(req, res, tab.getId()))
			return;
		
		tab.jumpToContentPage(req, res, CONTENT_JSP, MAIN_MENU, subMenuList(), SUB_MENU_STRINGS, true, SHOW_FILTER);
	}
	

	/**
	 * Example: filter abc gives Strings [abc], while null or an empty filter gives just Strings.
	 */
	private static String getLabel(String filter)
	{
		String label = TAB_LABEL;
		if (filter != null && !filter.equals("")) {
			label += " [" + filter + "]";
		}
		return label;
	}


	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		doGet(req, res);
	}


}
