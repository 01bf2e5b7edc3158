package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.ui.UimHelper;

import java.io.IOException;

import javax.servlet.ServletException;

import norbelio.workflow.WfAction;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

/**
 * An action that does nothing.
 */
public class M_Action_none extends WfAction
{


	/**
	 * Registers no parameters, so no configuration is read.
	 */
	public M_Action_none(WfDefinition workflowDefinition, WfNode parent)
	{
		super(workflowDefinition, parent);
	}
	
	
	/**
	 * Execute the action. Most action will do something here, like
	 * send an email, write a database record, or call a web service.
	 */
	public boolean performAction(UimHelper uh,
				  		WfInstance workflow, WfStep step, WfControl action,
				  		String actionType, String value)
						throws EvnoriaException, ServletException, IOException
	{
		// Do nothing, and allow the workflow to carry on.
		return false;
	}

}
