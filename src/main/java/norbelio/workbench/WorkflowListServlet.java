package norbelio.workbench;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.ui.UimHelper;
import com.evnoria.xpc.XpcException;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.misc.NorbelioConfigFile;
import norbelio.misc.TtConfig;
import norbelio.repository.RepositoryException;

/**
 * This servlet is called to display a selectable list of workflows.
 */
public class WorkflowListServlet extends HttpServlet 
{
	private static final long serialVersionUID = -9215331317647577917L;
	public static final String VARIABLE_WORKFLOW_NAMES	= "names";     // Workflow names
	public static final String VARIABLE_WORKFLOW_TYPES	= "types";     // Workflow types
	public static final String VARIABLE_WORKFLOW_DESC	= "desc";      // Workflow descriptions
	public static final String TAB_LABEL				= "Footprints";
	private static final String CONTENT_JSP				= "workflowList.jsp";
	
	public static final String MAIN_MENU	= "footprints";	// Footprints
	public static final String SUB_MENU_LIST	= "Processes=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=workflowList;";
	public static final String SUB_MENU	= "Definitions";
	
	private static final boolean SHOW_FILTER		= true;	// Do show filter textbox

	/**
	 * Generate the web page (usually after a post).
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		try {
			// Check if we're on one of our tabs
			FsaTab tab = FsaTab.getTabForServlet(req, res);
			if (tab == null) {
				return;
			}
			
			// See if there is any change in the project, and if so, adjust
			// our tab title appropriately
			FsaTab.checkForChangeOfProject(req, res);

			// See whether we have a new filter.
			if (UimHelper.getRequestValue(req, "filter") != null){
				// We DO have a new filter
				String filter = UimHelper.getRequestValue(req, "filter");
				// Setting a filter also resets paging, the recreate parameters and the label.
				setFilter(tab, filter);
			}
			
			// See if we're changing page
			if (UimHelper.getRequestValue(req, "pageNo") != null){
				// This is checked after the filter, so an explicit page number overrides the reset
				// to "0".
				String pageNo = UimHelper.getRequestValue(req, "pageNo");
				tab.setValue("pageNo", pageNo);
				// Fall through to display page
			}

			// See whether the user selected a particular item
			if (UimHelper.getRequestValue(req, "select") != null){
				// When both "select" and "add" are sent, "select" wins.
				String workflow = UimHelper.getRequestValue(req, "workflow");
				WorkflowServlet.newTab(req, res, workflow, true);
				return;
			}
			
			// See whether the user requested to add a new workflow.
			if (UimHelper.getRequestValue(req, "add") != null){
				// A null workflow opens the editor for a new workflow.
				WorkflowServlet.newTab(req, res, null, true);
				return;
			}
			
			// Display the page
			tab.jumpToContentPage(req, res, CONTENT_JSP, MAIN_MENU, SUB_MENU_LIST, SUB_MENU, SHOW_FILTER, true);
			
		} catch (Throwable t) {
			FsaTab.handleException(req, res, t);
		}
	}


	/**
	 * This method is called to repopulate the tab.  It uses the
	 * tab's recreate parameters to re-initialise the tab.
	 * 
	 * @param req
	 * @param res
	 * @param param The filter.
	 * @throws ServletException
	 * @throws IOException
	 * @throws EvnoriaException 
	 */
	protected static void recreateTab(HttpServletRequest req, HttpServletResponse res, String param)
		throws ServletException, IOException, EvnoriaException
	{
		String filter = param;
		// The tab is rebuilt from its stored filter without rendering a page.
		newTab(req, res, filter, /*displayPage*/false);
	}

	/**
	 * This method is called to show the current page on this tab.
	 * 
	 * @param req
	 * @param res
	 * @param filter
	 * @param displayPage
	 * @throws ServletException
	 * @throws IOException
	 * @throws EvnoriaException 
	 */
	protected static void newTab(
		HttpServletRequest req, 
		HttpServletResponse res, 
		String filter,
		boolean displayPage) throws ServletException, IOException, EvnoriaException
	{
    	// See if we already have a tab corresponding to this servlet.
    	String label = getLabel("");
    	// The lookup always uses the unfiltered label "Footprints", whatever filter is passed.
    	FsaTab tab = FsaTab.getTabForServlet(req, res, WorkflowListServlet.class.getName(), label);
		if (tab == null) {
			tab = new FsaTab(req, res, WorkflowListServlet.class.getName(), label, "workbench2/workflows1.gif", "workbench2/workflows2.gif");
		}
		
		// This always resets the filter and page, and a null filter becomes "".
		setFilter(tab, filter);
		
		// Display the tab
		if (displayPage) {
			if (FsaTab.checkSignedin(req, res, tab.getId())){
				return;
			}
			tab.jumpToContentPage(req, res, CONTENT_JSP, MAIN_MENU, SUB_MENU_LIST, SUB_MENU, SHOW_FILTER, true);
		}	
	}

	private static void setFilter(FsaTab tab, String filter) 
	{
		// Save the filter as the parameters used to recreate the tab
		if (filter == null){
			filter = "";
		}
		tab.setValue("filter", filter);
		tab.setValue("pageNo", "0");
		// The filter saved here is what recreateTab later receives as its param.
		tab.setRecreateParameters(filter);
		tab.setValue("label", WorkflowListServlet.getLabel(filter));
	}

	
	/**
	 * @param filter The current filter.
	 * @return The label for the page.
	 */
	private static String getLabel(String filter) 
	{
		String label = "";
		
		label += "Footprints";
		if (filter == null || filter.equals("")){
			// No filter
		}
		else{
			// Filtered
			label += " [" + filter + "]";
		}
		
		return label;
	}
	
	
	
	public static void selectWorkflows(HttpServletRequest req, HttpServletResponse res, FsaTab tab, String filter) 
		throws XpcException, RepositoryException 
	{
		// Find the available workflows.
		String workflowName;
		String layerName;
		Hashtable<String,String> typeList = new Hashtable<String,String>();
		Hashtable<String,String> descList = new Hashtable<String,String>();
		
		// This enumerates the files under "conf-workflow" whose names end in ".workflow".
		Enumeration<?> enumx = TtConfig.cfgFiles("conf-workflow", null, ".workflow");
		while (enumx.hasMoreElements()){
			NorbelioConfigFile file = (NorbelioConfigFile) enumx.nextElement();
			workflowName = file.getName();
			
			String filename = file.getPath();
			// Names starting with "backup." are skipped.
			if (workflowName.startsWith("backup.")){
				// These are old versions of the workflow.
				continue;
			}
			// The suffix is stripped, for example "orders.workflow" (15 characters) becomes
			// substring(0, 6), which is "orders".
			workflowName = workflowName.substring(0, workflowName.length() - ".workflow".length());
			
			// Get the label (i.e. description) of this workflow.
			descList.put(workflowName, getWorkflowLabel(filename));
			
			// Get the layer
			layerName = file.getLayer().getName(); 
			// Both tables are keyed by the stripped name, so for a name found in more than one
			// layer the last file enumerated wins.
			typeList.put(workflowName, layerName);
		}
		
		
		// Sort the list of workflow names
		Vector<String> nameList = new Vector<String>();
		// Names are taken from the type table keys; Hashtable order is unspecified, so they are
		// sorted below.
		enumx = typeList.keys();
		while (enumx.hasMoreElements()){
			workflowName = (String) enumx.nextElement();
			// A null filter keeps every name, "" also matches every name, and the match is a
			// case-sensitive substring test.
			if (filter == null || workflowName.indexOf(filter) >= 0)
				nameList.add(workflowName);
		}
		// This uses natural String order, so capital letters sort before lower-case ones.
		Collections.sort(nameList);
		
		// Store the list of names
		tab.setValue(VARIABLE_WORKFLOW_NAMES, nameList);
		// Only the name list is filtered; the type and description tables keep every workflow.
		tab.setValue(VARIABLE_WORKFLOW_TYPES, typeList);
		tab.setValue(VARIABLE_WORKFLOW_DESC, descList);
    }
	
 	
 	private static String getWorkflowLabel(String filename)
 	{
 		// The label stays "" if the file cannot be read or parsed. The stack trace is printed and
 		// no exception is thrown.
 		String label = "";

 		try {
 		
 			// Read in the document
			FileInputStream is = new FileInputStream(filename);
			XData config = new XData(is);
			is.close();
			config.getDocument();
			// This reads the text of the "label" element directly under the root element.
			label = config.getText("/*/label");
			
		} catch (XDataException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
 		

 		return label;
 	}
 	
	/**
	 * Generate the web page (usually after a post).
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		doGet(req, res);
	}
}
