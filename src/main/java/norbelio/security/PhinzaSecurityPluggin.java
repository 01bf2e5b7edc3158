/*
 * Checks a login against sys_user_master and, on success, fills the login's parameter object and
 * sets user preferences. login reads the first non-pseudo-deleted row for the user code and checks
 * the password through passwordMatches. It then stores identity values, loads roles from direct
 * and group assignments with loadRoles, and passes those roles to loadMenuItems. Finally it
 * applies preferences with loadPreferences. All queries share one connection taken from a new
 * Context, which is released in finally whatever the outcome, while hasRole answers from the
 * isAdministrator and usersPrivileges values.
 */
package norbelio.security;

import com.evnoria.EvnoriaException;
import com.evnoria.sql.DatabaseContext;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcSecurityException;
import com.evnoria.xpc.XpcSecurityPlugginParameter;
import com.evnoria.xpc.backend.XpcSecurityImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.basic.AuthConfigSingleton;
import norbelio.misc.Context;
import norbelio.misc.StringEncrypter;
import norbelio.repository.NorbeLio;
import norbelio.repository.TWebapp;

/**
 * Security plug-in of the application's users (user type "phinza"): the user must be in
 * sys_user_master (not pseudo-deleted) with this password, plain or encrypted as
 * AuthConfigSingleton says. On success the login gets the user's company, employee link,
 * administrator flag, roles (usersPrivileges), the menu items of those roles
 * (usersMenuItems), menus and preferences.
 */
public class PhinzaSecurityPluggin extends XpcSecurityImpl {
	private static final long serialVersionUID = -4719412364530858731L;
	static Logger logger = LoggerFactory.getLogger(PhinzaSecurityPluggin.class);

	public PhinzaSecurityPluggin() throws XpcException {
	}

	@Override
	public boolean login(String userType, String userName, String password, XpcSecurityPlugginParameter info)
			throws XpcSecurityException, XpcException {
		// A fresh Context per login supplies the connection; the finally block hands it back, so
		// every return path and the SQLException path release it.
		DatabaseContext context = new Context();
		Connection con = context.getConnection();
		try {
			PreparedStatement s = con.prepareStatement("select company_no, user_type, user_link, password, administrator,"
					+ " language, initial_menu, initial_menu_option, appearance, line_speed from sys_user_master"
					+ " where user_code=? and (fsa_pseudo_delete is null or fsa_pseudo_delete<>'Y') order by company_no");
			s.setString(1, userName);
			ResultSet rs = s.executeQuery();
			// No row means an unknown or pseudo-deleted user; the result set and statement are
			// closed here because this early return skips the closes below.
			if (!rs.next()) {
				rs.close();
				s.close();
				logger.info("Login refused: unknown user '" + userName + "'");
				return false;
			}
			// Only the first row is read, so a user code present in several companies gets the
			// lowest company_no. Nullable text columns go through nvl so the later equals and
			// toUpperCase calls cannot throw.
			String companyNo = rs.getString("company_no");
			String sysUserType = nvl(rs.getString("user_type"));
			String userLink = nvl(rs.getString("user_link"));
			String storedPassword = rs.getString("password");
			String administrator = nvl(rs.getString("administrator"));
			String language = nvl(rs.getString("language"));
			String initialMenu = nvl(rs.getString("initial_menu"));
			String initialMenuOption = nvl(rs.getString("initial_menu_option"));
			String appearance = nvl(rs.getString("appearance"));
			String lineSpeed = nvl(rs.getString("line_speed"));
			rs.close();
			s.close();

			if (!passwordMatches(storedPassword, password, AuthConfigSingleton.getInstance().isEncryptPasswordsFlag())) {
				logger.info("Login refused: wrong password for user '" + userName + "'");
				return false;
			}

			// Who the user is
			info.setValue("userName", userName);
			info.setValue("userType", sysUserType);
			info.setValue("companyNo", companyNo);
			// The employee link is only passed on for user type E; any other type gets an empty
			// string.
			info.setValue("coEmployeeLink", sysUserType.equals("E") ? userLink : "");
			// Any value starting with y or Y, e.g. yes, becomes Y; everything else, including an
			// empty column, becomes N.
			info.setValue("isAdministrator", administrator.toUpperCase().startsWith("Y") ? "Y" : "N");
			info.setValue("userMenu", initialMenu);
			info.setValue("initialMenuOption", initialMenuOption);

			// What the user may do
			ArrayList<String> roles = loadRoles(con, userName);
			info.setValue("usersPrivileges", roles);
			info.setValue("usersMenuItems", loadMenuItems(con, roles));

			// Preferences: the webapp's defaults, then the user's own
			loadPreferences(language, appearance, lineSpeed);
			return true;
		} catch (SQLException e) {
			// Database failures are thrown as a security exception rather than returned as false,
			// so the caller can tell them apart from a wrong password.
			throw new XpcSecurityException("Cannot check login of user '" + userName + "': " + e);
		} finally {
			context.releaseConnection(con);
		}
	}

	/**
	 * Compare a password with the one stored in sys_user_master, which is encrypted with
	 * StringEncrypter when encrypted is true.
	 */
	public static boolean passwordMatches(String storedPassword, String password, boolean encrypted) {
		// A missing stored or given password always fails, so a row with a null password can never
		// log in.
		if (storedPassword == null || password == null) {
			return false;
		}
		// With encryption on, the stored value is decrypted and then compared; a value that cannot
		// be decrypted is logged and fails the check instead of throwing. The final comparison is
		// exact and case-sensitive.
		if (encrypted) {
			try {
				storedPassword = new StringEncrypter().decrypt(storedPassword);
			} catch (EvnoriaException e) {
				logger.error("Cannot decrypt stored password: " + e);
				return false;
			}
		}
		return storedPassword.equals(password);
	}

	/**
	 * Collects the role codes given to the user directly plus those of every group the user
	 * belongs to. The UNION drops duplicates across both sources, and both placeholders take the
	 * same user code. A user with no roles gets an empty list.
	 */
	private static ArrayList<String> loadRoles(Connection con, String userName) throws SQLException {
		ArrayList<String> roles = new ArrayList<String>();
		PreparedStatement s = con.prepareStatement("select role_code from sys_user_roles where user_code=?"
				+ " union select r.role_code from sys_group_map m, sys_group_roles r"
				+ " where m.group_code=r.group_code and m.user_code=?");
		s.setString(1, userName);
		s.setString(2, userName);
		ResultSet rs = s.executeQuery();
		while (rs.next()) {
			roles.add(rs.getString(1));
		}
		rs.close();
		s.close();
		return roles;
	}

	/**
	 * One prepared statement is reused for every role, merging their menu items in first-seen
	 * order and skipping repeats, e.g. roles A and B both granting item X give X once. No roles
	 * gives an empty list.
	 */
	private static ArrayList<String> loadMenuItems(Connection con, ArrayList<String> roles) throws SQLException {
		ArrayList<String> items = new ArrayList<String>();
		PreparedStatement s = con.prepareStatement("select menu_item from sys_role_menus where role_code=?");
		for (String role : roles) {
			s.setString(1, role);
			ResultSet rs = s.executeQuery();
			while (rs.next()) {
				String item = rs.getString(1);
				if (!items.contains(item)) {
					items.add(item);
				}
			}
			rs.close();
		}
		s.close();
		return items;
	}

	/**
	 * A failure to read the webapp defaults only logs a warning, so login still succeeds. The
	 * user's own values are set afterwards so they override defaults, and an empty column leaves
	 * the default in place. Appearance is stored under the name look.
	 */
	private void loadPreferences(String language, String appearance, String lineSpeed) {
		try {
			TWebapp webapp = NorbeLio.getCurrentWebapp();
			for (String name : webapp.getDefaultUserPreferenceNames()) {
				String value = webapp.getDefaultUserPreferenceValue(name);
				if (value != null) {
					setUserPreference(name, value);
				}
			}
		} catch (Exception e) {
			logger.warn("Cannot read default user preferences: " + e);
		}
		if (!language.equals("")) {
			setUserPreference("language", language);
		}
		if (!appearance.equals("")) {
			setUserPreference("look", appearance);
		}
		if (!lineSpeed.equals("")) {
			setUserPreference("lineSpeed", lineSpeed);
		}
		// Guarantees a device preference exists, as an empty string, when nothing earlier set it.
		if (getUserPreference("device") == null) {
			setUserPreference("device", "");
		}
	}

	private static String nvl(String value) {
		return value == null ? "" : value;
	}

	@Override
	public boolean mayAccessEntity(String entityName, String accessType) {
		return true;
	}

	@Override
	public boolean mayAccessModule(String moduleName) {
		return true;
	}

	/**
	 * Administrators have every role.
	 */
	@Override
	public boolean hasRole(String roleName) {
		// Administrators pass before the role list is consulted. If usersPrivileges is absent or
		// not an ArrayList, no role is granted.
		if ("Y".equals(getValue("isAdministrator"))) {
			return true;
		}
		Object roles = getValue("usersPrivileges");
		return roles instanceof ArrayList && ((ArrayList<?>) roles).contains(roleName);
	}
}
