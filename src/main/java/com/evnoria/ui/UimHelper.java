package com.evnoria.ui;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcSecurity;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The context of one request to a UI module: the request and response, the login the module
 * runs under, and the module's stored data (named values, kept between requests by the module
 * framework).
 */
public class UimHelper {

	private HttpServletRequest req;
	private HttpServletResponse res;
	private XpcSecurity credentials;
	private Map<String, Object> moduleData;

	public UimHelper(HttpServletRequest req, HttpServletResponse res, XpcSecurity credentials, Map<String, Object> moduleData) {
		this.req = req;
		this.res = res;
		this.credentials = credentials;
		this.moduleData = moduleData;
	}

	/**
	 * A parameter of the request, or null when it has none. Parameters whose encoding the request
	 * does not give are read as UTF-8.
	 */
	public static String getRequestValue(HttpServletRequest req, String name) {
		if (req.getCharacterEncoding() == null) {
			try {
				req.setCharacterEncoding("UTF-8");
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is always supported
			}
		}
		return req.getParameter(name);
	}

	/**
	 * Runs an XPC request under the module's login and checks the root of the reply is one of
	 * expectedRoots (semicolon separated; null accepts any). With saveAs, the reply is also kept
	 * in the module's data under that name.
	 */
	public XData xpc(XData input, String expectedRoots, String saveAs) throws EvnoriaException {
		XData output = new Xpc(credentials).op(input, expectedRoots);
		if (saveAs != null) {
			moduleData.put(saveAs, output);
		}
		return output;
	}
}
