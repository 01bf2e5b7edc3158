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
 * Workflow action that sets the value of the step that is running it. If nothing is configured,
 * the value defaults to "done".
 */
public class M_Action_setStepValue extends WfAction
{

	
	public M_Action_setStepValue(WfDefinition workflowDefinition, WfNode parent)
	{
		super(workflowDefinition,parent);
		// The value element is registered as mandatory, so the editor asks for it.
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
		// Same sort key as the other actions: the name, then the node id as a tiebreak.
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
		// The tree shows a '+' only when the node has an enabled or error child.
		Enumeration<WfNode> nodes = getChildren();
		while (nodes.hasMoreElements()) {
			Object o = nodes.nextElement();
			if (o instanceof WfEnabled || o instanceof WfError)
				return true;
		}
		return false;
	}

	
	/*
	 * Realtime implementation of this action. Changes the value of the step which
	 * is performing this action. Value is taken from the <value> defined in the
	 * action, or from the value passed in.
	 * 
	 * @see
	 * norbelio.workflow.WfAction#performAction(com.evnoria.ui.UimHelper,
	 * norbelio.workflow.WfInstance, norbelio.workflow.WfStep,
	 * norbelio.workflow.WfControl, java.lang.String, java.lang.String)
	 */
	public boolean performAction(UimHelper uh, WfInstance workflow, WfStep step, WfControl action, String actionType, String value) throws EvnoriaException, ServletException,
			IOException
	{
		// Get the step name
		String stepName = step.getInternalName();

		// Get the value they want to insert from:
		// - the action
		// - the data value passed in
		// - set it to "done"
		String currentValue = getValue("value");
		// The configured value wins whenever it is non-empty. The passed value is used only when
		// it is non-null and nothing is configured. A null passed value always falls back to the
		// configured one, even if that is empty.
		if (value == null || ! currentValue.equals(""))
			value = currentValue;
		// This catches an empty configured value with no usable passed value. For example,
		// configured "" with passed null gives "" here, and then "done".
		if (value.equals(""))
			value = "done";
		
		// Set the step value
		XpcSecurity securityDetails = uh.getCredentials();
		// The step is identified by its internal name, not its display name.
		workflow.setStepValue(securityDetails, stepName, value);
		
		// Continue with other actions
		return false;
	}

}
