package com.evnoria;

/**
 * Checked base exception of the Evnoria framework. Repository, workflow, XPC and XML data errors
 * all extend it, so callers can catch or declare this one type.
 */
public class EvnoriaException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Without a message or cause, getMessage and getCause both return null.
	 */
	public EvnoriaException()
	{
		super();
	}

	public EvnoriaException(String message)
	{
		super(message);
	}

	public EvnoriaException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
