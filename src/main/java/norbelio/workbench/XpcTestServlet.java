package norbelio.workbench;

import com.evnoria.data.XData;
import com.evnoria.ui.UimHelper;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcLogin;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.repository.NorbeLio;

/**
 * XPC test harness: runs an XPC request typed into the tab and shows the reply.
 */
public class XpcTestServlet extends HttpServlet
{
	private static final long serialVersionUID = 2870465349312247709L;

	private static final String CONTENT_JSP = "xpcTest.jsp";
	private static final boolean SHOW_FILTER = false;
	private static final String VARIABLE_INPUT = "xpcInput";


	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		// A GET is handled exactly like a POST.
		doPost(req, res);
	}


	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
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

			// Check for clicking of the "Test" button
			if(UimHelper.getRequestValue(req, "runTest") != null){
				// XPC input and result are logged only when the development mode is "production".
				boolean logXpc = NorbeLio.getDevelopmentMode().equals("production")?true:false;
				String logfile = null;
				try {
					String xml = UimHelper.getRequestValue(req, "xml");
					// Stored before the run, so the tab shows the typed request and can be
					// recreated with it even when parsing or the call fails.
					setDetails(tab, xml);

					// Run the request
					XData input = new XData(xml);
					XpcSecurity securityDetails = XpcLogin.login("norbelio.admin", "administrator", "administrator");
					// The session time zone is taken from the request parameter.
					securityDetails.setSessionTimeZoneFromRequestParameter(req);
					Xpc xpc = new Xpc(securityDetails);
					if(logXpc)	logfile = Xpc.LogXpcInput(input, "fsa");
					XData output = xpc.op(input);
					if(logXpc)	Xpc.LogXpcResult(logfile, "Completed");
					tab.setValue("xpcOutput", output.getXml());
				} catch(Exception e){
					// logfile is still null when logging is off or LogXpcInput threw, and then no
					// result line is written.
					if(logXpc && logfile != null){
						Xpc.LogXpcResult(logfile, "Error: "+e);
					}
					// The error text takes the place of the output, so the same page shows it.
					tab.setValue("xpcOutput", "Error:" + e.toString());
				}
			}

			// Display the content page again
			tab.jumpToContentPage(req, res, CONTENT_JSP, XpcListServlet.MAIN_MENU,
					XpcListServlet.SUB_MENU_LIST, XpcListServlet.SUB_MENU_TEST, SHOW_FILTER, true);
		}
		catch(Throwable t){
			// Any Throwable, errors included, goes to FsaTab.handleException.
			FsaTab.handleException(req, res, t);
		}
	}


	/**
	 * parameters is the request XML saved by setDetails. The tab is rebuilt without showing a
	 * page.
	 */
	protected static void recreateTab(HttpServletRequest req, HttpServletResponse res, String parameters)
			throws ServletException, IOException
	{
		newTab(req, res, null, null, parameters, false);
	}


	/**
	 * With entity and method both given, input is replaced by an empty request for them. Otherwise
	 * a null or empty input gets the echo loopback request. The page is shown only when showPage
	 * is true.
	 */
	protected static void newTab(HttpServletRequest req, HttpServletResponse res, String entity, String method, String input, boolean showPage)
			throws ServletException, IOException
	{
		// Create a tab
		FsaTab tab = new FsaTab(req, res, XpcTestServlet.class.getName(), "XPC Test",
				"workbench2/xpc_def1.gif", "workbench2/xpc_def2.gif");
		FsaTab.setCurrentTab(req, res, tab.getId());

		// The request to start with: one for the entity and method, or a default one
		if(entity != null && method != null){
			input = "<xpc>\n" +
					"\t<"+entity+" method=\""+method+"\">\n" +
					"\t</"+entity+">\n" +
					"</xpc>\n";
		} else if(input == null || input.equals("")){
			input = "<xpc>\n\t<norbelio.echo method=\"loopback\">\n" +
					"\t\t<message>hello</message>\n" +
					"\t</norbelio.echo>\n</xpc>\n";
		}
		setDetails(tab, input);
		// Clears any output left from an earlier run.
		tab.removeValue("xpcOutput");

		if(showPage){
			// If the user is signed in, they see the requested content immediately
			if(FsaTab.checkSignedin(req, res, tab.getId())){
				return;	// Jump to sign in page done
			}
			tab.jumpToContentPage(req, res, CONTENT_JSP, XpcListServlet.MAIN_MENU,
					XpcListServlet.SUB_MENU_LIST, XpcListServlet.SUB_MENU_TEST, SHOW_FILTER, true);
		}
	}

	/**
	 * The recreate parameters are the request itself, so a recreated tab starts with the same
	 * request.
	 */
	private static void setDetails(FsaTab tab, String input)
	{
		tab.setValue(VARIABLE_INPUT, input);
		tab.setRecreateParameters(input);
	}
}
