package norbelio.workbench;

import com.evnoria.ui.UimHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Return a page containing a list of UIMs.
 *
 */
public class UimListServlet extends HttpServlet
{
	private static final long serialVersionUID = 4451415766954103486L;
	public static final String TAB_LABEL = "UiModules";

	private static final String CONTENT_JSP = "uimList.jsp";
    public static final String MAIN_MENU = "uimodules";
	/**
	 * Entries have the form "label=url;". UimsInMemoryServlet shares this list, and SUB_MENU
	 * values name its entries ("Modules", "Modules in memory").
	 */
	public static final String SUB_MENU_LIST = ""
        + "Modules=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=uimList;" 
        + "Modules in memory=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=uimsInMemory;" 
        + "Status Report=/ttsvr/servlet/norbelio.util.CodeStatusReport[NEWWIN];"
        + "Panel Check=/ttsvr/servlet/norbelio.util.PanelStatusReport[NEWWIN];"
        ;
    public static final String SUB_MENU = "Modules";
    private static final boolean SHOW_FILTER = true;

    
	/**
	 * Display the list of UIMs, handling any buttons pushed.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
    	// Here the tab lookup sits inside the try, so a failure in the lookup goes to
    	// handleException.
    	try {
            // Get the tab in which this is running.
            FsaTab tab = FsaTab.getTabForServlet(req, res);
            if (tab == null) return;
            
            // A little house-cleaning.
    		if (UimHelper.getRequestValue(req, "closeTab") != null) {
    			// Delete the current tab
    		    FsaTab.deleteTab(req, res, tab.getId());
    		    
                // Display the main menu.
                FsaMenuServlet.gotoMenu(req, res);
                // Returning here stops the deleted tab from being rendered.
                return;
            }

            // See if the project has changed
            FsaTab.checkForChangeOfProject(req, res);

            // See if an update has been submitted
            String filter = UimHelper.getRequestValue(req, "filter");
            if (filter != null) {
                // setDetails resets pageNo to "0", so a new filter starts at the first page. A
                // pageNo sent in the same request is applied after this and takes precedence.
                setDetails(tab, filter);
            }
            
            // If the page number has been changed.
            String pageNo = UimHelper.getRequestValue(req, "pageNo");
            if (pageNo != null) {
                tab.setValue("pageNo", pageNo);
            }
            
            // If the select button was pushed,
            // bring up the edit screen for this UIM.
            String buttonPushed = UimHelper.getRequestValue(req, "select");
            if (buttonPushed != null) {
                // Display the details of this UIM
                String className = UimHelper.getRequestValue(req, "className");
                UimServlet.newTab(req, res, className, true);
                return;
            }
            
            tab.jumpToContentPage(req, res, CONTENT_JSP, MAIN_MENU, SUB_MENU_LIST, SUB_MENU, SHOW_FILTER, true);
	
    	} catch(Throwable t) {
    		
    		// Handle the exception
    		FsaTab.handleException(req, res, t);
    	}
	}

    /**
     * Recreate this page's tab from its saved parameters.
     *
     * @param req
     * @param res
     * @param parameters
     * @throws ServletException
     * @throws IOException
     */
    protected static void recreateTab(HttpServletRequest req, HttpServletResponse res, String parameters) throws ServletException, IOException
    {
        // setDetails saves the filter as the recreate parameters, so they are passed back here as
        // the filter. The tab is not brought to the front.
        newTab(req, res, parameters, false);
    }

	/**
	 * If this page is not already being displayed in a tab, create the tab.
	 * 
	 * If bringToFront=true, show this page.
	 * @param req
	 * @param res
	 * @param filter
	 * @param bringToFront
	 * @throws ServletException
	 * @throws IOException
	 */
	protected static void newTab(HttpServletRequest req, HttpServletResponse res, String filter, boolean bringToFront) throws ServletException, IOException
	{
		// Lookup always uses the unfiltered label "UiModules".
		String label = getLabel("");
		FsaTab tab = FsaTab.getTabForServlet(req, res, UimListServlet.class.getName(), label);
		if (tab == null) {
            tab = new FsaTab(req, res, UimListServlet.class.getName(), label, "workbench2/uims1.gif", "workbench2/uims2.gif");
		}
		// This runs for an existing tab and when not brought to the front, so it always replaces
		// the filter and resets the page to "0".
		setDetails(tab, filter);
        
		// Display this page in the new tab

        if (bringToFront) {
            if (FsaTab.checkSignedin(req, res, tab.getId())) return;
            tab.jumpToContentPage(req, res, CONTENT_JSP, MAIN_MENU, SUB_MENU_LIST, SUB_MENU, SHOW_FILTER, true);
		}
	}
    
    private static void setDetails(FsaTab tab, String filter)
    {
        // Set defaults if not passed
        if (filter == null) filter = "";
        
        // Set values for filter and label.
        tab.setValue("filter", filter);
        tab.setValue("pageNo", "0");
        tab.setRecreateParameters(filter);
        tab.setValue("label", getLabel(filter));
    }
	
    /**
     * Example: "" or null gives "UiModules", and "abc" gives "UiModules [abc]".
     */
    private static String getLabel(String filter)
    {
        String label = "";
        label += "UiModules";
        if (filter != null) {
            if (!filter.equals(""))
                label += " [" + filter + "]";
        }
        return label;
    }
    
	
	/**
	 * We just pass on the GET or POST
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
