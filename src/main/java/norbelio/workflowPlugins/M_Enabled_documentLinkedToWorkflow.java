/*
 * Enables a step only when a document of the configured type is linked directly to the current
 * workflow instance. The type is kept in a field that is filled while the XML definition is parsed
 * or when the editor saves. isEnabled passes that field to WfInstance.getKey and treats a non-null
 * key as a link. With no child elements the node records its type as "documentLinkedToWorkflow".
 */
package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Node;

import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfEnabled;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfMonitor;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

public class M_Enabled_documentLinkedToWorkflow extends WfEnabled {

	/**
	 * Stays empty until a documentType element is parsed or the editor posts one; isEnabled reads
	 * this field rather than the stored value.
	 */
	private String documentType = "";
	
	public M_Enabled_documentLinkedToWorkflow(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
		element_register("documentType", "Type of Linked Document", "-mandatory");
	}
	

	public void load_parseElement(WfDefinition editor, XData def, Node node) throws EvnoriaException {
		String tagName = node.getNodeName();
		if (tagName.equals("documentType")) {
			documentType = new XData(node).getText(".");
		}
		// Every tag, documentType included, is also handed to the superclass.
		super.load_parseElement(editor, def, node);
	}

	public void load_parseNoElements(WfDefinition editor, String value) throws EvnoriaException {
		setValue("type", "documentLinkedToWorkflow");
	}
	
	
	/**
	 * Return the document type set for this component.
	 */
	public String getDocumentType() {
		return documentType;
	}
	

	
	/*====================================================================================
	 * Editor logic.
	 *====================================================================================*/

	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
	}
					
	public void edit_saveValues(HttpServletRequest req, HttpServletResponse res) throws EvnoriaException {
		String val = req.getParameter(fldName("documentType"));
		// A missing parameter leaves both the field and the stored value unchanged, while an empty
		// string overwrites both.
		if (val != null) {
			documentType = val;
			setValue("documentType", val);
		}
		
		// Now do our superclass's stuff
		super.edit_saveValues(req, res);
	}


	/*====================================================================================
	 * Handle the workflow plugin.
	 *====================================================================================*/
	
	public boolean isEnabled(XpcSecurity sec, WfInstance workflow, 
		WfStep step, WfControl action, WfMonitor monitor) throws EvnoriaException {

		// Ask for the key of the active workflow
		long workflowId = workflow.getId();
		// Only this instance's own id is used, so documents linked to parent or root workflows do
		// not count.
		String documentKey = WfInstance.getKey(sec, workflowId, documentType);
		return (documentKey != null);
	}
}
