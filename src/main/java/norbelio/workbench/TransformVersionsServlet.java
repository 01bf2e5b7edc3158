package norbelio.workbench;

import com.evnoria.ui.UimHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.transform.TransformBatch;
import norbelio.transform.TransformBatchRun;

/**
 * Produce a list of versions for a given batch transform.
 *
 */
public class TransformVersionsServlet extends HttpServlet
{
	private static final long serialVersionUID = 9164759747452289910L;
	public static final String TAB_LABEL = "Transform";

	private static final String CONTENT_JSP = "transformVersions.jsp";
    private static final boolean SHOW_FILTER = false;

    public static final String VARIABLE_BATCH_NAME = "batchName";

    
	
    /**
     * Produce a selectable list of versions of a batch transform.
     */
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
        // Get the tab in which this is running.
        FsaTab tab = FsaTab.getTabForServlet(req, res);
		if (tab == null) return;
        tab.removeValue("error");
        try {
            
            // See if the project has changed
            FsaTab.checkForChangeOfProject(req, res);

            // If the select button was pushed,
            // bring up the run screen for this version.
            String buttonPushed = UimHelper.getRequestValue(req, "select");
            if (buttonPushed != null) {
                // Display the details of this version
                String batchName = UimHelper.getRequestValue(req, "batchName");
                String version = UimHelper.getRequestValue(req, "version");
                // Select takes the batch name from the request, not from the value stored in the
                // tab.
                TransformRunServlet.newTab(req, res, batchName, version);
                return;
            }
            
            // If a new run button was pushed.
            buttonPushed = UimHelper.getRequestValue(req, "new");
            if (buttonPushed != null) {
                // Determine the next version number.
                String batchName = tab.getString(VARIABLE_BATCH_NAME);
                // Example: if the last batch number is 4, the new run version is "5".
                int version = TransformBatch.findLastBatchNo(batchName) + 1;
                String runVersion = "" + version;
                
                // Create the new run, with status "new".
                TransformBatchRun run = new TransformBatchRun(batchName, runVersion);
                // The run is given status "new" before its tab is opened.
                run.setStatus("new");
                
                // Create a new tab
                TransformRunServlet.newTab(req, res, batchName, runVersion);
                return;
            }
    		
    		// In all other cases, just display the next page.
            tab.jumpToContentPage(req, res, CONTENT_JSP, TransformListServlet.MAIN_MENU, TransformListServlet.subMenuList(), TransformListServlet.SUB_MENU_TRANSFORMS, SHOW_FILTER, true);
        
        } catch(Throwable t) {
            
            // Handle the exception
            FsaTab.handleException(req, res, t);
        }
	
	}
        
    /**
     * Create a new tab for this page.
     *
     * @param req
     * @param res
     * @param transform
     * @throws ServletException
     * @throws IOException
     */
    protected static void newTab(HttpServletRequest req, HttpServletResponse res, String transform) throws ServletException, IOException
	{        
		// If this tab already exists, just bring it to the top, otherwise
		// create a new one.
        String label = getLabel(transform);
		FsaTab tab = FsaTab.getTabForServlet(req, res, TransformVersionsServlet.class.getName(), label);
        if (tab == null) {
            // Create a new tab (but don't display it)
    		tab = new FsaTab(req, res, TransformVersionsServlet.class.getName(), label, "workbench2/utility1.gif", "workbench2/utility2.gif");
        }

		// Display the details of this page.
		if (FsaTab.checkSignedin(req, res, tab.getId())) return;
		// If checkSignedin ends the request, the batch name is never stored.
		tab.setValue(VARIABLE_BATCH_NAME, transform);
		tab.jumpToContentPage(req, res, CONTENT_JSP, TransformListServlet.MAIN_MENU, TransformListServlet.subMenuList(), TransformListServlet.SUB_MENU_TRANSFORMS, SHOW_FILTER, true);
	}

    
    /**
     * Example: "sales" gives "Transform [sales]".
     */
    private static String getLabel(String transform)
    {
        String label = "Transform ";
        label += "[" + transform + "]";
        return label;
    }
    
	/**
	 * This servlet has no private processing to do, so we treat the POST request
	 * identical to the GET request.
	 * 
	 * @param req
	 * @param res
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		doGet(req, res);
	}
	
}
