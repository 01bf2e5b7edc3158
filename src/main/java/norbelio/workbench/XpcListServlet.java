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
 * Selecting XPC types from the menu with the filter
 */
public class XpcListServlet extends HttpServlet
{
	private static final long serialVersionUID = -5767650912954525296L;
 
	private static final String CONTENT_JSP = "xpcList.jsp";

	public static final String MAIN_MENU = "xpc";
	public static final String SUB_MENU_DEFS = "Definitions";
	public static final String SUB_MENU_TEST = "Test harness";
	public static final String SUB_MENU_FLEX = "Flex generator";
	public static final String SUB_MENU_SNAPSHOTS = "Snapshots";
	/**
	 * Each entry has the form label=url and ends with ';'. The labels are the SUB_MENU constants
	 * that the servlets pass as the selected sub-menu.
	 */
	public static final String SUB_MENU_LIST = SUB_MENU_DEFS+"=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=xpcList;"+
												SUB_MENU_TEST+"=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=xpcTest;"+
												SUB_MENU_FLEX+"=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=xpcFlex;"+
												SUB_MENU_SNAPSHOTS+"=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=xpcSnapshotList;";

	private static final boolean SHOW_FILTER = true;


	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		try {
	    	// Get a tab to work with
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
	
			// Standard processing for a tab
			FsaTab.checkForChangeOfProject(req, res);
	    	
	    	
	    	// Let's see what we've been asked to do
	    	if(UimHelper.getRequestValue(req, "filter") != null){
	    		// They've pressed the Go button in the filter
	    		String filter = UimHelper.getRequestValue(req, "filter");
	    		// A new filter resets pageNo to "0"; the pageNo check below runs afterwards, so a
	    		// pageNo sent in the same request wins.
	    		setDetails(tab, filter);
	    	}
	    	if(UimHelper.getRequestValue(req, "pageNo") != null){
	    		String pageNo = UimHelper.getRequestValue(req, "pageNo");
	    		tab.setValue("pageNo", pageNo);
	    	}

	    	if(UimHelper.getRequestValue(req, "test") != null){
	    		// They've clicked the test link
				String entity = UimHelper.getRequestValue(req, "entity");
				String method = UimHelper.getRequestValue(req, "method");
	    		// Opens a test tab for the entity and method and returns without drawing the list
	    		// again.
	    		XpcTestServlet.newTab(req, res, entity, method, null, true);
				return;
	    	}
	    	
	    	if(UimHelper.getRequestValue(req, "useSnapshot") != null){
	    		// They've clicked the useSnapshot link, so set the snapshot flag on the method
				String entity = UimHelper.getRequestValue(req, "entity");
				String method = UimHelper.getRequestValue(req, "method");
				String useSnapshot = UimHelper.getRequestValue(req, "useSnapshot");
				// An unknown entity or method is passed over silently, and the list is shown again
				// unchanged.
				XpcObject type = XpcConfig.getXpcObjectType(entity);
				if(type != null && !type.equals("")){
					DDXpcMethod xpcMethod = type.findMethod(method);
					if(xpcMethod != null && !xpcMethod.equals("")){
						// Any value starting with Y or y turns snapshots on; any other value, such
						// as "N" or "", turns them off.
						boolean newVal = (useSnapshot!=null && useSnapshot.toUpperCase().startsWith("Y"))?true:false;
						xpcMethod.setUseSnapshot(newVal);
					}
				}
	    	}
			
	    	// Display the list of XPCs
			tab.jumpToContentPage(req, res, CONTENT_JSP, MAIN_MENU, 
										SUB_MENU_LIST, SUB_MENU_DEFS, SHOW_FILTER, true);
		}
		catch(Throwable t){
			FsaTab.handleException(req, res, t);
		}
	}

	
	/**
	 * The recreate parameter holds the filter, so the tab comes back with that filter but writes
	 * no page.
	 */
	protected static void recreateTab(HttpServletRequest req, HttpServletResponse res, String parameters)
							throws ServletException, IOException
	{
		String filter = parameters;
		newTab(req, res, filter, false);
	}

	
	protected static void newTab(HttpServletRequest req, HttpServletResponse res, String filter, boolean displayPage)
							throws ServletException, IOException
	{
		String label = getLabel("");
    	// A tab already found for this class and base label is reused before a new one is made.
    	FsaTab tab = FsaTab.getTabForServlet(req, res, XpcListServlet.class.getName(), label);
    	if(tab == null){
    		// Create a new tab
	    	tab = new FsaTab(req, res, XpcListServlet.class.getName(), label,
	    							"workbench2/xpc_defs1.gif", "workbench2/xpc_defs2.gif");
    	}

	    setDetails(tab, filter);
    	
		if(displayPage){
			// If the user is signed in, they see the requested content immediately 
			if(FsaTab.checkSignedin(req, res, tab.getId())){
				return;	// Jump to sign in page done
			}
			
			// Jump to the content page
			tab.jumpToContentPage(req, res, CONTENT_JSP, MAIN_MENU, 
											SUB_MENU_LIST, SUB_MENU_DEFS, SHOW_FILTER, true);
		}
	}

	
	private static void setDetails(FsaTab tab, String filter)
	{
		// Set the values on that page
		if(filter == null){
			// Null becomes "", so the label gets no brackets and the recreate parameter is never
			// null.
			filter = "";
		}
		tab.setValue("filter", filter);
		tab.setValue("pageNo", "0");
		
		// Set the parameters used to recreate this tab in a new session
		tab.setRecreateParameters(filter);
		
		// Set the label
		tab.setValue("label", getLabel(filter));
	}
	
	
	private static String getLabel(String filter)
	{
		String label = "XPC Definitions";
		if(filter != null && !filter.equals("")){
			// For example, filter "abc" gives "XPC Definitions [abc]".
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
