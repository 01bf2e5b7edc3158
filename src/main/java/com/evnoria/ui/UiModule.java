package com.evnoria.ui;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A UI module: a unit of the application's user interface, addressed as a servlet.
 */
public abstract class UiModule extends HttpServlet {
	private static final long serialVersionUID = -2930478613302657419L;
	private static Logger logger = LoggerFactory.getLogger(UiModule.class);

	/**
	 * The session attribute holding the last exception, for the error page.
	 */
	public static final String SESSION_VARIABLE_EXCEPTION = "exception";

	/**
	 * Reports an exception raised while serving a request: it is logged, kept in the session for
	 * the error page, and the request is forwarded to that page (url).
	 */
	public static void handleException(HttpServlet servlet, HttpServletRequest req, HttpServletResponse res, Throwable t, String url)
			throws ServletException, IOException {
		logger.error(servlet.getClass().getName() + ": " + t, t);
		req.getSession().setAttribute(SESSION_VARIABLE_EXCEPTION, t);
		servlet.getServletContext().getRequestDispatcher(url).forward(req, res);
	}
}
