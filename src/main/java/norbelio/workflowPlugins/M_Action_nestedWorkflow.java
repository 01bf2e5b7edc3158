package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.ui.UimHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Node;

import norbelio.misc.ServletUiModule;
import norbelio.workflow.WfAction;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfException;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;
import norbelio.workflow.WorkflowTabUIM;

/**
 * An action that launches a nested workflow.
 */
public class M_Action_nestedWorkflow extends WfAction
{

	/**
	 * Set when the definition is loaded or saved from the editor, and returned by getInputData().
	 * performAction builds its input in a local variable instead.
	 */
	private XData inputData = null;
	
	/**
	 * Constructor
	 * 
	 * @param workflowDefinition
	 * @param parent
	 */
	public M_Action_nestedWorkflow(WfDefinition workflowDefinition, WfNode parent)
	{
		super(workflowDefinition, parent);
		element_register("workflowType", "Workflow Type", "-mandatory");
		element_register("inputData", "Input Data", "-nested");
	}
	
	/* (non-Javadoc)
	 * @see norbelio.workflow.WfAction#load_parseElement(norbelio.workflow.WfDefinition, com.evnoria.data.XData, org.w3c.dom.Node)
	 */
	public void load_parseElement(WfDefinition wfDef, XData def, Node node) throws EvnoriaException
	{
		String tagName = node.getNodeName();
		if (tagName.equals("inputData")) {
			// Keep the nested <inputData> element as XData. The node still goes to the superclass
			// so the registered element is recorded too.
			inputData = new XData(node);
		}
		super.load_parseElement(wfDef, def, node);
	}
		
	@Override
	public void load_parseNoElements(WfDefinition editor, String value) throws EvnoriaException
	{
		// With no XML, the action is identified only by its type name.
		setValue("type", "nestedWorkflow");
	}
	
	public XData getInputData() { return inputData; }

	
	/**
	 *  Methods used for the editor.
	 */
	public String edit_treeJsp()
	{
		return "/norbelio/workflow/tree-action.jsp";
	}
	public String edit_editJsp()
	{
		return "/norbelio/workflow/edit-action-nestedWorkflow.jsp";
	}
	public void edit_saveValues(HttpServletRequest req, HttpServletResponse res) throws EvnoriaException
	{
		String val = req.getParameter(fldName("workflowType"));
		// The input data is rebuilt only when workflowType was posted. Otherwise the stored
		// inputData is left unchanged.
		if (val != null) {
			setValue("workflowType", val);
			
			val = req.getParameter(fldName("inputData"));
			if (val == null) { val = ""; }
			// Both a missing and a blank field get a placeholder with "-" in each element, so
			// inputData always parses with an <inputData> root.
			if (val.equals("")) {
				// Input data not entered. Init with something.
				val = "<inputData>\n"
					+ "<owner>" + "-" + "</owner>\n"
					+ "<assignmentType>" + "-" + "</assignmentType>\n"
					+ "<assignedTo>" + "-" + "</assignedTo>\n"
					+ "</inputData>\n";
			}
			inputData = new XData(val);
		}
		super.edit_saveValues(req, res);
	}

	
	/**
	 * Execute the action. Most action will do something here, like
	 * send an email, write a database record, or call a web service.
	 */
	public boolean performAction(UimHelper uh,
								 WfInstance workflow, WfStep step,
								 WfControl control, String actionType,
								 String value)
						throws EvnoriaException, ServletException, IOException
	{
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		ServletUiModule module = (ServletUiModule) uh.getUim();

		////////////////
		// Create a nested workflow
		long workflowId = workflow.getId();
		String workflowType = getValue("workflowType");
		// Registered as mandatory but still checked here, because an empty type gives the nested
		// workflow nothing to start.
		if (workflowType.equals("")) {
			throw new WfException("Step " + step.getInternalName() + " uses action <nestedWorkflow> but does not define <workflowType>.");
		}

		
		// Get the input data or give a better error message.
		XData inputData = createInputForAction(req, res, module, workflow, step, value);

		
		// Add workflowId and step to the input data.
		XData workflowParams = new XData("  <inputData>\n"
			+ "    <parentWorkflowId>" + XData.xmlFmt(workflowId) + "</parentWorkflowId>\n"
			+ "    <parentWorkflowStep>" + XData.xmlFmt(step.getInternalName()) + "</parentWorkflowStep>\n"
			+ "    <workflowType>" + XData.xmlFmt(workflowType) + "</workflowType>\n"
			+ "  </inputData>\n"
		);
		// Merge the parent parameters into any supplied /inputData at position 0. With no supplied
		// input, the parameters alone become the input.
		if (inputData != null) {
			inputData.insert("/inputData", 0, workflowParams, "/inputData/*");
		} else {
			inputData = workflowParams;
		}
		
		//////////////////// JUMP TO CORRECT TAB //////////////////////
		// Jump to the correct tab.
		String menuOption = getValue("menuOption");
		// Target order: action menuOption, action uim, control menuOption, control uim, then the
		// workflow tab. A menuOption beats a uim at the same level.
		if (!menuOption.equals("")) {
			module.jumpForwardToMenuOption(req, res, uh, menuOption, inputData, null);
			return true;
		}
		String uim = getValue("uim");
		if (!uim.equals("")) {
			module.jumpForwardToModule(req, res, uh, uim, inputData, null);
			return true;
		}
		
		// Neither menuOption not UIM specified in action. See if the control specifies it.
		menuOption = control.getValue("menuOption");
		if (!menuOption.equals("")) {
			module.jumpForwardToMenuOption(req, res, uh, menuOption, inputData, null);
			return true;
		}
		uim = control.getValue("uim");
		if (!uim.equals("")) {
			module.jumpForwardToModule(req, res, uh, uim, inputData, null);
			return true;
		}
		
		// Neither menuOption not UIM specified in action or control. Go to the workflow tab.
		uim = WorkflowTabUIM.class.getName();
		module.jumpForwardToModule(req, res, uh, uim, inputData, null);
		return true;
	}
}
