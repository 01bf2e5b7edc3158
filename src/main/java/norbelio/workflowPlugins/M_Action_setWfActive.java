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

public class M_Action_setWfActive extends WfAction
{

	
	public M_Action_setWfActive(WfDefinition workflowDefinition, WfNode parent)
	{
		super(workflowDefinition,parent);
		element_register("wfType", "Workflow Type", "-mandatory");
		// Value is optional here because the action type suffix can supply the code instead.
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
	 * Realtime implementation of this action. Sets the active flag of the child
	 * workflow of the given type. The flag comes from the action type suffix, or
	 * else from the <value> defined in the action, or from the value passed in.
	 * 
	 * @see
	 * norbelio.workflow.WfAction#performAction(com.evnoria.ui.UimHelper,
	 * norbelio.workflow.WfInstance, norbelio.workflow.WfStep,
	 * norbelio.workflow.WfControl, java.lang.String, java.lang.String)
	 */
	public boolean performAction(UimHelper uh, WfInstance workflow, WfStep step, WfControl action, String actionType, String value) throws EvnoriaException, ServletException,
	IOException
	{
		// Interpret the actionType
		actionType = actionType.toLowerCase();
		// A suffix on the action type takes priority over any configured or passed value. For
		// example, "setWfActive-complete" gives "C".
		if (actionType.endsWith("-active")) value = "A";
		else if (actionType.endsWith("-aborted")) value = "B";
		else if (actionType.endsWith("-complete")) value = "C";
		else if (actionType.endsWith("-deleted")) value = "D";
		else if (actionType.endsWith("-inactive")) value = "I";
		else if (actionType.endsWith("-new")) value = "N";
		else {

			// Get the value they want to insert from:
			// - the action
			// - the data value passed in
			String newValue = getValue("value");
			// This uses the same precedence as the other actions: a non-empty configured value,
			// otherwise the passed value. There is no default, so an empty result reaches the
			// mapping below and throws.
			if (value == null || ! newValue.equals(""))
				value = newValue;

			// Map text like 'active' to its code
			value = value.toLowerCase();
			// Matching is case-insensitive because the value has been lowercased. Any unrecognised
			// word, including an empty one, is rejected.
			if (value.equals("active")) value = "A";
			else if (value.equals("aborted")) value = "B";
			else if (value.equals("complete")) value = "C";
			else if (value.equals("deleted")) value = "D";
			else if (value.equals("inactive")) value = "I";
			else if (value.equals("new")) value = "N";
			else throw new EvnoriaException("Invalide value for <" + actionType + ">: '" + value + "'");
		}

		// Lookup the workflow we are changing
		long workflowId = workflow.getParentWorkflowId();
		// The wfType check runs after value resolution, so a bad value is reported before a
		// missing wfType.
		String wfType = getValue("wfType");
		if (wfType.equals("")) {
			throw new WfException("Step " + step.getInternalName() + " uses action <setWfStatus> but does not define <wfType>.");
		}

		// Now change the active flag of the workflow
		String xmlIn = "" +
				"<xpc>\n" +
				"  <phinza.D.wfWorkflow method=\"select\">\n" +
				"    <parentWorkflowId>" + XData.xmlFmt(workflowId) + "</parentWorkflowId>\n" +
				"    <type>" + XData.xmlFmt(wfType) + "</type>\n" +
				"  </phinza.D.wfWorkflow>\n" +
				"</xpc>\n";
		// "notfound" is accepted as an outcome, so a missing target workflow skips the update
		// without raising an error.
		XData xmlOut = uh.xpc(new XData(xmlIn), "select;notfound", null);
		String rootType = xmlOut.getRootType();
		if (! rootType.equals("notfound")) {

			// It exists, so update the active flag
			String workflowId2 = xmlOut.getText("/*/*/workflowId");
			xmlIn = "" +
					"<xpc>\n" +
					"  <phinza.D.wfWorkflow method=\"update\">\n" +
					"    <workflowId>" + XData.xmlFmt(workflowId2) + "</workflowId>\n" +
					"    <type>" + XData.xmlFmt(wfType) + "</type>\n" +
					"    <active>" + XData.xmlFmt(value) + "</active>\n" +
					"  </phinza.D.wfWorkflow>\n" +
					"</xpc>\n";
			xmlOut = uh.xpc(new XData(xmlIn), "done", null);

		}

		// Continue with other actions
		return false;
	}

}
