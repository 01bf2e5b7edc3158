package norbelio.workbench;

import com.evnoria.ui.UimHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet to show the list of users.
 */
public class UserListServlet extends HttpServlet 
{
	private static final long serialVersionUID = -1146565800240843663L;
	
	private static final String CONTENT_JSP						= "userList.jsp";
	public static final String SUB_MENU	= "Users";
	
	private static final boolean SHOW_FILTER						= false;
	
	
	/**
	 * Generate the web page (usually after a post).
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		try {
			// Check if we're on one of our tabs
			FsaTab tab = FsaTab.getTabForServlet(req, res);
			if (tab == null) {
				return;
			}
			
			// The tab is deleted before going back to the menu.
			if (UimHelper.getRequestValue(req, "closeTab") != null){
				// Close this tab
			    FsaTab.deleteTab(req, res, tab.getId());
			    FsaMenuServlet.gotoMenu(req, res);
			    return;
			}

			// See if there is any change in the project, and if so, adjust
			// our tab title appropriately
			FsaTab.checkForChangeOfProject(req, res);

			// See whether we have a new filter.
			if (UimHelper.getRequestValue(req, "filter") != null){
				// We DO have a new filter
				String filter = UimHelper.getRequestValue(req, "filter");
				// A new filter resets paging to page 0 and relabels the tab, for example "Users
				// [smith]".
				tab.setValue("filter", filter);
				tab.setValue("pageNo", "0");
				tab.setValue("label", getLabel(filter));
			}
			
			
			// See if we're changing page
			if (UimHelper.getRequestValue(req, "pageNo") != null){
				// This is checked after the filter, so a page number sent in the same request
				// overrides the reset to "0".
				String pageNo = UimHelper.getRequestValue(req, "pageNo");
				tab.setValue("pageNo", pageNo);
				// Fall through to display page
			}
	
			// See whether the user selected a particular item
			if ((UimHelper.getRequestValue(req, "select") != null)){
				// A missing or empty name opens the editor in new-user mode.
				String userName = UimHelper.getRequestValue(req, "name");
				UserEditServlet.newTab(req, res, userName);
				return;
			}
			
			// Display the web page
			tab.jumpToContentPage(req, res, CONTENT_JSP, "utilities", StringListServlet.subMenuList(), SUB_MENU, SHOW_FILTER, true);
			
		} catch (Throwable t) {
			FsaTab.handleException(req, res, t);
		}
	}


    /**
     * Create a new tab showing the list of users.
     * 
     * @param req
     * @param res
     * @throws ServletException
     * @throws IOException
     */
    protected static void newTab(HttpServletRequest req, HttpServletResponse res) 
		throws ServletException, IOException
	{
    	// See if we already have a tab corresponding to this servlet.
    	String label = getLabel("");
		FsaTab tab = FsaTab.getTabForServlet(req, res, UserListServlet.class.getName(), label);
		if (tab == null) {
			tab = new FsaTab(req, res, UserListServlet.class.getName(), label, "workbench2/xpc_defs1.gif", "workbench2/xpc_defs2.gif");
		}

    	// A true result means the user is not signed in, so no page is rendered.
    	if (FsaTab.checkSignedin(req, res, tab.getId())){
    		// Not signed in
    		return;
    	}
		tab.jumpToContentPage(req, res, CONTENT_JSP, "utilities", StringListServlet.subMenuList(), SUB_MENU, SHOW_FILTER, true);
	}




	/**
	 * @param filter The current filter.
	 * @return The label for the page.
	 */
	private static String getLabel(String filter) 
	{
		String label = "";
		
		// The label starts with SUB_MENU, and a bracketed filter is appended when one is set.
		label += SUB_MENU;   // Set the page title
		if (filter == null || filter.equals("")){
			// No filter
		}
		else{
			// Filtered
			label += " [" + filter + "]";
		}
		
		return label;
	}
	
	/**
	 * Generate the web page (usually after a post).
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		doGet(req, res);
	}
}
