package norbelio.workbench;

import com.evnoria.ui.UimHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Produce a list of data transforms.
 *
 */
public class TransformListServlet extends HttpServlet
{
	private static final long serialVersionUID = 7135574678103074967L;
	public static final String TAB_LABEL = "Transforms";

	private static final String CONTENT_JSP = "transformList.jsp";
    private static final boolean SHOW_FILTER = false;

    // Sub-menu definitions
    public static final String MAIN_MENU = "data";
    public static final String SUB_MENU_TRANSFORMS = "Transforms";

	
    /**
     * Produce a selectable list of data transforms.
     */
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
        // Get the tab in which this is running.
        FsaTab tab = FsaTab.getTabForServlet(req, res);
		// When no tab is found the request ends here, and this servlet writes nothing more.
		if (tab == null) return;
        // Any error stored by an earlier request is cleared before this request is processed.
        tab.removeValue("error");
        try {
            
            // See if the project has changed
            FsaTab.checkForChangeOfProject(req, res);

            // Check whether the filter has been updated
            String filter = UimHelper.getRequestValue(req, "filter");
            // Only a filter parameter that is present changes the stored filter. If it is absent,
            // the previous filter and label stay. An empty filter resets the label to plain
            // "Transform List".
            if (filter != null) {
                // Set filter and label, to be saved in recreate parameters
                tab.setValue("filter", filter);
                String label = getLabel(filter);
                tab.setValue("label", label);
            }
            

            
            // If the select button was pushed,
            // bring up the versions screen for this transform.
            String buttonPushed = UimHelper.getRequestValue(req, "select");
            // This branch returns before jumpToContentPage, so the versions tab produces the
            // response instead of the list page.
            if (buttonPushed != null) {
                // Display the versions of this transform
                String batchName = UimHelper.getRequestValue(req, "batchName");
                TransformVersionsServlet.newTab(req, res, batchName);
                return;
            }
    		
    		// In all other cases, just display the next page.
            tab.jumpToContentPage(req, res, CONTENT_JSP, MAIN_MENU, subMenuList(), SUB_MENU_TRANSFORMS, SHOW_FILTER, true);
        
        } catch(Throwable t) {
            
            // Handle the exception
            FsaTab.handleException(req, res, t);
        }
	
	}

    /**
     * Create a new tab for this page.
     *
     * @param req
     * @param res
     * @throws ServletException
     * @throws IOException
     */
    protected static void newTab(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{        
		// If this tab already exists, just bring it to the top, otherwise
		// create a new one.
        String label = getLabel("");
		// The tab is looked up with the unfiltered label "Transform List", whatever filter the tab
		// later holds.
		FsaTab tab = FsaTab.getTabForServlet(req, res, TransformListServlet.class.getName(), label);
        if (tab == null) {
            // Create a new tab (but don't display it)
    		tab = new FsaTab(req, res, TransformListServlet.class.getName(), label, "workbench2/utility1.gif", "workbench2/utility2.gif");
        }

		// Display the details of this page.
		if (FsaTab.checkSignedin(req, res, tab.getId())) return;
		tab.jumpToContentPage(req, res, CONTENT_JSP, MAIN_MENU, subMenuList(), SUB_MENU_TRANSFORMS, SHOW_FILTER, true);
	}

    /**
     * Entries have the form "label=url;" and each one ends with a semicolon. The other transform
     * servlets use this same list, so a change here alters their menus too.
     */
    public static String subMenuList()
    {
        // Sub-menu list
        return SUB_MENU_TRANSFORMS + "=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=transformList;";
    }
    
    /**
     * Example: null or "" gives "Transform List", and "abc" gives "Transform List [abc]".
     */
    private static String getLabel(String filter)
    {
        String label = "Transform List";
        if (filter != null) {
            if (!filter.equals(""))
                label += " [" + filter + "]";
        }
        return label;
    }
    
	/**
	 * This servlet has no private processing to do, so we treat the POST request
	 * identical to the GET request.
	 * 
	 * @param req
	 * @param res
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		doGet(req, res);
	}
	
}
