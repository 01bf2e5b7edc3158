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

/**
 * Cache page that forwards straight to a JSP instead of using the tab content page.
 */
public class CacheServlet_junk_20060306 extends HttpServlet {


	private static final long serialVersionUID = -6714735491777483118L;
	private static final String JSP_NAME = "/norbelio/workbench/cache.jsp";
	
	/* The label to appear on the tab.
	 */
	public static final String TAB_LABEL = "Cache";
	
	
	/*************************************************************************************
	 * Process a GET request
	 * 
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

		try {
			FsaTab tab = FsaTab.getTabForServlet(req, res);
			if(tab == null)
				return;
			
			// Has the user asked to close the tab
			if(UimHelper.getRequestValue(req,"closeTab") != null) {
				FsaTab.deleteTab(req, res, tab.getId());
				FsaMenuServlet.gotoMenu(req, res);
				return;
			}
		
			// Make sure the session still belongs to this project. Just in case the 'Change Project'
			// button has been pressed since the page was displayed.
			FsaTab.checkForChangeOfProject(req, res);

			// If the user has pressed the 'flush' button, flush the cache.
			// And re-read the configuration files too.
			if(UimHelper.getRequestValue(req,"flush") != null) {
				// Flush and writeXml exclude each other. If both are sent, only flush runs.
				NorbeLio.flushCache();
				XpcConfig.reloadConfig();
				UiConfigInternal.reloadConfig();
			
			// If the user has pressed the 'write xml files', save each
			// entity to its file.
			} else if(UimHelper.getRequestValue(req,"writeXml") != null) {
				// Saves every entity in alphabetic order. The first failure ends the loop, and
				// later entities are not written.
				Enumeration<DDEntity> enumx = NorbeLio.getEntitiesInAlphabeticOrder();
				while (enumx.hasMoreElements()) {
					DDEntity entity = enumx.nextElement();
					entity.saveToFile();
				}
			}
			 
			// Display the page.
			req.getRequestDispatcher(JSP_NAME).forward(req, res);
	
		} catch (Throwable t) {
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
		 * Create a new tab for the cache page
		 */
		FsaTab tab = new FsaTab(req, res, CacheServlet_junk_20060306.class.getName(),
					TAB_LABEL,
					"workbench2/utility1.gif",
					"workbench2/utility2.gif");
		// A new tab is created on every call, even when one already exists. Nothing is shown when
		// checkSignedin returns true.
		if (FsaTab.checkSignedin(req, res, tab.getId())) return;
		
		/*
		 * Make the new tab current and show the page.
		 */
		FsaTab.setCurrentTab(req, res, tab.getId());
		req.getRequestDispatcher(JSP_NAME).forward(req, res);
		
	}
}
