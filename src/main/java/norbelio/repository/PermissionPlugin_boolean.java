/*
 * All-or-nothing permission plugin: the requested operation is ignored, and the answer is
 * PERMISSION_YES when the user holds the named privilege, else PERMISSION_NO.
 */
package norbelio.repository;

import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;

import javax.servlet.ServletException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.basic.UserSecurityHelper;

public class PermissionPlugin_boolean extends DDPermissionPlugin {

	static Logger logger = LoggerFactory.getLogger(PermissionPlugin_boolean.class);

	/**
	 * Returns the operation that is allowed.
	 */
	public String permittedOperation(XpcSecurity sec, String privilegeName, String requestedOperation)
	{
		boolean permitted = true;
		// A failed privilege lookup is logged at debug level and treated as not permitted.
		try {
			permitted = UserSecurityHelper.hasPrivilege(sec, privilegeName);
			if (permitted) {
				return PERMISSION_YES;
			}
		} catch (ServletException se) {
			logger.debug("Exception", se);
		} catch (IOException ie) {
			logger.debug("Exception", ie);
		}

		return PERMISSION_NO;
	}
}
