package norbelio.workbench;

import com.evnoria.EvnoriaException;
import com.evnoria.ui.UimHelper;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.repository.DDItemOnMenu;
import norbelio.repository.DDMenu;
import norbelio.repository.TWebapp;
import norbelio.repository.NorbeLio;

/**
 * A servlet to display one NorbeLio menu.
 */
public class MenuEditServlet extends HttpServlet {
	private static final long serialVersionUID = 4451415766954103486L;

	/** A JSP variable to hold the name of this menu. */
	public static final String VARIABLE_NAME = "name";

	/** The JSP file to display the menu editor. */
	private static final String CONTENT_JSP = "menuEdit.jsp";

	/* Whether this page should have a SUB MENU filter field. */
	private static final boolean SHOW_FILTER = false; 
	
	/** A JSP variable to hold the type of device we are setting up. */
	public static final String VARIABLE_INITIAL_DEVICE = "device";


	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		try {	

			// Get or recreate tab
			FsaTab tab = FsaTab.getTabForServlet(req, res);
			if (tab == null)
				return;			// The user must have closed the page
			
			// ---------------------------------------------------------------------------------
			// Check which tab we are managing. Recreate it if necessary.
			// ---------------------------------------------------------------------------------
			String menuName = tab.getString(VARIABLE_NAME);
			// An empty name counts as missing, the same as null, because setDetails stores "" as
			// the recreate parameter when no name is known.
			if (menuName == null || menuName.equals("")) {
				
				// FsaTab does not know the menu we are supposed to be managing.
				// Perhaps the tab page was recreated, and we need to reconstruct the menu page.
				//
				// First, check the HTTP request for the menu we are supposed to be managing.
				menuName = UimHelper.getRequestValue(req, VARIABLE_NAME);
				
				// We can't reconstruct the screen, so just jump to the editor page.
				if (menuName == null || menuName.equals("")) {
					// Ends the request here, because with no menu name there is nothing to look up
					// and every action below would need a menu.
					tab.jumpToContentPage(req, res, CONTENT_JSP, "menus", "Menu items=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=menuOptionList;Menus=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=menuList;", null, false, true);
					return;
					
				}
				
				// Add the menu to the current project
				TWebapp project = NorbeLio.getCurrentWebapp();
				// The menu named in the request is added to the current project's top layer before
				// the lookup below, so findMenu can locate it on a recreated tab.
				NorbeLio.addMenu(menuName, project.getTopLayer());
				
				// Set these details in the tab
				setDetails(tab, menuName, null);
			}
			// The lookup happens before the close test, so closing a tab still needs a name that
			// resolves.
			DDMenu menu = NorbeLio.findMenu(menuName);
			
			
			// ---------------------------------------------------------------------------------
			// Now we can get the details for the menu we are managing.
			// ---------------------------------------------------------------------------------


			// See if the user clicked on the "close tab" button
			if (UimHelper.getRequestValue(req, "closeTab") != null) {
				// Close the tab.
				FsaTab.deleteTab(req, res, tab.getId());
				FsaMenuServlet.gotoMenu(req, res);
				return;
			}

			// Deal with issues caused by changing the current project
			FsaTab.checkForChangeOfProject(req, res);

			// Now process any actions (move up, move down, save, etc)
			if (UimHelper.getRequestValue(req, "save") != null) {
				// Tab names are copied from the form onto the items before the save, so a save
				// also keeps any tab names the user edited.
				checkTabs(req, menu);
				save(req, menu);
				
			} else if (UimHelper.getRequestValue(req, "moveUpButton") != null) {
				try {
					checkTabs(req, menu);
					String indexValue = UimHelper.getRequestValue(req, "index");
					// A missing or non-numeric index throws NumberFormatException, which skips
					// both the move and the save, so the page is just redisplayed unchanged.
					int index = Integer.parseInt(indexValue);
					// The index is the item's position as posted by the page, counted from 0 in
					// the same order that checkTabs uses.
					menu.moveItemUp(index);
					save(req, menu);
				} catch (NumberFormatException e) {
					// Invalid index - just ignore it
				}
				
			} else if (UimHelper.getRequestValue(req, "moveDownButton") != null) {
				try {
					checkTabs(req, menu);
					String indexValue = UimHelper.getRequestValue(req, "index");
					int index = Integer.parseInt(indexValue);
					menu.moveItemDown(index);
					save(req, menu);
				} catch (NumberFormatException e) {
					// Invalid index - just ignore it
				}
				
			} else if (UimHelper.getRequestValue(req, "deleteItemButton") != null) {
				try {
					checkTabs(req, menu);
					String indexValue = UimHelper.getRequestValue(req, "index");
					int index = Integer.parseInt(indexValue);
					// The tab names are applied before the delete, while the positions still match
					// the "tabName" fields on the form.
					menu.deleteItem(index);
					save(req, menu);
				} catch (NumberFormatException e) {
					// Invalid index - just ignore it
				}

			} else if (UimHelper.getRequestValue(req, "addMenuButton") != null) {
				checkTabs(req, menu);
				String name = UimHelper.getRequestValue(req, "newMenu");
				// Every structural change is followed by a save, which also writes the image,
				// type, device and label fields from the same form.
				menu.addMenu(name);
				save(req, menu);

			} else if (UimHelper.getRequestValue(req, "addMenuOptionButton") != null) {
				checkTabs(req, menu);
				String name = UimHelper.getRequestValue(req, "newMenuOption");
				menu.addMenuOption(name);
				save(req, menu);
			}

			// Every action that does not return early ends by redisplaying the editor with the
			// "menus" main menu and no highlighted submenu.
			tab.jumpToContentPage(req, res, CONTENT_JSP, "menus", "Menu items=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=menuOptionList;Menus=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=menuList;", null, false, true);

	} catch (Throwable t) {
		// Any failure, including a runtime error from the repository, is passed to FsaTab for
		// display instead of reaching the container.
		FsaTab.handleException(req, res, t);
	}
}


	/**
	 * Save a menu.
	 * 
	 * @param req
	 * @param menu
	 */
	private void save(HttpServletRequest req, DDMenu menu) {

		// The user clicked on save button. Save the new details.
		try {
			
			String imageFile = UimHelper.getRequestValue(req, "imageFile");
			String oldImageFile = menu.getImageFile();
			// A null old value always triggers the setter, even when the form field is also null.
			if (oldImageFile == null || !oldImageFile.equals(imageFile)) {
				menu.setImageFile(imageFile);
			}
			
			String menuType = UimHelper.getRequestValue(req, "menuType");
			// The main menu flag is changed only when the form sends menuType; any value other
			// than "mainMenu" clears it.
			if (menuType != null) {
				if (menuType.equals("mainMenu")) {
					menu.setIsMainMenu(true);
				} else {
					menu.setIsMainMenu(false);
				}
			}
			
			String device = UimHelper.getRequestValue(req, "device");
			String oldDevice = menu.getDevice();
			if (oldDevice == null || !oldDevice.equals(device)) {
				menu.setDevice(device);
			}
			
			String label = UimHelper.getRequestValue(req, "label");
			String oldLabel = menu.getLabel();
			if (oldLabel == null || !oldLabel.equals(label)) {
				menu.setLabel(label);
			}
			
			// A EvnoriaException from the setters or the write is passed on as a runtime error,
			// so doGet hands it to FsaTab for display.
			menu.saveToFile();
			
		} catch (EvnoriaException e) {
			throw new RuntimeException(e);
		}
	}

	
	/**
	 * Check for changed tab names.
	 * 
	 * @param req
	 * @param menu
	 */
	private void checkTabs(HttpServletRequest req, DDMenu menu) {
		
		// Check each item on the menu
		Enumeration<DDItemOnMenu> items = menu.getItemsOnMenu();
		// The counter matches the suffix of the "tabNameN" fields, so the page must number them 0,
		// 1, 2… in the menu's item order.
		int cnt = 0;
		while (items.hasMoreElements()) {
			DDItemOnMenu item = items.nextElement();
			String tabName = UimHelper.getRequestValue(req, "tabName" + cnt);
			// When an item's field is absent, its tab is left as it is.
			if (tabName != null) {				
				item.setTab(tabName);
			}
			cnt++;
		}
	}
	

	/**
	 * Recreate a tab's content after the tab page has been destroyed and recreated.
	 * 
	 * @param req
	 * @param res
	 * @param parameters
	 * @throws ServletException
	 * @throws IOException
	 */
	protected static void recreateTab(HttpServletRequest req,
			HttpServletResponse res, String parameters) throws ServletException,
			IOException {
		
		String menuName = parameters;
		// An empty parameter means the tab was never bound to a menu, so no tab is rebuilt.
		if (! menuName.equals("")) {
			// There is no point recreating an add button that has no data
			newTab(req, res, menuName, null, false);
		}
	}
	
	
	/**
	 * Called when we want to create a new tab for this servlet.
	 * 
	 * @param req
	 * @param res
	 * @param menuName The name of the menu we want displayed in the tab.
	 * @param initialDevice The initial value for the device selector on the page (may be null)
	 * @param displayPage If true, the tab page should be displayed. If false, the tab is only set up.
	 * @throws ServletException
	 * @throws IOException
	 */
	protected static void newTab(HttpServletRequest req,
			HttpServletResponse res, String menuName, String initialDevice, boolean displayPage)
			throws ServletException, IOException {
				
		// Get or create a tab to display in.
		String label = getLabel(menuName);
		// An open tab with the same servlet and label is reused, so opening the same menu twice
		// shows one tab.
		FsaTab tab = FsaTab.getTabForServlet(req, res, MenuEditServlet.class.getName(), label);
		if (tab == null) {
			// There is no tab to display in - we'll have to create a new one.
			tab = new FsaTab(req, res, MenuEditServlet.class.getName(), label, "workbench2/menu_item1.gif", "workbench2/menu_item2.gif");
		}

		// The details are set even when displayPage is false, so a recreated tab gets its name
		// back without being displayed.
		setDetails(tab, menuName, initialDevice);

		// If the user is not signed in, display sign in form.
		// If not, this does nothing
		if (displayPage) {
			// When checkSignedin returns true it has already written the sign-in response, so the
			// editor page must not be written as well.
			if (FsaTab.checkSignedin(req, res, tab.getId()))
				return;

			// Jump to the content page
			tab.jumpToContentPage(req, res, CONTENT_JSP, "menus","Menu items=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=menuOptionList;Menus=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=menuList;", null, false, true);
		}
	}
	
	
	/**
	 * Set the details for the new tab we are building.
	 * @param tab
	 * @param menuName
	 * @param initialDevice
	 */
	private static void setDetails(FsaTab tab, String menuName, String initialDevice) {
		tab.setValue(VARIABLE_NAME, menuName);

		if (initialDevice != null) {
			tab.setValue(VARIABLE_INITIAL_DEVICE, initialDevice);
		}

		// Set the parameters to be passed to this method if the tab is destroyed, then recreated.
		// The menu name is all we need to recreate a tab for managing a menu.
		if (menuName == null)
			menuName = "";
		// A null name is stored as "", which recreateTab then ignores.
		tab.setRecreateParameters(menuName);
		
		// Set the tab title.
		String label = getLabel(menuName);
		tab.setValue("label", label);
	}
	
	
	/**
	 * Get label for a menu tab.
	 * @param menuName
	 * @return
	 */
	private static String getLabel(String menuName) {
		if (menuName == null)
			menuName = "";
		String label = "";
		// For example, a null or empty name gives "New Menu", and "main" gives "Menu main".
		if (menuName.equals(""))
			label += "New Menu";
		else
			label += "Menu " + menuName;
		return label;
	}

	
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		doGet(req, res);
	}
}
