/*
 * Builds an entity type definition from an <entityType> configuration element, as XpcConfig does
 * for each such element before storing it by type name. The constructor takes the name attribute
 * as the type and fills fields from child elements. It hands <method> children to the inherited
 * loadMethodDefinition. The getters only return the stored values.
 */
package com.evnoria.xpc;

import com.evnoria.data.XData;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XdbEntityType extends XpcObject {


	/**
	 * Defaults apply when an element is absent: no generated key, fast insert on, and every index
	 * slot with an empty xpath that is not mandatory.
	 */
	private boolean generatedKey = false;
	private boolean fastInsert = true;

	/**
	 * Six fixed index slots, each an xpath with a mandatory flag; an element for any other slot
	 * number, such as index7_xpath, is rejected as unknown.
	 */
	private String index1_xpath = "";
	private boolean index1_mandatory = false;
	private String index2_xpath = "";
	private boolean index2_mandatory = false;
	private String index3_xpath = "";
	private boolean index3_mandatory = false;
	private String index4_xpath = "";
	private boolean index4_mandatory = false;
	private String index5_xpath = "";
	private boolean index5_mandatory = false;
	private String index6_xpath = "";
	private boolean index6_mandatory = false;

	
	
	public XdbEntityType(Element element) throws XpcConfigException {
		// Get the attribute containing the type name
		String type = element.getAttribute("name");
		if (type == null) {
			throw new XpcConfigException("no type attribute for entitytype");
		}
		this.setType(type);
		
		// Now add configuration elements
		NodeList children = element.getChildNodes();
		// Children are read in document order, so an element that appears twice keeps its later
		// value; text and comment nodes are skipped.
		for (int k=0; k<children.getLength(); k++) {
			Node child = children.item(k);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				Element elem = (Element) child;
				String name = child.getNodeName();
				
				if (name.equals("generated_key")) {
					// Boolean.valueOf gives true only for "true" in any case, so "yes" or "1"
					// gives false.
					this.generatedKey = Boolean.valueOf(XData.getText(elem));
				} else if (name.equals("description")) {
					this.setDescription(XData.getText(elem));
				} else if (name.equals("index1_xpath")) {
					this.index1_xpath = XData.getText(elem);
				} else if (name.equals("index1_mandatory")) {
					this.index1_mandatory = Boolean.valueOf(XData.getText(elem));
				} else if (name.equals("index2_xpath")) {
					this.index2_xpath = XData.getText(elem);
				} else if (name.equals("index2_mandatory")) {
					this.index2_mandatory = Boolean.valueOf(XData.getText(elem));
				} else if (name.equals("index3_xpath")) {
					this.index3_xpath = XData.getText(elem);
				} else if (name.equals("index3_mandatory")) {
					this.index3_mandatory = Boolean.valueOf(XData.getText(elem));
				} else if (name.equals("index4_xpath")) {
					this.index4_xpath = XData.getText(elem);
				} else if (name.equals("index4_mandatory")) {
					this.index4_mandatory = Boolean.valueOf(XData.getText(elem));
				} else if (name.equals("index5_xpath")) {
					this.index5_xpath = XData.getText(elem);
				} else if (name.equals("index5_mandatory")) {
					this.index5_mandatory = Boolean.valueOf(XData.getText(elem));
				} else if (name.equals("index6_xpath")) {
					this.index6_xpath = XData.getText(elem);
				} else if (name.equals("index6_mandatory")) {
					this.index6_mandatory = Boolean.valueOf(XData.getText(elem));
					
				} else if (name.equals("default_jsp")) {
					// Ignored
				} else if (name.equals("default_list_jsp")) {
					// Ignored
				} else if (name.equals("dtd")) {
					// Ignored
				} else if (name.equals("fast_insert")) {
					this.fastInsert = Boolean.valueOf(XData.getText(elem));
				} else if (name.equals("method")) {
					this.loadMethodDefinition((Element) child);
				} else {
					// Apart from default_jsp, default_list_jsp and dtd, which are accepted without
					// storing anything, any unrecognised name aborts the whole definition, so a
					// misspelt element fails configuration loading.
					throw new XpcConfigException("unknown element <" + name + "> in definition for entity " + type);
				}
			}
		}
	}
	

	public boolean getFastInsert() {
		return this.fastInsert;
	}
	
	public boolean getGeneratedKey() {
		return this.generatedKey;
	}
	
	public boolean getIndex1Mandatory() {
		return this.index1_mandatory;
	}
	public String getIndex1Xpath() {
		return this.index1_xpath;
	}
	public boolean getIndex2Mandatory() {
		return this.index2_mandatory;
	}
	public String getIndex2Xpath() {
		return this.index2_xpath;
	}
	public boolean getIndex3Mandatory() {
		return this.index3_mandatory;
	}
	public String getIndex3Xpath() {
		return this.index3_xpath;
	}
	public boolean getIndex4Mandatory() {
		return this.index4_mandatory;
	}
	public String getIndex4Xpath() {
		return this.index4_xpath;
	}
	public boolean getIndex5Mandatory() {
		return this.index5_mandatory;
	}
	public String getIndex5Xpath() {
		return this.index5_xpath;
	}
	public boolean getIndex6Mandatory() {
		return this.index6_mandatory;
	}
	public String getIndex6Xpath() {
		return this.index6_xpath;
	}

	/**
	 * Every instance reports the same table name, whatever its type.
	 */
	public String getTableName() {
		return "ENTITY";
	}
}
