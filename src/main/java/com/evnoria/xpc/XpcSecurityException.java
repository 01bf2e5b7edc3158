package com.evnoria.xpc;

/**
 * Thrown by a security plug-in when a login cannot be checked or the access is refused.
 */
public class XpcSecurityException extends XpcException {
	/**
	 * Extends XpcException, so callers catching XpcException also catch security failures.
	 */
	private static final long serialVersionUID = -3186250915379113507L;

	public XpcSecurityException(String details) {
		super(details);
	}
}
