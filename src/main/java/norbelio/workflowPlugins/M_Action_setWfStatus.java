package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.ui.UimHelper;

import java.io.IOException;

import javax.servlet.ServletException;

import org.w3c.dom.Node;

import norbelio.workflow.WfAction;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfException;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

/**
 * Workflow action that writes the status of a workflow of type wfType sharing the current
 * workflow's parent id. The status defaults to "done".
 */
public class M_Action_setWfStatus extends WfAction
{

	
	public M_Action_setWfStatus(WfDefinition workflowDefinition, WfNode parent)
	{
		super(workflowDefinition,parent);
		element_register("wfType", "Workflow Type", "-mandatory");
		element_register("value", "Set to Value", null);
	}
	

	/**
	 * Load the XML definition for this object.
	 * The overall XML is passed in, with information relevant
	 * just to this object at the current Xpath.
	 * 
	 * @throws EvnoriaException 
	 */
	public void load_parseElement(WfDefinition wfDef, XData def, Node node) throws EvnoriaException
	{
			super.load_parseElement(wfDef, def, node);
	}


	/*
	 * Realtime implementation of this action. Changes the status of the child
	 * workflow of the given type. Value is taken from the <value> defined in
	 * the action, or from the value passed in.
	 * 
	 * @see
	 * norbelio.workflow.WfAction#performAction(com.evnoria.ui.UimHelper,
	 * norbelio.workflow.WfInstance, norbelio.workflow.WfStep,
	 * norbelio.workflow.WfControl, java.lang.String, java.lang.String)
	 */
	public boolean performAction(UimHelper uh, WfInstance workflow, WfStep step, WfControl action, String actionType, String value) throws EvnoriaException, ServletException,
	IOException
	{
		// Get the value they want to insert from:
		// - the action
		// - the data value passed in
		// - set it to "done"
		String newValue = getValue("value");
		// A non-empty configured value wins. A null passed value is replaced by the configured
		// one, and an empty result becomes "done".
		if (value == null || ! newValue.equals(""))
			value = newValue;
		if (value.equals(""))
			value = "done";
		
		// Lookup the workflow we are changing
		long workflowId = workflow.getParentWorkflowId();
		String wfType = getValue("wfType");
		if (wfType.equals("")) {
			throw new WfException("Step " + step.getInternalName() + " uses action <setWfStatus> but does not define <wfType>.");
		}
		
		// Now change the status of the workflow
		String xmlIn = "" +
				"<xpc>\n" +
				"  <phinza.D.wfWorkflow method=\"select\">\n" +
				"    <parentWorkflowId>" + XData.xmlFmt(workflowId) + "</parentWorkflowId>\n" +
				"    <type>" + XData.xmlFmt(wfType) + "</type>\n" +
				"  </phinza.D.wfWorkflow>\n" +
				"</xpc>\n";
		// If no matching workflow is found, the action silently does nothing.
		XData xmlOut = uh.xpc(new XData(xmlIn), "select;notfound", null);
		String rootType = xmlOut.getRootType();
		if (! rootType.equals("notfound")) {
			
			// It exists, so update the status
			String workflowId2 = xmlOut.getText("/*/*/workflowId");
			xmlIn = "" +
					"<xpc>\n" +
					"  <phinza.D.wfWorkflow method=\"update\">\n" +
					"    <workflowId>" + XData.xmlFmt(workflowId2) + "</workflowId>\n" +
					"    <type>" + XData.xmlFmt(wfType) + "</type>\n" +
					"    <status>" + XData.xmlFmt(value) + "</status>\n" +
					"  </phinza.D.wfWorkflow>\n" +
					"</xpc>\n";
			xmlOut = uh.xpc(new XData(xmlIn), "done", null);
	
		}
			
		// Continue with other actions
		return false;
	}

}
