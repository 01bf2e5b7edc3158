package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.misc.AltLang;
import com.evnoria.ui.UimHelper;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Node;

import norbelio.workflow.WfAction;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfEnabled;
import norbelio.workflow.WfError;
import norbelio.workflow.WfException;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

/**
 * An action that marks the current step as done and moves the
 * workflow status on to the next step.
 */
public class M_Action_next extends WfAction
{

	public M_Action_next(WfDefinition workflowDefinition, WfNode parent)
	{
		super(workflowDefinition, parent);
		// Optional. Without it, the next step is taken from the dependencies on this step.
		element_register("step", "Step", null);
	}
	
	public void load_parseElement(WfDefinition wfDef, XData def, Node node) throws EvnoriaException
	{
		super.load_parseElement(wfDef, def, node);
	}
	
	
	/**
	 *  Methods used for the editor.
	 */
	public String edit_treeJsp()
	{
		return "/norbelio/workflow/tree-action.jsp";
	}
	public String edit_editJsp()
	{
		return "/norbelio/workflow/edit-action.jsp";
	}
	public String getName() {
		return getValue("name");
	}
	public String getType() {
		return getValue("type");
	}
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
	
		// Nothing to do. No data to be saved.
	}
	public String getSortString() {
		// Sort key. For example, name "approve" with node id 7 gives "action-approve-7".
		return "action-" + getName() + "-" + getNodeId();
	}
	
	public void edit_saveValues(HttpServletRequest req, HttpServletResponse res) throws EvnoriaException
	{
		element_setValueFromRequest(req, "step");
		super.edit_saveValues(req, res);
	}
	public boolean edit_getExpandable() {
		Enumeration<WfNode> en = getChildren();
		while (en.hasMoreElements()) {
			Object ob = en.nextElement();
			// Expandable in the editor tree only when it has an enabled or error child.
			if (ob instanceof WfEnabled || ob instanceof WfError) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Execute the action. Most action will do something here, like
	 * send an email, write a database record, or call a web service.
	 */
	public boolean performAction(UimHelper uh,
    		WfInstance workflow, WfStep step, WfControl control,
    			String actionType, String value)
						throws EvnoriaException, ServletException, IOException
	{
		AltLang lang = uh.getLang();
		
		
       WfStep nextStep = null;
        String newStepName = getValue("step");
        // The action's step overrides the control's step.
        if (newStepName.equals("")) {
        	newStepName = control.getValue("step");
        }
        
        // We have a name - check the workflow for that step
        if (!newStepName.equals("")) {
            nextStep = workflow.getWorkflow().findStep(newStepName);
            // A named step missing from the workflow definition is a configuration error.
            if (nextStep == null) {
            	throw new WfException("Step " + step.getInternalName() + " tries to use action <next> to go to an unknown <step> (" + newStepName + ")");
            }
            
        } else {
            // Without a name, exactly one step may depend on this one. Zero or several dependents
            // would be ambiguous, so both are rejected.
            Enumeration<WfStep> nextSteps = step.getDependents();
            if (!nextSteps.hasMoreElements()) {
            	throw new WfException("Step " + step.getInternalName() + " uses action <next> but no other step has a <dependency> on this step.");
            }
            nextStep = nextSteps.nextElement();
            if (nextSteps.hasMoreElements()) {
            	throw new WfException("Step " + step.getInternalName() + " uses action <next> but more than one other step has a <dependency> on this step.");
            }
        }
        String nextStatus = nextStep.getValue("status");
        // Only a step that declares <status> can be advanced to, because that value becomes the
        // workflow status.
        if (nextStatus.equals("")) {
        	throw new WfException("Step " + step.getInternalName() + " uses action <next> but the next step '" + nextStep.getInternalName() + " does not use the <status> tag.");
        }
        String statusDesc = nextStep.getLabel(lang);

        // We can advance to the next step, but first we must mark
        // the current step as complete.
        XpcSecurity securityDetails = uh.getCredentials();
        // Mark this step "done" before moving the status on. Both writes use the caller's
        // credentials.
        workflow.setStepValue(securityDetails, step.getInternalName(), "done");
        workflow.setStatus(securityDetails, nextStatus, statusDesc);

		// Allow the workflow to carry on.
		return false;
	}

}
