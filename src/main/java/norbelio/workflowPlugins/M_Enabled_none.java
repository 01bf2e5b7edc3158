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

// PLUGGIN M_Enabled
public class M_Enabled_none extends WfEnabled
{
	///////////////////////////////////////////////////////////////////////////////
	//	C o n s t r u c t o r								//
	///////////////////////////////////////////////////////////////////////////////
	
	public M_Enabled_none(WfDefinition workflowDefinition, WfNode parent)
	{
		super(workflowDefinition, parent);
	}

	// Return true if the specified action is enabled
	public boolean isEnabled(XpcSecurity sec, WfInstance workflow, WfStep step, WfControl control, WfMonitor issues)
	throws EvnoriaException
	{
		// Acts as NOR over the child conditions. It is enabled only when no child WfEnabled is
		// true after its own negation. With no children, the result is true.
		for (Enumeration<WfNode> enumeration = getChildren(); enumeration.hasMoreElements();) {
			WfNode object = enumeration.nextElement();
			
			// If the element is an enabled, see if it is enabled
			if (object instanceof WfEnabled) {
				WfEnabled enabled = (WfEnabled)object;
				boolean result = enabled.isEnabled(sec, workflow, step, control, issues);
				if (enabled.negateResult())
					result = !result;
				// Stops at the first true child, so later children are not evaluated.
				if (result) {
					// We found a child that is enabled, so this is disabled
					return false;
				}
			}
		}
		// We didn't find any.
		return true;
	}
		
}
// PLUGGIN M_Enabled
