/*
 * Enables a step only while the workflow instance's current status equals the status configured on
 * that step. isEnabled first checks that the step's internal name resolves in the workflow
 * definition, and throws a WfException if it does not. It then compares the trimmed "status" value
 * of the step with the trimmed current status of the instance. With no child elements the node
 * records its type as "currentStep".
 */
package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.xpc.XpcSecurity;

import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfEnabled;
import norbelio.workflow.WfException;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfMonitor;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

public class M_Enabled_currentStep extends WfEnabled {

	public M_Enabled_currentStep(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
	}
	

	
	public void load_parseNoElements(WfDefinition editor, String value) throws EvnoriaException {
		setValue("type", "currentStep");
	}
	
	public boolean isEnabled(XpcSecurity sec, WfInstance workflow, 
		WfStep step, WfControl action, WfMonitor monitor) throws EvnoriaException {
	
		/*
		 * Look up the step being checked in the workflow, and get the
		 * status it requires.
		 */
		String stepName = step.getInternalName();
		// The looked-up step is used only to confirm that the name exists; the status that is
		// required comes from the step passed in.
		WfStep tmpStep = workflow.getWorkflow().findStep(stepName);
		if (tmpStep == null)
			throw new WfException("Step " + step.getInternalName() + " uses <enabled>currentStep</enabled> which refers to unknown step (" + stepName + ")");
		String requiredStatus = step.getValue("status").trim();
		if (requiredStatus == null)
			throw new WfException("Step " + step.getInternalName() + " uses <enabled>currentStep</enabled> which refers to a step with no <status> tag (" + stepName + ")");

		/*
		 * Check if the current status is the required status
		 */
		String status = workflow.getStatus().trim();
		// Both sides are trimmed, so "Review " and "Review" count as equal, but the comparison is
		// case-sensitive.
		if (!status.equals(requiredStatus))
			return false;
		else
			return true;
	}
}
