package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.ui.UimHelper;
import com.evnoria.xpc.XpcSecurity;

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
 * An action that links the current workflow with a document in the root workflow.
 * More particularly, it links this workflow as a child workflow for a document in the
 * root workflow.
 * <p>
 * The action is configured with the following parameters (all of which can
 * also be set at the control level):
 * <p>
 * <b>documentType</b>: the type of document in the root workflow that this workflow is to link with.<br>
 * <b>menuOption</b>: the menu option (tab on the explorer) required to manage the child workflow, or
 * <b>uim</b>: The name of the UIM used to manage the child workflow.
 * <p>
 * The type is used as follows:
 * <ol>
 * <li>The current workflow is assumed to have a root workflow, creating the workflow tree.
 * <li>The ID of the root workflow is deduced.
 * <li>A search in the root workflow will find a document of the required document type.
 * <li>The actions links to the child tab, if there is a menuOption configured for the action, the
 * action will jump to the tab for the menu option; otherwise, it will forward to a unique method invocation 
 * for the source UIM.
 * </ol>
 */
public class M_Action_linkDocumentToRoot extends WfAction
{
	
	public M_Action_linkDocumentToRoot(WfDefinition workflowDefinition, WfNode parent)
	{
		super(workflowDefinition, parent);
		// documentType is mandatory. Of menuOption and uim, performAction requires at least one.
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
		long rootWorkflowId;
		
		////////////////
		// Get the document type
		String documentType = getValue("documentType");
		// An empty action-level documentType falls back to the control's value.
		if (documentType.equals("")) {
			documentType = control.getValue("documentType");
		}
		// With no type from the action or the control, fail before resolving the root or building
		// input.
		if (documentType.equals("")) {
			throw new WfException("Step " + step.getInternalName() +
									" uses action <linkDocument> but does not define <documentType>.");
		}
		
		////////////////
		// Check if the root is defined for that workflow
		long rootOfWorkflow = workflow.getId();
		XpcSecurity security = uh.getCredentials();
		// The root is resolved from this workflow's own ID using the caller's credentials, so the
		// search starts at the current instance.
		rootWorkflowId = WfInstance.getRootWorkflowId(security, rootOfWorkflow);

		////////////////
		// Get the input data to send to the parent
		XData inputData = createInputForAction(req, res, module, workflow, step, value);
		
		
		////////////////
		// Get the menu option for the UIM we want to go to
		String menuOption = getValue("menuOption");
		String uim = getValue("uim");
		// The control's menuOption and uim are used only when the action sets neither of them.
		if (menuOption.equals("") && uim.equals("")) {
			menuOption = control.getValue("menuOption");
			uim = control.getValue("uim");
		}
		// At least one jump target is required.
		if (menuOption.equals("") && uim.equals("")) {
			throw new WfException("Step " + step.getInternalName() +
									" uses action <linkDocument> but does not define " +
									"<menuOption> or <uim> for the action or the control.'");
		}
		
		////////////////
		// Search the root workflow for the document of the specified type.
		WfInstance.documentLink_jumpToDocument(uh, rootWorkflowId, documentType, inputData, menuOption, uim);
		// true because the request has been forwarded rather than left to the workflow.
		return true;
	}
	
}
