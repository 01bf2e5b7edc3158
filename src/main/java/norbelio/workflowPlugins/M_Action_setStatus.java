package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.ui.UimHelper;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Node;

import norbelio.workflow.WfAction;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfEnabled;
import norbelio.workflow.WfError;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

/**
 * Workflow action that sets the overall status of the workflow instance. The status is resolved
 * from the definition, the control and the passed value, in that order.
 */
public class M_Action_setStatus extends WfAction
{

	
	public M_Action_setStatus(WfDefinition workflowDefinition, WfNode parent)
	{
		super(workflowDefinition,parent);
		// The single editable element is the status value, registered as mandatory for the editor.
		element_register("value", "Set to Value", "-mandatory");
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


	/**
	 * Get the JSP used to display this object in the tree view thumbnail
	 * during Step Definition editing.
	 */
	public String edit_treeJsp()
	{
		return "/norbelio/workflow/tree-action.jsp";
	}
	
	/**
	 * Get the JSP used to edit this object
	 * during Step Definition editing.
	 */
	public String edit_editJsp()
	{
		return "/norbelio/workflow/edit-action.jsp";
	}
	

	/**
	 * Get the name of this object.
	 */
	public String getName()
	{
		return getValue("name");
	}
	
	
	/**
	 * Get the type of this object.
	 */
	public String getType()
	{
		return getValue("type");
	}


	/*
	 * Handle a post from the Workflow Editor. Nothing to do for this action.
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{

	}
	
	
	/**
	 * Identify this object in a way that is sensible for sorting.
	 */
	public String getSortString()
	{
		// Sorting puts the name before the node id, so actions with the same name still sort in a
		// stable order.
		return "action-" + getName() + "-" + getNodeId();
	}
	
	
	// ---------------------------------------------------------------------
	//   Editing this object
	// ---------------------------------------------------------------------
	
	/**
	 * Update this object from the values in the HttpServletRequest
	 */
	public void edit_saveValues(HttpServletRequest req, HttpServletResponse res)
	{
	
	}

	
	
	/**
	 * Does this node require the tree to include a '+' icon to expand it?
	 * Shows the icon if it has any enabled or error children.
	 */
	public boolean edit_getExpandable()
	{
		// Only enabled or error children make the tree node expandable. Other child types are
		// ignored.
		Enumeration<WfNode> nodes = getChildren();
		while (nodes.hasMoreElements()) {
			Object o = nodes.nextElement();
			if (o instanceof WfEnabled || o instanceof WfError)
				return true;
		}
		return false;
	}

	
	/*
	 * Realtime implementation of this action. Sets the status of the workflow.
	 * Value is taken from the <value> in the action's definition, then from the
	 * <value> of the control, then from the value passed in, otherwise "done".
	 * 
	 * @see
	 * norbelio.workflow.WfAction#performAction(com.evnoria.ui.UimHelper,
	 * norbelio.workflow.WfInstance, norbelio.workflow.WfStep,
	 * norbelio.workflow.WfControl, java.lang.String, java.lang.String)
	 */
	public boolean performAction(UimHelper uh, WfInstance workflow, WfStep step, WfControl control, String actionType, String value) throws EvnoriaException, ServletException,
			IOException
	{
		// Get the value from the action's definition.
		XData defn = load_getXmlDefinition();
		// An empty string here means the definition has no value, so the control's value is tried
		// next.
		String test = defn.getText("/*/value");
		if (test.equals("")) {
			// Not set in the definition, try it set in the control
			test = control.getValue("/*/value");
		}
		// A non-empty value from the definition or the control overrides the value passed in by
		// the caller.
		if (! test.equals("")) {
			// Use the value
			value = test;
		}
		
		// This assumes the value passed in is not null. With an empty definition and control
		// value, a null here would throw.
		if (value.equals("")) {
			// Not set in the action either
			value = "done";
		}
		
		// Set the status of the Workflow!!!
		XpcSecurity securityDetails = uh.getCredentials();
		// The null third argument is passed unchanged to setStatus.
		workflow.setStatus(securityDetails, value, null);
		
		// Returning false lets the remaining actions of the step run.
		return false;
	}

}
