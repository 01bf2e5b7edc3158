package com.evnoria.xpc;

import com.evnoria.EvnoriaException;

/**
 * Thrown when an XPC operation fails: a bad request, an unknown entity type or method,
 * a refused login, or an error inside a plug-in.
 */
public class XpcException extends EvnoriaException {
	/**
	 * Kept fixed so serialized instances stay readable by later builds of this class.
	 */
	private static final long serialVersionUID = 2474309526360287455L;

	public XpcException() {
		super();
	}

	public XpcException(String details) {
		super(details);
	}

	public XpcException(String details, String errorOut) {
		super(details);
	}
}
