package norbelio.workbench;

import com.evnoria.EvnoriaException;
import com.evnoria.ui.UimHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet to display the list of JARs, and the definitions in each JAR.
 */
public class JarListServlet extends HttpServlet
{
	private static final long serialVersionUID		= -5047088636592927879L;
	
	public static final String VARIABLE_DIRECTORY		= "directory";
	public static final String VARIABLE_SELECTED_JAR	= "selectedJar";
	private static final String JSP_NAME = "/norbelio/workbench/jarList.jsp";
	public static final String TAB_LABEL			= "Jars";
	
	/*
	 *	Get.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		FsaTab							tab;
		
		// Get current tab from URL.
		tab = FsaTab.getTabForServlet(req, res);
		// With no tab for this request, nothing is forwarded.
		if ( tab == null ) {
			return;
		}
		tab.removeValue("error");
		
		try {
			// If there has been a change of project, change to the project home page.
			FsaTab.checkForChangeOfProject(req, res); // May not return.
			
			if (UimHelper.getRequestValue(req, "search") != null) {
				// The search button was selected.
				String filter = UimHelper.getRequestValue(req, "filter");
				tab.setValue("filter", filter);
				
				// Amend the label to include the search string.
				String label = TAB_LABEL;
				// The label gains the filter only when it is non-empty; for example, filter abc
				// gives "Jars {abc}".
				if ( filter != null ) {
					if ( ! filter.equals("")) {
						label += " {" + filter + "}";
					}
				}
				tab.setValue("label", label);
				
			} else if (UimHelper.getRequestValue(req, "select") != null) {
				// A Jar was selected.
				String jar = UimHelper.getRequestValue(req, "jar");
				if ( jar != null ) {
					// A select without a jar value keeps the previous selection.
					tab.setValue("selectedJar", jar);
				}
				
			}

			req.getRequestDispatcher(JSP_NAME).forward(req, res);
			
		} catch (Throwable t) {
			// Any failure, including one raised by the forward, goes to the shared handler.
			FsaTab.handleException(req, res, t);
		}
	}

	/*
	 *	Generate the new tab components.
	 */
	protected static void newTab(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException, EvnoriaException {
		FsaTab							tab;
		String label;
		String path = "C:/tmp";
		
		// Unlike a search or select, this always creates a new tab rather than reusing one.
		label = TAB_LABEL;
		
		// Create a new tab
		tab = new FsaTab(req, res, JarListServlet.class.getName(), label, "workbench2/utility1.gif", "workbench2/utility2.gif");
		
		//Set current tab
		FsaTab.setCurrentTab(req, res, tab.getId());
		
		// Every new tab starts with this fixed directory and no selected jar.
		tab.setValue(VARIABLE_DIRECTORY, path);
		tab.setValue(VARIABLE_SELECTED_JAR, "");

				
		/*
		 *	Check if we are signed in yet.
		 *	If not, return.
		 */
		if (FsaTab.checkSignedin(req, res, tab.getId())) {
			return;
		}
		
		req.getRequestDispatcher(JSP_NAME).forward(req, res);
	}

	/**
	 *	Post.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		doGet(req, res);
	}
}
