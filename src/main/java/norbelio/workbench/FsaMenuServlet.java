/*
 * Serves the FSA tab's main menu by dispatching every GET or POST on the "op" request parameter.
 * The six content ops render a JSP inside the menu tab, along with the sub-menu bar built from
 * SUB_MENU_LIST. Most other ops hand the request to another servlet's static newTab method. The
 * exportXMI op streams a download instead of rendering a tab, and the signin ops go through
 * FsaTab. A missing or unmatched op falls through to the welcome page. An EvnoriaException is
 * recorded under the tab's "error" value and passed to FsaTab.handleException.
 */
package norbelio.workbench;

import com.evnoria.EvnoriaException;
import com.evnoria.ui.UimHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Main menu for the FSA tab.
 *
 */
public class FsaMenuServlet extends HttpServlet 
{
	private static final long serialVersionUID = -8815904966045943646L;

	// Tab label
	public static final String TAB_LABEL = "FSA Menu";
	
	// Main menu page
	private static final String JSP_WELCOME = "/norbelio/workbench/style1/welcome.jsp";
	private static final String JSP_ARCHITECTURE = "/norbelio/workbench/style1/architecture.jsp";
	public static final String JSP_GETTING_STARTED = "/norbelio/workbench/style1/gettingStarted.jsp";
	public static final String JSP_DOCUMENTATION = "/norbelio/workbench/style1/documentation.jsp";
	public static final String JSP_CONTACT_US = "/norbelio/workbench/style1/contactUs.jsp";
	public static final String JSP_COPYRIGHT = "/norbelio/workbench/style1/copyright.jsp";
	public static final String JSP_LOGIN = "/norbelio/workbench/style1/login.jsp";
	public static final String JSP_LOGGED_OUT = "/norbelio/workbench/style1/loggedOut.jsp";
	private static final String JSP_OLDMENU = "/norbelio/workbench/menu.jsp";
	
	// Sub menus (tabs)
	public static final String MAIN_MENU = "fsa";
	/**
	 * These labels serve two roles: they name entries in SUB_MENU_LIST, and they are passed to
	 * jumpToContentPage as the selected sub-menu for the matching page.
	 */
	public static final String SUB_MENU_WELCOME = "Welcome";
	public static final String SUB_MENU_ARCHITECTURE = "Architecture";
	public static final String SUB_MENU_GETTING_STARTED = "Getting started";
	public static final String SUB_MENU_DOCUMENTATION = "Documentation";
	public static final String SUB_MENU_CONTACT_US = "Contact us";
	public static final String SUB_MENU_COPYRIGHT = "Copyright";
	public static final String SUB_MENU_OLDMENU = "Old menu";
	/**
	 * The format is semicolon-separated label=url pairs. Each URL calls this servlet again with an
	 * op handled in doGet; for example, "Welcome=...?op=welcome;" leads to the JSP_WELCOME branch.
	 * The old-menu label has no entry here.
	 */
	public static final String SUB_MENU_LIST = 
			SUB_MENU_WELCOME + "=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=welcome;"
                    + SUB_MENU_ARCHITECTURE + "=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=architecture;"
                    + SUB_MENU_GETTING_STARTED + "=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=gettingStarted;"
                    + SUB_MENU_DOCUMENTATION + "=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=documentation;"
                    + SUB_MENU_CONTACT_US + "=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=contactUs;"
                    + SUB_MENU_COPYRIGHT + "=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=copyright;"
                    ;
	/*
	 * Flag indicating whether to show the filter field in the tab.
	 */
	private static final boolean SHOW_FILTER = false;
	
	
	/**
	 * Every matched branch returns right after writing its response, so at most one page or tab is
	 * produced per request.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException 
	{
		FsaTab tab = FsaTab.getMenuTab(req, res);
		// Clears any error left over from an earlier request, so only an exception raised during
		// this request shows up under "error".
		tab.removeValue("error");

		// Based on the operation (if any), jump to different pages
		try {
			String op = UimHelper.getRequestValue(req, "op");
			// When op is null, every branch is skipped and the request goes to the welcome page,
			// the same as for an op string not listed below.
			if (op != null)
			{
                if (op.equals("welcome"))
                {
                    tab.jumpToContentPage(req, res, JSP_WELCOME, MAIN_MENU, SUB_MENU_LIST, SUB_MENU_WELCOME, SHOW_FILTER, true);
                    return;
                }
                else if (op.equals("architecture"))
                {
                    tab.jumpToContentPage(req, res, JSP_ARCHITECTURE, MAIN_MENU, SUB_MENU_LIST, SUB_MENU_ARCHITECTURE, SHOW_FILTER, true);
                    return;
                }
                else if (op.equals("gettingStarted"))
                {
                    tab.jumpToContentPage(req, res, JSP_GETTING_STARTED, MAIN_MENU, SUB_MENU_LIST, SUB_MENU_GETTING_STARTED, SHOW_FILTER, true);
                    return;
                }
                else if (op.equals("documentation"))
                {
                    tab.jumpToContentPage(req, res, JSP_DOCUMENTATION, MAIN_MENU, SUB_MENU_LIST, SUB_MENU_DOCUMENTATION, SHOW_FILTER, true);
                    return;
                }
                else if (op.equals("contactUs"))
                {
                    tab.jumpToContentPage(req, res, JSP_CONTACT_US, MAIN_MENU, SUB_MENU_LIST, SUB_MENU_CONTACT_US, SHOW_FILTER, true);
                    return;
                }
                else if (op.equals("copyright"))
                {
                    tab.jumpToContentPage(req, res, JSP_COPYRIGHT, MAIN_MENU, SUB_MENU_LIST, SUB_MENU_COPYRIGHT, SHOW_FILTER, true);
                    return;
                }
			    
				// ===== Menu items =====
				else if (op.equals("menuOptionList"))
				{
					// From here on, most branches delegate to another servlet's static newTab
					// instead of a JSP in this tab. Some of those calls take fewer arguments or
					// pass nulls, so each call must match that servlet's own newTab signature.
					MenuItemListServlet.newTab(req, res, null, true);
					return;
				}
	
				// ===== Menus =====
				else if (op.equals("menuList"))
				{
					MenuListServlet.newTab(req, res, null, true);
					return;
				}
	
				// ===== UIMs =====
				else if (op.equals("uimList"))
				{
					UimListServlet.newTab(req, res, null, true);
					return;
				}

				// ===== Config Entries =====
				else if (op.equals("configList"))
				{
					ConfigListServlet.newTab(req, res, null, true);
					return;
				}
				
				// ===== UIMs =====
				else if (op.equals("uimsInMemory"))
				{
					UimsInMemoryServlet.newTab(req, res, true);
					return;
				}

				// ===== Xpcs =====
				else if (op.equals("xpcList"))
				{
					XpcListServlet.newTab(req, res, null, true);
					return;
				}

				// ===== Xpc Snapshots =====
				else if (op.equals("xpcSnapshotList"))
				{
					XpcSnapshotListServlet.newTab(req, res, null, true);
					return;
				}

				// ===== Xpc Test =====
				else if (op.equals("xpcTest"))
				{
					XpcTestServlet.newTab(req, res, null, null, null, true);
					return;
				}

				// ===== Xpc Flex Test =====
				else if (op.equals("xpcFlex"))
				{
					XpcFlexServlet.newTab(req, res, null, null, null, true);
					return;
				}

				// Objects
				else if (op.equals("entityList"))
				{
					// Show the list of entities
					String scopeType = UimHelper.getRequestValue(req, "scopeType");
					// A missing or empty scopeType defaults to "D", the same code ExportXMI uses
					// to pick out entities.
					if(scopeType == null || scopeType.equals("")){
						scopeType = "D";
					}
					// Special case for typedefs. Go directly to the typedefs object
					if (scopeType.equals("T")) {
						// Typedefs skip the list and open a single entity tab for the fixed key
						// "T:typedef:typedef".
						EntityServlet.newTab(req, res, "T:typedef:typedef", false, true);
						return;
					}
					// An ordinary object type
					EntityListServlet.newTab(req, res, scopeType, "phinza", null, true);
					return;
				}

                // ===== Workflow UIMs =====
                else if (op.equals("workflowList"))
                {
                    WorkflowListServlet.newTab(req, res, null, true);
                    return;
                }

				// NorbeLio Cache
				else if (op.equals("cacheInfo"))
				{
					CacheInfoServlet.newTab(req, res);
					return;
				}
				
				// System info
				else if (op.equals("systemInfo"))
				{
					SystemInfoServlet.newTab(req, res);
					return;
				}
				
				//Import
				else if(op.equals("import"))
				{
					PluginListServlet.newTab(req, res);
					return;
				}
				
				//Export
				else if(op.equals("export"))
				{
					ParcProjectServlet.newTab(req, res);
					return;
				}
                
                // Users
                else if (op.equals("users"))
                {
                    UserListServlet.newTab(req, res);
                    return;
                }
                
                // Transform list
                else if (op.equals("transformList"))
                {
                    TransformListServlet.newTab(req, res);
                    return;
                }
                
                // String list
                else if (op.equals("stringList"))
                {
                    StringListServlet.newTab(req, res);
                    return;
                }
                
                // Database update
                else if (op.equals("updateSchema"))
                {
                	// Passes an empty string as the third argument, unlike the two-argument newTab
                	// calls around it.
                	UpdateSchemaServlet.newTab(req, res, "");
                    return;
                }

                else if(op.equals("dbConfig"))
                {
                	DbConfigServlet.newTab(req, res);
                    return;
                }
                
                else if(op.equals("exportXMI"))
                {
                	// This writes the XMI download straight to the response instead of opening a
                	// tab. It may throw IOException, which is not caught by the EvnoriaException
                	// handler below.
                	ExportXMI.export(req, res);
                    // No further output is written, because ExportXMI has already filled and
                    // flushed the response body.
                    return;
                }
                
                else if (op.equals("displayPanel"))
                {
                    ControlPanelServlet.newTab(req, res);
                    return;
                }
                
                else if (op.equals("identityset"))
                {
                    IdentitySetServlet.newTab(req, res, "");
                    return;
                }
                
                else if (op.equals("linkCheck"))
                {
                    LinkCheckServlet.newTab(req, res);
                    return;
                }
                
                else if (op.equals("jarList"))
                {
                    JarListServlet.newTab(req, res);
                    return;
                }
                
                // ===== Signin =====
                else if (op.equals("signin"))
                {
                    FsaTab.goToSigninPage(req, res);
                    return;
                }
                else if (op.equals("doSignin"))
                {
                    FsaTab.doSignin(req, res);
                    return;
                }
                else if (op.equals("doSignout"))
                {
                    // Signs out first, then renders the logged-out page in this tab. It passes
                    // null for the selected sub-menu because that page has no entry in
                    // SUB_MENU_LIST.
                    FsaTab.doSignout(req, res);

                    // Go the the logged out page for this tab
                    tab.jumpToContentPage(req, res, JSP_LOGGED_OUT, MAIN_MENU, SUB_MENU_LIST, null, SHOW_FILTER, true);
                    return;
                }
                
			}
			
			//jump to welcome page
			tab.jumpToContentPage(req, res, JSP_WELCOME, MAIN_MENU, SUB_MENU_LIST, SUB_MENU_WELCOME, SHOW_FILTER, true);
		} catch (EvnoriaException e) {
			// Storing the message before delegating leaves the error readable in the tab while
			// FsaTab.handleException produces the response.
			tab.setValue("error", e.toString());
			FsaTab.handleException(req, res, e);
			return;
		}
	}



	/**
	 * Lets other classes in the package send the user to this menu tab's welcome page, with the
	 * same arguments as the fallback in doGet.
	 */
	protected static void gotoMenu(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		FsaTab menuTab = FsaTab.getMenuTab(req, res);
		menuTab.jumpToContentPage(req, res, JSP_WELCOME, MAIN_MENU, SUB_MENU_LIST, SUB_MENU_WELCOME, SHOW_FILTER, true);
	}
	
	// Handle post request
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		// POST requests go through exactly the same op dispatch as GET.
		doGet(req, res);
	}
}
