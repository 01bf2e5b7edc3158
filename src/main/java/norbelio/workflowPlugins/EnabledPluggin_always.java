/*
 * A step-enabling rule that ignores all of its inputs: isEnabled returns true for every security
 * context, workflow, step, action and monitor, and runs no query.
 */
package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XDataException;
import com.evnoria.xpc.XpcSecurity;

import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfEnabled;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfMonitor;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

public class EnabledPluggin_always extends WfEnabled {

	public EnabledPluggin_always(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
	}

	/**
	 * The passed value is ignored; whatever the definition holds, the stored type is fixed to
	 * "always".
	 */
	public void load_parseNoElements(WfDefinition editor, String value)
	throws EvnoriaException
	{
		setValue("type", "always");
	}
	
	/**
	 * This step is always enabled.
	 * @return true
	 * @throws XDataException 
	 */
	public boolean isEnabled(XpcSecurity sec, WfInstance workflow, WfStep step, WfControl action, WfMonitor monitor)
	throws XDataException {
		
		return true;
	}
}
