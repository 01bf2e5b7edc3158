package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.misc.AltLang;
import com.evnoria.ui.UimHelper;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;

import javax.servlet.ServletException;

import norbelio.misc.ServletUiModule;
import norbelio.workflow.WfAction;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfException;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

/**
 * An action that records the next step in the workflow when the
 * user has selected a value.
 * <p>
 * Typically when creating a workflow step of type selection or
 * document-action, a dependency will be created for each possible
 * outcome. This action records the selected step, allowing
 * execution of the workflow to resume when the user has caused
 * the step to complete.
 */
public class M_Action_selectionNext extends WfAction
{
	
	public M_Action_selectionNext(WfDefinition workflowDefinition, WfNode parent)
	{
		super(workflowDefinition, parent);
	}
	
	/**
	 * Set the action details directly from the type, when no XML is defined.
	 */
	public void load_parseNoElements(WfDefinition editor, String value) throws EvnoriaException
	{
		// With no XML, only the type name identifies the action.
		setValue("type", "selectionNext");
	}
	
	
	public boolean performAction(UimHelper uh, WfInstance workflow, WfStep step, WfControl action,
				  		String actionType, String value)
						throws EvnoriaException, ServletException, IOException
	{
		uh.getRequest();
		uh.getResponse();
		ServletUiModule module = (ServletUiModule) uh.getUim();
		AltLang lang = uh.getLang();
		
		// Ignore this action if we have no value
		if (value.equals("")) {
			return false;
		}
		
		
        // The selected value must be the internal name of a step in this workflow.
        WfStep nextStep = workflow.getWorkflow().findStep(value);
        if (nextStep == null) {
        	throw new WfException("Step " + step.getInternalName() + " uses action <selectionNext> but cannot find step '" + value + "'.");
        }
        String nextStatus = nextStep.getValue("status");
        if (nextStatus.equals("")) {
        	throw new WfException("Step " + step.getInternalName() + " uses action <selectionNext> but the next step '" + nextStep.getInternalName() + " does not use the <status> tag.");
        }
        String statusDesc = nextStep.getLabel(lang);

        // We can advance to the next step, but first we must mark
        // the current step as complete.
        XpcSecurity securityDetails = uh.getCredentials();
        // Unlike <next>, the current step stores the selected step name rather than "done", so the
        // chosen outcome is kept.
        workflow.setStepValue(securityDetails, step.getInternalName(), value);
        workflow.setStatus(securityDetails, nextStatus, statusDesc);

	
		// The selected step is recorded, so allow the workflow to carry on.
		return false;
	}

}
