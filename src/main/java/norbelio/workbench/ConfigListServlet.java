package norbelio.workbench;

import com.evnoria.ui.UimHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Utility tab listing configuration files, with filtering, paging, choice of directory and
 * selection of a file to edit.
 */
public class ConfigListServlet extends HttpServlet {
	private static final long serialVersionUID = -8368970324022792309L;

	/* The sub-menu which appears under the 'Utilities' section.
	 */
	public static final String SUB_MENU = "Config";
	
	/* If true, we show a filter textbox on the page
	 */
	private static final boolean SHOW_FILTER = false;

	/* The name of the JSP that handles the content of the page.
	 */
	private static final String CONTENT_JSP = "configList.jsp";
	
	/**
	 * Tab variable recording the current directory
	 */
	public static final String VARIABLE_CURRENT_DIR = "currentDir";

	
	/*************************************************************************************
	 * Process a GET request
	 * 
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res)	throws ServletException, IOException {
		
		try {

			FsaTab tab = FsaTab.getTabForServlet(req, res);
			if(tab == null)
				return;
			
			/*
			 * Has the user selected the 'close tab' option'?
			 */
			if(UimHelper.getRequestValue(req,"closeTab") != null) {
				FsaTab.deleteTab(req, res, tab.getId());
				FsaMenuServlet.gotoMenu(req, res);
				return;
			}
		
			/*
			 * Check that we haven't changed projects
			 */
			FsaTab.checkForChangeOfProject(req, res);
			
			/*
			 * Filter the list of entries to be displayed
			 */
			String filter = UimHelper.getRequestValue(req,"filter");
			// A new filter resets the page to "0", so it is handled before pageNo. A request
			// carrying both ends on the requested page.
			if(filter != null) {
				filter = UimHelper.getRequestValue(req,"filter");
				setDetails(tab, filter);
			}
		
			/*
			 * Has the user selected a 'pageNo' link to change to a different page of entries?
			 */
			if(UimHelper.getRequestValue(req,"pageNo") != null) {
				String pageNo = UimHelper.getRequestValue(req,"pageNo");
				tab.setValue("pageNo", pageNo);
			}
			
			/*
			 * Has the user selected an item to edit?
			 */
			if(UimHelper.getRequestValue(req, "select") != null) {
				// Opens an editor tab and returns, so the list is not shown for this request.
				String layer = UimHelper.getRequestValue(req, "layer");
				String path = UimHelper.getRequestValue(req, "path");
				EditConfigServlet.newTab(req, res, layer, path);
				return;
			}

			/*
			 * Has the user selected a configuration directory to display
			 */
			if(UimHelper.getRequestValue(req, "selectConfigDir") != null) {
				String dir = UimHelper.getRequestValue(req, "configDir");
				// Stored in the tab so later requests keep showing the same directory.
				tab.setValue(VARIABLE_CURRENT_DIR, dir);
			}
			
	
			/*
			 * Display the page.
			 */
			tab.jumpToContentPage(req, res, CONTENT_JSP, "utilities", StringListServlet.subMenuList(), "Config", SHOW_FILTER, true);
	
		} catch (Throwable t) {
			FsaTab.handleException(req, res, t);
		}
	}
	

	/**
	 * Recreate the tab from its saved parameters, without displaying the page.
	 * 
	 * @param req
	 * @param res
	 * @param parameters
	 * @throws ServletException
	 * @throws IOException
	 */
	protected static void recreateTab(HttpServletRequest req, HttpServletResponse res, String parameters)
	throws ServletException, IOException {
		/*
		 * Create a new tab.
		 */
		newTab(req,  res, parameters, false);
	}
	
	/************************************************************************************
	 * Create a "new" tab
	 * 
	 * @param req
	 * @param res
	 * @param filter - What the list of config files is to be filtered by.
	 * @throws ServletException
	 * @throws IOException
	 */
	protected static void newTab(HttpServletRequest req, HttpServletResponse res,
			String filter, boolean displayPage)
	throws ServletException, IOException {
		
		/*
		 * Create a new tab.
		 */
		String label = getLabel("");
		// Looks up an existing tab by the unfiltered label and reuses it if one is found.
		FsaTab tab = FsaTab.getTabForServlet(req, res, ConfigListServlet.class.getName(), label);
		if(tab == null) {
			tab = new FsaTab(req, res, ConfigListServlet.class.getName(),
					label, "workbench2/uims1.gif", "workbench2/uims2.gif");
		}
		
		// Get the filter details
		setDetails(tab, filter);
		
		/*
		 * Display the page.
		 */
		if(displayPage) {
			// Sign-in is checked only when the page is displayed. Recreation skips the check.
			if (FsaTab.checkSignedin(req, res, tab.getId())) return;
			tab.jumpToContentPage(req, res, CONTENT_JSP, "utilities", StringListServlet.subMenuList(), "Config", SHOW_FILTER, true);
		}
		
	}
	
	/**
	 * Save the filter in the tab, reset the page number and update the label.
	 * 
	 * @param tab 
	 * @param filter
	 */
	private static void setDetails(FsaTab tab, String filter) {
		
		/*
		 * Save the filter
		 */
		if(filter == null)
			filter = "";
		// A null filter becomes "", so the tab always holds a string.
		tab.setValue("filter", filter);
		tab.setValue("pageNo", "0");
		// Only the filter is saved as recreate parameters. recreateTab passes them back as the
		// filter.
		tab.setRecreateParameters(filter);
		tab.setValue("label", getLabel(filter));
		
	}
	
	
	/*************************************************************************************
	 * Come up with a label for the tab
	 * 
	 * @param filter
	 * @return
	 */
	private static String getLabel(String filter) {
		String label = "";
		

		label += "Config files";
		// e.g. filter "abc" gives "Config files [abc]". A null or empty filter gives "Config
		// files".
		if(filter != null && ! filter.equals("")) {
			label += " [" + filter + "]";
		}
		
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
