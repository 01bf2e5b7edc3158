package norbelio.workbench;

import com.evnoria.data.XData;
import com.evnoria.ui.UimHelper;
import com.evnoria.xpc.Xpc;

import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Displays a snapshot file for a given method.
 */
public class XpcSnapshotServlet extends HttpServlet
{
	private static final long serialVersionUID = 3836555611987526952L;
 
	private static final String CONTENT_JSP = "xpcSnapshot.jsp";
	private static final boolean SHOW_FILTER = false;
	private static final String VARIABLE_INPUT= "xpcInput";
	private static final String VARIABLE_OUTPUT= "xpcOutput";
	private static final String VARIABLE_ENTITY= "xpcEntity";
	private static final String VARIABLE_METHOD= "xpcMethod";
		

	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		doPost(req, res);
	}



	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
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
			
	    	// Display the content page again
			tab.jumpToContentPage(req, res, CONTENT_JSP, XpcListServlet.MAIN_MENU, 
										XpcListServlet.SUB_MENU_LIST, XpcListServlet.SUB_MENU_SNAPSHOTS, SHOW_FILTER, true);
		}
		catch(Throwable t){
			FsaTab.handleException(req, res, t);
		}
	}
	

	protected static void recreateTab(HttpServletRequest req, HttpServletResponse res, String parameters)
							throws ServletException, IOException
	{
		// Parameters have the form "entity:method" as newTab writes them. The split is at the
		// first colon, so a method containing ':' stays whole. With no colon, or an empty entity,
		// nothing is recreated.
		int pos = parameters.indexOf(":");
		if(pos > 0){
			String entity = parameters.substring(0, pos);
			String method = parameters.substring(pos+1);
			newTab(req, res, entity, method, false);
		}
	}
	
	
	protected static void newTab(HttpServletRequest req, HttpServletResponse res, String entity, String method, boolean showPage)
							throws ServletException, IOException
	{
		// Create a tab
		String label = getLabel();
    	FsaTab tab = new FsaTab(req, res, XpcSnapshotServlet.class.getName(), label,
    							"workbench2/xpc_def1.gif", "workbench2/xpc_def2.gif");
		// The new tab is made current before its files are read, so it is selected even when a
		// read fails.
		FsaTab.setCurrentTab(req, res, tab.getId());

		// Set the variables for the new tab
		tab.setValue(VARIABLE_ENTITY, entity);
		tab.setValue(VARIABLE_METHOD, method);
		
		/*
		 * Read the xpc snapshot files into the tab
		 */
		String snapshotInputFile = null;
		FileInputStream is = null;
		try {
			// Each snapshot file is read on its own. A failure stores an error message in place of
			// that XML, with the path when it was already resolved, and the other file is still
			// read.
			snapshotInputFile = Xpc.snapshotInPath(entity, method, "");
			is = new FileInputStream(snapshotInputFile);
			XData snapshotInputData = new XData(is);
			tab.setValue(VARIABLE_INPUT, snapshotInputData.getXml());
		} catch(Exception e){
			String err ="Error reading snapshot file: ";
			if(snapshotInputFile != null){
				err += snapshotInputFile + ": ";
			}
			err += e.toString();
			tab.setValue(VARIABLE_INPUT, err);
		} finally {
			// Close failures are ignored so they cannot replace content that was already loaded.
			if(is != null){
				try {
					is.close();
				}catch(Exception e2){}
			}
		}
		String snapshotOutputFile = null;
		try {
			snapshotOutputFile = Xpc.snapshotOutPath(entity, method, "");
			is = new FileInputStream(snapshotOutputFile);
			XData snapshotOutputData = new XData(is);
			tab.setValue(VARIABLE_OUTPUT, snapshotOutputData.getXml());
		} catch(Exception e){
			String err ="Error reading snapshot file: ";
			if(snapshotOutputFile != null){
				err += snapshotOutputFile + ": ";
			}
			err += e.toString();
			tab.setValue(VARIABLE_OUTPUT, err);
		} finally {
			if(is != null){
				try {
					is.close();
				}catch(Exception e2){}
			}
		}
		
		
		// Set the parameters used to recreate this tab in a new session
		tab.setRecreateParameters(entity + ":" + method);
		
		if(showPage){
			// If the user is signed in, they see the requested content immediately 
			if(FsaTab.checkSignedin(req, res, tab.getId())){
				return;	// Jump to sign in page done
			}
			// Jump to the snapshot page
			tab.jumpToContentPage(req, res, CONTENT_JSP, XpcListServlet.MAIN_MENU, 
										XpcListServlet.SUB_MENU_LIST, XpcListServlet.SUB_MENU_SNAPSHOTS, SHOW_FILTER, true);
		}
	}


	private static String getLabel()
	{
		return "XPC Snapshot";
	}


}
