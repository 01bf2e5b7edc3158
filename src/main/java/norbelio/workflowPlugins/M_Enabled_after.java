package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.xpc.XpcSecurity;

import java.util.Enumeration;

import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfEnabled;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfMonitor;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

/**
 * Enabled only while this step still has no value and every step it depends on already has one.
 */
public class M_Enabled_after extends WfEnabled {

	public M_Enabled_after(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
	}
	
	public boolean isEnabled(XpcSecurity sec, WfInstance workflow, 
		WfStep step, WfControl action, WfMonitor monitor) throws EvnoriaException {
		
		/*
		 * If this step has any value yet, we cannot do anything.
		 */
		String value = workflow.getStepValue(step.getInternalName()).trim();
		if (!value.equals(""))
			return false;
	
		/*
		 * We cannot enable this step if any of the steps it depends upon
		 * does not have a value.
		 */
		Enumeration<WfStep> dependencies = step.getDependencies();
		// A step with no dependencies passes this loop at once, so it is enabled as soon as its
		// own value is empty.
		while (dependencies.hasMoreElements()) {
			WfStep dependency = dependencies.nextElement();
			String stepValue = workflow.getStepValue(dependency.getInternalName()).trim();
			if (stepValue.equals(""))
				return false;
		}

		// Any required dependencies are satisfied.
		return true;
	}
}
