/*
 * Supplies the settings for the library's sequence plug-in. The sequence name comes from the
 * request, while the table and column names are fixed. The database context is resolved from the
 * caller's security details.
 */
package norbelio.xpc;

import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.sql.DatabaseContext;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcSecurity;

import org.w3c.dom.Element;

import norbelio.misc.MiscInternal;

public class SequencePluggin extends com.evnoria.sql.SequencePluggin
{
	public DatabaseContext getContext(XpcSecurity securityDetails) throws XpcException
	{
		return MiscInternal.getContextFromSecurity(securityDetails);
	}
	public String getName(Element elem) throws XpcException
	{
		// Get the passed in data.
		try {
			XData input = new XData(elem);
			// The //sequenceName path matches the element at any depth. An empty result is
			// rejected below with an XpcException that names this class.
			String sequenceName = input.getText("//sequenceName");
			if (sequenceName.equals("")) {
				throw new XpcException("Pluggin '"+this.getClass().getName()+"' called without 'sequenceName' parameter");
			}
			return sequenceName;
		} catch (XDataException e) {
			// XData failures are rewrapped as XpcException, keeping the original exception's text
			// in the message.
			throw new XpcException("Pluggin '"+this.getClass().getName()+"' internal error: "+e);
		}
	}
	public String getNameColumn(Element elem) throws XpcException
	{
		return "name";
	}
	public String getNumberColumn(Element elem) throws XpcException
	{
		return "sequence";
	}
	public String getTable(Element elem) throws XpcException
	{
		return "sequence";
	}
}
