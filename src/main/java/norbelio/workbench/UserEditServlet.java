package norbelio.workbench;

import com.evnoria.EvnoriaException;
import com.evnoria.ui.UimHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.repository.DDFsaUser;
import norbelio.repository.NorbeLio;

/**
 * Edit the properties of a user.
 */
public class UserEditServlet extends HttpServlet 
{
	private static final long serialVersionUID = -3250349657956641169L;
	public static final String VARIABLE_NAME				= "name";		// The name of the user being edited
	private static final String CONTENT_JSP					= "userEdit.jsp";
	private static final boolean SHOW_FILTER				= false;		// Don't show filter textbox


	/**
	 * Generate the web page (usually after a post).
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		try {
			// Check if we're on one of our tabs
			FsaTab tab = FsaTab.getTabForServlet(req, res);
			// No tab matches this request, so nothing more is done.
			if (tab == null) {
				return;
			}
			
			// See if the user has closed the tab
			if (UimHelper.getRequestValue(req, "closeTab") != null){
				// The tab is deleted before going back to the menu, and nothing else is handled
				// for this request.
				FsaTab.deleteTab(req, res, tab.getId());
				FsaMenuServlet.gotoMenu(req, res);
				return;
			}
			
			// See whether we're creating a new user, or editing an existing user
			String userName = tab.getString(VARIABLE_NAME);
			// An empty name on the tab means new-user mode. The user is added from the form, and
			// the name is stored on the tab so the next request edits that user instead of adding
			// it again.
			if (userName == null || userName.equals("")){
				// Adding a new user
				userName = UimHelper.getRequestValue(req, VARIABLE_NAME);
				if (userName != null && !userName.equals("")) {
					NorbeLio.addUser(userName);
					tab.setValue(VARIABLE_NAME, userName);
					// With no filter, the label becomes "User <name>".
					String label = getLabel("", userName);
					tab.setValue("label", label);
				}
			} else{
				// Editing an existing user
			}
			
			// Get the specified user
			DDFsaUser user = NorbeLio.findUser(userName);
			
			FsaTab.checkForChangeOfProject(req, res);
			
			// Deal with any actions
			if (UimHelper.getRequestValue(req, "save") != null){
				// Save the changes
				save(req, user);
			}
			
			// Display the HTML content for the page.
			tab.jumpToContentPage(req, res, CONTENT_JSP, "utilities", StringListServlet.subMenuList(),  null, SHOW_FILTER, true);
			
		} catch (Throwable t) {
			FsaTab.handleException(req, res, t);
		}
	}

	/**
	 * Save any changes to the user.
	 * @param req
	 * @param user
	 */
	private void save(HttpServletRequest req, DDFsaUser user) 
	{
		try {
			boolean changed = false;
			
			// Get any changes to the description
			String newVal = UimHelper.getRequestValue(req, "description");
			// A missing description is taken to mean an incomplete form, so nothing is saved,
			// privileges included. An empty description is still a value and is compared as usual.
			if (newVal == null){
				// The form has not been properly filled in.
				return;
			}
			String oldVal = user.getDescription();
			if (newVal != null && (oldVal == null || !oldVal.equals(newVal))){
				changed = true;
				user.setDescription(newVal);
			}
			
			// Check if the user is setup as an administrator
			boolean newAdministrator = (req.getParameter("administrator") != null);
			if (newAdministrator != user.isAdministrator()) {
				changed = true;
				if (newAdministrator) {
					// Administrator status is held as the edit privilege for flag "a".
					user.addEditPrivilege("a");
				} else {
					user.removePrivilege("a");
				}
			}
			
			// Check the flags for each group.
			changed |= checkEditOrViewFlag(req, user, "menus", 		"m");
			// Each group maps a form field to a one-letter flag, for example "menus" to "m". Using
			// |= keeps changed true once any group has changed.
			changed |= checkEditOrViewFlag(req, user, "uims", 		"u");
			changed |= checkEditOrViewFlag(req, user, "xpc", 		"x");
			changed |= checkEditOrViewFlag(req, user, "tables", 		"t");
			changed |= checkEditOrViewFlag(req, user, "database", 	"d");
			changed |= checkEditOrViewFlag(req, user, "footprints",  	"f");
			changed |= checkEditOrViewFlag(req, user, "transforms",  	"r");
			
			
			// Save any change to the user
			if (changed){
				// The user file is written only when at least one value changed.
				user.saveToFile();
			}
			
		} catch (EvnoriaException e) {
			// This is rethrown unchecked and ends up in doGet's Throwable handler.
			throw new RuntimeException(e);
		}
	}

	
	/**
	 * Respond to a radio button for a group.
	 * 
	 * @param req
	 * @param user
	 * @param paramName Name of the form element ("edit", "view", or anything else for none).
	 * @param flag The privilege flag for the group.
	 * @return true if the user's privileges were changed.
	 */
	private boolean checkEditOrViewFlag(HttpServletRequest req, DDFsaUser user, String paramName, String flag)
	{
		// A missing parameter leaves the group unchanged. "edit" and "view" set those levels, and
		// any other value removes the flag.
		boolean changed = false;
		
		
		// Find the new privilege
		String privilege = req.getParameter(paramName);
		
		// If there is no privilege mentioned, skip it.
		if (privilege != null) {
	
			// We might be changing, or staying the same
			if (privilege.equals("edit")){
				// Edit access
				if (! user.mayEdit(flag)) {
					changed = true;
					user.addEditPrivilege(flag);
				}
			}
			else if (privilege.equals("view")){
				// View access
				if (user.mayEdit(flag) || ! user.mayView(flag)) {
					// Changing to view access counts as a change both when dropping from edit and
					// when the user had no access.
					changed = true;
					user.addViewPrivilege(flag);
				}
			}
			else{
				// None
				if (user.mayEdit(flag) || user.mayView(flag)) {
					changed = true;
					user.removePrivilege(flag);
				}
			}
		}
		
		return changed;
	}



    /**
     * Create a new tab for editing a user.
     * 
     * @param req
     * @param res
     * @param userName
     * @throws ServletException
     * @throws IOException
     */
    protected static void newTab(HttpServletRequest req, HttpServletResponse res, String userName) 
		throws ServletException, IOException
	{
    	// See if we already have a tab corresponding to this servlet.
    	String label = getLabel("", userName);
		// Tabs are found by label: "User <name>", or "New User" for a null or empty name.
		FsaTab tab = FsaTab.getTabForServlet(req, res, UserEditServlet.class.getName(), label);
		if (tab == null) {
			tab = new FsaTab(req, res, UserEditServlet.class.getName(), label, "workbench2/menu_item1.gif", "workbench2/menu_item2.gif");
		}

		// Nominate the user we want to edit
		tab.setValue(VARIABLE_NAME, userName);
		
		// Make this the current tab
		String tabId = tab.getId();
		FsaTab.setCurrentTab(req, res, tabId);
		
    	if (FsaTab.checkSignedin(req, res, tab.getId())){
    		// Not signed in
    		return;
    	}

		tab.jumpToContentPage(req, res, CONTENT_JSP, "utilities", StringListServlet.subMenuList(), null, SHOW_FILTER, true);
	}


	/**
	 * @param filter The current filter.
	 * @param moName The name of the user.
	 * @return The label for the page.
	 */
	private static String getLabel(String filter, String moName) 
	{
		// A null name is treated as empty and gives "New User".
		if (moName == null){
			moName = "";
		}

		String label = "";
		if (moName.equals("")){
			label += "New User";
		}
		else{
			label += "User " + moName;
		}
		
		// The filter is appended in brackets, for example "User jo [ab]". newTab always passes "",
		// so no suffix is added there.
		if (filter == null || filter.equals("")){
			// No filter
		}
		else{
			// Filtered
			label += " [" + filter + "]";
		}
		
		return label;
	}

	/**
	 * Generate the web page (usually after a post).
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		// POST is handled exactly like GET.
		doGet(req, res);
	}
}
