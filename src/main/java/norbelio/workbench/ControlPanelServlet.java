package norbelio.workbench;

import com.evnoria.ui.UimHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Control Panel servlet.
 * 
 */
public class ControlPanelServlet extends HttpServlet
{
	private static final long serialVersionUID = 3710311863580216796L;
	static Logger logger = LoggerFactory.getLogger(ControlPanelServlet.class);
	
	public static final String TAB_LABEL = "Edit Config";

	/** variables */
	public static final String VARIABLE_FILE_CONTENT_STRING = "fileContent";
	public static final String VARIABLE_MODE_STRING = "mode";
	public static final String VARIABLE_FILE_LOCATION_FLAG = "fileLocation";
	public static final String VARIABLE_FILE_FULLPATH = "fileFullPath";
	public static final String VARIABLE_MESSAGE = "msg";
	public static final String VARIABLE_ORIGINAL_CONFIG_SUBDIR = "subdirOrig";
	public static final String VARIABLE_ORIGINAL_CONFIG_FILENAME = "filenameOrig";
	
	/** Content jsp page */
	private static final String CONTENT_JSP = "editConfig.jsp";

	/** Panel jsp page */
	private static final String PANEL_CONTENT_JSP = "controlPanel.jsp";

	/** Does this content want the filter displayed at the top? */
	private static final boolean SHOW_FILTER = false;

	/** The main fsaworks panel modes */
	public static final String MODE_GET_FILENAME = "getFilename";
	public static final String MODE_DISPLAY_FILE = "displayFile";
	public static final String MODE_EDIT_FILE = "editFile";
	
	
	/** codes used to specifiy where the config file is located */
	public static final int FILE_LOCATION_IS_LOCAL = 100;
	public static final int FILE_LOCATION_IS_CORE = 101;
	public static final int FILE_LOCATION_NOT_FOUND = 99;
	
	/**
	 * Handle the buttons on the control panel.
	 * 
	 * @throws ServletException
	 * @throws IOException
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException
	{
		try {	
			FsaTab tab = FsaTab.getTabForServlet(req, res);
			if (tab == null) {
				// The user has just pressed the back button. Have we redirected them to the login page?
				// If it was a black session, let's try to reproduce the page they wanted.
				return;
			}

			// See if they have requested to close this tab
			if (UimHelper.getRequestValue(req, "closeTab") != null) {
				// Closing is checked before any button, so a request carrying closeTab never opens
				// an editor, even if a button value is also present.
				FsaTab.deleteTab(req, res, tab.getId());
				FsaMenuServlet.gotoMenu(req, res);
			}
			
			else
			//check which button has been clicked:
				if (UimHelper.getRequestValue(req, "editFile") != null) {
					// Only the first matching parameter in this chain is acted on. This button
					// passes no file path, while the branches below each name a fixed file under
					// conf or conf-local.
					EditConfigServlet.newTab(req, res, null, null);
				} 
				else if (UimHelper.getRequestValue(req, "dateFormat") != null) {
					EditConfigServlet.newTab(req, res, null, "conf/date.conf");
				} 
				else if (UimHelper.getRequestValue(req, "recordLimits") != null) {
					EditConfigServlet.newTab(req, res, null, "conf/record_limits.conf");
				}
				else if (UimHelper.getRequestValue(req, "smtp") != null) {
					EditConfigServlet.newTab(req, res, null, "conf-local/mail.conf");
				}
				else if (UimHelper.getRequestValue(req, "sms") != null) {
					EditConfigServlet.newTab(req, res, null, "conf-local/sms.conf");
				}
				else if (UimHelper.getRequestValue(req, "log4j") != null) {
					EditConfigServlet.newTab(req, res, null, "conf/log4j.conf");
				}
				
				
			
			//is this a re-display?
				else if (UimHelper.getRequestValue(req, "displayPanel") != null){
					// This shows the same panel as the default branch below, and only the title
					// differs: "Edit config" instead of "Control Panel".
					tab.jumpToContentPage(req, res, PANEL_CONTENT_JSP,
						"utilities", StringListServlet.subMenuList(), "Edit config",
						SHOW_FILTER, true);
				}
				
				else
				//if we get here show the standard display
				tab.jumpToContentPage(req, res, PANEL_CONTENT_JSP,
						"utilities", StringListServlet.subMenuList(), "Control Panel",
						SHOW_FILTER, true);

			
		}
		catch(Throwable t) {
			// Catching Throwable sends every failure, errors included, through handleException
			// rather than to the container.
			FsaTab.handleException(req, res, t);
		}
	}
	
	/**
	 * Handle a get the same way as a post.
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		// GET and POST share one path, so a link carrying closeTab or a button name acts the same
		// as a form submit.
		doPost(req, res);
	}

	/**
	 * Utility method for creating a new Tab to display the Control Panel.
	 * @param req
	 * @param res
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
		FsaTab tab = FsaTab.getTabForServlet(req, res, ControlPanelServlet.class.getName(), label);
		if (tab == null) {
			tab = new FsaTab(req, res, ControlPanelServlet.class.getName(), label,
					"workbench2/utility1.gif", "workbench2/utility1.gif");
		}

		// Check if the user has signed in
		if (FsaTab.checkSignedin(req, res, tab.getId())) {
			// A true result ends the request here, before the panel is shown.
			return;
		}
		
		//now show the panel with buttons
		tab.jumpToContentPage(req, res, PANEL_CONTENT_JSP, "utilities", StringListServlet.subMenuList(),
			"Control Panel", SHOW_FILTER, true);
	}
	
	/**
	 * This always returns "Control Panel". It is part of the tab lookup in newTab, so changing it
	 * changes which existing tab is matched.
	 */
	private static String getLabel()
	{
		String label = "";
		label += "Control Panel";
		return label;
	}

}
