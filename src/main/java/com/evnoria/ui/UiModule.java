package com.evnoria.ui;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.io.Serializable;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A UI module: a unit of the application's user interface, addressed as a servlet.
 * <p>
 * A module is entered by a servlet or by another module (its parent), with an input type and
 * input XML. A screen module (ServletUiModule) keeps its data in the session
 * (UimDataStoredInSession) while the user works with it, and exits to its parent, which decides
 * what comes next (appExitChildModule). A connector module (ConnectorModule) has no screen: it
 * only routes between modules.
 */
public abstract class UiModule extends HttpServlet implements Serializable {
	private static final long serialVersionUID = -2930478613302657419L;
	private static Logger logger = LoggerFactory.getLogger(UiModule.class);

	/**
	 * The session attribute holding the last exception, for the error page.
	 */
	public static final String SESSION_VARIABLE_EXCEPTION = "exception";

	/**
	 * The request attribute that marks a request whose parameters are not input for the
	 * module being entered (see setIgnoreRequestParameters).
	 */
	public static final String REQUEST_VARIABLE_IGNORE_PARAMETERS = "UiModule.ignoreRequestParameters";

	/**
	 * The request attributes naming the module (class and instance) serving the request, read by
	 * JSPs (JspHelper) to find the module's data.
	 */
	public static final String REQUEST_VARIABLE_UIM_CLASS = "AjaxUIM.uimClass";
	public static final String REQUEST_VARIABLE_UIMID = "AjaxUIM.uimid";

	/**
	 * Enter this module from a servlet, with the URL to return to when it exits (there is no
	 * parent module).
	 */
	public void enterModule(HttpServlet fromServlet, HttpServletRequest req, HttpServletResponse res, String inputType, XData input,
			String returnUrl) throws ServletException, IOException, UiModuleException {
		// This must run before entering, so a module created with new has a servlet context for
		// forwarding.
		initFrom(fromServlet);
		enterModule_internal(fromServlet, req, res, inputType, input, null, returnUrl);
	}

	/**
	 * Enter this module as a child of parent; when it exits, parent.appExitChildModule is called.
	 */
	public void enterModule(HttpServlet fromServlet, HttpServletRequest req, HttpServletResponse res, String inputType, XData input,
			UiModule parent) throws ServletException, IOException, UiModuleException {
		initFrom(fromServlet);
		enterModule_internal(fromServlet, req, res, inputType, input, parent, null);
	}

	/**
	 * A module made with new is not initialised by the servlet container: it takes the
	 * configuration (and so the servlet context) of the servlet that enters it.
	 */
	protected void initFrom(HttpServlet fromServlet) throws ServletException {
		// A module created by the container already has its config, so init is not run again.
		if (getServletConfig() != null || fromServlet == null) {
			return;
		}
		ServletConfig config = fromServlet.getServletConfig();
		if (config != null) {
			// init(config) stores the config and then calls init().
			init(config);
		}
	}

	protected abstract void enterModule_internal(HttpServlet fromServlet, HttpServletRequest req, HttpServletResponse res, String inputType,
			XData input, UiModule parent, String returnUrl) throws ServletException, IOException, UiModuleException;

	/**
	 * Connector modules: called when the module is entered.
	 */
	public void appEnterModule(HttpServlet fromServlet, HttpServletRequest req, HttpServletResponse res, String inputName, XData inputXml)
			throws ServletException, IOException, EvnoriaException {
		// Always throws unless a subclass overrides it, as ConnectorModule requires.
		throw new UiModuleException(getClass().getName() + " cannot be entered as a connector module");
	}

	/**
	 * Called when a child module of this module exits, with the child's exit name and output.
	 */
	public void appExitChildModule(HttpServlet currentServlet, HttpServletRequest req, HttpServletResponse res, UiModule childModule,
			String childExit, XData childOutput) throws EvnoriaException, ServletException, IOException {
		throw new UiModuleException(getClass().getName() + " does not accept exits from child modules");
	}

	/**
	 * The application's pages (login, error, timeout...) and user type for this module.
	 */
	public abstract UiModuleApplicationUrls getApplicationUrls();

	/**
	 * The data of this module in the request's session: the instance named by the request
	 * (see REQUEST_VARIABLE_UIMID), else the latest instance entered.
	 */
	protected UimDataStoredInSession getDataStoredInSession(HttpServletRequest req) throws UiModuleException {
		String uimClass = getClass().getName();
		// getSession(false) never creates a session.
		return UimDataStoredInSession.findUimDataStoredInSession(req.getSession(false), uimClass, getUimidFromRequestAttribute(req, uimClass));
	}

	/**
	 * The instance number (uimid) of the module class serving the request; 0 (the latest
	 * instance) if another class serves it.
	 */
	public static long getUimidFromRequestAttribute(HttpServletRequest req, String uimClass) {
		// The uimid applies only when the attribute names this class, since another module's uimid
		// would point at the wrong instance.
		if (uimClass != null && uimClass.equals(req.getAttribute(REQUEST_VARIABLE_UIM_CLASS))) {
			Object uimid = req.getAttribute(REQUEST_VARIABLE_UIMID);
			// Any other type, or no value at all, falls back to 0.
			if (uimid instanceof Long) {
				return (Long) uimid;
			}
		}
		return 0;
	}

	/**
	 * The login the module runs under: the one it was entered with, else the session's login of
	 * the application's user type.
	 */
	protected XpcSecurity getCredentials(HttpServletRequest req, HttpServletResponse res) throws UiModuleException {
		XpcSecurity security = null;
		HttpSession session = req.getSession(false);
		// The exists check means the module's data is read only when some is stored. Otherwise the
		// session's login is used.
		if (session != null && UimDataStoredInSession.exists(session, getClass().getName())) {
			security = getDataStoredInSession(req).getCredentials();
		}
		if (security == null) {
			security = XpcSecurity.getSecurityFromSession(req, res, getApplicationUrls().getUserType());
		}
		if (security == null) {
			throw new UiModuleException("No login in this session for " + getApplicationUrls().getUserType());
		}
		return security;
	}

	/**
	 * Runs an XPC request under the module's login and checks the root of the reply is one of
	 * expectedRoots (semicolon separated; null accepts any). With storeAs, the reply is also
	 * kept in the module's data under that name.
	 */
	public XData xpc(HttpServletRequest req, HttpServletResponse res, XData input, String expectedRoots, String storeAs) throws EvnoriaException {
		// getCredentials throws when there is no login, so no request runs without one.
		XData output = new Xpc(getCredentials(req, res)).op(input, expectedRoots);
		if (storeAs != null) {
			// The reply is stored only after op returns, so a failed request stores nothing.
			getDataStoredInSession(req).setXml(storeAs, output);
		}
		return output;
	}

	/**
	 * A value of the module's input: name is an XPath ("/*&#47;reportLink") or the name of an
	 * element under the root. The input must have it (not empty).
	 */
	public String getMandatoryInput(HttpServletRequest req, String name) throws EvnoriaException {
		return getDataStoredInSession(req).getMandatoryInput(name);
	}

	/**
	 * A value kept in the module's data (null if none).
	 */
	public Object getValue_internal(HttpServletRequest req, String name) {
		try {
			return getDataStoredInSession(req).getValue(name);
		} catch (UiModuleException e) {
			// No data in this session (e.g. it timed out): the module has no such value.
			return null;
		}
	}

	/**
	 * Forward the request to a page: a JSP (relative to the context root with or without the
	 * leading "/") or a servlet URL. The page finds the module's data through the request
	 * attributes naming the module.
	 */
	public UimResult forward_internal(HttpServletRequest req, HttpServletResponse res, String url)
			throws UiModuleException, ServletException, IOException {
		String uimClass = getClass().getName();
		// A uimid already set for this class is kept. When another class set the attribute, the
		// uimid is reset to 0, the latest instance.
		if (!uimClass.equals(req.getAttribute(REQUEST_VARIABLE_UIM_CLASS))) {
			req.setAttribute(REQUEST_VARIABLE_UIM_CLASS, uimClass);
			req.setAttribute(REQUEST_VARIABLE_UIMID, 0L);
		}
		// Example: "pages/list.jsp" becomes "/pages/list.jsp", a path from the context root.
		String path = url.startsWith("/") ? url : "/" + url;
		RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(path);
		if (dispatcher == null) {
			throw new UiModuleException("Cannot forward to " + url);
		}
		// After forward the response is committed, so the caller writes nothing more.
		dispatcher.forward(req, res);
		return new UimResult();
	}

	/**
	 * Reports an exception raised while serving a request: it is logged, kept in the session for
	 * the error page, and the request is forwarded to that page (url), unless a response has
	 * already been sent.
	 */
	public static void handleException(HttpServlet servlet, HttpServletRequest req, HttpServletResponse res, Throwable t, String url)
			throws ServletException, IOException {
		logger.error(servlet.getClass().getName() + ": " + t, t);
		// getSession() creates a session if needed, so the exception is kept even when the
		// response is already committed.
		req.getSession().setAttribute(SESSION_VARIABLE_EXCEPTION, t);
		if (res.isCommitted()) {
			// A page has already been sent (e.g. the bad login page)
			return;
		}
		// url must start with "/", as getRequestDispatcher requires.
		servlet.getServletContext().getRequestDispatcher(url).forward(req, res);
	}

	/**
	 * Marks the request so its parameters are not read as input by the module entered next
	 * (they belong to the servlet or module that enters it).
	 */
	public static void setIgnoreRequestParameters(HttpServletRequest req) {
		// Request attributes last only for this request, so the mark does not carry over to the
		// next one.
		req.setAttribute(REQUEST_VARIABLE_IGNORE_PARAMETERS, Boolean.TRUE);
	}

	/**
	 * True if setIgnoreRequestParameters was called for this request.
	 */
	public static boolean ignoreRequestParameters(HttpServletRequest req) {
		// Only the attribute's presence counts; its value is never read.
		return req.getAttribute(REQUEST_VARIABLE_IGNORE_PARAMETERS) != null;
	}
}
