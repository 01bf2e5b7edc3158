package com.evnoria.ui;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The application's pages that UI modules send the user to, and the user type (session key) of
 * the application's logins.
 */
public interface UiModuleApplicationUrls {

	/**
	 * Each page URL takes the request and response, so the page can differ from one request to the
	 * next.
	 */
	public String getBadLoginUrl(HttpServletRequest req, HttpServletResponse res);

	public String getErrorUrl(HttpServletRequest req, HttpServletResponse res);

	public String getLoginUrl(HttpServletRequest req, HttpServletResponse res);

	public String getLogoutUrl(HttpServletRequest req, HttpServletResponse res);

	public String getTimeoutUrl(HttpServletRequest req, HttpServletResponse res);

	/**
	 * The user type, used as the session key of the application's logins.
	 */
	public String getUserType();
}
