package norbelio.workbench;

import com.evnoria.EvnoriaException;
import com.evnoria.ui.UiModule;
import com.evnoria.ui.UimHelper;
import com.evnoria.xpc.XpcException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

import java.util.Base64;

import norbelio.repository.DDFsaUser;
import norbelio.repository.RepositoryException;
import norbelio.repository.NorbeLio;

/**
 *
 *
 * A tab represents a view of a page within the FSA. When a tab is running, it might jump to an
 * ordinary content page, and will retain values that should persist between the various actions
 * performed by a user within that page.
 * </p><p>
 * Some standard session variables are used to organise things like the currently selected menu
 * items, and this object provides a useful way of providing these values in one easy place.
 * </p><p>
 * The open tabs are also saved in cookies, so they can be recreated when no session exists.
 *
 *
 */
public class FsaTab {
	private static final long serialVersionUID = -7062513494026960896L;
	private static final String SESSION_VARIABLE = "FsaTabs";
	private static final String SESSION_CURRENT_TAB_ID = "FsaTabCurrentTabId";

	public static final String LABEL_VARIABLE = "label";
	public static final String ICON1_VARIABLE = "icon1";
	public static final String ICON2_VARIABLE = "icon2";
	public static final String RECREATE_VARIABLE = "recreateParams";
	
	
	private static long nextId = 0;

	private String uim;
	private String id;
	private Hashtable<String, Object> values = new Hashtable<String, Object> ();

	
	// Prefix of the cookies used to save the open tabs.
	private static final String TAB_COOKIE_PREFIX = "NORBELIO-TAB-";
	

	/**
	 * <p>
	 * This constructor MUST BE CALLED BY AN FSA SERVLET, when first accessed by the user.
	 * </p><p>
	 * This method creates a new FsaTab object for the specified tab, and registers
	 * it with the session.
	 * </p>
	 *
	 * @param req
	 * @param servlet The servlet whose class name is used as the uim.
	 * @param label The label that the tab will have when it is visible in the FSA browser.
	 * @param icon1
	 * @param icon2
	 */
	public FsaTab(HttpServletRequest req, HttpServletResponse res, HttpServlet servlet, String label, String icon1, String icon2) {
		
		initialise(req, res, servlet.getClass().getName(), label, icon1, icon2);
		
	}
	
	public FsaTab(HttpServletRequest req, HttpServletResponse res, String uim, String label, String icon1, String icon2) {
		
		initialise(req, res, uim, label, icon1, icon2);
		
	}

	private void initialise(HttpServletRequest req, HttpServletResponse res, String uim, String label, String icon1, String icon2) {

		// Save the tab name
		this.uim = uim;
		
		// Generate a unique id for this tab
		this.id = "tab" + nextId++;
		
		// Set the label, icons etc
		setValue(LABEL_VARIABLE, label);
		setValue(ICON1_VARIABLE, icon1);
		setValue(ICON2_VARIABLE, icon2);
		
		// Register it with the session
		getList(req, res).add(this);		
	}
	
	
	
	/**
	 * This special method sets the id of the next tab, allowing tabs to recreated in an orderly fashion.
	 * It is used when tabs are recreated from cookies, and is not intended for general use.
	 * @param id
	 * @throws EvnoriaException 
	 */
	private static void setNextTabId(long id) throws EvnoriaException {
		if(id < nextId) {
			throw new EvnoriaException("FsaTab.setNextId(): Cannot set id to before current value");
		}
		nextId = id;
	}
	
	public static Enumeration<FsaTab> jspGetTabs(PageContext pageContext) {
		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse) pageContext.getResponse();
		return getList(req, res).elements();
	}	

	/**
	 * Return an enumeration of the tab objects.
	 *
	 * @param req
	 * @return An Enumeration<FsaTabs> object.
	 */
	public static Enumeration<FsaTab> getTabs(HttpServletRequest req, HttpServletResponse res) {
		return getList(req, res).elements();
	}

	/**
	 * Get the current list of tabs.
	 *
	 *
	 * @param req The request object.
	 * @return The list of tabs
	 */
	@SuppressWarnings("unchecked")
	private static Vector<FsaTab> getList(HttpServletRequest req, HttpServletResponse res) {
		HttpSession session = req.getSession(true);

		// Have any tabs been created yet?
		@SuppressWarnings("rawtypes")
		Vector tabs = (Vector) session.getAttribute(SESSION_VARIABLE);
		if(tabs == null) {
			tabs = new Vector<FsaTab>();
			session.setAttribute(SESSION_VARIABLE, tabs);
		}

		return tabs;
	}

	/**
	 * Remove all tabs.
	 * 
	 * @param req
	 * @param res
	 * @param exceptionTabId Do not remove this tab
	 */
	@SuppressWarnings("unchecked")
	private static void removeAllTabs(HttpServletRequest req, HttpServletResponse res, String exceptionTabId) {
		HttpSession session = req.getSession(true);

		// Have any tabs been created yet?
		@SuppressWarnings("rawtypes")
		Vector tabs = (Vector) session.getAttribute(SESSION_VARIABLE);
		if(tabs == null) {
			
			// There are no tabs - nothing to do
			return;
		}
		
		if(exceptionTabId != null && exceptionTabId.trim().equals("")) {
			exceptionTabId = null;
		}
			
		// Remove all tabs except the menu tab
		for(int i = 0; i < tabs.size(); ) {
			FsaTab tab = (FsaTab) tabs.elementAt(i);
			String label = tab.getString(FsaTab.LABEL_VARIABLE);
			if(label.equals("FSA Menu")) {
				// If there is a menu tab, leave it
				i++;
				continue;
			}
			
			// If there is an exemption tab, leave it.
			if(exceptionTabId != null && tab.getId().equals(exceptionTabId)) {
				i++;
				continue;
			}
			
			// This tab will be deleted
			tabs.remove(tab);
		}
	}


	/**
	 * Return the tab with the specified id.
	 *
	 * @param id The tab id.
	 * @return The tab or null if not found.
	 */
	public static FsaTab getTab(HttpServletRequest req, HttpServletResponse res, String id) {
		Enumeration<FsaTab> tabEnum = getList(req, res).elements();
		while(tabEnum.hasMoreElements()) {
			FsaTab tab = tabEnum.nextElement();
			if(tab.id.equals(id) ) {
				return tab;
			}
		}
		return null;
	}

	/**
	 * Get the tab for this servlet. This is typically called by an fsa servlet to access the tab it is running in.
	 *
	 * @param req The request object.
	 * @param uim The name of the uim, ie the classname of the servlet.
	 * @param label The label of the tab, or null to match any label.
	 * @return The matching tab, or null if there is none.
	 * @throws ServletException
	 * @throws IOException
	 */
	public static FsaTab getTabForServlet(HttpServletRequest req, HttpServletResponse res, String uim, String label) throws ServletException, IOException {

		checkForAutomaticSignin(req, res);

		// If we already have a tab for this servlet, just return it.
		Enumeration<FsaTab> tabEnum = getList(req, res).elements();
		while(tabEnum.hasMoreElements()) {
			FsaTab tab = tabEnum.nextElement();

			if(!tab.uim.equals(uim)) {
				continue;
			}
			if(label == null) {
				return tab;
			}
			String tabLabel = tab.getString(LABEL_VARIABLE);
			if(tabLabel.equals(label)) {
				return tab;
			}
		}
		
		return null;
	}


	public static FsaTab setCurrentTab(HttpServletRequest req, HttpServletResponse res, String id) {
		Enumeration<FsaTab> tabEnum = getList(req, res).elements();
		while(tabEnum.hasMoreElements()) {
			FsaTab tab = tabEnum.nextElement();
			if(tab.id.equals(id) ) {
				req.getSession(true).setAttribute(SESSION_CURRENT_TAB_ID, id);
				return tab;
			}
		}
		return null;
		
	}
	
	/**
	 * Return the current tab
	 * @param pageContext
	 * @return The current tab, or null if not found.
	 */
	public static FsaTab jspGetCurrentTab(PageContext pageContext) {
		
		// Get the current tab id
		String id = (String) pageContext.getSession().getAttribute(SESSION_CURRENT_TAB_ID);
	
		// Get the matching tab
		Enumeration<FsaTab> tabEnum = jspGetTabs(pageContext);
		while(tabEnum.hasMoreElements()) {
			FsaTab tab = tabEnum.nextElement();
			if(tab.id.equals(id) ) {
				return tab;
			}
		}
		return null;
	}

	
	
	/**
	 * Get the current tab, in other words get the tab for this servlet, however this is based on the
	 * tab id provided by the request, not the class name of the servlet, as it is not known here.
	 * Note, this is  not the normal way for a normal UIM to get the tab, it is only for special
	 * cases, such as a servlet that be pointed to multiple tabs.
	 *
	 * @param req The request object.
	 * @return The tab BASED ON THE tabId PARAMETER ON THE REQUEST object. Note that this may be null.
	 * @throws ServletException 
	 * @throws IOException 
	 */
	public static FsaTab getTabForServlet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

		checkForAutomaticSignin(req, res);

		// Get the tabId
		String id = UimHelper.getRequestValue(req, REQUEST_ID);
		String overRideTabId = (String) req.getAttribute("OVERRIDE_AND_USE_THIS_TAB_ID");
		if(overRideTabId != null) {
			id = overRideTabId;
		}
				
		// Make the requested tab the current one.
		// If it does not exist, go to the menu.
		FsaTab tab = setCurrentTab(req, res, id);
		if(tab == null) {
			// Oops - the correct tab isn't available.
			FsaMenuServlet.gotoMenu(req, res);
			return null;
		}

		if(checkSignedin(req, res, tab.getId()) == true) {
			return null;
		}

		// If a request to close this tab was generated, do so
		if(UimHelper.getRequestValue(req, "closeTab") != null
				|| UimHelper.getRequestValue(req, "closeErrorTab") != null) {

			// Remove this tab, and jump to the new or menu page
			deleteTab(req, res, id);
			String closeTabNewTabId = UimHelper.getRequestValue(req, "closeTabNewTabId");
			if(closeTabNewTabId == null || closeTabNewTabId.equals("") || closeTabNewTabId.equals(id)) {
				FsaMenuServlet.gotoMenu(req, res);
				return null;
			}
			
			FsaTab newTab = getTab(req, res, closeTabNewTabId);
			if(newTab == null) {
				FsaMenuServlet.gotoMenu(req, res);
				return null;
			}
			String url = "/servlet/" + newTab.getUim();
			req.setAttribute("OVERRIDE_AND_USE_THIS_TAB_ID", closeTabNewTabId);
			UiModule.setIgnoreRequestParameters(req);
			RequestDispatcher requestDispatcher = req.getRequestDispatcher(url);
			if (requestDispatcher == null) {
				throw new ServletException("FsaTab: internal error: cannot get dispatcher for " + url);
			}
			requestDispatcher.forward(req, res);
			return null;
		}
		return tab;
	}

	/**
	 * Get the tab for the FSA menu. If there is no such tab, create one.
	 * @throws IOException
	 * @throws ServletException
	 */
	protected static FsaTab getMenuTab(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		String label = "FSA Menu";
		FsaTab tab = FsaTab.getTabForServlet(req, res, FsaMenuServlet.class.getName(), label);
		if(tab == null) {
			tab = new FsaTab(req, res, FsaMenuServlet.class.getName(),
					label,
					"workbench2/menu_items1.gif", "workbench2/menu_items2.gif");
			setCurrentTab(req, res, tab.getId());
		}
		return tab;
	}

	/**
	 * Delete the tab with the specified id from the system.
	 *
	 * @param id
	 * @return true if the tab was deleted.
	 */
	public static boolean deleteTab(HttpServletRequest req, HttpServletResponse res, String id) {
		Vector<FsaTab> tabs = getList(req, res);
		Enumeration<FsaTab> tabEnum = tabs.elements();
		while(tabEnum.hasMoreElements()) {
			FsaTab tab = tabEnum.nextElement();
			if(tab.id.equals(id) ) {
				String label = tab.getString(LABEL_VARIABLE);
				if(label.equals("FSA Menu")) {
					// Don't delete the menu tab
					return false;
				}
				tabs.remove(tab);
				return true;
			}
		}
		return false;
	}

	public String getId() {
		return id;
	}
	
	public String getUim() {
		return uim;
	}

	public void setValue(String name, Object value) {
		if(value == null) {
			if(!name.equals("FSA Menu")) {
				values.remove(name);
			}
		} else {
			values.put(name, value);
		}
	}
	
	public void setValue(String name, int value) {
		setValue(name, Integer.toString(value));
	}

	public void removeValue(String name) {
		if(!name.equals("FSA Menu")) {
			values.remove(name);
		}
	}

	public Object getValue(String name) {
		return values.get(name);
	}

	public String getString(String name) {
		Object val = values.get(name);
		if(val == null) {
			return null;
		}
		if(val instanceof String) {
			return (String) val;
		}
		System.err.println(getClass().getName() + ".getString(): Non String value for variable '" + name + "'");
		return "?";
	}




	/**
	 * Save the open tabs in cookies, make this tab the current one, and jump to the content page.
	 * <p>
	 * If a look and feel is set, the menu settings are stored in this tab. A full pathname is
	 * forwarded to directly, while a filename only is shown inside the skin of the "style1" look
	 * and feel. Without a look and feel, a filename only is assumed to be in /norbelio/workbench/.
	 * </p>
	 * @param req
	 * @param jspName
	 * @param mainMenu
	 * @param subMenuList
	 * @param subMenu
	 * @param showFilter
	 * @param surroundContentWithForm
	 * @throws ServletException
	 * @throws IOException
	 */
	public void jumpToContentPage(HttpServletRequest req, HttpServletResponse res,
			String jspName,
			String mainMenu, String subMenuList, String subMenu,
			boolean showFilter, boolean surroundContentWithForm) throws ServletException, IOException {

		int cntTab = 0;

		// Create a cookies for any tabs we need to recreate in the future.
		// We use tab indexes starting at zero: tab0, tab1, etc. The first one after the last real tab
		// is written as a dash.
		Base64.Encoder encoder = Base64.getEncoder();
		Enumeration<?> tabs = FsaTab.getTabs(req, res);
		while(tabs.hasMoreElements()) {
			FsaTab tab = (FsaTab) tabs.nextElement();
			String uim = tab.getUim();

			// Note we don't save the menu tab - it is always recreated
			if(uim.equals(FsaMenuServlet.class.getName())) {
				continue;
			}
			
			String cookieValue = tab.getId()  + ":" + uim + ":" + tab.getRecreateParameters();
			cookieValue = encoder.encodeToString(cookieValue.getBytes());

			Cookie cookie;
			try {
				cookie = new Cookie(tabCookieName(cntTab), cookieValue);
				res.addCookie(cookie);
			} catch(Exception e) {
				cookie = new Cookie(tabCookieName(cntTab), "");
				res.addCookie(cookie);
			}
			cntTab++;
		}
		
		// Mark the end with a single dash
		Cookie cookie = new Cookie(tabCookieName(cntTab), encoder.encodeToString("-".getBytes()));
		res.addCookie(cookie);
		
		
		// Get the look and feel
		String style = null;
		style = NorbeLio.getFsaLookAndFeel();

		// Save the id of this tab as the current one.
		FsaTab.setCurrentTab(req, res, this.id);

		// With a look and feel, store the menu settings in the tab
		if(style != null) {
			setValue("mainMenu", mainMenu);
			setValue("showFilter", showFilter? "Y" : "N");
			setValue("surroundContentWithForm", surroundContentWithForm? "Y" : "N");
			setValue("subMenuList", subMenuList);
			setValue("subMenu", subMenu);
			

			// See if a new content file is being set.
			if(jspName.startsWith("/")) {
				// It is a full pathname
				req.getRequestDispatcher(jspName).forward(req, res);;
				return;
			}

			// A filename only - show it inside the skin
			if(style.equals("style1")) {
				setValue("contentJsp", jspName);
				req.getRequestDispatcher("/norbelio/workbench/" + style + "/skin.jsp").forward(req, res);;
				return;
			}

		} else {

			// All done. Jump to the page for these tabs.
			if(jspName.startsWith("/")) {
				req.getRequestDispatcher(jspName).forward(req, res);
			} else {
				// Assume the file is in the /norbelio/workbench/ directory
				req.getRequestDispatcher("/norbelio/workbench/" + jspName).forward(req, res);	
			}
		}
	}

	private static String tabCookieName(int num) {
		return TAB_COOKIE_PREFIX + num;
	}
	
	
	/**
	 * Set a string used to recreate this tab. This is used in case the server
	 * is restarted, allowing tabs to automatically restart.
	 * @param parameters Any parameters to store in the cookie that can be used to recreate the tab.
	 */
	public void setRecreateParameters(String parameters) {
		setValue(RECREATE_VARIABLE, parameters);
	}
	
	/**
	 * Get the string used to recreate this tab. This is used in case the server
	 * is restarted, allowing tabs to automatically restart.
	 * @return The recreation parameters, or "" if none.
	 */
	private String getRecreateParameters() {
		String val = getString(RECREATE_VARIABLE);
		if(val == null) {
			return "";
		}
		return val;
	}

	/**
	 * The name of the variable used to get the tab in request parameters.
	 */
	public static final String REQUEST_ID = "tabId";


	// Values in the session about logins.
	public static final String SESSION_VARIABLE_DEVELOPER_ID = "fsa.internal.developerId";
	public static final String SESSION_VARIABLE_LOGIN_ERROR = "fsa.internal.errorMsg";
	public static final String SESSION_VARIABLE_TAB_AFTER_LOGIN = "fsa.internal.tabAfterLogin";


	
	/**
	 * Check if the current user is signed into the FSA or not.
	 * If not, the sign-in page is sent to the user, and this
	 * method return true, otherwise false.
	 * 
	 * @param req
	 * @param res
	 * @param tabAfterLogin
	 * @return true if the sign-in page was sent.
	 * @throws ServletException
	 * @throws IOException
	 */
	public static boolean checkSignedin(HttpServletRequest req, HttpServletResponse res, String tabAfterLogin) throws ServletException, IOException {
		HttpSession session = req.getSession();

		// If we're not signed in, send the sign in page.
		if(FsaTab.getDeveloperId(req,  res) == null) {

			// Remove all tabs
			FsaTab.removeAllTabs(req, res, tabAfterLogin);
	
			session.setAttribute(FsaTab.SESSION_VARIABLE_LOGIN_ERROR, "");
			session.setAttribute(FsaTab.SESSION_VARIABLE_TAB_AFTER_LOGIN, tabAfterLogin);

			FsaTab menuTab = FsaTab.getMenuTab(req, res);
			String mainJsp = "/norbelio/workbench/style1/login.jsp";
			menuTab.jumpToContentPage(req, res, mainJsp, "fsa", 
					"Welcome=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=welcome;"
					+ "Architecture=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=architecture;"
					+ "Getting started=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=gettingStarted;"
					+ "Documentation=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=documentation;"
					+ "Contact us=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=contactUs;Copyright=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=copyright;",
					null, false, true);
			return true;
		}
		
		return false;
	}




	/**
	 * Check for any change of project started by a user, and process it.
	 * 
	 * @param req
	 * @param res
	 * @throws RepositoryException
	 * @throws XpcException
	 */
	protected static void checkForChangeOfProject(HttpServletRequest req, HttpServletResponse res) throws RepositoryException, XpcException {
		
		if(UimHelper.getRequestValue(req, "setParcProject") != null) {
			
			// A user has selected a different project. Set this
			// as their current project.
			String parcProject = UimHelper.getRequestValue(req, "parcProject");
			
			NorbeLio.setCurrentParcProject(parcProject);
		}		
	}


	protected static void goToSigninPage(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

		HttpSession session = req.getSession();

		session.setAttribute(FsaTab.SESSION_VARIABLE_LOGIN_ERROR, "");
		session.setAttribute(FsaTab.SESSION_VARIABLE_TAB_AFTER_LOGIN, "");

		FsaTab menuTab = FsaTab.getMenuTab(req, res);
		String mainJsp = "/norbelio/workbench/style1/login.jsp";
		menuTab.jumpToContentPage(req, res, mainJsp, "fsa", 
				"Welcome=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=welcome;"
				+ "Architecture=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=architecture;"
				+ "Getting started=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=gettingStarted;"
				+ "Documentation=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=documentation;"
				+ "Contact us=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=contactUs;Copyright=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=copyright;",
				null, false, true);
	}

	/**
	 * We're not signed in, but a signin request has been received.
	 * Check the password and then set the session info accordingly.
	 * 
	 * @param req
	 * @param res
	 * @throws ServletException
	 * @throws IOException
	 * @throws RepositoryException 
	 */
	protected static void doSignin(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException, RepositoryException {

		String developerId = req.getParameter("developerId");
		String password = req.getParameter("password");

		if(signin(req, res, developerId, password)) {

			// Correct!
			HttpSession session = req.getSession();
			String newTabId = (String) session.getAttribute(SESSION_VARIABLE_TAB_AFTER_LOGIN);
			session.removeAttribute(SESSION_VARIABLE_TAB_AFTER_LOGIN);
			if(newTabId == null || newTabId.equals("")) {
				FsaTab menuTab = FsaTab.getMenuTab(req, res);
				String mainJsp = "/norbelio/workbench/style1/gettingStarted.jsp";
				menuTab.jumpToContentPage(req, res, mainJsp, "fsa", 
						"Welcome=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=welcome;"
					+ "Architecture=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=architecture;"
					+ "Getting started=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=gettingStarted;"
					+ "Documentation=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=documentation;"
					+ "Contact us=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=contactUs;Copyright=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=copyright;",
					"Getting started", false, true);
				return;
			}
			
			
			FsaTab newTab = getTab(req, res, newTabId);
			String url = "/servlet/" + newTab.getUim();
			req.setAttribute("OVERRIDE_AND_USE_THIS_TAB_ID", newTabId);
			UiModule.setIgnoreRequestParameters(req);
			RequestDispatcher requestDispatcher = req.getRequestDispatcher(url);
			if (requestDispatcher == null) {
				throw new ServletException("FsaTab: internal error: cannot get dispatcher for " + url);
			}
			requestDispatcher.forward(req, res);
			return;
		}

		// Incorrect password
		HttpSession session = req.getSession();
		session.setAttribute(FsaTab.SESSION_VARIABLE_LOGIN_ERROR, "Login failed");

		FsaTab menuTab = FsaTab.getMenuTab(req, res);
		String mainJsp = "/norbelio/workbench/style1/login.jsp";
		menuTab.jumpToContentPage(req, res, mainJsp, "fsa", 
				"Welcome=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=welcome;"
				+ "Architecture=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=architecture;"
				+ "Getting started=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=gettingStarted;"
				+ "Documentation=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=documentation;"
				+ "Contact us=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=contactUs;Copyright=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=copyright;",
				null, false, true);
	}

	/**
	 * Check the signin credentials, and if they are correct, set the session
	 * variables and return true.
	 * 
	 * @param req
	 * @param res
	 * @param developerId
	 * @param password
	 * @throws RepositoryException 
	 */
	private static boolean signin(HttpServletRequest req, HttpServletResponse res, String developerId, String password) throws RepositoryException {
		// Get the user
		DDFsaUser user = NorbeLio.findUser(developerId);
		if(user == null) {
			// Invalid id
			return false;
		}
		if(!user.confirmPassword(password)) {
			// Incorrect password
			return false;
		}

		// Save the developer id in the session
		HttpSession session = req.getSession(true);
		session.setAttribute(SESSION_VARIABLE_DEVELOPER_ID, developerId);

		// Add a cookie so when we restart the server, the user's tabs can be recreated (they still sign in again).
		Cookie cookie = new javax.servlet.http.Cookie("NORBELIO-LOGINID", developerId);
		res.addCookie(cookie);

		return true;
	}

	/**
	 * See if the tabs of a developer who signed in before the server was restarted can be recreated.
	 * The login cookie only names the developer; it does not sign them in, so the sign-in page
	 * still asks for the password, then shows the tab that was asked for.
	 * 
	 * @param req
	 * @param res
	 * @throws ServletException
	 * @throws IOException
	 */
	private static void checkForAutomaticSignin(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		HttpSession session = req.getSession(false);
		if(session != null) {
			// A session already exists - nothing to do.
			return;
		}

		// There is no session. This could be after a server restart.
		session = req.getSession();
		System.out.println("No Session - will try to recreate the tabs using values stored in cookies");

		String developerId = null;
		Cookie[] cookies = req.getCookies();
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {
				if(cookies[i].getName().equals("NORBELIO-LOGINID")) {
					developerId = cookies[i].getValue();
					break;
				}
			}
		}
		if(developerId == null) {
			System.out.println("Automatic Norbelio signin not possible");
			return;
		}
		
		// We have a Norbelio developer id. If it is valid, their tabs are recreated; signing in needs the password.
		DDFsaUser user = NorbeLio.findUser(developerId);
		if(user == null) {
			// The developer id is not valid
			System.out.println("Automatic signin failed - invalid user");
			return;
		}
		System.out.println("Automatic Norbelio setup.");
		
		// Get the list of tabs from the cookies, and recreate them
		Base64.Decoder decoder = Base64.getMimeDecoder();
		byte[] decodeBuffer;

		int cntTab = 0;
		while(true) {
			
			// Retrieve the details of the next tab
			String value = null;
			String name = tabCookieName(cntTab);
			for (int i = 0; i < cookies.length; i++) {
				if(cookies[i].getName().equals(name)) {
					decodeBuffer = decoder.decode(cookies[i].getValue());
					value = new String(decodeBuffer);
					break;
				}
			}
			if(value == null) {
				// We have reached the end
				return;
			}
			if(value.equals("-")) {
				// No more tabs to process
				return;
			}
			
			recreateTabFromCookie(req, res, value);
			cntTab++;
		}
	}

	public static void recreateTabFromCookie(HttpServletRequest req, HttpServletResponse res, String cookieValue) throws ServletException, IOException {

		// The format of the cookie is <tabId>:<classname>:<recreateParams>
		int pos1 = cookieValue.indexOf(":");
		int pos2 = cookieValue.indexOf(":", pos1 + 1);
		if(pos1 < 0 || pos2 < 0) {
			// This is an invalid cookie
			return;
		}
		String tabId = cookieValue.substring(0, pos1);
		String uim = cookieValue.substring(pos1 + 1, pos2);
		String params = cookieValue.substring(pos2 + 1);
		
		try {
			// Set the id of next tab to ensure we can recreate tabs in the correct order
			// The tabId should be like 'tab9', but we can use different tabIds if this is changed
			// one day.
			try {
				if(tabId.startsWith("tab")) {
					tabId = tabId.substring(3);
				}
				long num = Long.parseLong(tabId);
				setNextTabId(num);
			} catch(NumberFormatException e) {
				// No matter
			}

			// Try and recreate the tab
			if(uim.equals(MenuItemListServlet.class.getName())) {
				MenuItemListServlet.recreateTab(req, res, params);
			}
			else if(uim.equals(MenuItemEditServlet.class.getName())) {
				MenuItemEditServlet.recreateTab(req, res, params);
			}
			else if(uim.equals(MenuListServlet.class.getName())) {
				MenuListServlet.recreateTab(req, res, params);
			}
			else if(uim.equals(MenuEditServlet.class.getName())) {
				MenuEditServlet.recreateTab(req, res, params);
			}
			
			else if(uim.equals(UimListServlet.class.getName())) {
				UimListServlet.recreateTab(req, res, params);
			}
			else if(uim.equals(UimServlet.class.getName())) {
				UimServlet.recreateTab(req, res, params);
			}
			else if(uim.equals(UimsInMemoryServlet.class.getName())) {
				UimsInMemoryServlet.recreateTab(req, res, params);
			}
			else if(uim.equals(XpcListServlet.class.getName())) {
				XpcListServlet.recreateTab(req, res, params);
			}
			else if(uim.equals(XpcTestServlet.class.getName())) {
				XpcTestServlet.recreateTab(req, res, params);
			}
			else if(uim.equals(EntityListServlet.class.getName())) {
				EntityListServlet.recreateTab(req, res, params);
			}
			else if(uim.equals(EntityServlet.class.getName())) {
				EntityServlet.recreateTab(req, res, params);
			}
			else if(uim.equals(WorkflowListServlet.class.getName())) {
				WorkflowListServlet.recreateTab(req, res, params);
			}
			else if(uim.equals(WorkflowServlet.class.getName())) {
				WorkflowServlet.recreateTab(req, res, params);
			}
			
			else {
				System.out.println("- could not recreate " + uim + " (does not support recreation)");
				return;
			}
		} catch(EvnoriaException e) {
			// Display an error, but carry on.
			System.out.println("- could not recreate " + uim + ":" + e.toString());
		}	
	}



	/**
	 * Determine the developerId used to sign into this session. If the session
	 * is not signed in, return null;
	 *
	 * @param req
	 * @param res
	 * @return The developerId used to sign in, or null if not signed in.
	 */
	public static String getDeveloperId(HttpServletRequest req, HttpServletResponse res) {
		HttpSession session = req.getSession(true);
		return (String) session.getAttribute(SESSION_VARIABLE_DEVELOPER_ID);
	}

	/**
	 * Remove the developerId from the session, and therefore sign out.
	 * @param req
	 * @param res
	 */
	protected static void doSignout(HttpServletRequest req, HttpServletResponse res) {
		HttpSession session = req.getSession(true);
		session.removeAttribute(SESSION_VARIABLE_DEVELOPER_ID);
		FsaTab.removeAllTabs(req, res, null);
	}

	/**
	 * Return a simple string representation of this tab.
	 * @return The tab id followed by its label.
	 */
	@Override
	public String toString() {
		String s;
		s = id + "(" + getString("label") + ")";
		return s;
	}

	/**
	 * Allow an exception to be processed in a way that does not involve a stack trace going to
	 * the browser.
	 * @param req
	 * @param res
	 * @param t
	 * @throws ServletException
	 * @throws IOException
	 */
	protected static void handleException(HttpServletRequest req, HttpServletResponse res, Throwable t) throws ServletException, IOException {
		
		// Save the exception in the session, where it will be picked up by the errorInServlet.jsp file.
		req.getSession().setAttribute("exception", t);

		// Style the error entry is presented in.
		String style = null;
		style = NorbeLio.getFsaLookAndFeel();
		if(style == null) {
			style = "";
		}
		if(!style.equals("")) {
			style += "/";
		}
		// Jump to the error page.
		String jsp = ERROR_IN_SERVLET_JSP_PREFIX + style + ERROR_IN_SERVLET_JSP_SUFFIX;
		req.getRequestDispatcher(jsp).forward(req, res);

	}
	public static final String ERROR_IN_SERVLET_JSP_PREFIX = "/norbelio/workbench/";
	public static final String ERROR_IN_SERVLET_JSP_SUFFIX = "errorInServlet.jsp";


}
