package norbelio.workbench;

import com.evnoria.ui.UimHelper;
import com.evnoria.xpc.DDXpcMethod;
import com.evnoria.xpc.XpcConfig;
import com.evnoria.xpc.XpcObject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * List the XPC snapshots.
 */
public class XpcSnapshotListServlet extends HttpServlet
{
	private static final long serialVersionUID = -6004635258444347762L;
 
	private static final String CONTENT_JSP = "xpcSnapshotList.jsp";
	private static final boolean SHOW_FILTER = false;
		

	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		try {
			/*
			 * Get a tab to work with
			 */
	    	FsaTab tab = FsaTab.getTabForServlet(req, res);	// returns null if there is no tab to use
	    	if(tab == null){
	    		return;
	    	}
	    	
		    // Check if the tab should be closed
	    	if(UimHelper.getRequestValue(req, "closeTab") != null){
				FsaTab.deleteTab(req, res, tab.getId());
				FsaMenuServlet.gotoMenu(req, res);
				return;
			}
	
			/*
			 * Standard processing for a tab
			 */
			FsaTab.checkForChangeOfProject(req, res);
	    	
	    	// Let's see what we've been asked to do
	    	if(UimHelper.getRequestValue(req, "filter") != null){
	    		// They've pressed the Go button in the filter
	    		String filter = UimHelper.getRequestValue(req, "filter");
	    		// Here setDetails resets pageNo, the recreate parameter and the label; it stores
	    		// no "filter" value on the tab.
	    		setDetails(tab, filter);
	    	}
	    	if(UimHelper.getRequestValue(req, "pageNo") != null){
	    		String pageNo = UimHelper.getRequestValue(req, "pageNo");
	    		tab.setValue("pageNo", pageNo);
	    	}

	    	if(UimHelper.getRequestValue(req, "details") != null){
	    		// They've clicked the "Details" link
				String entity = UimHelper.getRequestValue(req, "entity");
				String method = UimHelper.getRequestValue(req, "method");
	    		// Opens a snapshot tab for the chosen entity and method and returns without
	    		// drawing the list again.
	    		XpcSnapshotServlet.newTab(req, res, entity, method, true);
				return;
	    	}
	    	if(UimHelper.getRequestValue(req, "useSnapshot") != null){
	    		// They've clicked the useSnapshot link, so set the snapshot flag on the method
				String entity = UimHelper.getRequestValue(req, "entity");
				String method = UimHelper.getRequestValue(req, "method");
				String useSnapshot = UimHelper.getRequestValue(req, "useSnapshot");
				XpcObject type = XpcConfig.getXpcObjectType(entity);
				if(type != null && !type.equals("")){
					DDXpcMethod xpcMethod = type.findMethod(method);
					if(xpcMethod != null && !xpcMethod.equals("")){
						// A value starting with Y or y, in any case, turns snapshots on; anything
						// else turns them off.
						boolean newVal = (useSnapshot!=null && useSnapshot.toUpperCase().startsWith("Y"))?true:false;
						xpcMethod.setUseSnapshot(newVal);
					}
				}
	    	}

			
	    	// Display the list of snapshots
			tab.jumpToContentPage(req, res, CONTENT_JSP, XpcListServlet.MAIN_MENU, 
										XpcListServlet.SUB_MENU_LIST, XpcListServlet.SUB_MENU_SNAPSHOTS, SHOW_FILTER, false);
		}
		catch(Throwable t){
			FsaTab.handleException(req, res, t);
		}
	}

	
	protected static void recreateTab(HttpServletRequest req, HttpServletResponse res, String parameters)
							throws ServletException, IOException
	{
		String filter = parameters;
		// The recreate parameter is the filter; the tab is rebuilt without writing a page.
		newTab(req, res, filter, false);
	}

	
	protected static void newTab(HttpServletRequest req, HttpServletResponse res, String filter, boolean displayPage)
							throws ServletException, IOException
	{
		String label = getLabel("");
    	// A tab already found for this class and base label is reused, so repeated requests do not
    	// open extra list tabs.
    	FsaTab tab = FsaTab.getTabForServlet(req, res, XpcSnapshotListServlet.class.getName(), label);
    	if(tab == null){
    		// Create a new tab
	    	tab = new FsaTab(req, res, XpcSnapshotListServlet.class.getName(), label,
	    							"workbench2/xpc_defs1.gif", "workbench2/xpc_defs2.gif");
    	}

	    setDetails(tab, filter);
    	
		if(displayPage){
			// If the user is signed in, they see the requested content immediately 
			if(FsaTab.checkSignedin(req, res, tab.getId())){
				return;	// Jump to sign in page done
			}
			
			// Jump to the content page
			tab.jumpToContentPage(req, res, CONTENT_JSP, XpcListServlet.MAIN_MENU, 
											XpcListServlet.SUB_MENU_LIST, XpcListServlet.SUB_MENU_SNAPSHOTS, SHOW_FILTER, false);
		}
	}

	
	private static void setDetails(FsaTab tab, String filter)
	{
		// Set the values on that page
		if(filter == null){
			// Null becomes "", so the label stays "XPC Snapshots" and the recreate parameter is
			// never null.
			filter = "";
		}
		tab.setValue("pageNo", "0");
		
		// Set the parameters used to recreate this tab in a new session
		tab.setRecreateParameters(filter);
		
		// Set the label
		tab.setValue("label", getLabel(filter));
	}
	
	
	private static String getLabel(String filter)
	{
		String label = "XPC Snapshots";
		if(filter != null && !filter.equals("")){
			// For example, filter "abc" gives "XPC Snapshots [abc]".
			label += " [" + filter + "]";
		}
		return label;
	}



	/* (non-Java-doc)
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		doGet(req, res);
	}
}
