package com.evnoria.xpc;

import com.evnoria.data.XData;
import com.evnoria.misc.AltLang;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The credentials of one login: who the user is, the values the security plug-in set at login
 * time, and the user's preferences. A login is kept in the HTTP session under
 * securityDetailsSessionName(userType).
 */
public abstract class XpcSecurity implements Serializable {
	/**
	 * Fixed because logins are kept as HTTP session attributes, and a container may serialize
	 * those.
	 */
	private static final long serialVersionUID = 5716325893120569311L;

	/** Request parameter read by setSessionTimeZoneFromRequestParameter */
	public static final String TIME_ZONE_PARAMETER = "timeZone";

	/**
	 * Null until a request supplies a time zone. It travels with the login in the session.
	 */
	private TimeZone sessionTimeZone = null;

	public abstract Object getSecureValue(String name);

	public abstract void setSecureValue(String name, Object value);

	public abstract String getString(String name);

	public abstract Object getValue(String name);

	public abstract void setValue(String name, Object value);

	public abstract void removeValue(String name);

	public abstract Iterable<String> getValueNames();

	public abstract XData getXml(String name, int actionIfNotFound) throws XpcException;

	public abstract void setXml(String name, XData xml);

	public abstract void removeXml(String name);

	public abstract String getUserName();

	public abstract String getUserType();

	public abstract String getUserPreference(String name);

	public abstract Hashtable<String, String> getUserPreferences();

	public abstract void setUserPreference(String name, String value);

	public abstract void removeUserPreference(String name);

	public abstract AltLang getLang();

	/**
	 * The name of the session attribute holding the login of a user type.
	 */
	public static String securityDetailsSessionName(String userType) {
		// For example, user type "phinza" gives "XpcSecurity.phinza". A session holds at most one
		// login per user type.
		return "XpcSecurity." + userType;
	}

	/**
	 * The login of this user type saved in the session, or null when there is none.
	 */
	public static XpcSecurity getSecurityFromSession(HttpServletRequest req, HttpServletResponse res, String userType) {
		// getSession() creates a session when there is none. The lookup then finds nothing and
		// returns null.
		HttpSession session = req.getSession();
		return (XpcSecurity) session.getAttribute(securityDetailsSessionName(userType));
	}

	/**
	 * A value of the session's login of this user type; null when there is no login
	 * (MainMenuUIM and TtConfig test for null to detect that).
	 */
	public static String getString(HttpServletRequest req, HttpServletResponse res, String userType, String name) {
		XpcSecurity security = getSecurityFromSession(req, res, userType);
		if (security == null)
			return null;
		return security.getString(name);
	}

	/**
	 * Keep this login in the session, under the name for its user type.
	 */
	public void saveInSession(HttpServletRequest req, HttpServletResponse res) {
		// Replaces any earlier login of the same user type in this session.
		req.getSession().setAttribute(securityDetailsSessionName(getUserType()), this);
	}

	/**
	 * Sets the session's time zone from the request parameter "timeZone" (a TimeZone ID),
	 * when the request has one.
	 */
	public void setSessionTimeZoneFromRequestParameter(HttpServletRequest req) {
		String id = req.getParameter(TIME_ZONE_PARAMETER);
		// A missing or blank parameter keeps the earlier zone. TimeZone.getTimeZone gives GMT for
		// an unknown ID instead of failing.
		if (id != null && !id.trim().equals(""))
			sessionTimeZone = TimeZone.getTimeZone(id.trim());
	}

	/**
	 * The session's time zone, or null if none was set.
	 */
	public TimeZone getSessionTimeZone() {
		return sessionTimeZone;
	}
}
