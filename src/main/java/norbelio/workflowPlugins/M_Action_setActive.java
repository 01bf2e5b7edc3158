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
 * An action that sets the active state of the workflow instance.
 * 
 * This action is used to overide the current active state of the workflow.
 */
public class M_Action_setActive extends WfAction
{
	/**
	 * Returned by getValue(). performAction works on its own parameter of the same name and never
	 * changes this field.
	 */
	private String value = "";
	
	public M_Action_setActive(WfDefinition workflowDefinition, WfNode parent)
	{
		super(workflowDefinition, parent);
		element_register("value", "Set to Value", null);
	}
	
	public void load_parseElement(WfDefinition wfDef, XData def, Node node) throws EvnoriaException
	{
		String tagName = node.getNodeName();
		if (tagName.equals("value")) {
			// The <value> element is consumed here rather than passed to the superclass.
			value = new XData(node).getText(".");
			setValue("value", value);
		} else
		{
			super.load_parseElement(wfDef, def, node);
		}
	}
		
	
	/**
	 *  Methods used for the editor.
	 */
	public String edit_treeJsp()
	{
		return "/norbelio/workflow/tree-action.jsp";
	}
	public String edit_editJsp()
	{
		return "/norbelio/workflow/edit-action.jsp";
	}
	public String getName() {
		return getValue("name");
	}
	public String getType() {
		return getValue("type");
	}
	public String getValue() { return value; }
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
	
		// Nothing to do. No data to be saved.
	}
	public String getSortString() {
		return "action-" + getName() + "-" + getNodeId();
	}
	
	public void edit_saveValues(HttpServletRequest req, HttpServletResponse res) throws EvnoriaException
	{
		super.edit_saveValues(req, res);
		element_setValueFromRequest(req, "value");
	}
	public boolean edit_getExpandable() {
		Enumeration<WfNode> en = getChildren();
		while (en.hasMoreElements()) {
			Object ob = en.nextElement();
			if (ob instanceof WfEnabled || ob instanceof WfError) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Execute the action. Most action will do something here, like
	 * send an email, write a database record, or call a web service.
	 */
	public boolean performAction(UimHelper uh,
    		WfInstance workflow, WfStep step, WfControl action,
    			String actionType, String value)
						throws EvnoriaException, ServletException, IOException
	{
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		
		// Determine the value to set
		String type = load_getXmlDefinition().getText(".").toLowerCase();
		// A suffix on the definition text picks the state directly, ignoring case. For example,
		// text ending in "-complete" gives "C" without reading <value>.
		if (type.endsWith("-active")) {
			value = "A";
		} else if (type.endsWith("-aborted")) {
			value = "B";
		} else if (type.endsWith("-complete")) {
			value = "C";
		} else if (type.endsWith("-deleted")) {
			value = "D";
		} else if (type.endsWith("-inactive")) {
			value = "I";
		} else if (type.endsWith("-new")) {
			value = "N";
		} else {
			// Check what the action says the value should be set to.
			String newValue = load_getXmlDefinition().getText("/*/value");
			if (value == null || !newValue.equals("")) {
				value = newValue;
			}
			value = value.toLowerCase();
			if (value.equals("active")) {
				value = "A";
			} else if (value.equals("aborted")) {
				value = "B";
			} else if (value.equals("complete")) {
				value = "C";
			} else if (value.equals("deleted")) {
				value = "D";
			} else if (value.equals("inactive")) {
				value = "I";
			} else if (value.equals("new")) {
				value = "N";
			} else {
				// Any other word, including an empty one, fails instead of writing an unrecognised
				// state.
				throw new EvnoriaException("Invalid value for <" + actionType + ">: '" + value + "'");
			}
		}
        
        // Set the active status.
        XpcSecurity securityDetails = XpcSecurity.getSecurityFromSession(req, res, "phinza");
        workflow.setActive(securityDetails, value);
		
		// No return from this. Just proceed with the next action.
		return false;
	}

}
