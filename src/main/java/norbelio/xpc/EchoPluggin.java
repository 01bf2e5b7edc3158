package norbelio.xpc;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.sql.DatabaseContext;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcMethod;
import com.evnoria.xpc.XpcSecurity;

import org.w3c.dom.Element;

import norbelio.misc.MiscInternal;

/**
 * Method pluggin that ignores the security details and the request element and always returns the
 * same fixed output document.
 */
public class EchoPluggin
	implements XpcMethod
{
	/**
	 * This method is passed details of the security context for this operation.
	 * It is expected to return a properly configured DatabaseContext object
	 * for this operation.
	 */
	public DatabaseContext getContext(XpcSecurity securityDetails) throws XpcException
	{
		return MiscInternal.getContextFromSecurity(securityDetails);
	}

	/**
	 * This method is passed the XML input for this operation. InputData will
	 * be the node following the "entity" tag.
	 */
	public void initialize(XpcSecurity securityDetails, XData inputData) throws XpcException 
	{
	}

	/**
	 * This method implements the operation underlying the given Xpc entity.
	 */
	@Override
	public XData runMethod(XpcSecurity securityDetails, Element elem) 
		throws EvnoriaException 
	{
		// The reply never varies with the request.
		return new XData("<output>All is well</output>");
	}

}
