/*
 * Enables a workflow step only while the workflow instance reports design mode, leaving the whole
 * decision to the instance.
 */
package norbelio.workflowPlugins;

import com.evnoria.data.XDataException;
import com.evnoria.xpc.XpcSecurity;

import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfEnabled;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfMonitor;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

public class EnabledPluggin_designMode extends WfEnabled {


	/*
	 *	Constructor
	 */
	public EnabledPluggin_designMode(WfDefinition workflowDefinition, WfNode parent) {
		// No element values are registered or read, so the step definition carries no settings for
		// this check.
		super(workflowDefinition, parent);
	}
	
	
    @Override
    public boolean isEnabled(XpcSecurity sec, WfInstance workflow, WfStep step, WfControl action, WfMonitor monitor) throws XDataException {
    	return workflow.isDesignMode();
    }

}
