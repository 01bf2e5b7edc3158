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
 * Same rules as the PO version, applied to a linked quote. The lookup always uses the current
 * workflow.
 */
public class EnabledPluggin_allowBlockQuote extends WfEnabled {

	public EnabledPluggin_allowBlockQuote(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
		element_register("documentType", "Type of Linked Document", "-mandatory");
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
		
		
		// Get the document type for the linked quote.
		String documentType = getValue("documentType").trim();
		// The document type is required to find the linked quote.
		if (documentType.equals("")) {
			throw new WfException("Step " + step.getInternalName() + " uses action <ifDocumentFieldValue> but does not define <documentType>.");
		}

		// First look for a document of the indicated type.
		long workflowId = workflow.getId();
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
		String qtHeaderLink = results.getText("/*/*/documentKey");
		
		// Get the SM linked to the QT link.
		String name = "phinza.D.smAppDetails";
		xml =
			"<xpc>\n" +
			"  <" + name + " method=\"select\">\n" +
			"    <detailType>QT</detailType>\n" +
			"    <detailLink>" + XData.xmlFmt(qtHeaderLink) + "</detailLink>\n" +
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
		
		// find the status of the link QT
		name = "phinza.D.qtHeader";
		xml =
			"<xpc>\n" +
			"  <" + name + " method=\"select\">\n" +
			"    <qtHeaderLink>" + XData.xmlFmt(qtHeaderLink) + "</qtHeaderLink>\n" +
			"  </" + name + ">\n" +
			"</xpc>\n" +
		"";
		results = xpc.op(new XData(xml), "select;notfound");
		String status = results.getText("/*/*/qtStatus");

		
		// If it has an approval link and the quote is not OP, check who is involved in the approval.
		if (hasApproval && !status.equals("OP")) {
			// find who's involved in that approval link
			name = "phinza.V.qtApproval";
			xml =
				"<xpc>\n" +
				"<" + name + " method='fullDetails'>\n" +
				" <smAppHeaderLink>" + XData.xmlFmt(appLink) + "</smAppHeaderLink>\n" +
				" <qtHeaderLink>" + XData.xmlFmt(qtHeaderLink) + "</qtHeaderLink>\n" +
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
		
		// If there is no approval link, then the QT Status must be OH
		if (!hasApproval && status.equals("OH")) {
			return true;
		}
		
		return false;
	}
}
