package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.xpc.XpcSecurity;

import org.w3c.dom.Node;

import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfEnabled;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfMonitor;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

// PLUGGIN M_Enabled
public class M_Enabled_stepValue extends WfEnabled
{
	///////////////////////////////////////////////////////////////////////////////
	//	C o n s t r u c t o r								//
	///////////////////////////////////////////////////////////////////////////////
	
	public M_Enabled_stepValue(WfDefinition workflowDefinition, WfNode parent)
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
		// Get the required value
		String requiredValue = getValue("value").trim();
		// An empty <value> means the step must hold "done".
		if (requiredValue.equals(""))
			requiredValue = "done";
		
		// The default is to use this steps name as the step name.
		String stepName = getValue("step");
		// An empty <step> means the step evaluating this condition. Both sides are trimmed before
		// comparing.
		if (stepName.equals(""))
			stepName = step.getInternalName();
		
		// Get the current value of the step
		String currentValue = workflow.getStepValue(stepName).trim();
		
		// See if they match
		if (currentValue.equals(requiredValue))
			return true;
		return false;
	}
		
}
// PLUGGIN M_Enabled
