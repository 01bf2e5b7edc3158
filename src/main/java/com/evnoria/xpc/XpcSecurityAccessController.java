package com.evnoria.xpc;

/**
 * What a login may do: checked by Xpc.op before an operation runs.
 */
public interface XpcSecurityAccessController {

	/**
	 * XpcInternal passes the method name as accessType.
	 */
	boolean mayAccessEntity(String entityName, String accessType);

	boolean mayAccessModule(String moduleName);

	boolean hasRole(String roleName);
}
