package com.evnoria.xpc.backend;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.xpc.BadOpException;
import com.evnoria.xpc.DDXpcMethod;
import com.evnoria.xpc.XDS;
import com.evnoria.xpc.XDService;
import com.evnoria.xpc.XpcConfig;
import com.evnoria.xpc.XpcConfigException;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcMethod;
import com.evnoria.xpc.XpcObject;
import com.evnoria.xpc.XpcSecurity;
import com.evnoria.xpc.XpcSecurityAccessController;
import com.evnoria.xpc.XpcSecurityException;
import com.norbelio.xdata.XD;
import com.norbelio.xdata.XDException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The XPC engine behind Xpc and XDS: checks the login, finds the plug-in configured for
 * each entity type and method, and runs it.
 */
public class XpcInternal {
	static Logger logger = LoggerFactory.getLogger(XpcInternal.class);

	private XpcSecurity securityDetails;

	public XpcInternal(XpcSecurity securityDetails) {
		this.securityDetails = securityDetails;
	}

	/**
	 * Run an XPC request, <code>&lt;xpc&gt;&lt;TYPE method="..."&gt;...&lt;/TYPE&gt;&lt;/xpc&gt;</code>.
	 * Each child of &lt;xpc&gt; is run in turn; the reply of the last one is returned.
	 *
	 * @param input			The request.
	 * @param expectedRoots	Semicolon separated list of the reply roots the caller accepts
	 * 						(compared ignoring case), or null to accept any.
	 */
	public XData op(XData input, String expectedRoots) throws EvnoriaException {
		// Checked before the request is parsed, so a refused login never reaches a plug-in.
		checkLogin();

		// The root of the XPC xml must be <xpc>
		Document doc = input.getDocument();
		Element root = doc.getDocumentElement();
		if (!root.getNodeName().equals("xpc")) {
			throw new XpcException("Root node of XML passed to Xpc must be named 'xpc'");
		}

		XData output = null;
		NodeList list = root.getChildNodes();
		// Children run in order. A failure stops the rest, but earlier children have already run.
		// Only the last reply is returned.
		for (int i = 0; i < list.getLength(); i++) {
			Node child = list.item(i);
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element elem = (Element) child;
			String type = elem.getNodeName();
			// A missing method attribute gives "", which findMethod reports as unknown method ''.
			String method = elem.getAttribute("method");
			DDXpcMethod xpcMethod = findMethod(type, method);

			// A fresh instance for each child, as XpcMethod requires. Plug-ins keep no state
			// between calls.
			Object plugin = newPlugin(xpcMethod.getPluginClass(), type, method);
			if (!(plugin instanceof XpcMethod)) {
				throw new XpcConfigException("Plug-in for " + type + "#" + method + " is not an XpcMethod: " + xpcMethod.getPluginClass());
			}
			logger.debug("xpc " + type + "#" + method + " -> " + xpcMethod.getPluginClass());
			output = ((XpcMethod) plugin).runMethod(securityDetails, elem);
			if (output == null) {
				throw new XpcException("Plug-in " + xpcMethod.getPluginClass() + " returned no reply for " + type + "#" + method);
			}

			// The snapshot pairs the whole request with this child's reply. A failed write is only
			// logged, so the reply is still returned.
			if (xpcMethod.useSnapshot()) {
				try {
					XDS.saveSnapshot(input, output, null);
				} catch (IOException e) {
					logger.error("Could not save XPC snapshot for " + type + "#" + method + ": " + e);
				}
			}
		}
		// An <xpc> with no element children has no operation and no reply.
		if (output == null) {
			throw new BadOpException("No operation in XPC request");
		}

		// Only the last child's reply is checked against the expected roots.
		checkExpectedRoots(output, expectedRoots);
		return output;
	}

	/**
	 * Run a method of an XDS service (a plug-in implementing XDService) on XD data.
	 */
	public Object callService(String object, String method, XD input) throws EvnoriaException {
		checkLogin();
		DDXpcMethod xpcMethod = findMethod(object, method);
		Object plugin = newPlugin(xpcMethod.getPluginClass(), object, method);
		if (!(plugin instanceof XDService)) {
			throw new XpcConfigException("Plug-in for " + object + "#" + method + " is not an XDService: " + xpcMethod.getPluginClass());
		}
		XDService service = (XDService) plugin;
		// No configuration is defined for XDS services.
		service.init(null);
		try {
			return service.service(securityDetails, input);
		} catch (XDException e) {
			// Only the XDException's text is carried into the XpcException.
			throw new XpcException("XDS service " + object + "#" + method + " failed: " + e);
		}
	}

	/**
	 * Throws an XpcException unless the reply's root is one of the expected roots. The
	 * comparison ignores case, since selects answer &lt;notfound/&gt; and deletes &lt;notFound/&gt;.
	 */
	public static void checkExpectedRoots(XData output, String expectedRoots) throws EvnoriaException {
		if (expectedRoots == null) {
			return;
		}
		String rootType = output.getRootType();
		// For example, "select; notfound" accepts <notFound/>, because names are trimmed and case
		// is ignored.
		for (String type : expectedRoots.split(";")) {
			if (type.trim().equalsIgnoreCase(rootType)) {
				return;
			}
		}
		throw new XpcException("Xpc.op: operation returned unexpected root (" + rootType + "), expected " + expectedRoots);
	}

	private void checkLogin() throws XpcException {
		// Kept apart from a refused login, so the message tells "not logged in" from "login
		// refused".
		if (securityDetails == null) {
			throw new XpcSecurityException("No security details - are you logged in?");
		}
		if (!"Y".equals(securityDetails.getString("loginOK"))) {
			throw new XpcSecurityException("Not logged in: login refused");
		}
	}

	private DDXpcMethod findMethod(String type, String method) throws EvnoriaException {
		XpcObject xpcObject = XpcConfig.getXpcObjectType(type);
		if (xpcObject == null) {
			throw new BadOpException("Unknown entity type '" + type + "'");
		}
		DDXpcMethod xpcMethod = xpcObject.findMethod(method);
		if (xpcMethod == null) {
			throw new BadOpException("Unknown method '" + method + "' for entity type '" + type + "'");
		}
		// Access is checked only when the login implements the controller. Otherwise every
		// configured method may run. Unknown names fail before this check.
		if (securityDetails instanceof XpcSecurityAccessController
				&& !((XpcSecurityAccessController) securityDetails).mayAccessEntity(type, method)) {
			throw new XpcSecurityException("Access denied: " + type + "#" + method);
		}
		return xpcMethod;
	}

	private static Object newPlugin(String className, String type, String method) throws XpcConfigException {
		try {
			// The class must have a public no-argument constructor.
			return Class.forName(className).newInstance();
		} catch (ClassNotFoundException e) {
			throw new XpcConfigException("Unknown plug-in class for " + type + "#" + method + ": " + className);
		} catch (InstantiationException e) {
			throw new XpcConfigException("Could not instantiate plug-in class for " + type + "#" + method + ": " + className);
		} catch (IllegalAccessException e) {
			throw new XpcConfigException("Illegal Access Exception while creating plug-in for " + type + "#" + method + ": " + className);
		}
	}
}
