/*
 * Enables a step only when a document of the configured type is linked to the root of the
 * workflow's hierarchy. isEnabled reads the mandatory "documentType" value and resolves the root
 * workflow id from this instance's own id. It treats a non-null key from WfInstance.getKey as
 * proof that the document is linked.
 */
package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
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

public class M_Enabled_documentLinkedToRootWorkflow extends WfEnabled {

	public M_Enabled_documentLinkedToRootWorkflow(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);

		element_register("documentType", "Type of Linked Document", "-mandatory");
	}

	public void load_parseElement(WfDefinition wfDef, XData def, Node node) throws EvnoriaException {
		super.load_parseElement(wfDef, def, node);
	}

	public boolean isEnabled(XpcSecurity sec, WfInstance workflow, 
		WfStep step, WfControl action, WfMonitor monitor) throws EvnoriaException {

		// Check it is set.
		String documentType = getValue("documentType").trim();
		// A blank type is a definition error, so it raises a WfException naming the step instead
		// of returning false.
		if (documentType.equals(""))
			throw new WfException("Step " + step.getInternalName() + " uses action <editDocument> but does not define <documentType>.");

		// Ask for the key of the root workflow
		long workflowId = workflow.getId();
		workflowId = WfInstance.getRootWorkflowId(sec, workflowId);
		String documentKey = WfInstance.getKey(sec, workflowId, documentType);
		return (documentKey != null);
	}
}
