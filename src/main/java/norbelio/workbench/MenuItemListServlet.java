package norbelio.workbench;

import com.evnoria.ui.UimHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet to display the list of menuItems menu.
 */
public class MenuItemListServlet extends HttpServlet {
	private static final long serialVersionUID = 4451415766954103486L;

	/** The label to use when creating a tab for our data. */
	public static final String TAB_LABEL = "Menu options";
	
	/** The JSP file to display the list of menuOptions. */
	private static final String CONTENT_JSP = "menuItemList.jsp";

	/** The submenu to highlight for this page. */
	public static final String SUB_MENU = "Menu items";

	/* Whether this page should have a SUB MENU filter field. */
	private static final boolean SHOW_FILTER = true; 
	
	public static final String VARIABLE_DEVICE = "device";

	
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		try {	

			// Get or recreate tab
			FsaTab tab = FsaTab.getTabForServlet(req, res);
			if (tab == null)
				return;			// The user must have closed the page

			// See if the user clicked on the "close tab" button
			if (UimHelper.getRequestValue(req, "closeTab") != null) {
				// Close the tab.
				FsaTab.deleteTab(req, res, tab.getId());

				// Go to the main menu page
				FsaMenuServlet.gotoMenu(req, res);

				return;
			}

			// Check for device
			String device = UimHelper.getRequestValue(req, VARIABLE_DEVICE);
			if (device != null) {
				// The device sticks to the tab across requests and is updated only when the
				// request sends one.
				tab.setValue(VARIABLE_DEVICE, device);
			}
			
			// Deal with issues caused by changing the current project
			FsaTab.checkForChangeOfProject(req, res);
			
			// Now process any filter change
			if (UimHelper.getRequestValue(req, "filter") != null) {
				// Any change to the filter also resets the page to "0", so the pageNo handled just
				// below can override that within the same request.
				String filter = UimHelper.getRequestValue(req, "filter");
				setFilter(tab, filter);
			}
			if (UimHelper.getRequestValue(req, "pageNo") != null) {
				String pageNo = UimHelper.getRequestValue(req, "pageNo");
				tab.setValue("pageNo", pageNo);
			}

			// Now see what action the user selected
			if (UimHelper.getRequestValue(req, "select") != null) {
				// The name posted with "select" opens that option's editor; this request does not
				// show the list.
				String moName = UimHelper.getRequestValue(req, "name");

				// The user clicked on a menu item to modify. Go to the editor.
				MenuItemEditServlet.newTab(req, res, moName, null, true);
				return;
			}
			if (UimHelper.getRequestValue(req, "newMenuItem") != null) {
				// The user clicked on the new menuItem button. Go to the editor.
				MenuItemEditServlet.newTab(req, res, "", device, true);
				return;
			}

			tab.jumpToContentPage(req, res, CONTENT_JSP, "menus","Menu items=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=menuOptionList;Menus=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=menuList;", SUB_MENU, true, SHOW_FILTER);
		
	} catch (Throwable t) {
		FsaTab.handleException(req, res, t);
	}
}
	
	/**
	 * Recreate a tab's content after the tab page has been destroyed and recreated.
	 * 
	 * @param req
	 * @param res
	 * @param parameters
	 * @throws ServletException
	 * @throws IOException
	 */
	protected static void recreateTab(HttpServletRequest req, HttpServletResponse res, String parameters) throws ServletException,IOException {
		// The filter string is the only thing stored for recreating this tab.
		String filter = parameters;
		newTab(req, res, filter, false);
	}
	
	
	/**
	 * Called when we want to create a new tab for this servlet.
	 * 
	 * @param req
	 * @param res
	 * @param filter The initial filter we also want applied.
	 * @param displayPage If true, the tab page should be displayed. If false, the tab is only set up.
	 * @throws ServletException
	 * @throws IOException
	 */
	protected static void newTab(HttpServletRequest req, HttpServletResponse res, String filter, boolean displayPage)
							throws ServletException, IOException {
			
		// Get or create a tab to display in.
		String label = getLabel("");
		// The tab is looked up by the unfiltered label, while setFilter renames it; so a tab
		// renamed by a filter may not be found, and a new one would be created.
		FsaTab tab = FsaTab.getTabForServlet(req, res, MenuItemListServlet.class.getName(), label);
		if (tab == null) {
			// There is no tab to display in - we'll have to create a new one.
			tab = new FsaTab(req, res, MenuItemListServlet.class.getName(), label, "workbench2/menu_items1.gif", "workbench2/menu_items2.gif");
		}

		setFilter(tab, filter);

		// If the user is not signed in, display sign in form.
		// If not, this does nothing
		if (displayPage) {
			if (FsaTab.checkSignedin(req, res, tab.getId()))
				return;

			// Jump to the content page
			tab.jumpToContentPage(req, res, CONTENT_JSP, "menus", "Menu items=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=menuOptionList;Menus=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=menuList;", SUB_MENU, true, SHOW_FILTER);
		}
	}
	
	
	/**
	 * Set the details for the new tab we are building.
	 * @param tab
	 * @param filter The filter to be applied
	 */
	private static void setFilter(FsaTab tab, String filter) {
		
		// Reset the filter
		if (filter == null)
			filter = "";
		// A null filter is stored as "", which also makes the label drop its bracketed part.
		tab.setValue("filter", filter);
		
		// Reset the page
		tab.setValue("pageNo", "0");
		
		// Set the parameters to be passed to this method if the tab is destroyed, then recreated.
		tab.setRecreateParameters(filter);
		
		// Reset the tab title
		tab.setValue("label", getLabel(filter));
	}
	
	
	/**
	 * Get label for a menuItem tab.
	 * @param filter
	 * @return
	 */
	private static String getLabel(String filter) {
		String label = "";
		label += "Menu Items";
		// For example, filter "nav" gives "Menu Items [nav]", and "" gives "Menu Items".
		if (filter != null && ! filter.equals(""))
			label += " [" + filter + "]";
		return label;
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		doGet(req, res);
	}
}
