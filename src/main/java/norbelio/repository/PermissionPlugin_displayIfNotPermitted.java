/*
 * Permission plugin that passes the requested operation through when the user holds the named
 * privilege, and otherwise downgrades it to PERMISSION_DISPLAY.
 */
package norbelio.repository;

import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;

import javax.servlet.ServletException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.basic.UserSecurityHelper;

public class PermissionPlugin_displayIfNotPermitted extends DDPermissionPlugin {

	static Logger logger = LoggerFactory.getLogger(PermissionPlugin_displayIfNotPermitted.class);

	/**
	 * Returns the operation that is allowed.
	 */
	public String permittedOperation(XpcSecurity sec, String privilegeName, String requestedOperation)
	{
		boolean permitted = true;
		// Servlet or I/O errors in the privilege check are logged at debug level and fall through
		// to the display-only result.
		try {
			permitted = UserSecurityHelper.hasPrivilege(sec, privilegeName);
			if (permitted) {
				return requestedOperation;
			}
		} catch (ServletException se) {
			logger.debug("Exception", se);
		} catch (IOException ie) {
			logger.debug("Exception", ie);
		}

		return PERMISSION_DISPLAY;
	}
}
