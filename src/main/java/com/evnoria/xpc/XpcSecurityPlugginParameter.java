package com.evnoria.xpc;

import com.evnoria.data.XData;

/**
 * The store a security plug-in fills during login; the login's getters read it afterwards.
 */
public interface XpcSecurityPlugginParameter {

	void setValue(String name, Object value);

	void removeValue(String name);

	void setXml(String name, XData xml);

	Object getValue(String name);

	String getString(String name);

	XData getXml(String name);

	void removeXml(String name);

	/**
	 * Secure values have their own getter and setter, apart from getValue and setValue.
	 */
	Object getSecureValue(String name);

	void setSecureValue(String name, Object value);
}
