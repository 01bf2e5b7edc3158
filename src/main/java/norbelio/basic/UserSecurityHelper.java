package norbelio.basic;

import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.repository.DDItemOnMenu;
import norbelio.repository.DDMenu;
import norbelio.repository.NorbeLio;

/**
 * Static permission checks against the user's "phinza" security structure. An isAdministrator
 * value of exactly "Y" passes every check.
 */
public class UserSecurityHelper {
	
	/*
	 * Logging
	 */
	static Logger logger = LoggerFactory.getLogger(UserSecurityHelper.class);

	
	/**
	 * Returns true if the user is allowed to access the menu item
	 * identified by menuItem. The answer comes from a list of
	 * menu items held in the user's security session.
	 * 
	 * @param req 
	 * @param res 
	 * @param menuItem 
	 * 
	 * @return true if access is allowed
	 * @throws IOException 
	 * @throws ServletException 
	 */
	@SuppressWarnings("unchecked")
	public static boolean mayAccessMenuItem(HttpServletRequest req, HttpServletResponse res, String menuItem)
		throws ServletException, IOException
	{
		/*
		 * First check for administrator status
		 */
		XpcSecurity sec = XpcSecurity.getSecurityFromSession(req, res, "phinza");
		String isAdministrator = (String)sec.getValue("isAdministrator");
		if (isAdministrator.equals("Y")) {
			return true;
		}
		
		/*
		 * Check the menu list for this user.
		 */
		ArrayList<String> userRoleMenuItemList = (ArrayList<String>)sec.getValue("usersMenuItems");
		// A user without a menu item list may access no menu item.
		if (userRoleMenuItemList == null) {
			return false;
		}
		if (userRoleMenuItemList.contains(menuItem)) {
				return true;
		}
		return false;
	}

	
	/**
	 * Returns true if the user is allowed to access the menu specified
	 * by menuName. This works by scanning all the menu items on the
	 * nominated menu, and seeing if the user is allowed to access at
	 * least one of them.
	 * 
	 * @param req
	 * @param res
	 * @param menuName
	 * 
	 * @return true if access is allowed
	 * @throws IOException 
	 * @throws ServletException 
	 */
	public static boolean mayAccessMenu(HttpServletRequest req, HttpServletResponse res, String menuName)
		throws ServletException, IOException
	{
		/*
		 * First check for administrator status. They may access everything
		 * on all menus.
		 */
		XpcSecurity sec = XpcSecurity.getSecurityFromSession(req, res, "phinza");
		String isAdministrator = (String)sec.getValue("isAdministrator");
		if (isAdministrator.equals("Y")) {
			return true;
		}
		
		/*
		 * Go through all the menu items and see if the user may access any 
		 * of them.
		 */
		try {
			// A menu with no items gives false. Any exception, such as an unknown menu, also
			// counts as no access.
			DDMenu menu = NorbeLio.findMenu(menuName);
			Enumeration<DDItemOnMenu> items = menu.getItemsOnMenu();
			for (; items.hasMoreElements(); ) {
				DDItemOnMenu menuItem = items.nextElement();
				if (mayAccessMenuItem(req, res, menuItem.getName())) {
					return true;
				}
			}
		} catch (Exception e) {
			return false;
		}

		return false;	
	}


	/**
	 * Convenience overload that looks up the security structure from the session.
	 */
	public static boolean hasPrivilege(HttpServletRequest req, HttpServletResponse res, String privilegeName)
		throws ServletException, IOException
	{
		XpcSecurity sec = XpcSecurity.getSecurityFromSession(req, res, "phinza");
		return hasPrivilege(sec, privilegeName);
	}
		
	@SuppressWarnings("unchecked")
	public static boolean hasPrivilege(XpcSecurity sec, String privilegeName)
		throws ServletException, IOException
	{	
		/*
		 * First check for administrator status. They have all privileges.
		 */
		String isAdministrator = (String)sec.getValue("isAdministrator");
		if (isAdministrator.equals("Y")) {
			return true;
		}
	
		/*
		 * Check for the specific privilege they may have
		 */
		ArrayList<String> privList = (ArrayList<String>)sec.getValue("usersPrivileges");
		// A user without a privilege list has no privileges. Names must match exactly.
		if (privList == null) {
			return false;
		}
		if (privList.contains(privilegeName)) {
				return true;
		}
		return false;

	}

}
