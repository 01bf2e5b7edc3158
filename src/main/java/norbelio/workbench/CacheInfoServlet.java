package norbelio.workbench;

import com.evnoria.ui.UimHelper;
import com.evnoria.ui.internal.UiConfigInternal;
import com.evnoria.xpc.XpcConfig;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.repository.NorbeLio;

/**
 * Utility tab that shows cache information, with a button that flushes the cache and reloads
 * configuration.
 */
public class CacheInfoServlet extends HttpServlet {
	private static final long serialVersionUID = 1108401865071155847L;

	/* The label to appear on the tab.
	 */
	public static final String TAB_LABEL = "Cache Information";

	/* The name of the JSP that handles the content of the page.
	 */
	private static final String CONTENT_JSP = "cacheInfo.jsp";
	
	/* The sub-menu which appears under the 'Utilities' section.
	 */
	public static final String SUB_MENU = "Cache";
	
	/* If true, we show a filter textbox on the page
	 */
	private static final boolean SHOW_FILTER = false;
	

	/*************************************************************************************
	 * Process a GET request
	 * 
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res)	throws ServletException, IOException {

		try {
			// A null tab ends the request without anything more being written here.
			FsaTab tab = FsaTab.getTabForServlet(req, res);
			if(tab == null)
				return;
			
			// Has the user asked to close the tab
			if(UimHelper.getRequestValue(req,"closeTab") != null) {
				// Closing is handled before the project check and returns straight to the menu.
				FsaTab.deleteTab(req, res, tab.getId());
				FsaMenuServlet.gotoMenu(req, res);
				return;
			}
		
			// Make sure the session still belongs to this project. Just in case the 'Change Project'
			// button has been pressed since the page was displayed.
			FsaTab.checkForChangeOfProject(req, res);

			/*
			 * If the user has pressed the 'flush' button, flush the cache.
			 * And re-read the configuration files too.
			 */
			if(UimHelper.getRequestValue(req,"flush") != null) {
				// The cache is flushed first, then both configurations are reloaded. The page is
				// shown afterwards in either case.
				NorbeLio.flushCache();
				XpcConfig.reloadConfig();
				UiConfigInternal.reloadConfig();
				
			
			}
			
			// Display the page.
			tab.jumpToContentPage(req, res, CONTENT_JSP, "utilities", StringListServlet.subMenuList(), "Cache", SHOW_FILTER, true);
	
		} catch (Throwable t) {
			// Every Throwable, including Errors, goes to the shared tab handler instead of the
			// container.
			FsaTab.handleException(req, res, t);
		}
	}

	/************************************************************************************
	 * Create a "new" tab
	 * 
	 */
	protected static void newTab(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException {
		/*
		 * Make sure we don't already have a tab for viewing the cache information
		 */
		String label = getLabel("");
		// Reuses an existing tab with the same label, so repeated menu selections don't open
		// duplicates.
		FsaTab tab = FsaTab.getTabForServlet(req, res, CacheInfoServlet.class.getName(), label);
		if(tab == null) {
			tab = new FsaTab(req, res, CacheInfoServlet.class.getName(),
					label, "workbench2/utility1.gif", "workbench2/utility1.gif");
		}
		// When checkSignedin returns true, the page is not shown.
		if (FsaTab.checkSignedin(req, res, tab.getId())) return;
		tab.jumpToContentPage(req, res, CONTENT_JSP, "utilities", StringListServlet.subMenuList(), "Cache", SHOW_FILTER, true);
		
	}
	
	/*************************************************************************************
	 * Come up with a label for the tab
	 * 
	 * @param filter
	 * @return
	 */
	private static String getLabel(String filter) {
		// The filter is ignored, so the label is always "Cache Information".
		String label = "";

		label += "Cache Information";

		return label;
	}

	/*****************************************************************************************
	 * Process a POST request
	 * 
	 * <p>
	 * Just treat it the same as a GET.
	 * 
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

		doGet(req, res);

	}
}
