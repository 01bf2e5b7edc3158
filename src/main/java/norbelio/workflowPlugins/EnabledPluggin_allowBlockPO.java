package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcSecurity;

import org.w3c.dom.Node;

import norbelio.misc.NorbelioUtils;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfEnabled;
import norbelio.workflow.WfException;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfMonitor;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

/**
 * Enables a step based on the linked purchase order: its approval record, its status, and whether
 * the logged-in employee takes part in the approval.
 */
public class EnabledPluggin_allowBlockPO extends WfEnabled {

	public EnabledPluggin_allowBlockPO(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
		element_register("documentType", "Type of Linked Document", "-mandatory");
		element_register("refType", "Reference Type (P = Parent Workflow, C = Current Workflow)", null);
	}

	public void load_parseElement(WfDefinition wfDef, XData def, Node node)
	throws EvnoriaException
	{
		super.load_parseElement(wfDef, def, node);
	}

	/**
	 * See if this step should be enabled.
	 * @throws EvnoriaException
	 */
	public boolean isEnabled(XpcSecurity sec, WfInstance workflow, WfStep step, WfControl action, WfMonitor monitor)
	throws EvnoriaException {
		
		// Get the document type for the linked PO.
		String documentType = getValue("documentType").trim();
		// The document type is required. Without it the document lookup cannot be made, so this is
		// treated as a definition error.
		if (documentType.equals("")) {
			throw new WfException("Step " + step.getInternalName() + " uses action <ifDocumentFieldValue> but does not define <documentType>.");
		}

		String refType = getValue("refType");
	
		// First look for a document of the indicated type.
		long workflowId = workflow.getId();
		// Only "P" switches the lookup to the parent workflow. Any other refType value uses the
		// current workflow.
		if (refType.equals("P")) {
			workflowId = workflow.getParentWorkflowId();
		}
		String xml =
			"<xpc>\n" +
			"  <phinza.D.wfDocument method=\"select\">\n" +
			"    <workflowId>" + XData.xmlFmt(workflowId) + "</workflowId>\n" +
			"    <documentType>" + XData.xmlFmt(documentType) + "</documentType>\n" +
			"  </phinza.D.wfDocument>\n" +
			"</xpc>\n" +
		"";
		
		Xpc xpc = new Xpc(sec);
		XData results = xpc.op(new XData(xml), "select;notfound");
		// Only the first matching document's key is used.
		String poHeaderLink = results.getText("/*/*/documentKey");
		
		// Get the SM linked to the PO
		String name = "phinza.D.smAppDetails";
		xml =
			"<xpc>\n" +
			"  <" + name + " method=\"select\">\n" +
			"    <detailType>PO</detailType>\n" +
			"    <detailLink>" + XData.xmlFmt(poHeaderLink) + "</detailLink>\n" +
			"  </" + name + ">\n" +
			"</xpc>" +
		"";
		results = xpc.op(new XData(xml), "select;notfound");
		String appLink = results.getText("/*/*/smAppHeaderLink");
		
		boolean hasApproval = false;
		// A value of zero or less means no approval is linked.
		if (NorbelioUtils.parseLong(appLink) > 0) {
			// If there is no approval link then zero will be returned.
			hasApproval = true;
		}
		
		// find the status of the link PO
		name = "phinza.D.poHeader";
		xml =
			"<xpc>\n" +
			"  <" + name + " method=\"select\">\n" +
			"    <poHeaderLink>" + XData.xmlFmt(poHeaderLink) + "</poHeaderLink>\n" +
			"  </" + name + ">\n" +
			"</xpc>\n" +
		"";
		results = xpc.op(new XData(xml), "select;notfound");
		String status = results.getText("/*/*/poStatus");

		
		// If it has an approval link and the PO is not OP, check who is involved in the approval.
		if (hasApproval && !status.equals("OP")) {
			// find who's involved in that approval link
			name = "phinza.V.poApproval";
			xml =
				"<xpc>\n" +
				"<" + name + " method='fullDetails'>\n" +
				" <smAppHeaderLink>" + XData.xmlFmt(appLink) + "</smAppHeaderLink>\n" +
				" <poHeaderLink>" + XData.xmlFmt(poHeaderLink) + "</poHeaderLink>\n" +
				"</" + name + ">\n" +
				"</xpc>" +
			"";
			results = xpc.op(new XData(xml), "select;notfound");
			String requestor = results.getText("/*/*/requestor");
			String initiator = results.getText("/*/*/initiator");
			String manager = results.getText("/*/*/manager");
			
			// find the employee that's logged in
			String userLink = sec.getString("coEmployeeLink");
			
			// if the user is involved in the link then allow
			if (requestor.equals(userLink) || initiator.equals(userLink) || manager.equals(userLink)) {
				return true;
			}
		} 
		
		// If there is no approval link, then the PO Status must be OH
		if (!hasApproval && status.equals("OH")) {
			return true;
		}
		
		return false;
	}
}
