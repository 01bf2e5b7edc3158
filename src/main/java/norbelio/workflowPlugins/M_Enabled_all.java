package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.xpc.XpcSecurity;

import java.util.Enumeration;

import org.w3c.dom.Node;

import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfEnabled;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfMonitor;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

/**
 * Logical AND over the nested enabled conditions, with each child's negation applied before its
 * result is tested.
 */
public class M_Enabled_all extends WfEnabled {

	public M_Enabled_all(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
	}
	

	/*
	 * This gets called for reading an XML definition.
	 * Nested <enabled> elements become children of this node.
	 */
	public void load_parseElement(WfDefinition wfDef, XData def, Node node) throws EvnoriaException {
		String tagName = node.getNodeName();

		if (tagName.equals("enabled")) {
			WfNode wfNode = wfDef.getNodeDependingUponType(this, new XData(node), "enabled");
			// Each nested enabled element becomes a child node that isEnabled evaluates in order.
			load_addChild(wfNode, false);
		} else
			super.load_parseElement(wfDef, def, node);
	}

	
	
	public boolean isEnabled(XpcSecurity sec, WfInstance workflow, 
		WfStep step, WfControl action, WfMonitor monitor) throws EvnoriaException {
		/*
		 * Run through all the elements underneath this item.
		 * If any return false, we return false.
		 */
		Enumeration<WfNode> enumeration = getChildren();
		while (enumeration.hasMoreElements()) {
			Object object = (Object)enumeration.nextElement();
			// Children that are not WfEnabled are skipped, so with no WfEnabled children this
			// returns true.
			if (object instanceof WfEnabled) {
				WfEnabled enabled = (WfEnabled)object;
				boolean result = enabled.isEnabled(sec, workflow, step, action, monitor);
				if (enabled.negateResult())
					result = !result;
				// Stops at the first false result, so later children are not evaluated.
				if (!result)
					return false;
			}
		}
		// All are true
		return true;
	}
}
