package norbelio.basic;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.ui.UiModuleApplicationUrls;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;
import com.evnoria.xpc.XpcLogin;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.misc.ServletUiModule;
import norbelio.misc.TtConfig;
import norbelio.misc.XmlSectionDefinition;
import norbelio.repository.DDFavoritesMenu;

/**
 * A UI module that displays the main menu.
 */
public class MainMenuUIM extends ServletUiModule {
	
	/*
	 * Various fields
	 */
	private static final long serialVersionUID = 1642819092915378294L;
	/**
	 * These keys name the session attributes that keep the selected menu, selected tab and
	 * favourites edit mode between requests. Other pages may read them by these names.
	 */
	public static final String SESSION_VARIABLE_SELECTED_MENU = "MainMenuUIM-selectedMenu";
	public static final String SESSION_VARIABLE_SELECTED_TAB = "MainMenuUIM-selectedTab";
	public static final String SESSION_VARIABLE_FAVOURITES_MODE = "MainMenuUIM-favoritesMode";
	
	/*
	 * Logging
	 */
	static Logger logger = LoggerFactory.getLogger(MainMenuUIM.class);

	
	/**
	 * Constructor.
	 */
	public MainMenuUIM() throws UiModuleException
	{
	}

	
	
	/**
	 * This method is called once each time the module is visited.
	 */
	@Override
	public UimResult appServletCode(HttpServletRequest req, HttpServletResponse res, UimHelper uh)
		throws ServletException, IOException, UiModuleException
	{
		try {
			
			// Provide some commonly used values for use by JSPs
			uh.setValue("contextRoot", contextRoot(req, res));
			uh.setValue("serverUrl", ServletUiModule.serverUrl(req, res));
			uh.setValue("servletUrl", servletUrl(req, res));
			getServletContext();
			
			/*
			 * Dereference the session variable to get a reference to the user-specific
			 * security structure. If the variable doesn't yet exist, this will create it
			 * with an empty user name. This should not happen here, because if the user
			 * is not logged in, the login page would have been displayed at this point,
			 * so a user specific security structure would have been set up.
			 */
			String name = XpcSecurity.getString(req, res, "phinza", "userMenu");
			// A null userMenu means no user is logged in any more, so the timeout page is shown
			// instead of the menu.
			if (name == null) {
				// No longer logged in
				String timeoutPage = getApplicationUrls().getTimeoutUrl(req, res);
				return forward_internal(req, res, timeoutPage);
			}
			
			/*
			 * The user is logged in. 
			 */
			HttpSession session = req.getSession(false);
			// Setup runs only on the first request after the module is entered. Later requests are
			// page submissions, handled in the else branch.
			if (uh.justEntered()) {
				
				/**
				 * This is the first time the page is being
				 * called after being entered.
				 */
				
				// Save the current menu-name in the session,
				// so any page with this UIM in the call stack
				// can see if it is the current menu.
				req.getSession().setAttribute("norbelio.menu", name);
				
				
				/*
				 * Set up the 'multiPartScreen' definition, which organises the page
				 * into sections.
				 */
				String xml = 
					 "<multiPartScreen>"
					+"  <section>"
					+"    <mode>menu</mode>"
					+"  </section>"
					+"  <section>"
					+"    <mode>submenu</mode>"
					+"  </section>"
					+"</multiPartScreen>";
				// The page has two sections, 'menu' and 'submenu'. The field definition set below
				// is keyed for the submenu section.
				uh.setXml("pageDefinition", new XData(xml));
							
				
				
				/*
				 * Set up the field definition for the submenu section.
				 */
				XmlSectionDefinition fd = new XmlSectionDefinition();
				uh.setXml("section1_submenu_fieldDefinition", fd.getDefinition());
						
				
				/*
				 * If this is the first entry to the page, see if startup
				 * options have been provided in the session.
				 * For example, to jump to some script.
				 */
				XData startupOptions = (XData)session.getAttribute("PHINZA_STARTUP_OPTIONS");
				// MenuModule stores these options only when the start jump names a known menu
				// option, and it removes them otherwise. An entry with neither menuOption nor uim
				// stays in the session and the menu is shown as usual.
				if (startupOptions != null) {
		
					String menuOption = startupOptions.getText("/*/menuOption");
					String uim = startupOptions.getText("/*/uim");
					String inputData = startupOptions.getText("/*/inputData");
					// A jump is made only when menuOption or uim is non-empty. The attribute is
					// removed only after that jump, so a set of options drives at most one jump.
					if (! menuOption.equals("") || !uim.equals("")) {
						xml =  "<exit>";
						xml +=   "  <menuOption>" + XData.xmlFmt(menuOption) + "</menuOption>\n";		
						xml +=   "  <uim>" + XData.xmlFmt(uim) + "</uim>\n";		
						xml +=   "  <inputData>" + inputData + "</inputData>\n";		
						xml += "</exit>";
						exitModule(req, res, "jump", new XData(xml));
	
						// The startup options are only used once
						session.removeAttribute("PHINZA_STARTUP_OPTIONS");
						
						// The 'jump' exit is handled by the parent module's appExitChildModule, so
						// nothing is forwarded from here.
						return null;
					}
					
				}
				
			} else {
				
				
				/*
				 * Now processing a submission from the page (such as a button
				 * click) obtaining the provided input.
				 */
				String logout = uh.getRequestParameter("logout");
				// Logout is checked before anything else, so other parameters in the same request
				// are ignored.
				if (logout != null) {
					
					// ****
					// ** Logout
					// ****
					
					/*
					 * Logging out from the MainMenu
					 * Just remove the current login, and go to the login page.
					 */
					UiModuleApplicationUrls urls = getApplicationUrls();
					String newUrl = urls.getLoginUrl(req, res);
					XpcLogin.logout(this, req, res, "phinza");
					return forward_internal(req, res, newUrl);
					
				} else if (checkRequestForJump(req, res)) {
					
					/*
					 * If the request requires a jump, do it here.
					 */
					return null;
					
				}

					

				/*
				 **************************************************************************************************
				 * THINGS BELOW HERE ARE TRIGGERED BY A BUTTON ON THE PAGE.
				 * 
				 * The following processing is not performed if basic jumping (such as callbacks)
				 * has been requested (above).
				 **************************************************************************************************
				 */

				
				// ****
				// ** Search
				// ****
				
				String searchInputBox = req.getParameter("searchInputBox");
				// The mere presence of the parameter triggers a search. An empty box sends an
				// empty searchString.
				if (searchInputBox != null) {
					
					/*
					 * The user clicked the 'Search' button, so go to the search UIM,
					 * with any search data they provided.
					 */
					String xml =  "<jump>\n";
					xml +=   "  <uim>" + XData.xmlFmt("phinza.search.SearchUIM") + "</uim>\n";		
					xml +=   "  <inputData>\n";		
					xml +=   "  <searchString>" + XData.xmlFmt(searchInputBox) + "</searchString>\n";		
					xml +=   "  </inputData>\n";		
					xml += "</jump>\n";		
					exitModule(req, res, "jump", new XData(xml));
					return null;

				}
				
				
				// ****
				// ** Favourites
				// ****
				
				String op = req.getParameter("op");
				if (op != null) {
					
					// Only 'jumpToSearch' is matched without regard to case. The other op values
					// must match exactly.
					if (op.equalsIgnoreCase("jumpToSearch")) {
						/*
						 * User clicked on the search button.
						 * Jump to the search UIM.
						 */
						String searchString = req.getParameter("searchString");
						String xml =  "<jump>\n";
						xml +=   "  <uim>" + XData.xmlFmt("phinza.search.SearchUIM") + "</uim>\n";
						xml +=   "  <inputData>\n";
						xml +=   "  <searchString>" + XData.xmlFmt(searchString) + "</searchString>\n";
						xml +=   "  </inputData>\n";
						xml += "</jump>\n";
						exitModule(req, res, "jump", new XData(xml));
						return null;
						
					} else if (op.equals("addFavorite")) {
						String menuOption = uh.getRequestValue("menuOption");
						DDFavoritesMenu favorites = DDFavoritesMenu.getFavorites(req, res);
						favorites.addMenuOption(menuOption);
						return forwardToSubMenu(req, res);
						
					} else if (op.equals("removeFavorite")) {
						String menuOption = uh.getRequestValue("menuOption");
						DDFavoritesMenu favorites = DDFavoritesMenu.getFavorites(req, res);
						favorites.removeMenuOption(menuOption);
						return forwardToSubMenu(req, res);
						
					} else if (op.equals("toggleEditFavorites")) {
						String mode = (String) session.getAttribute(SESSION_VARIABLE_FAVOURITES_MODE); 
						// A missing value, or one not starting with 'Y' or 'y', becomes "Y". The
						// first toggle therefore turns edit mode on, and later toggles flip
						// between "Y" and "N".
						if (mode == null || !mode.toUpperCase().startsWith("Y")) {
							mode = "Y";
						} else {
							mode = "N";
						}
						session.setAttribute(SESSION_VARIABLE_FAVOURITES_MODE, mode);

						/*
						 * Forward back to this page to show the change.
						 */
						return forwardToSubMenu(req, res);
					}

				}
				
				
				
				
				// A selectedTab takes priority over a menu change. With no selectedMenu, the menu
				// falls back to "favorites".
				String section = req.getParameter("section");
				if (section != null) {
							String selectedTab = req.getParameter("selectedTab");
							if (selectedTab != null) {
								session.setAttribute(SESSION_VARIABLE_SELECTED_TAB, selectedTab);
								return forwardToSubMenu(req, res);
								
							} else {
								
								// Assume the menu is changing
								String selectedMenu = req.getParameter("selectedMenu");
								if (selectedMenu == null) {
									selectedMenu = "favorites";
								}
								session.setAttribute(SESSION_VARIABLE_SELECTED_MENU, selectedMenu);
								return forwardToSubMenu(req, res);
							}
				}
			
					
							
				
				
				
				// ****
				// ** Menu Option
				// ****
				String menuOption = req.getParameter("menuOption");
				// An empty menuOption is ignored and the page is redisplayed.
				if (menuOption != null && !menuOption.equals("")) {
					
					/*
					 * The option has been set in the screen,
					 * so exit from this page with the new option
					 */
					String xml =  "<exit>";
					// Only menuOption is sent, so MenuModule runs that option with the input
					// configured for it.
					xml +=   "  <menuOption>" + XData.xmlFmt(menuOption) + "</menuOption>";		
					xml += "</exit>";
					exitModule(req, res, "jump", new XData(xml));
					return null;

				}

			}

			
			
			
			
			/*
			 * If the user's device is known, forward to the device-specific
			 * main menu page.
			 */
			XpcSecurity sec = XpcSecurity.getSecurityFromSession(req, res, "phinza");
			String device = sec.getUserPreference("device");
			// A non-empty device preference selects a JSP variant. For example, "x" gives
			// mainMenu-x.jsp, and empty gives the generic page.
			if (!device.equals("")) {
				// Forward to a device-specific jsp page
				return forward_internal(req, res, "norbelio/basic/mainMenu-"+device+".jsp");	
				
			}
			
			/*
			 * Otherwise use the generic main menu page.
			 */
			return forward_internal(req, res, "norbelio/basic/mainMenu.jsp");
			
		} catch (Exception e) {
			// Every exception goes to the framework handler. Returning null means nothing further
			// is forwarded here.
			handleException(req, res, e);
			return null;
		}
	}

	
	/**
	 * Redisplays the submenu, using the same device rule as the main menu page. For example, "x"
	 * gives subMenu-x.jsp.
	 */
	private UimResult forwardToSubMenu(HttpServletRequest req, HttpServletResponse res) throws EvnoriaException, ServletException, IOException {
		
		XpcSecurity sec = XpcSecurity.getSecurityFromSession(req, res, "phinza");
		String device = sec.getUserPreference("device");
		if (!device.equals("")) {
			return forward_internal(req, res, "norbelio/basic/subMenu-"+device+".jsp");
		}
		return forward_internal(req, res, "norbelio/basic/subMenu.jsp");
	}



	@Override
	public UiModuleApplicationUrls getApplicationUrls()
	{
		return new TtConfig();
	}

	
}
