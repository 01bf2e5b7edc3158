package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.misc.AltLang;
import com.evnoria.ui.UimHelper;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;

import norbelio.workflow.WfAction;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfException;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

/**
* M_Action: Back
* ---------------------------------
* Moves the workflow back to a previous step.
* If no <step> is specified, the step's dependencies are used.
*/
public class M_Action_back extends WfAction {

	/**
	 * Make sure this module is registered.
	 */
	public M_Action_back(WfDefinition workflowDefinition, WfNode parent){
		super(workflowDefinition, parent);
	}


    /**
     * Perform this action, and return status.
     *
     * Jumps to the specified step.
     *
     *
     * @param uh
     * @param workflow
     * @param step		The step performing this action.
     * @param control
     * @param actionType
     * @param value
     * @return TRUE if an option has been selected and further processing of this action should not occur,
     * FALSE to ignore the status returned by the action (eg to perform this action again).
     * @throws ServletException
     * @throws EvnoriaException
     * @throws IOException
     */
	public boolean performAction(
				UimHelper uh, WfInstance workflow, WfStep step, WfControl control,
				String actionType, String value)
			throws EvnoriaException, ServletException, IOException
	{
		// Get the step to jump to
		AltLang lang = uh.getLang();
		// Set by exactly one of the branches below, or an exception is thrown before it is used.
		WfStep previousStep = null;

		String newStepName = getValue("step");
		// The action's own <step> takes priority; the control's <step> is only consulted when the
		// action has none.
		if (newStepName.equals(""))
			newStepName = control.getValue("step");
		if (newStepName.equals("")) {

			// This link specifies no <step>. Check if we have dependencies.
			Enumeration<WfStep> dependencies = step.getDependencies();
			// With no <step> and no dependencies there is nowhere to go back to, so this is
			// treated as a definition error.
			if (!dependencies.hasMoreElements()) {
				throw new WfException("Step " + step.getInternalName() + " uses action <back>"
						+ ", does not specify <step>, and there is no <dependency>"
						+ " specified for this step.");
			}

			// Use the first completed dependency, or else the first dependency.
			// We presume that if the user is jumping from a dependent step, it is ok to reset
			// the data, and jump to that step.
			WfStep firstStep = null;
			int num = 0;
			while (dependencies.hasMoreElements()) {
				WfStep tmpStep = dependencies.nextElement();
				String stepValue = workflow.getStepValue(tmpStep.getInternalName());
				// A step value that is empty or "-" counts as not completed; the first dependency
				// with any other value is chosen.
				if (!stepValue.equals("") && !stepValue.equals("-")) {
					previousStep = tmpStep;
					break;
				}
				// Remembers only the first dependency so it can be used when none are completed.
				if (num == 0) {
					firstStep = tmpStep;
				}
				num++;
			}
			if (previousStep == null) {
				// firstStep is null only if the loop ran no iterations, which the check above
				// already prevents, so this is normally unreachable.
				if (firstStep == null) {
					throw new WfException("Step " + step.getInternalName() + " uses action <back>"
							+ ", does not specify <step>, and"
							+ " has more than one <dependency> but none are completed.");
				}
				previousStep = firstStep;
			}

		} else {

			// Make sure the step name specified exists
			previousStep = workflow.getWorkflow().findStep(newStepName);
			if (previousStep == null) {
				throw new WfException("Step " + step.getInternalName() + " tries to use action <back>"
					+ " to an unknown <step> (" + newStepName + ")");
			}
		}

		// The target step's <status> is required because it becomes the workflow's new status
		// below.
		String status = previousStep.getValue("status");
		if (status.equals("")) {
			throw new WfException("Step " + step.getInternalName() + " uses action <back>"
				+ ", but the new step does not have <status> set.");
		}
		String statusDesc = previousStep.getLabel(lang);

		// Clear the workflow data for this step
		XpcSecurity securityDetails = uh.getCredentials();
		// Clears the target step's stored value first, so it reads as not completed after the jump
		// back.
		workflow.setStepValue(securityDetails, previousStep.getInternalName(), "");
		// Reset the workflow to this step
		workflow.setStatus(securityDetails, status, statusDesc);

		// Returns false so the framework carries on with its normal handling after the status
		// change.
		return false;
	}

}
