/*
 * Permission plugin that grants every request as asked, ignoring the security context and
 * privilege name.
 */
package norbelio.repository;

import com.evnoria.xpc.XpcSecurity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PermissionPlugin_always extends DDPermissionPlugin {

	static Logger logger = LoggerFactory.getLogger(PermissionPlugin_always.class);

	/**
	 * Returns the operation that is allowed.
	 */
	public String permittedOperation(XpcSecurity sec, String privilegeName, String requestedOperation)
	{
		// Echoing the requested operation means no check is made.
		return requestedOperation;
	}
}
