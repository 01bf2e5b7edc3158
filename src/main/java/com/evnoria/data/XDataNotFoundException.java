package com.evnoria.data;

/**
 * Raised when a path matches no node in the document.
 */
public class XDataNotFoundException extends XDataException
{
	private static final long serialVersionUID = 1L;

	/**
	 * As a subclass of XDataException, it is also caught wherever XDataException is caught.
	 */
	public XDataNotFoundException(String message)
	{
		super(message);
	}
}
