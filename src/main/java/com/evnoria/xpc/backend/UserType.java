package com.evnoria.xpc.backend;

import com.evnoria.data.XData;
import com.evnoria.xpc.XpcConfigException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A &lt;userType&gt; of the XPC configuration: a user type name, and the security plug-in
 * (a subclass of XpcSecurityImpl) that checks its logins:
 * <pre>
 *   &lt;userType name="phinza"&gt;&lt;securityPluggin&gt;a.b.Pluggin&lt;/securityPluggin&gt;&lt;/userType&gt;
 * </pre>
 */
public class UserType {
	private String userType;
	private String securityPluggin;

	public UserType(Element element) throws XpcConfigException {
		// DOM returns "" for a missing attribute, so the check after the loop also catches a
		// missing name.
		userType = element.getAttribute("name");
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String tag = child.getNodeName();
			String value = XData.getText(child).trim();
			if (tag.equals("securityPluggin")) {
				// The plug-in is optional here. Without this tag, getSecurityPluggin() returns
				// null.
				securityPluggin = value;
			} else if (tag.equals("description")) {
				// Ignored
			} else {
				// Unknown tags are refused, so typos show up at load time.
				throw new XpcConfigException("unknown element <" + tag + "> in definition for user type " + userType);
			}
		}
		// Checked after the children. An unknown tag in a nameless type is therefore reported
		// first, with an empty name.
		if (userType.equals("")) {
			throw new XpcConfigException("no name for userType");
		}
	}

	public String getUserType() {
		return userType;
	}

	public String getSecurityPluggin() {
		return securityPluggin;
	}
}
