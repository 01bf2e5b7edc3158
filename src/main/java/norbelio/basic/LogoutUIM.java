/*
 * Ends the session's login for the application's user type, then forwards internally to the
 * application's logout page and returns that forward's result.
 */
package norbelio.basic;

import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;
import com.evnoria.xpc.XpcLogin;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.misc.ServletUiModule;

/**
 * Ends the session's login (e.g. a temporary login, see MenuModule) and goes to the logout page.
 */
public class LogoutUIM extends ServletUiModule {
	private static final long serialVersionUID = -6121540185934781170L;

	public LogoutUIM() throws UiModuleException {
	}

	@Override
	public UimResult appServletCode(HttpServletRequest req, HttpServletResponse res, UimHelper uh)
			throws ServletException, IOException, UiModuleException {
		// Removes only this user type's session attribute, not the session, and runs before the
		// forward so the logout page sees no login.
		XpcLogin.logout(this, req, res, getApplicationUrls().getUserType());
		return forward_internal(req, res, getApplicationUrls().getLogoutUrl(req, res));
	}
}
