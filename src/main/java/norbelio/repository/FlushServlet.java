/*
 * Handles GET and POST alike: it flushes the NorbeLio cache, reloads the Xpc and UI
 * configurations, then forwards to a static confirmation page. Any Throwable from these steps,
 * including one from the forward, goes to UiModule.handleException with the error URL TtConfig
 * gives for this request.
 */
package norbelio.repository;

import com.evnoria.ui.UiModule;
import com.evnoria.ui.UiModuleApplicationUrls;
import com.evnoria.ui.internal.UiConfigInternal;
import com.evnoria.xpc.XpcConfig;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.misc.TtConfig;

public class FlushServlet extends HttpServlet {
	private static final long serialVersionUID = 1199440882751951303L;

	@Override
	public void doGet( HttpServletRequest req, HttpServletResponse res ) throws ServletException, IOException {
		doPost( req, res ) ;
	}	

	@Override
	public void doPost( HttpServletRequest req, HttpServletResponse res ) throws ServletException, IOException {
		
		// Built before the try so that its error URL is ready in the catch.
		UiModuleApplicationUrls applicationUrls = new TtConfig();
		try {
			NorbeLio.flushCache() ;
			XpcConfig.reloadConfig() ;
			UiConfigInternal.reloadConfig() ;
					
			String nextPage = "/ls/misc/cacheFlushed.html" ;
			getServletContext().getRequestDispatcher(nextPage).forward(req,res);
		} catch (Throwable t) {
			UiModule.handleException(this, req, res, t, applicationUrls.getErrorUrl(req, res));
		}		
	}

}
