/*
 * Enables a step only when the grandparent workflow's document type equals the configured
 * "documentType". isEnabled takes the parent workflow id and asks wfDetails for full details,
 * passing that id as the child id. The row returned therefore describes the parent's parent, and
 * its documentType is compared with the configured type.
 */
package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcSecurity;

import org.w3c.dom.Node;

import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfEnabled;
import norbelio.workflow.WfException;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfMonitor;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

public class M_Enabled_ifGParentDocType extends WfEnabled {

	public M_Enabled_ifGParentDocType(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
		
		element_register("documentType", "Type of Linked Document", "-mandatory");
	}
	
	
	
	public void load_parseElement(WfDefinition wfDef, XData def, Node node) throws EvnoriaException {
		super.load_parseElement(wfDef, def, node);
	}
	
	
	public boolean isEnabled(XpcSecurity sec, WfInstance workflow, 
		WfStep step, WfControl action, WfMonitor monitor) throws EvnoriaException {

		// Check it is set.
		String requiredType = getValue("documentType");
		// Only a blank configured type throws; the comparison below is exact and untrimmed, so
		// "Order" and "order " differ.
		if (requiredType.equals(""))
			throw new WfException("Step " + step.getInternalName() + " uses action <ifParentWorkflowType> but does not define <workflowType>.");
		
		// The id of the parent workflow
		long parentId = workflow.getParentWorkflowId();
		
		// Get the grandparent details
		String xml = "<xpc>\n"
				+ "  <phinza.V.wfDetails method=\"fullDetails\">\n"
				+ "    <childWorkflowId>" + XData.xmlFmt(parentId) + "</childWorkflowId>\n"
				+ "  </phinza.V.wfDetails>\n" + "</xpc>\n";
		Xpc xpc = new Xpc(sec);
		XData output = xpc.op(new XData(xml), "select;notfound");
		
		String documentType = output.getText("/*/*/documentType");
		
		if (documentType.equals(requiredType))
			return true;
		else
			return false;
	}
}
