/*
 * Enables a step when the workflow instance's current value, trimmed, equals a value read from
 * this element's XML definition.
 */
package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.xpc.XpcSecurity;

import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfEnabled;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfMonitor;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

public class EnabledPluggin_workflowValue extends WfEnabled {


	/*
	 *	Constructor
	 */
	public EnabledPluggin_workflowValue(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
	}

	
    @Override
    public boolean isEnabled(XpcSecurity sec, WfInstance workflow, WfStep step, WfControl action, WfMonitor monitor) throws EvnoriaException {
		
		// Find the requested value, defaulting to "done"
		String requiredValue = load_getXmlDefinition().getText("/*/value").trim();
		// An empty value element falls back to "done"; with no text in value, the step is enabled
		// once the workflow value is " done ", which trims to match.
		if (requiredValue.equals(""))
			requiredValue = "done";
		
		// Compare the current value with the requested value
		String currentValue = workflow.getValue().trim();
		if (currentValue.equals(requiredValue))
			return true;
		
		return false;
	}

}
