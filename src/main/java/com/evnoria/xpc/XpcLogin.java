package com.evnoria.xpc;

import com.evnoria.EvnoriaException;
import com.evnoria.xpc.backend.XpcSecurityImpl;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Log in and out of the XPC service.
 */
public class XpcLogin {

	/**
	 * Log in as a user of this user type. A refused login is not an exception: the returned
	 * login has "loginOK" set to "N" and a null user name, and Xpc refuses to run requests for it.
	 */
	public static XpcSecurity login(String userType, String userName, String password)
			throws XpcSecurityException, XpcException {
		return XpcSecurityImpl.login(userType, userName, password);
	}

	/**
	 * Log in from a servlet. On success the login is kept in the session and true is returned;
	 * otherwise the request is forwarded to badLoginUrl and false is returned.
	 */
	public static boolean login(HttpServlet servlet, HttpServletRequest req, HttpServletResponse res,
			String badLoginUrl, String userType, String userName, String password)
			throws EvnoriaException, ServletException, IOException {
		XpcSecurity security = login(userType, userName, password);
		// Only "Y" counts as success. A refused login comes back as an object, not an exception,
		// so the flag must be tested.
		if ("Y".equals(security.getString("loginOK"))) {
			security.saveInSession(req, res);
			return true;
		}
		// Forwarding lets the bad login page see the same request. After false, the caller must
		// not write to the response.
		servlet.getServletContext().getRequestDispatcher(badLoginUrl).forward(req, res);
		return false;
	}

	/**
	 * Remove the session's login of this user type.
	 */
	public static void logout(HttpServlet servlet, HttpServletRequest req, HttpServletResponse res, String userType) {
		// Only this user type's login is removed. Logins of other user types in the same session
		// stay.
		req.getSession().removeAttribute(XpcSecurity.securityDetailsSessionName(userType));
	}
}
