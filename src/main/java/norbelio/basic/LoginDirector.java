package norbelio.basic;

import com.evnoria.EvnoriaException;
import com.evnoria.ui.UiModule;
import com.evnoria.ui.UiModuleApplicationUrls;
import com.evnoria.ui.UimHelper;
import com.evnoria.xpc.XpcLogin;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.misc.TtConfig;

/**
 * The application's login servlet (/servlet/norbelio.basic.LoginDirector?op=login|logout).
 * <ul>
 * <li>op=login without a user name shows the login page, which posts the user name and password
 * back here; the user is logged in (user type phinza) and sent to MenuStartServlet (with the
 * page's jumpTo, if any), or to the bad login page.</li>
 * <li>op=logout removes the session's login and shows the login page.</li>
 * </ul>
 */
public class LoginDirector extends HttpServlet {
	private static final long serialVersionUID = 4403751273318429087L;

	/**
	 * The login page.
	 */
	public static final String LOGIN_PAGE = "/norbelio/basic/login.jsp";

	/**
	 * Words in a browser's User-Agent that mark a mobile device.
	 */
	private static final String[] MOBILE_AGENTS = { "mobile", "android", "iphone", "ipod", "blackberry", "windows ce", "opera mini", "palm" };

	/**
	 * True if the request comes from a mobile device, judged by its User-Agent.
	 */
	public static boolean isMobile(HttpServletRequest req) {
		String agent = req.getHeader("User-Agent");
		if (agent == null) {
			return false;
		}
		agent = agent.toLowerCase();
		for (String word : MOBILE_AGENTS) {
			if (agent.indexOf(word) >= 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * GET is handled like POST, so a login may arrive either way.
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		doPost(req, res);
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		UiModuleApplicationUrls urls = new TtConfig();
		try {
			String op = req.getParameter("op");
			// Logout is tested first. Any other op, including none, is treated as login.
			if ("logout".equals(op)) {
				XpcLogin.logout(this, req, res, urls.getUserType());
				getServletContext().getRequestDispatcher(LOGIN_PAGE).forward(req, res);
				return;
			}

			String userName = UimHelper.getRequestValue(req, "userName");
			// No user name means the login page is being asked for, not submitted.
			if (userName == null) {
				getServletContext().getRequestDispatcher(LOGIN_PAGE).forward(req, res);
				return;
			}
			String password = UimHelper.getRequestValue(req, "password");
			// A missing password is tried as "".
			if (!XpcLogin.login(this, req, res, urls.getBadLoginUrl(req, res), urls.getUserType(), userName,
					password == null ? "" : password)) {
				// On false the request has already been forwarded to the bad login page, so
				// nothing more may be written.
				return;
			}

			// A redirect rather than a forward, so reloading the next page does not post the
			// password again.
			String url = req.getContextPath() + "/servlet/norbelio.basic.MenuStartServlet";
			String jumpTo = UimHelper.getRequestValue(req, "jumpTo");
			if (jumpTo != null && !jumpTo.equals("")) {
				// Encoded, so the whole jumpTo value travels as a single parameter.
				url += "?jumpTo=" + URLEncoder.encode(jumpTo, "UTF-8");
			}
			res.sendRedirect(url);
		} catch (EvnoriaException e) {
			UiModule.handleException(this, req, res, e, urls.getErrorUrl(req, res));
		}
	}
}
