package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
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

/**
 * Workflow condition that passes when some supplier on the linked quotation has an item detail
 * with accept status "A".
 */
public class EnabledPluggin_quoteSupplierSelected extends WfEnabled {


	/*
	 *	Constructor
	 */
	public EnabledPluggin_quoteSupplierSelected(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
		element_register("documentType", "Type of Linked Document", "-mandatory");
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
		
		// retrieve type of document, used to get doc key
		String documentType = getValue("documentType").trim();
		if (documentType.equals("")) {
			// A blank or whitespace-only documentType is rejected before any query is run.
			throw new WfException("Step " + step.getInternalName() + " uses action <ifDocumentFieldValue> but does not define <documentType>.");
		}
		
		// parentWorkFlowId reference
		// Currently only allows reference to parent id
		String refType = getValue("refType");
		long workflowId = workflow.getId();
		if (refType.equals("P")) {
			// Only "P" selects the parent workflow; a missing or other refType uses the current
			// workflow.
			workflowId = workflow.getParentWorkflowId();
		}
	
		// get the wfDocument for the workflow and documentType required
		String xml = "<xpc>\n"
				+ "  <phinza.D.wfDocument method=\"select\">\n"
				+ "    <workflowId>" + XData.xmlFmt(workflowId)+ "</workflowId>\n"
				+ "    <documentType>" + XData.xmlFmt(documentType) + "</documentType>\n"
				+ "  </phinza.D.wfDocument>\n"
				+ "</xpc>\n";
		Xpc xpc = new Xpc(sec);
		XData output = xpc.op(new XData(xml), "select;notfound");
		// Only the first matching wfDocument is used, even if several have this document type.
		String qtHeaderLink = output.getText("/*/*/documentKey");

		// get quotation details from wfDocument
		xml = "<xpc>\n"
				+ "  <phinza.V.quotations method=\"fullDetails\">\n"
				+ "    <qtHeaderLink>" + XData.xmlFmt(qtHeaderLink) + "</qtHeaderLink>\n"
				+ "  </phinza.V.quotations>\n"
				+ "</xpc>\n";
		output = xpc.op(new XData(xml), "select;notfound");
		XNodes record = output.getNodes("/*/qtHeader");
		record.first();
		// Each quotation header is checked in turn, and the first one with an accepted supplier
		// detail ends the search.
		while(record.next()) {
			
			// Get itemDetails for quotation header record and supplier
			String supplier = record.getText("coSupplierMasterLink");
			String name = "phinza.V.qtSupplierDtls";
			xml = "<xpc>\n"
					+ "  <" + name + " method=\"fullDetails\">\n"
					+ "    <qtHeaderLink>" + XData.xmlFmt(qtHeaderLink) + "</qtHeaderLink>\n"
					+ "    <coSupplierMasterLink>" + XData.xmlFmt(supplier) + "</coSupplierMasterLink>\n"
					+ "    <qtAcceptStatus>A</qtAcceptStatus>\n"
					+ "  </" + name + ">\n"
					+ "</xpc>";
			XData itemDetails = xpc.op(new XData(xml), "select;notfound");
			XNodes node = itemDetails.getNodes("/*/qtSupplierDtls");
			int numNode = node.getNumNodes();
			if (numNode > 0) {
				return true; // found selected supplier
			}
		}
		// Also the result when no quotation header is found.
		return false; // didn't find selected supplier
	}

}
