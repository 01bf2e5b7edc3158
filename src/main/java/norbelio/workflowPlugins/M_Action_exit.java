package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.ui.UimHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.misc.ServletUiModule;
import norbelio.workflow.WfAction;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

/**
* M_Action: Exit
* ------------------------
* Exit the module and display the previous module.
*/
public class M_Action_exit extends WfAction {

	/**
	 * Make sure this module is registered.
	 */
	public M_Action_exit(WfDefinition workflowDefinition, WfNode parent){
		// Exits the module by jumping back to the previous module.
		super(workflowDefinition, parent);
	}


    /**
     * Perform this action, and return status.
     *
     * When an option has been selected, the module must
     * return TRUE, and then call
     * uim.jumpBack() or
     * uim.jumpForward(), or
     * uim.jumpToModule().
     *
     *
     *
     *
     * @param uh
     * @param workflow
     * @param step		The step performing this action.
     * @param action
     * @param actionType
     * @param value
     * @return TRUE if an option has been selected and further processing of this action should not occur,
     * FALSE to ignore the status returned by the action (eg to perform this action again).
     * @throws ServletException
     * @throws EvnoriaException
     * @throws IOException
     */
	public boolean performAction(
				UimHelper uh, WfInstance workflow, WfStep step, WfControl action,
				String actionType, String value)
			throws EvnoriaException, ServletException, IOException
	{
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		ServletUiModule module = (ServletUiModule)uh.getUim();
		// The language is fetched but its value is not used here.
		uh.getLang();

		// Writes the navigation to the response, so true is returned to stop further processing of
		// this action.
		module.jumpBack(req, res);

		return true;
	}

}
