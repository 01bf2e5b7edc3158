package com.evnoria.xpc;

import com.evnoria.data.XData;

import java.util.LinkedHashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An XPC entity type: its name, a description and the methods it offers, each run by a
 * plug-in class (an XpcMethod).
 */
public class XpcObject {
	private String type = null;
	private String description = "";
	/**
	 * Keeps methods() in definition order. Putting an existing name again replaces the entry but
	 * keeps its first position.
	 */
	private LinkedHashMap<String, DDXpcMethod> methods = new LinkedHashMap<String, DDXpcMethod>();

	public XpcObject() {
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Add (or replace) a method, run by the named plug-in class.
	 */
	public void addMethod(String name, String pluginClass) {
		// Replacing builds a new DDXpcMethod, so settings of the old one, such as useSnapshot, are
		// lost.
		methods.put(name, new DDXpcMethod(name, pluginClass));
	}

	/**
	 * The method of this name, or null.
	 */
	public DDXpcMethod findMethod(String name) {
		return methods.get(name);
	}

	public Iterable<DDXpcMethod> methods() {
		return methods.values();
	}

	/**
	 * Load a &lt;method&gt; definition from a configuration file:
	 * <pre>
	 *   &lt;method&gt;&lt;name&gt;select&lt;/name&gt;&lt;class&gt;a.b.SelectPluggin&lt;/class&gt;&lt;useSnapshot&gt;N&lt;/useSnapshot&gt;&lt;/method&gt;
	 * </pre>
	 */
	protected void loadMethodDefinition(Element element) throws XpcConfigException {
		String name = "";
		String pluginClass = "";
		String useSnapshot = "";
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// Whitespace text and comments between the tags are skipped.
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String tag = child.getNodeName();
			String value = XData.getText(child).trim();
			if (tag.equals("name")) {
				name = value;
			} else if (tag.equals("class")) {
				pluginClass = value;
			} else if (tag.equals("useSnapshot")) {
				useSnapshot = value;
			} else if (tag.equals("description")) {
				// Ignored
			} else {
				// Tags not listed above are refused, so a misspelled tag shows up when the
				// configuration loads instead of being dropped.
				throw new XpcConfigException("unknown element <" + tag + "> in method definition for entity " + type);
			}
		}
		// Both name and class are required. A repeated tag keeps its last value.
		if (name.equals("") || pluginClass.equals("")) {
			throw new XpcConfigException("method definition for entity " + type + " needs a name and a class");
		}
		addMethod(name, pluginClass);
		// Any value starting with Y or y turns snapshots on. A missing or empty tag turns them
		// off.
		findMethod(name).setUseSnapshot(useSnapshot.toUpperCase().startsWith("Y"));
	}
}
