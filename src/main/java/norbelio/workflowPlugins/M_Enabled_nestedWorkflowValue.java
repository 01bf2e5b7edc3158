package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcSecurity;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Node;

import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfEnabled;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfMonitor;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

/*
 * Enabled based on the value returned by a workflow which this step launches
 * when the workflow is a nested one.
 *
 */

// PLUGGIN M_Enabled
public class M_Enabled_nestedWorkflowValue extends WfEnabled
{
	/**
	 * Mirrors <value> for getValue(). isEnabled reads the registered value through
	 * getValue("value") instead.
	 */
	private String value = "";
	
	public M_Enabled_nestedWorkflowValue(WfDefinition workflowDefinition, WfNode parent)
	{
		super(workflowDefinition, parent);
	
		// Register the components of the XML that describes this item
		element_register("value",		"Value",			null);
	}


	public void load_parseElement(WfDefinition wfDef, XData def, Node node)
	throws EvnoriaException
	{
		String tagName = node.getNodeName();
		// Unlike ifNestedValue, <value> is also passed on to the superclass, so getValue("value")
		// sees it.
		if (tagName.equals("value")) {
			value = new XData(node).getText(".");
		}
		
		// Let the superclass deal with the XML
		super.load_parseElement(wfDef, def, node);
	}
	              
	
	/**
	 * With no child elements, only the type is recorded. The value stays empty, so isEnabled
	 * accepts "done" or "complete".
	 */
	public void load_parseNoElements(WfDefinition editor, String value) throws EvnoriaException
	{
		setValue("type", "nestedWorkflowValue");
	}
	
		
	public void edit_saveValues(HttpServletRequest req, HttpServletResponse res)
	throws EvnoriaException
	{
		String val;
		val = req.getParameter(fldName("value"));
		// The field and the registered value are updated together, so getValue() and
		// getValue("value") agree. A missing parameter leaves both unchanged.
		if (val != null) {
			value = val;
			setValue("value", val);
		}
		
		super.edit_saveValues(req, res);
	}
	
	
	///////////////////////////////////////////////////////////////////////////////
	//  Plugin Method								//
	///////////////////////////////////////////////////////////////////////////////


	// Return true if the specified action is enabled
	public boolean isEnabled(XpcSecurity sec, WfInstance workflow, WfStep step, WfControl action, WfMonitor issues)
	throws EvnoriaException
	{
		// The default is to use this steps name as the step name.
		String stepName = getValue("step");
		// This class does not register "step", so a null as well as an empty value falls back to
		// this step's name.
		if (stepName == null || stepName.equals(""))
			stepName = step.getInternalName();
		
		long workflowId = workflow.getId();
		
		// Now that we have the datas ID, try reading it from the database.
		String xml =
			  "<xpc>\n"
			+"  <phinza.D.wfWorkflow method=\"select\">\n"
			+"    <parentWorkflowId>"+XData.xmlFmt(workflowId)+"</parentWorkflowId>\n"
			+"    <parentWorkflowStep>"+XData.xmlFmt(stepName)+"</parentWorkflowStep>\n"
			+"  </phinza.D.wfWorkflow>\n"
			+"</xpc>\n";
		
		Xpc xpc = new Xpc(sec);
		XData output = xpc.op(new XData(xml), "select;notfound");
		// Reads the child's value field; nestedWorkflowStatus reads its status field instead.
		String currentValue = output.getText("/*/*/value");
		
		// Did we find the right value.
		String requiredValue = getValue("value").trim();
		// The required value is trimmed but the fetched value is not, so stored whitespace
		// prevents a match.
		if (requiredValue.equals("")) {
			// No specific value was required - look for "done" and "complete" (deprecated)
			return (currentValue.equals("done") || currentValue.equals("complete"));
		}
		if (currentValue.equals(requiredValue))
			return true;
		return false;
	}
	
	
	public String getValue()
	{
		return value;
	}
		
}
// PLUGGIN M_Enabled
