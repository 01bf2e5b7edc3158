package com.evnoria.xpc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Security plugin that allows everything: login always succeeds,
 * and all entities and modules may be accessed.
 *
 */
public class AdminSecurityPluggin_junk {
	static Logger logger = LoggerFactory.getLogger(AdminSecurityPluggin_junk.class);

	public AdminSecurityPluggin_junk() {
		// Nothing to initialise
	}

	/**
	 * Always succeeds and sets the "look" preference to "look1"; the credentials are not checked.
	 */
	public boolean login(String userType, String userName, String password,
			XpcSecurity sec, XpcSecurityPlugginParameter details) throws XpcSecurityException, XpcException {
		
		sec.setUserPreference("look", "look1");
		return true;
	}

	
	public boolean mayAccessEntity(String entityName, String operation) {
		return true;
	}
	

	public boolean mayAccessModule(String name) {
		return true;
	}

	

	/**
	 * Unlike the other checks, role access is always refused.
	 */
	public boolean mayAccessRoles(String name, XpcSecurity sec)
			throws XpcSecurityException, XpcException {
		return false;
	}
}
