package norbelio.workbench;

import com.evnoria.ui.UimHelper;
import com.evnoria.ui.internal.UiConfigInternal;
import com.evnoria.xpc.XpcConfig;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.repository.DDEntity;
import norbelio.repository.NorbeLio;

/*
 * Display system information, and allow the cache to be flushed.
 */
public class SystemInfoServlet extends HttpServlet
{
	private static final long serialVersionUID = -6714735491777483118L;
	public static final String TAB_LABEL = "System Information";

	private static final String CONTENT_JSP = "systemInfo.jsp";
	public static final String SUB_MENU = "System Information";
	private static final boolean SHOW_FILTER = false;
	

	
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		try {
			// Get the tab associated with this request
			FsaTab tab = FsaTab.getTabForServlet(req, res);
			if (tab == null) {
				return;
			}
	
			if (UimHelper.getRequestValue(req, "closeTab") != null) {
				FsaTab.deleteTab(req, res, tab.getId());
				// Display the menu page
				FsaMenuServlet.gotoMenu(req, res);
				return;
			}
	
			
			// If the selected project has changed, we need to start again
			FsaTab.checkForChangeOfProject(req, res);
			

			// A 'flush' or 'writeXml' parameter is set if a button was clicked.
			// Process the update.
			if (UimHelper.getRequestValue(req, "flush") != null) {
				// Flush the cache
				NorbeLio.flushCache();
				// If both flush and writeXml are sent, only the flush branch runs.
				XpcConfig.reloadConfig();
				UiConfigInternal.reloadConfig();
			} else if (UimHelper.getRequestValue(req, "writeXml") != null) {
				// Write out all entities as XML definitions
				Enumeration<DDEntity> enumx = NorbeLio.getEntitiesInAlphabeticOrder();
				// An exception from one entity stops the loop, so the remaining entities are not
				// written.
				while (enumx.hasMoreElements()) {
					DDEntity entity = enumx.nextElement();
					entity.saveToFile();
				}
			}
			
			/* Display the page */
			tab.jumpToContentPage(req, res, CONTENT_JSP, StringListServlet.MAIN_MENU, StringListServlet.subMenuList(), SUB_MENU, false, SHOW_FILTER);
			
			
		} catch (Throwable t) {
			// The string list's menu and sub-menu list are reused here, so both pages show the
			// same menu.
			FsaTab.handleException(req, res, t);
		}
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
		// The label never changes, so every call finds the same tab once it exists.
		FsaTab tab = FsaTab.getTabForServlet(req, res, SystemInfoServlet.class.getName(), label);
		if (tab == null) {

			tab = new FsaTab(req, res,
					SystemInfoServlet.class.getName(),
					label,
					"workbench2/utility1.gif",
					"workbench2/utility1.gif");

		}

		// If not already logged in, display the login form
		if (FsaTab.checkSignedin(req, res, tab.getId()))
			return;
		
		tab.jumpToContentPage(req, res, CONTENT_JSP, StringListServlet.MAIN_MENU, StringListServlet.subMenuList(), SUB_MENU, false, SHOW_FILTER);
	}
	

	/**
	 * The filter argument is ignored. The label is always SUB_MENU.
	 */
	private static String getLabel(String filter)
	{
		String label = "";
		label += SUB_MENU;
		return label;
	}


	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		doGet(req, res);
	}


}
