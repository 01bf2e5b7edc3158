package norbelio.workbench;

import com.evnoria.EvnoriaException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Return a page showing which UIMs are currently in memory.
 *
 */
public class UimsInMemoryServlet extends HttpServlet
{
	private static final long serialVersionUID = -2984619841766516046L;
	public static final String TAB_LABEL = "Uims in memory";

	private static final String CONTENT_JSP = "uimsInMemory.jsp";
    /**
     * This matches the "Modules in memory" entry of UimListServlet.SUB_MENU_LIST.
     */
    public static final String SUB_MENU = "Modules in memory";
    private static final boolean SHOW_FILTER = true;

    
	/**
	 * We just pass on the GET or POST
	 * @param req
	 * @param res
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
    	// Here GET forwards to POST, the reverse of the other servlets in this package.
    	doPost(req, res);
	}
	
	/**
	 * Display the page listing the UIMs in memory.
	 * 
	 * @param req
	 * @param res
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
    	FsaTab tab = FsaTab.getTabForServlet(req, res);
        if (tab == null) return;
        // Any error stored by an earlier request is cleared before this request is processed.
        tab.removeValue("error");
        try {
            
        	// See if the project has changed
        	FsaTab.checkForChangeOfProject(req, res);

    		// Display this page in the new tab
			tab.jumpToContentPage(req, res, CONTENT_JSP, UimListServlet.MAIN_MENU, UimListServlet.SUB_MENU_LIST, SUB_MENU, SHOW_FILTER, true);
    	} catch(Throwable t) {
            
            // Handle the exception
    		FsaTab.handleException(req, res, t);
        }
	}
	
    /**
     * Recreate this page's tab.
     * 
     * @param req
     * @param res
     * @param parameters
     * @throws ServletException
     * @throws IOException
     * @throws EvnoriaException
     */
	protected static void recreateTab(HttpServletRequest req, HttpServletResponse res, String parameters) throws ServletException, IOException, EvnoriaException
	{
		// The saved parameters are ignored, because this page has no filter or other state to
		// restore. The tab is recreated without being brought to the front.
		newTab(req, res, false);
	}

	/**
	 * If this page is not already being displayed in a tab, create the tab.
	 * 
	 * If bringToFront=true, show this page.
	 * @param req
	 * @param res
	 * @param bringToFront
	 * @throws ServletException
	 * @throws IOException
	 */
	protected static void newTab(HttpServletRequest req, HttpServletResponse res, boolean bringToFront) throws ServletException, IOException
	{
		// This is the same text as TAB_LABEL but written as a separate literal, and lookup uses
		// this one.
		String label = "Uims in memory";
		FsaTab tab = FsaTab.getTabForServlet(req, res, UimsInMemoryServlet.class.getName(), label);
		if (tab == null) {
			tab = new FsaTab(req, res, UimsInMemoryServlet.class.getName(), label, "workbench2/uims1.gif", "workbench2/uims2.gif");
		}
		
		// Display this page in the new tab
        if (bringToFront) {
            if (FsaTab.checkSignedin(req, res, tab.getId())) return;
            tab.jumpToContentPage(req, res, CONTENT_JSP, UimListServlet.MAIN_MENU, UimListServlet.SUB_MENU_LIST, SUB_MENU, SHOW_FILTER, true);
		}
	}
    
}
