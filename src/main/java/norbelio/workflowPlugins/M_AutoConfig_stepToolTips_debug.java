/*
 * Runs the tooltip auto-configuration with debug on, so each generated toolTip control also
 * carries a debug element set to Y.
 */
package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.xpc.XpcSecurity;

import norbelio.workflow.WfAutoConfig;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfNode;

public class M_AutoConfig_stepToolTips_debug extends WfAutoConfig
{
	/**
	 * Constructor
	 */
	public M_AutoConfig_stepToolTips_debug(WfDefinition workflowDefinition, WfNode parent)
	{
		super(workflowDefinition, parent);
	}

	/**
	 * Main execution
	 */
	@Override
	public boolean autoConfig(XpcSecurity security, WfInstance workflow)
			throws EvnoriaException
	{
		WfDefinition def = getDefinition();
		// A new tooltip plugin on the same definition supplies the debug overload, and its return
		// value is passed back unchanged.
		M_AutoConfig_stepToolTips plugin = new M_AutoConfig_stepToolTips(def, def);
		return plugin.autoConfig(workflow, true);
	}
}
