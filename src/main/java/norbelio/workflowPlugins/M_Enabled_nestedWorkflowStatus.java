package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcSecurity;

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
public class M_Enabled_nestedWorkflowStatus extends WfEnabled
{
	///////////////////////////////////////////////////////////////////////////////
	//	C o n s t r u c t o r								//
	///////////////////////////////////////////////////////////////////////////////
	
	public M_Enabled_nestedWorkflowStatus(WfDefinition workflowDefinition, WfNode parent)
	{
		super(workflowDefinition, parent);
	
		// Register the components of the XML that describes this item
		element_register("step",		"Step",			null);
		element_register("value",		"Value",			null);
	}


	///////////////////////////////////////////////////////////////////////////////
	//	l o a d									//
	///////////////////////////////////////////////////////////////////////////////
	
	public void load_parseElement(WfDefinition wfDef, XData def, Node node)
	throws EvnoriaException
	{
		super.load_parseElement(wfDef, def, node);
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
		// An empty <step> falls back to this step's own name. By default, the check targets the
		// workflow launched from this step.
		if (stepName.equals(""))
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
		
		// Selects the child workflow by parent ID and parent step name, then reads its status
		// rather than its value.
		Xpc xpc = new Xpc(sec);
		XData output = xpc.op(new XData(xml), "select;notfound");
		String currentValue = output.getText("/*/*/status");
		
		// Did we find the right value.
		String requiredValue = getValue("value").trim();
		// The required value is trimmed but the fetched status is not. Whitespace stored around
		// the status prevents a match.
		if (requiredValue.equals("")) {
			// No specific value was required - look for "done" and "complete" (deprecated)
			return (currentValue.equals("done") || currentValue.equals("complete"));
		}
		// The match is exact and case-sensitive.
		if (currentValue.equals(requiredValue))
			return true;
		return false;
	}
		
}
// PLUGGIN M_Enabled
