package norbelio.workbench;

import com.evnoria.ui.UimHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet for the integrity checking tab, which runs the link checker
 * in the background and displays its reports.
 *
 */
public class LinkCheckServlet extends HttpServlet {
	
	private static final long serialVersionUID = -6714735491777483118L;

	/**
	 * The label for the tab when displayed on the screen.
	 */
	public static final String TAB_LABEL = "Integrity checking";
	
	private static final String CONTENT_SUMMARY_JSP = "linkCheck.jsp";
	private static final String CONTENT_REPORT_JSP = "linkCheckReport.jsp";
	

	/**
	 * The name of the session variable specifying the entity being searched.
	 */
	public static final String VARIABLE_REPORT_ENTITY = "reportEntity";
	
	private static final boolean SHOW_FILTER = false;
	
	
	
	/**
	 * @see HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException
	{ 

		// Any Throwable from the steps below is handed to FsaTab.handleException, so one failing
		// button never escapes the servlet.
		try {

			// See if a tab for us already exists (there can only be one).
			FsaTab tab = FsaTab.getTabForServlet(req, res);
			// A request with no matching tab renders nothing; the tab has to be created first
			// through newTab.
			if(tab == null){
				// No tab, so nothing to do.
				return;				
			}
			
			// Check if the close tab button has been pressed
			String close = UimHelper.getRequestValue(req, "closeTab");
			if(close != null){
				// Close the tab.
				FsaTab.deleteTab(req, res, tab.getId());
				
				// Jump to the menubar.
				FsaMenuServlet.gotoMenu(req, res);
				// The return is needed, because otherwise the summary page below would also be
				// drawn for a tab that has just been deleted.
				return;
			}
			
			// Check if the project has changed
			FsaTab.checkForChangeOfProject(req, res);
	

			// See if the start button has been pressed.
			String start = UimHelper.getRequestValue(req, "startCheck");
			if(start != null){
				// Kick off the background process
				LinkCheckHelper checker = LinkCheckHelper.findChecker();
				// Only one checker runs at a time; pressing start while a check is running leaves
				// that check going and ignores the entityName sent now.
				if(checker == null){
					String entityName = UimHelper.getRequestValue(req, "entityName");
					checker = new LinkCheckHelper(entityName);
					checker.setName("Link Checker");
					checker.start();
				}
				
			} else {
			
				// See if the cancel button has been pressed.
				String cancel = UimHelper.getRequestValue(req, "cancelCheck");
				if(cancel != null){
					// Tell the background process to stop
					LinkCheckHelper checker = LinkCheckHelper.findChecker();
					// Cancel with no running checker does nothing.
					if(checker != null){
						checker.cancelCheck();
					}
					
				} else {
				
					// The refresh button will simply redraw ...
					String refresh = UimHelper.getRequestValue(req, "refreshButton");
						
					if(refresh != null){
						// Nothing to do.
						
					} else {
						// Check if the show report button has been clicked.
						String showReport = UimHelper.getRequestValue(req, "showReportButton");
						if(showReport != null){
							
							// Remember which entity we are generating a report for
							String entityName = UimHelper.getRequestValue(req, "entityName");
							tab.setValue(VARIABLE_REPORT_ENTITY, entityName);
							
							// Display the report
							tab.jumpToContentPage(req, res, CONTENT_REPORT_JSP, "database", EntityListServlet.getSubMenuList(), "Links", false, true);
							return;
						}
					}
				}
			}
			
			
			// Draw the page
			tab.jumpToContentPage(req, res, CONTENT_SUMMARY_JSP, "database", EntityListServlet.getSubMenuList(), "Links", false, true);
			
			
		} catch(Throwable e){
			FsaTab.handleException(req, res, e);
		}				
	}
		
	
	/**
	 * Create a new tab for this servlet for the specified project.
	 *  
	 * @param req
	 * @param res
	 * @throws ServletException
	 * @throws IOException
	 */
	protected static void newTab(HttpServletRequest req, HttpServletResponse res)
	throws ServletException,IOException
	{
		// See if we already have this tab.
		String label = getLabel("");
		// The tab is looked up by servlet class name and label, so reusing an existing tab depends
		// on getLabel("") giving the same label on every call.
		FsaTab tab = FsaTab.getTabForServlet(req, res, LinkCheckServlet.class.getName(), label);
		if(tab == null){
			//	Nope, add a tab.
			tab = new FsaTab(req, res, LinkCheckServlet.class.getName(), label, "workbench2/utility1.gif", "workbench2/utility1.gif");
		}
		// If checkSignedin returns true the page is not drawn here.
		if (FsaTab.checkSignedin(req, res, tab.getId()))
			return;
		
		// Display the tab
		tab.jumpToContentPage(req, res, CONTENT_SUMMARY_JSP, "database", EntityListServlet.getSubMenuList(), "Links", false, true);
	}
	

	/**
	 * Get the label for this servlet, including the filter if one is given.
	 * 
	 * @param filter 
	 * @return The label.
	 */
	private static String getLabel(String filter) {
		
		String label = "";
		label += TAB_LABEL;
		// Both null and "" give the bare TAB_LABEL, for example "Integrity checking", while "x"
		// gives "Integrity checking [x]".
		if(filter != null && !filter.equals("")){
			label += " [" + filter + "]";
		}
		return label;
	}
	
	
	/**
	 * The doPost method of the servlet. <br>
	 *
	 * This method is called when a form has its tag value method equals to post.
	 * 
	 * @param request the request send by the client to the server
	 * @param response the response send by the server to the client
	 * @throws ServletException if an error occurred
	 * @throws IOException if an error occurred
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		// POST requests go through exactly the same button handling as GET.
		doGet(request, response);
	}

}
