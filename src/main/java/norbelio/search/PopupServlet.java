/*
 * Serves a search popup for GET and POST alike: it builds an input XML holding the request's
 * fieldName parameter, then enters a new search popup module with it and the configured login URL,
 * turning framework errors into ServletException.
 */
package norbelio.search;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.ui.UiModule;
import com.evnoria.ui.UiModuleApplicationUrls;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.misc.ServletUiModule;
import norbelio.misc.TtConfig;

public class PopupServlet extends HttpServlet {

	private static final long serialVersionUID = -7745158311858637773L;

	protected void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		doPost(req, res);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		ServletUiModule.ServletDebugMessages(req, res, getClass().getName());

		try {
			UiModuleApplicationUrls applicationUrls = new TtConfig();
			UiModule module = new SearchPopupUIM();
			
			String fieldName = req.getParameter("fieldName");
			// A missing fieldName puts the text null inside the element, because string
			// concatenation renders a null reference that way; a present value is first formatted
			// for XML by XData.xmlFmt.
			String input = "<in><fieldName>" + (fieldName == null ? null : XData.xmlFmt(fieldName)) +"</fieldName></in>";
			
			module.enterModule(this, req, res, "test", new XData(input), applicationUrls.getLoginUrl(req, res));
		} catch (EvnoriaException e) {
			throw new ServletException(e.toString());
		}
	}

}
