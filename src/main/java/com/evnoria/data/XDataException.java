package com.evnoria.data;

import com.evnoria.EvnoriaException;

/**
 * Raised by XData and XNodes when a document cannot be read, parsed or queried.
 */
public class XDataException extends EvnoriaException
{
	private static final long serialVersionUID = 1L;

	public XDataException(String message)
	{
		super(message);
	}

	/**
	 * The parser, reader or XPath error is kept as the cause for logging.
	 */
	public XDataException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
