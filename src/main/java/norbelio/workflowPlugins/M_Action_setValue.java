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
 * Workflow action that sets the single value attached to the workflow instance, rather than a step
 * value.
 */
public class M_Action_setValue extends WfAction
{

	
	public M_Action_setValue(WfDefinition workflowDefinition, WfNode parent)
	{
		super(workflowDefinition,parent);
		// The value element is registered as mandatory for the editor.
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
		// The node id breaks ties between actions that share a name.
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
		// Only enabled or error children count towards showing the expand icon.
		Enumeration<WfNode> nodes = getChildren();
		while (nodes.hasMoreElements()) {
			Object o = nodes.nextElement();
			if (o instanceof WfEnabled || o instanceof WfError)
				return true;
		}
		return false;
	}

	
	/*
	 * Realtime implementation of this action. Changes the value attached to the
	 * workflow instance. Value is taken from the <value> defined in the action,
	 * or from the value passed in.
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
		// A non-empty configured value always overrides the passed value. A null passed value is
		// replaced even when the configured value is empty.
		if (value == null || ! newValue.equals(""))
			value = newValue;
		// An empty result becomes "done". For example, configured "" and passed "" gives "done".
		if (value.equals(""))
			value = "done";
		
		// Set the workflow value
		XpcSecurity securityDetails = uh.getCredentials();
		// This writes the instance-level value and does not touch any step value.
		workflow.setValue(securityDetails, value);
		
		// Continue with other actions
		return false;
	}

}
