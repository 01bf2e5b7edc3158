/*
 * Holds a validation function's name and description, read from the current node of an XNodes
 * cursor or passed in directly, and writes them back as a validationFunction element at indent
 * level 2 inside a document written by other code.
 */
package norbelio.repository;

import com.evnoria.data.XNodes;
import com.evnoria.xpc.XpcException;

import java.io.PrintWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DDValidationFunction {
	static Logger logger = LoggerFactory.getLogger(DDValidationFunction.class);
	
	protected	String			property_name;
	protected	String			property_description;
	
	public DDValidationFunction(XNodes node)
	throws RepositoryException
	{
		property_name			= node.getText("name");
		property_description	= node.getText("description");
	}
	
	public DDValidationFunction(String name, String description)
	throws RepositoryException, XpcException
	{
		property_name			= name;
		property_description	= description;
	}
	
	public String getName() {
		return property_name;
	}
	
	public String getDescription() {
		return property_description;
	}
	
	
	
	/**
	 * Uses DDSavableAsFile's static helpers because this class has no file of its own; the result
	 * is true if any line was written.
	 */
	protected boolean writeXml(PrintWriter pw)
	{
		boolean isOutput = false;
		isOutput |= DDSavableAsFile.writeXml(pw, 2, "<validationFunction>");
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 3, "name", property_name);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 3, "description", property_description);
		isOutput |= DDSavableAsFile.writeXml(pw, 2, "</validationFunction>");
		return isOutput;
	}
}
