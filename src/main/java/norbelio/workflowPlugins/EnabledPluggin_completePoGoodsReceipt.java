package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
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
 * Workflow condition that passes only when no purchase order linked to the workflow, through
 * wfDocument, still has quantity remaining on any detail line.
 */
public class EnabledPluggin_completePoGoodsReceipt extends WfEnabled {


	/*
	 *	Constructor
	 */
	public EnabledPluggin_completePoGoodsReceipt(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
		element_register("documentType", "Type of Linked Document", "-mandatory");
		// refType is optional; only the exact value "P" switches to the parent workflow, and any
		// other value keeps the current workflow.
		element_register("refType", "Reference Type (P = Parent Workflow, C = Current Workflow)", null);
	}
	
	
	/*
	 *	Load this element from the XML definition.
	 *
	 *	@param wfDef The workflow definition being loaded.
	 *	@param def The XML structure declaring this step.
	 *	@param node The current node in the <def> XML.
	 *	@throws EvnoriaException If an error condition is detected.
	 */
    @Override
    public void load_parseElement(WfDefinition wfDef, XData def, Node node) throws EvnoriaException {
	    super.load_parseElement(wfDef, def, node);
    }

    
		
    @Override
    public boolean isEnabled(XpcSecurity sec, WfInstance workflow, WfStep step, WfControl action, WfMonitor monitor) throws EvnoriaException {
		
		// documentType used to retrieve wfDocument details
		String documentType = getValue("documentType").trim();
		// documentType is trimmed first, so a value of only spaces is rejected here too.
		if (documentType.equals("")) {
			throw new WfException("Step " + step.getInternalName() + " uses action <ifDocumentFieldValue> but does not define <documentType>.");
		}
		String refType = getValue("refType");
		long workflowId = workflow.getId();
		
		// parentWorkFlowId reference
		// Currently only allows reference to parent id
		if (refType.equals("P")) {
			// With "P", the documents are looked up under the parent workflow's id instead of this
			// workflow's id.
			workflowId = workflow.getParentWorkflowId();
		}
	
		// Get required document(s)
		String xml = "<xpc>\n"
			+ "  <phinza.D.wfDocument method=\"select\">\n"
			+ "    <workflowId>" + XData.xmlFmt(workflowId) + "</workflowId>\n"
			+ "    <documentType>" + XData.xmlFmt(documentType) + "</documentType>\n"
			+ "  </phinza.D.wfDocument>\n"
			+ "</xpc>\n";
		Xpc xpc = new Xpc(sec);
		XData output = xpc.op(new XData(xml), "select;notfound");
		XNodes rec = output.getNodes("/*/wfDocument");
		rec.first();
		// If no documents or no detail lines are found, neither loop runs and the method returns
		// true.
		while(rec.next()) {
			// Retrieve purchase order details so we can check the remaining quantities
			String poHeaderLink = rec.getText("documentKey");
			String name = "phinza.D.poDetails";
			xml = "<xpc>\n"
					+ "  <" + name + " method=\"select\">\n"
					+ "    <poHeaderLink>" + XData.xmlFmt(poHeaderLink) + "</poHeaderLink>\n"
					+ "  </" + name + ">\n"
					+ "</xpc>";
			output = xpc.op(new XData(xml), "select;notfound");
			XNodes detail = output.getNodes("/*/poDetails");
			detail.first();
			while(detail.next()) {
				// A detail line needing further receipt blocks the step at once; lines with zero
				// or negative remaining quantity are passed over.
				int qtyRemaining = NorbelioUtils.parseInt(detail.getText("quantityRemaining"));
				if (qtyRemaining > 0) {
					return false;
				}
			}
		}
		// Reached only when every detail line of every linked purchase order shows nothing
		// remaining.
		return true;
	}

}
