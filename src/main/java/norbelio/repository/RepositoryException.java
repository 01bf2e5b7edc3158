/*
 * Repository checked exception built on EvnoriaException, taking no message, a message, or a
 * message plus a causing IOException.
 */
package norbelio.repository;

import com.evnoria.EvnoriaException;

import java.io.IOException;

public class RepositoryException extends EvnoriaException 
{
	private static final long serialVersionUID = -2215308345443438930L;

	public RepositoryException()
  	{
		super();
	}


	public RepositoryException(String s)
  	{
		super(s);
	}


	public RepositoryException(String errorMessage, IOException exception)
	{
		super(errorMessage, exception);
	}

}
