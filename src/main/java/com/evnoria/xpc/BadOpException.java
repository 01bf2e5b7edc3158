package com.evnoria.xpc;

/**
 * Subclass of XpcException, so handlers for XpcException also catch it.
 */
public class BadOpException extends XpcException {
	// The following is an mandatory, but rarely used, checksum of the version
	// so that the local object knows if the remote object matches
	// it's expectations. i.e. please don't change this number.
	private static final long serialVersionUID = -9213293180741265273L;

	public BadOpException() {
		super();
	}

	public BadOpException(String details) {
		super(details);
	}
	
	public BadOpException(String details, String errorOut) {
		super(details, errorOut);
	}
}
