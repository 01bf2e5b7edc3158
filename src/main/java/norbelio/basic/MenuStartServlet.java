package norbelio.basic;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.ui.UiModule;
import com.evnoria.ui.UiModuleApplicationUrls;
import com.evnoria.ui.UimHelper;
import com.evnoria.xpc.XpcLogin;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.misc.TtConfig;

/***************************************************************************
 * This is where Phinza is started. The optional 'jumpTo' parameter
 * selects the first page to be displayed.
 *
 **************************************************************************/
 
public class MenuStartServlet extends HttpServlet {
	
	private static final long serialVersionUID = -7398006330839046871L;

	/**
	 * Process a 'get' request the same way as a 'post' request.
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {

		// GET and POST are handled identically.
		doPost(req, res);
	}
	
	/**
	 * Process a 'post' request.
	 * Any exception is passed to the UI framework's exception handler.
	 * 
	 * @param req 
	 * @param res
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		
		UiModuleApplicationUrls urls = new TtConfig();
		
		try {
			
			/*
			 * The http parameter 'jumpTo' can be used to go directly to several well known pages.
			 * If this isn't there, just jump to the home page.
			 */
			XData input;
			String jumpTo = UimHelper.getRequestValue(req,  "jumpTo");
			if (jumpTo == null || jumpTo.equals("")) {
				// Without jumpTo, "Home" is sent. MenuModule turns it into a startup jump only if
				// a menu option of that name exists.
				input = new XData("<input><jump>Home</jump></input>");
			} else {

			
				
				/*
				 * If we're going to the Service Call page as an anonymous user, 
				 * use the temporary login.
				 */
				if (jumpTo.equals("serviceCallEdit")) {
					// The service call page logs in with the fixed temporary customer login first.
					// MenuModule logs this login out again through LogoutUIM on the next child
					// exit.
					if (!XpcLogin.login(this, req, res, urls.getBadLoginUrl(req, res),
								"phinza", "temporaryCustomerLogin", "temporaryCustomerLogin")) {
						throw new EvnoriaException("Internal error with temporary login.");
					}
					String serviceNumber = req.getParameter("serviceNumber");
					String xml = 
						"<in>\n" + 
						"<jump>serviceCallEdit</jump>\n" + 
						"<serviceNumber>" + XData.xmlFmt(serviceNumber) + "</serviceNumber>\n" + 
						"</in>\n";
					input = new XData(xml);
				}
								
				else {
					/*
					 * Jump to the page they requested.
					 */
					input = new XData("<input><jump>" + XData.xmlFmt(jumpTo) + "</jump></input>");
				}
			}

			/*
			 * Tell the UI framework to ignore the parameters of this request.
			 */
			UiModule.setIgnoreRequestParameters(req);
		
			/*
			 * Now invoke our special module to handle the jump.
			 */
			UiModule module = new MenuModule();
			// The login URL is given both to the module entry and to the exception handler below.
			module.enterModule(this, req, res, "test", input, urls.getLoginUrl(req, res));
			
			
		} catch (Throwable t) {
			// Throwable is caught, so errors as well as exceptions reach the framework handler.
			UiModule.handleException(this, req, res, t, urls.getLoginUrl(req, res)); 
		}
	}
	

}
