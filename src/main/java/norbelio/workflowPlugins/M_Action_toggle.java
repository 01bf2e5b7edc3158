package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.ui.UimHelper;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;

import javax.servlet.ServletException;

import norbelio.workflow.WfAction;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

/**
 * Workflow action that flips the current step value between empty and the value passed in.
 */
public class M_Action_toggle extends WfAction
{

	
	public M_Action_toggle(WfDefinition workflowDefinition, WfNode parent)
	{
		super(workflowDefinition,parent);
	}
	

	/*
	 * Realtime implementation of this action. Toggles the step value between
	 * empty and the value passed in.
	 * 
	 * @see
	 * norbelio.workflow.WfAction#performAction(com.evnoria.ui.UimHelper,
	 * norbelio.workflow.WfInstance, norbelio.workflow.WfStep,
	 * norbelio.workflow.WfControl, java.lang.String, java.lang.String)
	 */
	public boolean performAction(UimHelper uh, WfInstance workflow, WfStep step, WfControl action, String actionType, String value) throws EvnoriaException, ServletException,
			IOException
	{
		// Get the step name
		String stepName = step.getInternalName();
		// Any non-empty old value counts as set, whatever its content.
		String old = workflow.getStepValue(stepName);
		
		// Set the step value
		XpcSecurity securityDetails = uh.getCredentials();
		// If the passed value is itself empty, setting it leaves the step empty, so the toggle
		// never turns on.
		if (old.equals("")) {
			// It's not set, so set it.
			workflow.setStepValue(securityDetails, stepName, value);
		} else {
			// It has a value, so clear it
			workflow.setStepValue(securityDetails, stepName, "");
		}
		
		// Continue with other actions
		return false;
	}

}
