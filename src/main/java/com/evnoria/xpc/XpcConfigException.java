package com.evnoria.xpc;

/**
 * Exception thrown to indicate there is something wrong
 * with the configuration file.
 * 
 *
 */
public class XpcConfigException extends XpcException {
	/**
	 * Fixed serialization id; changing it breaks reading instances serialized with the old value.
	 */
	private static final long serialVersionUID = -600255361891745857L;

	public XpcConfigException() {
		super();
	}

	public XpcConfigException(String details) {
		super(details);
	}
	
	public XpcConfigException(String details, String errorOut) {
		super(details, errorOut);
	}
}
