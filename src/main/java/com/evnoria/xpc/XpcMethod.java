package com.evnoria.xpc;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;

import org.w3c.dom.Element;

/**
 * An XPC plug-in: runs one method of an entity type. A new instance is created for each call.
 */
public interface XpcMethod {

	/**
	 * Run the method.
	 *
	 * @param securityDetails	The login the request runs under.
	 * @param elem				The request's entity element (the child of &lt;xpc&gt;).
	 * @return					The reply.
	 */
	XData runMethod(XpcSecurity securityDetails, Element elem) throws EvnoriaException;
}
