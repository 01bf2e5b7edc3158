package com.evnoria.ui;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.xpc.XpcSecurity;

import java.io.Serializable;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;

/**
 * The data of one instance of a UI module, kept in the user's session between requests: the
 * module's input, where it returns to (parent module or URL, and the module that jumped forward
 * to it), its login, and the named values and XML it stores while the user works with it.
 * <p>
 * Each instance has a number (uimid) unique in the session; uimid 0 names the latest instance
 * entered of the class.
 */
public class UimDataStoredInSession implements Serializable {
	private static final long serialVersionUID = 3402650093017760571L;

	private static final String SESSION_PREFIX = "UimDataStoredInSession:";
	private static final String SESSION_LAST_UIMID = "UimDataStoredInSession.lastUimid";

	private String uimClass;
	private long uimid;
	private String inputType;
	private XData input;
	private UiModule parent;
	private String returnUrl;
	private XpcSecurity credentials;
	private boolean justEntered = true;
	/**
	 * A Hashtable is synchronized, so a load running in another thread can store here while getXml
	 * polls.
	 */
	private Hashtable<String, Object> values = new Hashtable<String, Object>();

	/*
	 * Set when the module was entered by jumpForwardTo...: where jumpBack returns to.
	 */
	private UimDataStoredInSession caller;
	private String returnUimClass;
	private XData returnInput;

	/**
	 * E.g. class "a.B" with uimid 3 gives "UimDataStoredInSession:a.B:3".
	 */
	private static String sessionName(String uimClass, long uimid) {
		return SESSION_PREFIX + uimClass + ":" + uimid;
	}

	/**
	 * Makes the data for a module instance being entered, and keeps it in the session as the
	 * class's latest instance.
	 */
	public static UimDataStoredInSession create(HttpSession session, String uimClass, String inputType, XData input, UiModule parent,
			String returnUrl, XpcSecurity credentials) {
		UimDataStoredInSession data = new UimDataStoredInSession();
		data.uimClass = uimClass;
		data.inputType = inputType;
		data.input = input;
		data.parent = parent;
		data.returnUrl = returnUrl;
		data.credentials = credentials;
		// Locked on the session so two requests entering modules at once cannot take the same
		// uimid. The counter starts at 1, so no instance gets 0, which stands for the latest one.
		synchronized (session) {
			Long last = (Long) session.getAttribute(SESSION_LAST_UIMID);
			data.uimid = (last == null) ? 1 : last + 1;
			session.setAttribute(SESSION_LAST_UIMID, data.uimid);
			session.setAttribute(sessionName(uimClass, data.uimid), data);
			// Also stored under uimid 0. This replaces the class's previous latest instance, which
			// can still be reached by its own uimid.
			session.setAttribute(sessionName(uimClass, 0), data);
		}
		return data;
	}

	/**
	 * The data of an instance of a module class in the session (uimid 0: the latest instance
	 * entered). Fails if there is none, e.g. when the session has timed out.
	 */
	public static UimDataStoredInSession findUimDataStoredInSession(HttpSession session, String uimClass, long uimid) throws UiModuleException {
		if (session == null) {
			throw new UiModuleException("No session: cannot find the data of UI module " + uimClass);
		}
		UimDataStoredInSession data = (UimDataStoredInSession) session.getAttribute(sessionName(uimClass, uimid));
		if (data == null) {
			throw new UiModuleException("UI module " + uimClass + " (" + uimid + ") has no data in this session");
		}
		return data;
	}

	/**
	 * True if a module class has been entered in this session.
	 */
	public static boolean exists(HttpSession session, String uimClass) {
		return session != null && session.getAttribute(sessionName(uimClass, 0)) != null;
	}

	public String getUimClass() {
		return uimClass;
	}

	public long getUimid() {
		return uimid;
	}

	public String getInputType() {
		return inputType;
	}

	public XData getInput() {
		return input;
	}

	public void setInput(XData input) {
		this.input = input;
	}

	public UiModule getParent() {
		return parent;
	}

	public String getReturnUrl() {
		return returnUrl;
	}

	public XpcSecurity getCredentials() {
		return credentials;
	}

	public void setCredentials(XpcSecurity credentials) {
		this.credentials = credentials;
	}

	public boolean justEntered() {
		return justEntered;
	}

	public void resetJustEntered() {
		justEntered = false;
	}

	/**
	 * Remember where jumpBack returns to: the calling module, re-entered as returnUimClass (the
	 * caller's class if null) with returnInput (the caller's input if null).
	 */
	public void setCaller(UimDataStoredInSession caller, String returnUimClass, XData returnInput) {
		this.caller = caller;
		this.returnUimClass = returnUimClass;
		this.returnInput = returnInput;
	}

	public UimDataStoredInSession getCaller() {
		return caller;
	}

	public String getReturnUimClass() {
		// An explicit return class wins, then the caller's own class. Null when the module was not
		// entered by a jump.
		return (returnUimClass != null) ? returnUimClass : (caller == null ? null : caller.uimClass);
	}

	public XData getReturnInput() {
		return (returnInput != null) ? returnInput : (caller == null ? null : caller.input);
	}

	/**
	 * A value of the module's input: name is an XPath, or the name of an element under the
	 * root. "" if the input has none.
	 */
	public String getInput(String name) throws XDataException {
		if (input == null) {
			return "";
		}
		String xpath = name.startsWith("/") ? name : "/*/" + name;
		return input.getText(xpath);
	}

	/**
	 * As getInput, but the input must have a (non-empty) value.
	 */
	public String getMandatoryInput(String name) throws EvnoriaException {
		String value = getInput(name);
		if (value.equals("")) {
			throw new UiModuleException("UI module " + uimClass + ": missing mandatory input '" + name + "'");
		}
		return value;
	}

	/**
	 * A value stored by the module, or null.
	 */
	public Object getValue(String name) {
		return values.get(name);
	}

	/**
	 * Store a value (a null value removes it).
	 */
	public void setValue(String name, Object value) {
		// Null never goes into the table, because a Hashtable rejects null values; a null value
		// removes the name instead.
		if (value == null) {
			values.remove(name);
		} else {
			values.put(name, value);
		}
	}

	public void removeValue(String name) {
		values.remove(name);
	}

	/**
	 * Forget all values and XML stored by the module.
	 */
	public void clearValuesAndXmls() {
		// Values and XML share this one table, so this clears both.
		values.clear();
	}

	public void setXml(String name, XData xml) {
		// XML goes into the same table as values; a later setValue under the same name replaces
		// it.
		setValue(name, xml);
	}

	/**
	 * XML stored by the module. If there is none, actionIfNotFound decides: -1 returns null, 0
	 * fails, N &gt; 0 waits up to N seconds for it to be stored (by a load still running) and then
	 * fails.
	 */
	public XData getXml(String name, int actionIfNotFound) throws UiModuleException {
		// E.g. actionIfNotFound 5 gives up 5000 ms from now; -1 and 0 both give an end of now.
		long end = System.currentTimeMillis() + 1000L * Math.max(actionIfNotFound, 0);
		while (true) {
			Object value = values.get(name);
			if (value instanceof XData) {
				return (XData) value;
			}
			if (value != null) {
				// A value that is not XML fails at once, without waiting.
				throw new UiModuleException("UI module " + uimClass + ": value '" + name + "' is not XML");
			}
			if (actionIfNotFound < 0) {
				return null;
			}
			if (System.currentTimeMillis() >= end) {
				throw new UiModuleException("UI module " + uimClass + " has no XML named '" + name + "'");
			}
			try {
				// Polls every 100 ms until the value appears or the end is reached.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new UiModuleException("Interrupted while waiting for XML '" + name + "'");
			}
		}
	}
}
