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

/**
 * An action that links the current workflow with a document in the parent workflow.
 * More particularly, it links this workflow as a child workflow for a document in the
 * parent workflow.
 * <p>
 * The action is configured with the following parameters (all of which can
 * also be set at the control level):
 * <p>
 * <b>documentType</b>: the type of document in the parent workflow that this workflow is to link with.<br>
 * <b>menuOption</b>: the menu option (tab on the explorer) required to manage the child workflow, or
 * <b>uim</b>: The name of the UIM used to manage the child workflow.
 * <p>
 * The type is used as follows:
 * <ol>
 * <li>The current workflow is assumed to have a parent workflow, creating the workflow tree.
 * <li>The ID of the parent workflow is deduced.
 * <li>A search in the parent workflow will find a document of the required document type.
 * <li>The actions links to the child tab, if there is a menuOption configured for the action, the
 * action will jump to the tab for the menu option; otherwise, it will forward to a unique method invocation 
 * for the source UIM.
 * </ol>
 */
public class M_Action_linkDocumentToParent extends WfAction
{
	
	/**
	 * documentType is registered as mandatory. menuOption and uim are each optional, but
	 * performAction needs at least one of them.
	 */
	public M_Action_linkDocumentToParent(WfDefinition workflowDefinition, WfNode parent)
	{
		super(workflowDefinition, parent);
		element_register("documentType", "Document Type", "-mandatory");
		element_register("menuOption", "Menu Option", null);
		element_register("uim", "UIM", null);
	}
	
	public void load_parseElement(WfDefinition wfDef, XData def, Node node) throws EvnoriaException
	{
		super.load_parseElement(wfDef, def, node);
	}
		
	
	public boolean performAction(UimHelper uh, WfInstance workflow, WfStep step, WfControl control,
				  		String actionType, String value)
						throws EvnoriaException, ServletException, IOException
	{
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		ServletUiModule module = (ServletUiModule) uh.getUim();
		uh.getLang();
		long parentWorkflowId;
		
		////////////////
		// Get the document type
		String documentType = getValue("documentType");
		// An empty action-level documentType falls back to the control's value, so either level
		// can supply it.
		if (documentType.equals("")) {
			documentType = control.getValue("documentType");
		}
		// Neither the action nor the control gave a type, so fail before any input data is built
		// or any forward is attempted.
		if (documentType.equals("")) {
			throw new WfException("Step " + step.getInternalName() +
									" uses action <linkDocument> but does not define <documentType>.");
		}
		
		////////////////
		// Check if the parent is defined for that workflow
		parentWorkflowId = workflow.getParentWorkflowId();

		////////////////
		// Get the input data to send to the parent
		XData inputData = createInputForAction(req, res, module, workflow, step, value);
		
		
		////////////////
		// Get the menu option for the UIM we want to go to
		String menuOption = getValue("menuOption");
		String uim = getValue("uim");
		// menuOption and uim are taken as a pair. The control's values are read only when the
		// action sets neither, so the two levels are never mixed.
		if (menuOption.equals("") && uim.equals("")) {
			menuOption = control.getValue("menuOption");
			uim = control.getValue("uim");
		}
		// At least one target is needed, or there is nowhere to jump to.
		if (menuOption.equals("") && uim.equals("")) {
			throw new WfException("Step " + step.getInternalName() +
									" uses action <linkDocument> but does not define " +
									"<menuOption> or <uim> for the action or the control.'");
		}
		
		////////////////
		// Search the parent workflow for the document of the specified type.
		WfInstance.documentLink_jumpToDocument(uh, parentWorkflowId, documentType, inputData, menuOption, uim);
		// true means this action has forwarded the request. The actions that return false let the
		// workflow carry on instead.
		return true;
	}
}
