package norbelio.misc;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.misc.AltLang;
import com.evnoria.ui.UiConfigException;
import com.evnoria.ui.UiModule;
import com.evnoria.ui.UiModuleApplicationUrls;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimDataStoredInSession;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;
import com.evnoria.ui.internal.UiConfigInternal;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcLogin;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import norbelio.repository.DDAllowableValue;
import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.DDMenuOption;
import norbelio.repository.DDPage;
import norbelio.repository.DDUiModule;
import norbelio.repository.EntityType;
import norbelio.repository.NorbeLio;
import norbelio.repository.RepositoryException;

/**
 * A UI module that is itself a servlet: a screen of the application.
 * <p>
 * Entering the module (enterModule) keeps its input and where it returns to in the session
 * (UimDataStoredInSession) and runs appServletCode for the first time in the same request.
 * The pages the module forwards to post back to its servlet URL (/servlet/&lt;class&gt;), where
 * the container's instance of the module finds the session data and runs appServletCode again.
 */
public abstract class ServletUiModule extends UiModule {
	private static final long serialVersionUID = 7700390541871052398L;
	private static Logger logger = LoggerFactory.getLogger(ServletUiModule.class);

	/**
	 * Request parameters that make a page jump to a menu option or module (checkRequestForJump).
	 */
	public static final String PARAMETER_JUMP_TO_MENU_OPTION = "jumpToMenuOption";
	public static final String PARAMETER_JUMP_TO_UIM = "jumpToUim";

	/**
	 * The XPC request being built with xpcInput, per thread (request).
	 */
	private static final ThreadLocal<StringBuffer> xpcInputBuffer = new ThreadLocal<StringBuffer>();

	/**
	 * Held per module instance, not per session.
	 */
	private int debugLevel = 0;

	/**
	 * The module's code, run on each request to the module (the first time in the request that
	 * enters it). Returns the result of a forward, or null when a jump, exit or error has
	 * already sent the response.
	 */
	public abstract UimResult appServletCode(HttpServletRequest req, HttpServletResponse res, UimHelper uh)
			throws ServletException, IOException, UiModuleException;

	@Override
	public UiModuleApplicationUrls getApplicationUrls() {
		return new TtConfig();
	}

	/**
	 * True if requests to the module must not run at the same time (in one session).
	 */
	public boolean needToSynchroniseAccess() {
		return false;
	}

	/*
	 * Lifecycle
	 */

	@Override
	protected void enterModule_internal(HttpServlet fromServlet, HttpServletRequest req, HttpServletResponse res, String inputType, XData input,
			UiModule parent, String returnUrl) throws ServletException, IOException, UiModuleException {
		// Entered directly, the module has no caller and no return class or input, so jumpBack
		// from it exits with "jump".
		enterModule_internal(req, res, inputType, input, parent, returnUrl, null, null, null);
	}

	/**
	 * Enter the module: check it may run under the session's login (by its credentialsMode in the
	 * data dictionary), keep its data in the session and run it.
	 */
	private void enterModule_internal(HttpServletRequest req, HttpServletResponse res, String inputType, XData input, UiModule parent,
			String returnUrl, UimDataStoredInSession caller, String returnUimClass, XData returnInput)
			throws ServletException, IOException, UiModuleException {
		// The session is created if needed, since the module's data is stored in it.
		HttpSession session = req.getSession(true);
		String userType = getApplicationUrls().getUserType();
		XpcSecurity credentials = XpcSecurity.getSecurityFromSession(req, res, userType);
		// A module with no definition runs with whatever login the session has, which may be none.
		DDUiModule definition = findDefinition();
		if (definition != null) {
			switch (credentialsMode(definition)) {
			case LOGIN:
				if (credentials == null) {
					// No login: the user is sent to the login page and the module's data is not
					// stored.
					forward_internal(req, res, getApplicationUrls().getLoginUrl(req, res));
					return;
				}
				break;
			case TEMPORARY:
				// Every entry logs in again as the definition's temporary user; this login, not
				// the session's, is stored with the module.
				try {
					credentials = XpcLogin.login(definition.getTemporaryUsertype(), definition.getTemporaryUsername(),
							definition.getTemporaryPassword());
				} catch (EvnoriaException e) {
					throw new UiModuleException("UI module " + getClass().getName() + ": temporary login failed: " + e);
				}
				break;
			default:
				break;
			}
		}
		// Stored before the first run, so the pages the module forwards to can post back to it.
		UimDataStoredInSession data = UimDataStoredInSession.create(session, getClass().getName(), inputType, input, parent, returnUrl,
				credentials);
		data.setCaller(caller, returnUimClass, returnInput);
		// The first run happens in this same request.
		runModule(req, res, data);
	}

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		// GET requests are handled exactly as POST.
		doPost(req, res);
	}

	/**
	 * A request from one of the module's pages. Without the module's data in the session (the
	 * session has timed out, or the module was never entered), or without the login it needs,
	 * the user is sent to the timeout page.
	 */
	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		try {
			// No session is created here.
			HttpSession session = req.getSession(false);
			if (!UimDataStoredInSession.exists(session, getClass().getName())) {
				forward_internal(req, res, getApplicationUrls().getTimeoutUrl(req, res));
				return;
			}
			UimDataStoredInSession data = UimDataStoredInSession.findUimDataStoredInSession(session, getClass().getName(), 0);
			DDUiModule definition = findDefinition();
			// Only LOGIN modules check the login on every request, and the stored login is
			// replaced by the session's current one; a temporary login made on entry is kept.
			if (definition != null && credentialsMode(definition) == DDUiModule.CredentialsMode.LOGIN) {
				XpcSecurity credentials = XpcSecurity.getSecurityFromSession(req, res, getApplicationUrls().getUserType());
				if (credentials == null) {
					forward_internal(req, res, getApplicationUrls().getTimeoutUrl(req, res));
					return;
				}
				data.setCredentials(credentials);
			}
			runModule(req, res, data);
		} catch (UiModuleException e) {
			// Only UiModuleException goes to the error page here; ServletException and IOException
			// reach the container.
			handleException(req, res, e);
		}
	}

	/**
	 * Run appServletCode for the module instance of data.
	 */
	private void runModule(HttpServletRequest req, HttpServletResponse res, UimDataStoredInSession data)
			throws ServletException, IOException, UiModuleException {
		// Set before appServletCode so that JSPs forwarded to can find the module
		// (jspUimClassname).
		req.setAttribute(REQUEST_VARIABLE_UIM_CLASS, data.getUimClass());
		req.setAttribute(REQUEST_VARIABLE_UIMID, data.getUimid());
		UimHelper uh = new UimHelper(this, req, res, data);
		try {
			if (needToSynchroniseAccess()) {
				// Locks the session object, so it also waits for other modules that synchronise on
				// the same session.
				synchronized (req.getSession()) {
					appServletCode(req, res, uh);
				}
			} else {
				appServletCode(req, res, uh);
			}
		} finally {
			// In finally so that even a failed first run is not treated as the first run again on
			// the next request.
			data.resetJustEntered();
			xpcInputBuffer.remove();
		}
	}

	private DDUiModule.CredentialsMode credentialsMode(DDUiModule definition) throws UiModuleException {
		try {
			return definition.getCredentialsMode();
		} catch (RepositoryException e) {
			throw new UiModuleException("Cannot read the definition of UI module " + getClass().getName() + ": " + e);
		}
	}

	private DDUiModule findDefinition() throws UiModuleException {
		try {
			return NorbeLio.findUiModule(getClass().getName());
		} catch (RepositoryException e) {
			throw new UiModuleException("Cannot read the definition of UI module " + getClass().getName() + ": " + e);
		}
	}

	/**
	 * The module's definition in the data dictionary (uim.&lt;class&gt;.xml).
	 */
	public DDUiModule getDefinition() throws UiModuleException {
		DDUiModule definition = findDefinition();
		if (definition == null) {
			throw new UiConfigException("UI module " + getClass().getName() + " is not defined in the data dictionary");
		}
		return definition;
	}

	/**
	 * True on the first request after the module was entered.
	 */
	public boolean justEntered(HttpServletRequest req) throws UiModuleException {
		return getDataStoredInSession(req).justEntered();
	}

	/**
	 * Forward to the JSP of a page of the module's definition ("page" if not given).
	 */
	public UimResult forwardToPage(HttpServletRequest req, HttpServletResponse res, String page)
			throws EvnoriaException, ServletException, IOException {
		DDPage definition = getDefinition().findPage(page);
		// A page missing from the definition, or one with no JSP, is a configuration error rather
		// than a forward to "".
		String jsp = (definition == null) ? "" : definition.getAlternateJspFile(req, res, getApplicationUrls().getUserType());
		if (jsp.equals("")) {
			throw new UiConfigException("UI module " + getClass().getName() + " has no JSP for page '" + page + "'");
		}
		return forward_internal(req, res, jsp);
	}

	public UimResult forwardToPage(HttpServletRequest req, HttpServletResponse res) throws EvnoriaException, ServletException, IOException {
		return forwardToPage(req, res, "page");
	}

	/**
	 * Exit the module: its parent module decides what comes next (appExitChildModule); with no
	 * parent, the user goes to the URL given when the module was entered.
	 */
	public void exitModule(HttpServletRequest req, HttpServletResponse res, String exit, XData output)
			throws EvnoriaException, ServletException, IOException {
		UimDataStoredInSession data = getDataStoredInSession(req);
		setIgnoreRequestParameters(req);
		// A parent module takes priority over the return URL.
		if (data.getParent() != null) {
			data.getParent().appExitChildModule(this, req, res, this, exit, output);
		} else if (data.getReturnUrl() != null) {
			forward_internal(req, res, data.getReturnUrl());
		} else {
			throw new UiModuleException("UI module " + getClass().getName() + " has nowhere to exit to");
		}
	}

	/**
	 * Go to another module; jumpBack in it returns here (this module entered again with
	 * returnInput, or its own input if null).
	 */
	public UimResult jumpForwardToModule(HttpServletRequest req, HttpServletResponse res, UimHelper uh, String uimClass, XData input,
			XData returnInput) throws EvnoriaException, ServletException, IOException {
		return jumpForwardToModule(req, res, uh, uimClass, input, null, returnInput);
	}

	/**
	 * As jumpForwardToModule, but jumpBack enters returnUimClass (with returnInput) instead.
	 */
	public UimResult jumpForwardToModule(HttpServletRequest req, HttpServletResponse res, UimHelper uh, String uimClass, XData input,
			String returnUimClass, XData returnInput) throws EvnoriaException, ServletException, IOException {
		return jumpForward(req, res, uimClass, "in", input, returnUimClass, returnInput);
	}

	/**
	 * Go to the module of a menu option, with the option's input and the extra input
	 * (the children of input's root); jumpBack there returns here.
	 */
	public UimResult jumpForwardToMenuOption(HttpServletRequest req, HttpServletResponse res, UimHelper uh, String menuOption, XData input,
			XData returnInput) throws EvnoriaException, ServletException, IOException {
		DDMenuOption option = NorbeLio.findMenuOption(menuOption);
		if (option == null) {
			throw new UiModuleException("Unknown menuOption: " + menuOption);
		}
		String xml = option.getModuleData();
		// Empty module data of the menu option gives "<in/>".
		XData optionInput = new XData(xml.trim().equals("") ? "<in/>" : xml);
		if (input != null) {
			optionInput.useDOM();
			Element root = optionInput.getRootElement();
			input.useDOM();
			// Each child of input's root is copied under the root of the option's input.
			XNodes extra = input.getNodes("/*/*");
			while (extra.next()) {
				Node node = extra.getCurrentNode();
				if (node != null) {
					XData.createChild(root, node);
				}
			}
			// The DOM was changed directly, so XData is told its document changed.
			optionInput.notifyDocumentChanged();
		}
		return jumpForward(req, res, option.getUiModule(), option.getModuleInput(), optionInput, null, returnInput);
	}

	private UimResult jumpForward(HttpServletRequest req, HttpServletResponse res, String uimClass, String inputType, XData input,
			String returnUimClass, XData returnInput) throws EvnoriaException, ServletException, IOException {
		UimDataStoredInSession data = getDataStoredInSession(req);
		// A new instance of the target class, not the container's servlet instance.
		ServletUiModule module = newModule(uimClass);
		setIgnoreRequestParameters(req);
		module.initFrom(this);
		// The target inherits this module's parent and return URL, so exiting it goes where this
		// module would have gone; this module's data becomes its caller.
		module.enterModule_internal(req, res, inputType, input, data.getParent(), data.getReturnUrl(), data, returnUimClass, returnInput);
		// Null because the entered module has already sent the response.
		return null;
	}

	/**
	 * Return to the module that jumped forward to this one. If none did, exit with "jump" and
	 * no menu option or module, which returns to the main menu.
	 */
	public UimResult jumpBack(HttpServletRequest req, HttpServletResponse res) throws EvnoriaException, ServletException, IOException {
		UimDataStoredInSession data = getDataStoredInSession(req);
		UimDataStoredInSession caller = data.getCaller();
		if (caller == null) {
			exitModule(req, res, "jump", new XData("<jump/>"));
			return null;
		}
		ServletUiModule module = newModule(data.getReturnUimClass());
		setIgnoreRequestParameters(req);
		module.initFrom(this);
		UimDataStoredInSession back = caller.getCaller();
		// The caller is entered again with its own input type, parent and return URL, and with its
		// own caller, so a chain of jumps unwinds one step per jumpBack.
		module.enterModule_internal(req, res, caller.getInputType(), data.getReturnInput(), caller.getParent(), caller.getReturnUrl(), back,
				null, null);
		return null;
	}

	private static ServletUiModule newModule(String uimClass) throws UiModuleException {
		try {
			// The class needs a public no-argument constructor.
			Object object = Class.forName(uimClass).newInstance();
			if (!(object instanceof ServletUiModule)) {
				throw new UiModuleException("Class '" + uimClass + "' is not a ServletUiModule");
			}
			return (ServletUiModule) object;
		} catch (ClassNotFoundException e) {
			throw new UiModuleException("Class '" + uimClass + "' could not be found");
		} catch (InstantiationException e) {
			throw new UiModuleException("Class '" + uimClass + "' could not be instantiated: " + e);
		} catch (IllegalAccessException e) {
			throw new UiModuleException("Class '" + uimClass + "' illegal access (check constructor is public): " + e);
		}
	}

	/**
	 * If the request asks to jump to a menu option or module (parameters jumpToMenuOption,
	 * jumpToUim), exit with "jump" to it and return true.
	 */
	public boolean checkRequestForJump(HttpServletRequest req, HttpServletResponse res) throws EvnoriaException, ServletException, IOException {
		String menuOption = UimHelper.getRequestValue(req, PARAMETER_JUMP_TO_MENU_OPTION);
		String uim = UimHelper.getRequestValue(req, PARAMETER_JUMP_TO_UIM);
		// Missing and empty parameters count the same; with both set, both go in the jump and the
		// parent module decides.
		if ((menuOption == null || menuOption.equals("")) && (uim == null || uim.equals(""))) {
			return false;
		}
		String xml = "<jump>\n"
				+ "  <menuOption>" + XData.xmlFmt(menuOption == null ? "" : menuOption) + "</menuOption>\n"
				+ "  <uim>" + XData.xmlFmt(uim == null ? "" : uim) + "</uim>\n"
				+ "</jump>\n";
		exitModule(req, res, "jump", new XData(xml));
		return true;
	}

	/**
	 * As checkRequestForJump: true if a link on the page (to a menu option or module) was
	 * selected, and the jump has been done.
	 */
	public boolean checkIfLinkSelected(HttpServletRequest req, HttpServletResponse res) throws EvnoriaException, ServletException, IOException {
		return checkRequestForJump(req, res);
	}

	/**
	 * Report an exception: logged, kept in the session for the error page, and the user is sent
	 * to the error page (unless a response has already been sent).
	 */
	public UimResult handleException(HttpServletRequest req, HttpServletResponse res, Exception e) throws ServletException, IOException {
		handleException(this, req, res, e, getApplicationUrls().getErrorUrl(req, res));
		return null;
	}

	/**
	 * The label of the module, from its definition (the class name if it has none).
	 */
	public String getLabel(HttpServletRequest req, HttpServletResponse res, UimHelper uh) throws EvnoriaException {
		DDUiModule definition = findDefinition();
		return (definition == null) ? getClass().getSimpleName() : definition.getLabel(uh.getLang());
	}

	public String getShortLabel(HttpServletRequest req, HttpServletResponse res, UimHelper uh) throws EvnoriaException {
		return getLabel(req, res, uh);
	}

	/**
	 * The panels (and other items) the module uses, or null if it registers none.
	 */
	public UimRegister getRegisteredItems() {
		// With null, validateUIM checks nothing and returns 0.
		return null;
	}

	/**
	 * Checks the panels the module registers against its definition in the data dictionary
	 * (uim.&lt;class&gt;.xml). Returns a negative number if a registered panel is not defined
	 * there, otherwise 0.
	 */
	public int validateUIM() {
		UimRegister register = getRegisteredItems();
		if (register == null) {
			return 0;
		}
		String className = getClass().getName();
		int rv = 0;
		try {
			DDUiModule definition = NorbeLio.findUiModule(className);
			for (RPanel panel : register.getRegisteredPanels()) {
				// Without a definition, every registered panel is reported; all missing panels are
				// logged, not only the first.
				if (definition == null || definition.findPanel(panel.getName()) == null) {
					logger.error("UI module " + className + ": panel '" + panel.getName() + "' is not defined in the data dictionary");
					rv = -1;
				}
			}
		} catch (RepositoryException e) {
			logger.error("UI module " + className + ": cannot read its definition: " + e);
			rv = -1;
		}
		return rv;
	}

	/*
	 * Input and URLs
	 */

	/**
	 * The input the module was entered with.
	 */
	public XData getInputData(HttpServletRequest req) throws UiModuleException {
		return getDataStoredInSession(req).getInput();
	}

	public void replaceInputData(HttpServletRequest req, XData input) throws UiModuleException {
		getDataStoredInSession(req).setInput(input);
	}

	/**
	 * For a JSP: the class of the module that forwarded to it.
	 */
	public static String jspUimClassname(HttpServletRequest req) {
		return (String) req.getAttribute(REQUEST_VARIABLE_UIM_CLASS);
	}

	/**
	 * The URL of the module's servlet, ready to have ?param= appended.
	 */
	public String servletUrl(HttpServletRequest req, HttpServletResponse res) {
		return req.getContextPath() + "/servlet/" + getClass().getName();
	}

	/**
	 * The application's context root URL, ending with "/".
	 */
	public String contextRoot(HttpServletRequest req, HttpServletResponse res) {
		return req.getContextPath() + "/";
	}

	/**
	 * "http[s]://host[:port]" of the request.
	 */
	public static String serverUrl(HttpServletRequest req, HttpServletResponse res) {
		String scheme = req.getScheme();
		int port = req.getServerPort();
		boolean defaultPort = (scheme.equals("http") && port == 80) || (scheme.equals("https") && port == 443);
		return scheme + "://" + req.getServerName() + (defaultPort ? "" : ":" + port);
	}

	/**
	 * The page to use in place of url for the module class (null for any module), as configured
	 * in the UI configuration; url itself when none is configured.
	 */
	public static String getAlternateUrl(XpcSecurity security, String uimClass, String url) throws UiConfigException {
		return UiConfigInternal.getAlternateUrl(uimClass, url);
	}

	/**
	 * The page to use in place of url for this module.
	 */
	public String getAlternateUrl(HttpServletRequest req, HttpServletResponse res, String url) throws UiConfigException {
		XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, getApplicationUrls().getUserType());
		return getAlternateUrl(security, getClass().getName(), url);
	}

	/**
	 * The path (from the context root) of a JSP, or its alternate for the module class.
	 */
	public static String getUrl(HttpServletRequest req, HttpServletResponse res, String uimClass, String jsp) throws UiConfigException {
		// "a.jsp" and "/a.jsp" give the same path.
		String url = jsp.startsWith("/") ? jsp : "/" + jsp;
		XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, TtConfig.USER_TYPE);
		return getAlternateUrl(security, uimClass, url);
	}

	/*
	 * XPC
	 */

	/**
	 * Runs an XPC request under the session's application login, and checks the root of the
	 * reply is one of expectedRoots (semicolon separated).
	 */
	public static XData staticXpc(HttpServletRequest req, HttpServletResponse res, XData input, String expectedRoots) throws EvnoriaException {
		XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, TtConfig.USER_TYPE);
		if (security == null) {
			throw new UiModuleException("No login in this session for " + TtConfig.USER_TYPE);
		}
		return new Xpc(security).op(input, expectedRoots);
	}

	/**
	 * Append text to the XPC request sent by the next xpc(req, res, expectedRoots, storeAs).
	 */
	public void xpcInput(String text) {
		// The buffer belongs to the thread, not the module, and text keeps adding up until xpc
		// sends it or the request ends.
		StringBuffer buf = xpcInputBuffer.get();
		if (buf == null) {
			buf = new StringBuffer();
			xpcInputBuffer.set(buf);
		}
		buf.append(text);
	}

	/**
	 * Send the XPC request built with xpcInput (and start a new one).
	 */
	public XData xpc(HttpServletRequest req, HttpServletResponse res, String expectedRoots, String storeAs) throws EvnoriaException {
		StringBuffer buf = xpcInputBuffer.get();
		// Removed before sending, so a failing request does not leave its text behind; with
		// nothing appended, an empty XData is sent.
		xpcInputBuffer.remove();
		return xpc(req, res, new XData(buf == null ? "" : buf.toString()), expectedRoots, storeAs);
	}

	/*
	 * Definition builders
	 */

	/**
	 * The column heading of an entity's attribute, in the language given.
	 */
	public static String getEntityColumnHeading(AltLang lang, DDEntity entity, String attributeName) throws EvnoriaException {
		DDAttribute attribute = entity.findAttribute(attributeName);
		if (attribute == null) {
			throw new UiModuleException("Entity " + entity.getNewId() + " has no attribute " + attributeName);
		}
		return attribute.g_ColumnHeading(lang);
	}

	/**
	 * Add the definition of the field for an attribute to fd, for a field mode (900-905, see
	 * FieldMode): the field is named fieldName, its value is sent to XPC as saveAs (the
	 * attribute's name if null), it has the attribute's field type or else fieldType (see
	 * XmlSectionDefinition.startField), and its value is read from the XML xdata (if not null)
	 * at /*&#47;*&#47;&lt;attribute&gt;. In display mode (905) the field is a label. A linked
	 * field is drawn as JspHelper.getType maps it: preload type L a drop-down of the linked
	 * entity's records, l a search-popup field (type linkEntity, entity the linked entity).
	 * languageMode 502 asks for the heading in the session's language.
	 */
	public static void fieldDefinition(HttpServletRequest req, HttpServletResponse res, String fieldName, DDEntity entity, DDAttribute attribute,
			XmlSectionDefinition fd, int mode, String saveAs, int fieldType, String xdata, int languageMode) throws EvnoriaException {
		String name = attribute.getName();
		AltLang lang = new AltLang(req, res, TtConfig.USER_TYPE);
		// 502 uses the session's language; any other value uses the heading without a language.
		String heading = (languageMode == 502) ? attribute.g_Heading(lang) : attribute.g_Heading();
		String type = XmlSectionDefinition.fieldTypeName(fieldType);
		String options = "";
		String entityName = entity.getNewId();
		String preloadType = attribute.g_PreloadType();
		DDEntity linkEntity = attribute.findLinkedEntity(true);
		// Preload type letters are case-sensitive: L and l give different fields, and L or l with
		// no linked entity gives no options.
		if (preloadType.equals("L") && linkEntity != null) {
			options = "  <linkEntity>" + XData.xmlFmt(linkEntity.getName()) + "</linkEntity>\n";
		} else if (preloadType.equals("l") && linkEntity != null) {
			type = "linkEntity";
			entityName = linkEntity.getName();
		} else if (preloadType.equals("A")) {
			options = preloadOptionsFromAllowableValues(req, res, attribute);
		} else if (preloadType.equals("D")) {
			options = preloadOptionsFromDatabase(req, res, attribute.g_PreloadEntity(), attribute.g_PreloadValueAttrib(),
					attribute.g_PreloadDescAttrib());
		}
		// Any options make the field a drop-down; L also gets here, since its linkEntity element
		// counts as options.
		if (!options.equals("")) {
			type = "select";
		}
		String visibility = attribute.g_InitialVisibility();
		if (visibility.equals("I") || visibility.equals("N")) {
			type = "hidden";
		} else if (mode == FieldMode.DISPLAY.getOldMode() || mode == FieldMode.LIST.getOldMode()) {
			type = "label";
		}
		StringBuffer buf = new StringBuffer();
		buf.append(" <field>\n");
		buf.append("  <name>" + XData.xmlFmt(fieldName) + "</name>\n");
		buf.append("  <type>" + XData.xmlFmt(type) + "</type>\n");
		buf.append("  <saveAs>" + XData.xmlFmt(saveAs == null ? name : saveAs) + "</saveAs>\n");
		buf.append("  <attribute>" + XData.xmlFmt(name) + "</attribute>\n");
		buf.append("  <entity>" + XData.xmlFmt(entityName) + "</entity>\n");
		buf.append("  <heading>" + XData.xmlFmt(heading) + "</heading>\n");
		buf.append("  <label>" + XData.xmlFmt(heading) + "</label>\n");
		buf.append("  <mode>" + getFieldModeDescription(mode) + "</mode>\n");
		// The mode name is written twice, e.g. <mode>display</mode> and <displayMode/>.
		buf.append("  <" + getFieldModeDescription(mode) + "Mode/>\n");
		buf.append("  <required>" + (attribute.g_Required() ? "Y" : "N") + "</required>\n");
		buf.append("  <fieldType>" + XData.xmlFmt(attribute.g_FieldType()) + "</fieldType>\n");
		buf.append("  <length>" + attribute.g_ColumnLength() + "</length>\n");
		buf.append("  <fieldLength>" + attribute.g_FieldLength() + "</fieldLength>\n");
		if (xdata != null) {
			buf.append("  <xdata>" + XData.xmlFmt(xdata) + "</xdata>\n");
			// The value is read from the attribute's element under each child of the root.
			buf.append("  <xpath>/*/*/" + XData.xmlFmt(name) + "</xpath>\n");
		}
		buf.append(options);
		buf.append(" </field>\n");
		fd.appendSectionXml(buf.toString());
	}

	/**
	 * The definition of a section showing one record of an entity, for a field mode (900
	 * search: the searchable attributes; 902 edit, 903 add, 905 display: all of them), its
	 * values read from the XML var, with the buttons.
	 */
	public XData entityFieldDefinition(HttpServletRequest req, HttpServletResponse res, DDEntity entity, String heading, String var,
			ButtonList buttons, int mode, XData input, int languageMode) throws EvnoriaException {
		XmlSectionDefinition fd = new XmlSectionDefinition();
		if (heading != null && !heading.equals("")) {
			fd.appendSectionXml(" <heading>" + XData.xmlFmt(heading) + "</heading>\n");
		}
		Enumeration<DDAttribute> attributes = entity.getAttributes();
		while (attributes.hasMoreElements()) {
			DDAttribute attribute = attributes.nextElement();
			// Search sections show only searchable attributes; other modes show all of them.
			if (mode == FieldMode.SEARCH.getOldMode() && !attribute.g_IsSearchable()) {
				continue;
			}
			// The attribute's name is the field name, and 3 is the field type used when the
			// attribute has none.
			fieldDefinition(req, res, attribute.getName(), entity, attribute, fd, mode, null, 3, var, languageMode);
		}
		if (buttons != null) {
			fd.appendSectionXml(buttons.getFieldXml());
		}
		return fd.getDefinition();
	}

	/**
	 * The definition of a section listing records of an entity (from the XML dataVar): a table
	 * "row" with a column for each attribute in the entity's search list, and the buttons on
	 * each row; its sortKey (none yet) is set by NorbelioTableUIM's sortColumn.
	 */
	public XData listFieldDefinition(HttpServletRequest req, HttpServletResponse res, DDEntity entity, String heading, String dataVar,
			ButtonList buttons, boolean selectableRow) throws EvnoriaException {
		AltLang lang = new AltLang(req, res, TtConfig.USER_TYPE);
		StringBuffer buf = new StringBuffer();
		buf.append(" <field>\n");
		buf.append("  <type>table</type>\n");
		buf.append("  <name>row</name>\n");
		buf.append("  <heading>" + XData.xmlFmt(heading == null ? "" : heading) + "</heading>\n");
		buf.append("  <tableData>" + XData.xmlFmt(dataVar) + "</tableData>\n");
		buf.append("  <rowData>/*/" + XData.xmlFmt(entity.getName()) + "</rowData>\n");
		buf.append("  <selectableRow>" + (selectableRow ? "Y" : "N") + "</selectableRow>\n");
		// No sort column yet; NorbelioTableUIM fills it in.
		buf.append("  <sortKey><column/><isAscending>Y</isAscending><isNumber>N</isNumber></sortKey>\n");
		Enumeration<DDAttribute> attributes = entity.getAttributes();
		while (attributes.hasMoreElements()) {
			DDAttribute attribute = attributes.nextElement();
			// Only attributes in the entity's search list get a column.
			if (!attribute.g_InSearchList()) {
				continue;
			}
			String name = attribute.getName();
			buf.append("  <column>\n");
			buf.append("   <name>" + XData.xmlFmt(name) + "</name>\n");
			buf.append("   <heading>" + XData.xmlFmt(attribute.g_ColumnHeading(lang)) + "</heading>\n");
			buf.append("   <type>label</type>\n");
			buf.append("   <value>" + XData.xmlFmt(name) + "</value>\n");
			buf.append("  </column>\n");
		}
		if (buttons != null) {
			buf.append(buttons.getColumnXml());
		}
		buf.append(" </field>\n");
		return new XData("<definition>\n" + buf + "</definition>\n");
	}

	public XData listFieldDefinition(HttpServletRequest req, HttpServletResponse res, DDEntity entity, String heading, String dataVar,
			ButtonList buttons) throws EvnoriaException {
		return listFieldDefinition(req, res, entity, heading, dataVar, buttons, false);
	}

	/**
	 * &lt;option&gt; elements (value, description) read from a database entity ("phinza" table):
	 * valueAttrib and descAttrib of all its records.
	 */
	public static String preloadOptionsFromDatabase(HttpServletRequest req, HttpServletResponse res, String entityName, String valueAttrib,
			String descAttrib) throws EvnoriaException {
		// Only table entities of scope "phinza" can be preload sources.
		DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, entityName);
		if (entity == null) {
			throw new UiModuleException("Unknown preload entity " + entityName);
		}
		return preloadOptions(req, res, entity, valueAttrib, descAttrib);
	}

	/**
	 * &lt;option&gt; elements from the records of a linked entity: its unique key and
	 * description attribute.
	 */
	public static String preloadOptionsFromLinkEntity(HttpServletRequest req, HttpServletResponse res, DDEntity entity) throws EvnoriaException {
		DDAttribute key = entity.findUniqueKey();
		// The key is shown as the description when the entity has no description attribute;
		// otherwise the first one found is used.
		String desc = key.getName();
		Enumeration<DDAttribute> attributes = entity.getAttributes();
		while (attributes.hasMoreElements()) {
			DDAttribute attribute = attributes.nextElement();
			if (attribute.g_IsDescription()) {
				desc = attribute.getName();
				break;
			}
		}
		return preloadOptions(req, res, entity, key.getName(), desc);
	}

	private static String preloadOptions(HttpServletRequest req, HttpServletResponse res, DDEntity entity, String valueAttrib, String descAttrib)
			throws EvnoriaException {
		String name = entity.getNewId();
		// A notfound reply is accepted rather than raising.
		XData output = staticXpc(req, res, new XData("<xpc><" + name + " method=\"select\"/></xpc>"), "select;notfound");
		StringBuffer buf = new StringBuffer();
		XNodes rows = output.getNodes("/*/*");
		while (rows.next()) {
			buf.append("  <option><value>" + XData.xmlFmt(rows.getText(valueAttrib)) + "</value><description>"
					+ XData.xmlFmt(rows.getText(descAttrib)) + "</description></option>\n");
		}
		return buf.toString();
	}

	/**
	 * &lt;option&gt; elements from an attribute's allowable values.
	 */
	public static String preloadOptionsFromAllowableValues(HttpServletRequest req, HttpServletResponse res, DDAttribute attribute)
			throws EvnoriaException {
		StringBuffer buf = new StringBuffer();
		Enumeration<DDAllowableValue> values = attribute.getAllowableValues(false);
		while (values.hasMoreElements()) {
			DDAllowableValue value = values.nextElement();
			buf.append("  <option><value>" + XData.xmlFmt(value.getValue()) + "</value><description>"
					+ XData.xmlFmt(value.getDescription()) + "</description></option>\n");
		}
		return buf.toString();
	}

	/**
	 * The XPC elements selecting the records of a module input's &lt;filter&gt; (filter is the
	 * whole input): each child of the filter that is an attribute of the entity.
	 */
	public String filterXmlForXpc(HttpServletRequest req, HttpServletResponse res, DDEntity entity, XData filter) throws EvnoriaException {
		if (filter == null) {
			return "";
		}
		StringBuffer buf = new StringBuffer();
		XNodes nodes = filter.getNodes("/*/filter/*");
		while (nodes.next()) {
			String name = nodes.getCurrentNode().getNodeName();
			// Filter children that are not attributes of the entity are dropped; the rest keep
			// their element names.
			if (entity.findAttribute(name) != null) {
				buf.append("    <" + name + ">" + XData.xmlFmt(nodes.getText(".")) + "</" + name + ">\n");
			}
		}
		return buf.toString();
	}

	/**
	 * The filter's &lt;where&gt; element, passed on to XPC as it is ("" if none).
	 */
	public String whereClauseXmlForXpc(HttpServletRequest req, HttpServletResponse res, XData filter) throws EvnoriaException {
		if (filter == null) {
			return "";
		}
		String where = filter.getText("/*/where");
		// The where text is escaped and sent as element text.
		return where.equals("") ? "" : "    <where>" + XData.xmlFmt(where) + "</where>\n";
	}

	/*
	 * Static HTML helpers
	 */

	/**
	 * Escapes text for HTML element content.
	 */
	public static String htmlString(String text) {
		return XData.htmlString(text);
	}

	/**
	 * Escapes text for a quoted HTML attribute value.
	 */
	public static String quotedString(String text) {
		return XData.quotedString(text);
	}

	/**
	 * Escapes text for the content of a TEXTAREA.
	 */
	public static String textareaString(String text) {
		return XData.textareaString(text);
	}

	public static String visibleStyle() {
		return "display:inline;";
	}

	public static String hiddenStyle() {
		return "display:none;";
	}

	/**
	 * An IMG tag for an image of the application (images/&lt;img&gt;.gif under the session's
	 * images path, or the context root); of type 102, img is the image's whole address.
	 */
	public static String jspImage(HttpServletRequest req, HttpServletResponse res, String img, int type, String id, int width, int height,
			String style, String extra) {
		String path = XpcSecurity.getString(req, res, TtConfig.USER_TYPE, "imagesPath");
		if (path == null || path.equals("")) {
			path = req.getContextPath() + "/images/";
		}
		StringBuffer buf = new StringBuffer();
		// Type 102 uses img as given; otherwise the path is joined straight onto the name, so
		// imagesPath must end with "/", e.g. "icons/" and "save" give "icons/save.gif".
		buf.append("<IMG src=\"" + quotedString(type == 102 ? img : path + img + ".gif") + "\" border=\"0\"");
		if (id != null) {
			buf.append(" id=\"" + quotedString(id) + "\" name=\"" + quotedString(id) + "\"");
		}
		// A width or height of 0 or less is left out.
		if (width > 0) {
			buf.append(" width=\"" + width + "\"");
		}
		if (height > 0) {
			buf.append(" height=\"" + height + "\"");
		}
		if (style != null) {
			buf.append(" style=\"" + quotedString(style) + "\"");
		}
		if (extra != null) {
			// extra is added as it is, unescaped, so it must already be valid attribute markup.
			buf.append(" " + extra);
		}
		buf.append(">");
		return buf.toString();
	}

	/**
	 * For a JSP: XML stored by a module (see UimDataStoredInSession.getXml).
	 */
	public static XData jspGetXData(PageContext pageContext, String module, String xmlName, int actionIfNotFound) throws UiModuleException {
		HttpSession session = pageContext.getSession();
		return UimDataStoredInSession.findUimDataStoredInSession(session, module, 0).getXml(xmlName, actionIfNotFound);
	}

	/**
	 * The name of a field mode (FieldMode.getOldMode()).
	 */
	public static String getFieldModeDescription(int mode) {
		for (FieldMode fieldMode : FieldMode.values()) {
			if (fieldMode.getOldMode() == mode) {
				return fieldMode.name().toLowerCase();
			}
		}
		// A mode with no FieldMode gives e.g. "unknown (7)".
		return "unknown (" + mode + ")";
	}

	/*
	 * Debug
	 */

	public void setDebugLevel(int level) {
		debugLevel = level;
	}

	/**
	 * Keep the debug level for the pages (session attribute "debugLevel").
	 */
	public void setDebugLevel(HttpServletRequest req, String level) {
		// A session attribute for the pages, separate from this instance's debugLevel field.
		req.getSession().setAttribute("debugLevel", level);
	}

	public int getClientDebugLevel() {
		return debugLevel;
	}

	public int getServerDebugLevel() {
		return debugLevel;
	}

	/**
	 * Log the request's parameters, for debugging.
	 */
	public static void ServletDebugMessages(HttpServletRequest req, HttpServletResponse res, String name) {
		// Returns before reading parameters unless debug logging is on.
		if (!logger.isDebugEnabled()) {
			return;
		}
		StringBuffer buf = new StringBuffer(name + ": " + req.getMethod() + " " + req.getRequestURI());
		Enumeration<String> names = req.getParameterNames();
		while (names.hasMoreElements()) {
			String parameter = names.nextElement();
			buf.append("\n  " + parameter + "=" + req.getParameter(parameter));
		}
		logger.debug(buf.toString());
	}
}
