package com.evnoria.xpc;

import com.norbelio.xdata.XD;
import com.norbelio.xdata.XDException;

/**
 * Definition of the interface required for an XDS service. XDS
 * services (like XDS itself) are based on the newer XD structure,
 * rather than the older XML.
 *
 */
public interface XDService {

	/**
	 * This method is called when the XDS service is started.
	 * XDS services should do any required initialisation in this method.
	 * 
	 * @param config		Configuration details for this service.
	 */
	void init(XD config);
	
	
	/**
	 * This method is called by the XDS to process an external call to this service.
	 * 
	 * @param credentials	Credentials for this service call.
	 * @param input			XD data passed in for this service
	 * @return				XD data to be passed back to the caller
	 * @throws XDException
	 */
	XD service(XpcSecurity credentials, XD input) throws XDException;

}
