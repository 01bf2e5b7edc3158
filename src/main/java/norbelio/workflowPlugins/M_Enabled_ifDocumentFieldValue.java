/*
 * Enables a step by comparing one field of a document linked to a workflow against a configured
 * value. isEnabled chooses the workflow whose document to read and finds that document's key
 * through wfDocument. It then selects the record from the table named by the document type, keyed
 * by keyName. Finally it tests the named field with the configured operation and value.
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

public class M_Enabled_ifDocumentFieldValue extends WfEnabled {

	public M_Enabled_ifDocumentFieldValue(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
		
		element_register("documentType", "Type of Linked Document", "-mandatory");
		element_register("keyName", "Key Name", "-mandatory");
		element_register("fieldName", "Field Name", "-mandatory");
		element_register("wfLinkType", "Workflow Link Type", null);
		element_register("op", "Operation", null);
		element_register("value", "Value", null);
	}
	
	
	
	public void load_parseElement(WfDefinition wfDef, XData def, Node node) throws EvnoriaException {
		super.load_parseElement(wfDef, def, node);
	}
	
	
	public boolean isEnabled(XpcSecurity sec, WfInstance workflow, 
		WfStep step, WfControl action, WfMonitor monitor) throws EvnoriaException {

		// Check it is set.
		String documentType = getValue("documentType").trim();
		// documentType, keyName and fieldName are mandatory, and any blank one raises a
		// WfException naming the step.
		if (documentType.equals(""))
			throw new WfException("Step " + step.getInternalName() + " uses action <ifDocumentFieldValue> but does not define <documentType>.");
		
		String keyName = getValue("keyName").trim();
		if (keyName.equals(""))
			throw new WfException("Step " + step.getInternalName() + " uses action <ifDocumentFieldValue> but does not define <keyName>.");
		
		String field = getValue("fieldName").trim();
		if (field.equals(""))
			throw new WfException("Step " + step.getInternalName() + " uses action <ifDocumentFieldValue> but does not define <fieldName>.");
		
		String wfLinkType = getValue("wfLinkType").trim();
		String operation = getValue("op").trim();
		
		// Ask for the key of the desired workflow
		long workflowId = workflow.getId();
		// "R" switches to the root workflow and "P" to the parent; a blank or any other code keeps
		// this instance's id.
		if( !wfLinkType.equals("") ) {
			if( wfLinkType.equals("R") ) {
				workflowId = WfInstance.getRootWorkflowId(sec, workflowId);
			} else if( wfLinkType.equals("P") ) {
				workflowId = workflow.getParentWorkflowId();
			}
		}
		
		String xml = "<xpc>\n"
				+ "  <phinza.D.wfDocument method=\"select\">\n"
				+ "    <workflowId>" + XData.xmlFmt(workflowId) + "</workflowId>\n"
				+ "    <documentType>" + XData.xmlFmt(documentType) + "</documentType>\n"
				+ "  </phinza.D.wfDocument>\n" + "</xpc>\n";
		Xpc xpc = new Xpc(sec);
		XData output = xpc.op(new XData(xml), "select;notfound");
		// When no document of this type is linked to the chosen workflow, the lookup retries with
		// this instance's parent, whatever link type was configured.
		if( output.getRootType().equals("notfound") ) {
			// Check the parent
			workflowId = workflow.getParentWorkflowId();
			
			xml = "<xpc>\n"
					+ "  <phinza.D.wfDocument method=\"select\">\n"
					+ "    <workflowId>" + XData.xmlFmt(workflowId) + "</workflowId>\n"
					+ "    <documentType>" + XData.xmlFmt(documentType) + "</documentType>\n"
					+ "  </phinza.D.wfDocument>\n" + "</xpc>\n";
			output = xpc.op(new XData(xml), "select;notfound");
		}
		
		String documentKey = output.getText("/*/*/documentKey");
		String requiredValue = getValue("value").trim();
		// An empty document key disables the step before the record is read.
		if (documentKey.equals(""))
			return false;

		// Get the record
		String name = "phinza.D." + documentType;
		xml = "<xpc>\n"
				+ "  <" + name + " method=\"select\">\n"
				+ "    <" + keyName + ">" + XData.xmlFmt(documentKey) + "</" + keyName + ">\n"
				+ "  </" + name + ">\n" + "</xpc>\n";
		
		output = xpc.op(new XData(xml), "select;notfound");
		
		// Get the value of the field in the desired document
		String fieldValue = output.getText("/*/*/" + field);
		
		// Check if it matches the desired value
		if( operation.equals("ne") ) {
			return !fieldValue.equals(requiredValue);
		} else {
			if( requiredValue.equals("!Empty") ) {
				return !fieldValue.equals("");
			} else {
				return fieldValue.equals(requiredValue);
			}
		}
	}
}
