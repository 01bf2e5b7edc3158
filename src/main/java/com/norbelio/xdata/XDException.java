package com.norbelio.xdata;

/**
 * Checked error raised by XDS service calls.
 */
public class XDException extends Exception
{
	private static final long serialVersionUID = 1L;

	public XDException(String message)
	{
		super(message);
	}

	/**
	 * The message is the cause's toString(), and the cause is kept.
	 */
	public XDException(Throwable cause)
	{
		super(cause);
	}
}
