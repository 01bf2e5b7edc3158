package norbelio.workbench;

import com.evnoria.EvnoriaException;
import com.evnoria.ui.UimHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.repository.TWebapp;
import norbelio.repository.NorbeLio;

/**
 * Servlet for editing the database configuration of the current webapp.
 * 
 */
public class DbConfigServlet extends HttpServlet
{
	private static final long serialVersionUID = -7216612890925629806L;
	
	public static final String VARIABLE_NAME = "name";

	private static final String CONTENT_JSP = "dbConfig.jsp";
	private static final boolean SHOW_FILTER = false;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		try {	
			FsaTab tab = FsaTab.getTabForServlet(req, res);
			if (tab == null) {
				// The user has just pressed the back button. Have we redirected them to the login page?
				// If it was a black session, let's try to reproduce the page they wanted.
				return;
			}

			// See if they have requested to close this tab
			if (UimHelper.getRequestValue(req, "closeTab") != null) {
				FsaTab.deleteTab(req, res, tab.getId());
				FsaMenuServlet.gotoMenu(req, res);
				// Return here so the config page is not rendered after the menu.
				return;
			}
			
			//if we get here show the standard display
			FsaTab.checkForChangeOfProject(req, res); //this is to reset the entity store if we've changed the current project
			
			// The save runs after the project check and before the page is shown, so it applies to
			// the current project.
			if(UimHelper.getRequestValue(req, "save") != null)
				save(req);
			
			tab.jumpToContentPage(req, res, CONTENT_JSP, "utilities", StringListServlet.subMenuList(),
				"Edit config", SHOW_FILTER, true);
		}
		catch(Throwable t) {
			FsaTab.handleException(req, res, t);
		}
	}
	
	/**
	 * Copies the form fields onto the current webapp and writes the file only if at least one
	 * value differs. A field absent from the request keeps its old value; the checkboxes are the
	 * exception.
	 */
	private void save(HttpServletRequest req) {
		// Get the fields from the screen to see what has changed
	    try {
			TWebapp project = NorbeLio.getCurrentWebapp();
			boolean changed=false;

			try {
			    String newVal = UimHelper.getRequestValue(req, "dbType");
				// parseInt throws NumberFormatException for a missing or non-numeric value, e.g.
				// null or "abc", so the old type is kept.
				int newDbType = Integer.parseInt(newVal);
				int oldDbType = project.getDbType();
				if(oldDbType != newDbType) {
					changed = true;
					project.setDbType(newDbType);
				}
			} catch (NumberFormatException e) {
				// Just leave it unchanged
			}
			
			// Checkboxes are only sent when ticked, so a missing parameter means false and clears
			// the setting.
			boolean newUseDataSource = req.getParameter("useDataSource") != null;
			if(newUseDataSource != project.getUseDataSource()) {
				changed = true;
				project.setUseDataSource(newUseDataSource);
			}
			
			String newVal = UimHelper.getRequestValue(req, "dataSource");
			String oldVal = project.getDataSource();
			// Null means the field was not submitted and is skipped, but an empty string still
			// counts as a change. The stored value is dereferenced, so the getter must not return
			// null.
			if (newVal != null && !oldVal.equals(newVal)) {
				changed = true;
				project.setDataSource(newVal);
			}
			
			newVal = UimHelper.getRequestValue(req, "jdbcDriver");
			oldVal = project.getJdbcDriver();
			if (newVal != null && !oldVal.equals(newVal)) {
				changed = true;
				project.setJdbcDriver(newVal);
			}
			
			newVal = UimHelper.getRequestValue(req, "dbUrl");
			oldVal = project.getDbUrl();
			if (newVal != null && !oldVal.equals(newVal)) {
				changed = true;
				project.setDbUrl(newVal);
			}
			
			newVal = UimHelper.getRequestValue(req, "username");
			oldVal = project.getUsername();
			if (newVal != null && !oldVal.equals(newVal)) {
				changed = true;
				project.setUsername(newVal);
			}
			
			newVal = UimHelper.getRequestValue(req, "password");
			oldVal = project.getPassword();
			if (newVal != null && !oldVal.equals(newVal)) {
				changed = true;
				project.setPassword(newVal);
			}
			
			newVal = UimHelper.getRequestValue(req, "hostname");
			oldVal = project.getHostname();
			if (newVal != null && !oldVal.equals(newVal)) {
				changed = true;
				project.setHostname(newVal);
			}
			
			try {
				newVal = UimHelper.getRequestValue(req, "port");
				// The same rule as dbType applies: "5432" replaces a different stored port, while
				// a blank or missing port keeps the old one.
				int newPort = Integer.parseInt(newVal);
				int oldPort = project.getPort();
				if (oldPort != newPort) {
					changed = true;
					project.setPort(newPort);
				}
			} catch (NumberFormatException e) {
				// Just leave it unchanged
			}
			
			newVal = UimHelper.getRequestValue(req, "dbname");
			oldVal = project.getDbname();
			if (newVal != null && !oldVal.equals(newVal)) {
				changed = true;
				project.setDbname(newVal);
			}
			
			boolean newVerbose = req.getParameter("verbose") != null;
			if (newVerbose != project.getVerbose()) {
				changed = true;
				project.setVerbose(newVerbose);
			}

			boolean newPrintTimes = req.getParameter("printTimes") != null;
			if (newPrintTimes != project.getPrintTimes()) {
				changed = true;
				project.setPrintTimes(newPrintTimes);
			}

			// If anything has changed, save the new values.
			if(changed) {
				// No file write happens when every submitted value matches the stored one.
				project.saveToFile();
			}
			
		} catch (EvnoriaException e1) {
			// The exception is wrapped unchecked so it escapes save and reaches the Throwable
			// handler in doGet.
			throw new RuntimeException(e1);
		}
	}

	/**
	 * Utility method for creating a new Tab to display the DB config panel.
	 * 
	 * @throws ServletException
	 * @throws IOException
	 */
	protected static void newTab(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException
	{
		// Check if this tab has already been created.
		// If not, create it.
		String label = getLabel();
		// The tab is looked up by class name and label first, and a new one is built only when
		// none is returned.
		FsaTab tab = FsaTab.getTabForServlet(req, res, DbConfigServlet.class.getName(), label);
		if (tab == null) {
			tab = new FsaTab(req, res, DbConfigServlet.class.getName(), label,
					"workbench2/menu_item1.gif", "workbench2/menu_item2.gif");
		}

		// Set it as the current tab
		FsaTab.setCurrentTab(req, res, tab.getId());

		// Check if the user has signed in
		if (FsaTab.checkSignedin(req, res, tab.getId())) {
			// A true result ends the request here, before the page is shown.
			return;
		}

		tab.jumpToContentPage(req, res, CONTENT_JSP, "utilities", StringListServlet.subMenuList(),
			"Edit config", SHOW_FILTER, true);
	}
	
	private static String getLabel()
	{
		return "Database config";
	}

	/**
	 * Handle the post - do the same thing as a get.
	 * 
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException
	{
		// POST shares the GET path, so saving works from either method.
		doGet(req, res);
	}
}
