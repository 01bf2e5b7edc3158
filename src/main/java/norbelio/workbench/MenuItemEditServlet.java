package norbelio.workbench;

import com.evnoria.EvnoriaException;
import com.evnoria.ui.UimHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.repository.DDMenuOption;
import norbelio.repository.TWebapp;
import norbelio.repository.NorbeLio;

/**
 * A servlet to display one NorbeLio menuOption.
 */
public class MenuItemEditServlet extends HttpServlet {
	private static final long serialVersionUID = -7216612890925629806L;

	/** A JSP variable to hold the name of this menuOption. */
	public static final String VARIABLE_NAME = "name";

	/** The JSP file to display the menuOption editor. */
	private static final String CONTENT_JSP = "menuItemEdit.jsp";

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
			String moName = tab.getString(VARIABLE_NAME);
			if (moName == null || moName.equals("")) {
				
				// FsaTab does not know the menuOption we are supposed to be managing.
				// Perhaps the tab page was recreated, and we need to reconstruct the menuOption page.
				//
				// First, check the HTTP request for the menuOption we are supposed to be managing.
				moName = UimHelper.getRequestValue(req, VARIABLE_NAME);
				
				// Add the menuOption to the current project
				TWebapp project = NorbeLio.getCurrentWebapp();
				NorbeLio.addMenuOption(moName, project.getTopLayer());
				
				// Set these details in the tab
				tab.setValue(VARIABLE_NAME, moName);
				// These values are written again by setDetails just below, which also clears the
				// device to "".
				String label = getLabel(moName);
				tab.setValue("label", label);
				setDetails(tab, moName, "");
			}
			// The lookup happens before the close test, so closing a tab still needs a name that
			// resolves.
			DDMenuOption menuOption = NorbeLio.findMenuOption(moName);
			
			
			// ---------------------------------------------------------------------------------
			// Now we can get the details for the menuOption we are managing.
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

			// Now process a save request
			if (UimHelper.getRequestValue(req, "save") != null) {
				save(req, menuOption);
				// The tab is refreshed from the saved option's own name, and the device is reset
				// to "".
				setDetails(tab, menuOption.getName(), "");
			} 


			// The option editor is always redisplayed under the "menus" main menu, with no
			// highlighted submenu.
			tab.jumpToContentPage(req, res, CONTENT_JSP, "menus", "Menu items=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=menuOptionList;Menus=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=menuList;", null, false, true);
	} catch (Throwable t) {
		FsaTab.handleException(req, res, t);
	}
}


	/**
	 * Save a menuOption.
	 * 
	 * @param req
	 * @param menuOption
	 */
	private void save(HttpServletRequest req, DDMenuOption menuOption) {

		// The user clicked on save button. Save the new details.
		try {
			
			String newVal, oldVal;
			
			newVal = UimHelper.getRequestValue(req, "description");
			oldVal = menuOption.getDescription();
			// Each field follows the same rule: a null old value always calls the setter, even
			// when the form field is null too.
			if (oldVal == null || !oldVal.equals(newVal)) {
				menuOption.setDescription(newVal);
			}
			
			newVal = UimHelper.getRequestValue(req, "device") ;
			oldVal = menuOption.getDevice();
			if (oldVal == null || !oldVal.equals(newVal)) {
				menuOption.setDevice(newVal);
			}
			
			newVal = UimHelper.getRequestValue(req, "disableFlags") ;
			oldVal = menuOption.getDisableFlags();
			if (oldVal == null || !oldVal.equals(newVal)) {
				menuOption.setDisableFlags(newVal);
			}
			
			newVal = UimHelper.getRequestValue(req, "emphasis");
			oldVal = menuOption.getEmphasis();
			if (oldVal == null || !oldVal.equals(newVal)) {
				menuOption.setEmphasis(newVal);
			}
			
			newVal = UimHelper.getRequestValue(req, "imageFile");
			oldVal = menuOption.getImageFile();
			if (oldVal == null || !oldVal.equals(newVal)) {
				menuOption.setImageFile(newVal);
			}
			
			newVal = UimHelper.getRequestValue(req, "label");
			oldVal = menuOption.getLabel();
			if (oldVal == null || !oldVal.equals(newVal)) {
				menuOption.setLabel(newVal);
			}
			
			newVal = UimHelper.getRequestValue(req, "moduleData");
			oldVal = menuOption.getModuleData();
			if (oldVal == null || !oldVal.equals(newVal)) {
				menuOption.setModuleData(newVal);
			}
			
			newVal = UimHelper.getRequestValue(req, "moduleInput");
			oldVal = menuOption.getModuleInput();
			if (oldVal == null || !oldVal.equals(newVal)) {
				menuOption.setModuleInput(newVal);
			}
			
			newVal = UimHelper.getRequestValue(req, "uiModule");
			oldVal = menuOption.getUiModule();
			if (oldVal == null || !oldVal.equals(newVal)) {
				menuOption.setUiModule(newVal);
			}
			
			// A EvnoriaException from any setter or from the write is passed on to the caller, and
			// setters called before the failure keep their changes.
			menuOption.saveToFile();
			
			
		} catch (EvnoriaException e) {
			throw new RuntimeException(e);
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
		
		String moName = parameters;
		// An empty parameter means a new option that has no name yet, so no tab is rebuilt.
		if (! moName.equals("")) {
			// There is no point recreating an add button that has no data
			newTab(req, res, moName, null, false);
		}
	}
	
	
	/**
	 * Called when we want to create a new tab for this servlet.
	 * 
	 * @param req
	 * @param res
	 * @param moName The name of the menuOption we want displayed in the tab.
	 * @param initialDevice The initial value for the device selector on the page (may be null)
	 * @param displayPage If true, the tab page should be displayed. If false, the tab is only set up.
	 * @throws ServletException
	 * @throws IOException
	 */
	protected static void newTab(HttpServletRequest req,
			HttpServletResponse res, String moName, String initialDevice, boolean displayPage)
			throws ServletException, IOException {
				
		// Get or create a tab to display in.
		String label = getLabel(moName);
		// An open tab with the same servlet and label is reused, so each option name gets at most
		// one tab.
		FsaTab tab = FsaTab.getTabForServlet(req, res, MenuItemEditServlet.class.getName(), label);
		if (tab == null) {
			// There is no tab to display in - we'll have to create a new one.
			tab = new FsaTab(req, res, MenuItemEditServlet.class.getName(), label, "workbench2/menu_item1.gif", "workbench2/menu_item2.gif");
		}

		setDetails(tab, moName, initialDevice);

		// If the user is not signed in, display sign in form.
		// If not, this does nothing
		if (displayPage) {
			// When checkSignedin returns true it has already written the sign-in response, so the
			// editor page must not be written as well.
			if (FsaTab.checkSignedin(req, res, tab.getId()))
				return;

			// Jump to the content page
			tab.jumpToContentPage(req, res, CONTENT_JSP, "menus", "Menu items=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=menuOptionList;Menus=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=menuList;", null, false, true);
		}
	}
	
	
	/**
	 * Set the details for the new tab we are building.
	 * 
	 * @param tab
	 * @param moName
	 * @param initialDevice
	 */
	private static void setDetails(FsaTab tab, String moName, String initialDevice) {
		// The values we were given may be null, so change them to be empty strings.
		if (moName == null)
			moName = "";
		// Unlike the menu editor, the device is always stored, so a null device clears any earlier
		// value to "".
		if (initialDevice == null)
			initialDevice = "";
		tab.setValue(VARIABLE_NAME, moName);
		tab.setValue(VARIABLE_INITIAL_DEVICE, initialDevice);

		// Set the parameters to be passed to this method if the tab is destroyed, then recreated.
		// The menuOption name is all we need to recreate a tab for managing a menuOption.
		if (moName == null)
			moName = "";
		// The name saved here is what recreateTab receives later; "" means no tab is rebuilt.
		tab.setRecreateParameters(moName);
		
		// Set the tab title.
		String label = getLabel(moName);
		tab.setValue("label", label);
	}
	
	
	/**
	 * Get label for a menuOption tab.
	 * @param moName
	 * @return
	 */
	private static String getLabel(String moName) {
		if (moName == null)
			moName = "";
		String label = "";
		// For example, "" gives "New Menu Item" and "home" gives "Menu Item home".
		if (moName.equals(""))
			label += "New Menu Item";
		else
			label += "Menu Item " + moName;
		return label;
	}

	
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		doGet(req, res);
	}
}
