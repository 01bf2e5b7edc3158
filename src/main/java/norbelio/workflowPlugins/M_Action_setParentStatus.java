package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.ui.UimHelper;

import java.io.IOException;

import javax.servlet.ServletException;

import org.w3c.dom.Node;

import norbelio.misc.ServletUiModule;
import norbelio.workflow.WfAction;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

/**
 * An action that sets the status of the parent workflow.
 * <p>
 * The value "done-complete" sets the parent's status to "done"
 * and marks the parent workflow as complete.
 */
public class M_Action_setParentStatus extends WfAction
{
	
	public M_Action_setParentStatus(WfDefinition workflowDefinition, WfNode parent)
	{
		super(workflowDefinition, parent);
		element_register("value", "Set to Value", null);
	}
	
	public void load_parseElement(WfDefinition wfDef, XData def, Node node) throws EvnoriaException
	{
		super.load_parseElement(wfDef, def, node);
	}
		
	
	public boolean performAction(UimHelper uh,
	    		WfInstance workflow, WfStep step, WfControl action,
	    			String actionType, String value)
							throws EvnoriaException, ServletException, IOException
	{
		uh.getRequest();
		uh.getResponse();
		ServletUiModule module = (ServletUiModule) uh.getUim();
		uh.getLang();
		
		
		// A <value> in the action's configuration overrides the value
		// parameter passed in from the control.
		String newValue = getValue("value");
		if (value == null || !newValue.equals("")) {
			value = newValue;
		}
		
		// If no value was provided, use "done".
		if (value.equals("")) {
			value = "done";
		}
		
		
		// Get the workflowId of the parent
		long workflowId = workflow.getParentWorkflowId();
		
		// Update the parent
		String qstr = "";
		// "done-complete" is the only special value. It sets status "done" and active "C" in one
		// update; any other value is written as the status alone.
		if (value.equals("done-complete")) {
			qstr = "    <status>" + XData.xmlFmt("done") + "</status>\n"
				+ "    <active>C</active>\n";
		} else {
			qstr = "    <status>" + XData.xmlFmt(value) + "</status>\n";
		}
		// Update request for the parent workflow, keyed by its workflowId. The ID and status text
		// both pass through XData.xmlFmt.
		String xml =
				"<xpc>\n" +
				"  <phinza.D.wfWorkflow method=\"update\">\n" +
				"    <workflowId>" + XData.xmlFmt(workflowId) + "</workflowId>\n" +
				qstr +
				"  </phinza.D.wfWorkflow>\n" +
				"</xpc>\n";
				
   		uh.xpc(new XData(xml), "done", null);
   		
   		// Allow the workflow to carry on.
   		return false;
	}
}
