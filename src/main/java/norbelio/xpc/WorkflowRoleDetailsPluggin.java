/*
 * Declares a select mapping for phinza.V.wfRoleDetails. A wfWorkflow level pairs each wf_workflow
 * row with the wf_document rows of its parent workflow. For method "fullDetails", a nested
 * wfWorkflowRole level lists the role assignments of each workflow.
 */
package norbelio.xpc;

import com.evnoria.data.XData;
import com.evnoria.sql.DatabaseContext;
import com.evnoria.sql.SelectPluggin;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcSecurity;

import norbelio.misc.MiscInternal;

public class WorkflowRoleDetailsPluggin extends SelectPluggin
{
	public DatabaseContext getContext(XpcSecurity securityDetails) throws XpcException
	{
		return MiscInternal.getContextFromSecurity(securityDetails);
	}
	public void initialize(XpcSecurity securityDetails, XData inputData)
						throws XpcException
	{	
		String method = inputData.getRootElement().getAttribute("method");
		
		mapEntity("phinza.V.wfRoleDetails");
		addLevel("wfWorkflow");		
		
				// wf_document is mapped before wf_workflow within the level. Here its workflow_id
				// keeps a field name, docWorkflowId, rather than a null one.
				mapTable("wf_document", "wfDocument", null);				
				mapColumn("wf_document_link", "wfDocumentLink", "wfDocumentLink", true, true);
				mapColumn("workflow_id", "docWorkflowId", "docWorkflowId", false, true);
				mapColumn("document_type", "documentType", "documentType", false, true);
				mapColumn("document_key", "documentKey", "documentKey", false, true);
				mapColumn("created_by", "createdBy", "createdBy", false, true);
				
				mapTable("wf_workflow", "wfWorkflow", null);				
				mapColumn("workflow_id", "workflowId", "workflowId", true, true);				
				mapColumn("type", "type", "type", false, true);				
				mapColumn("value", "value", "value", false, true);				
				mapColumn("status", "status", "status", false, true);				
				mapColumn("description", "description", "description", false, true);				
				mapColumn("parent_workflow_id", "parentWorkflowId", "parentWorkflowId", false, true);
				// Documents are matched to the workflow's parentWorkflowId, not its workflowId.
				// For example, a workflow 20 whose parent is 7 picks up the documents whose
				// workflow_id is 7.
				addJoin("wfWorkflow", "parentWorkflowId", "wfDocument", "docWorkflowId");
				
				
				
				if(method != null && method.equals("fullDetails")) {
					
					addLevel("wfWorkflowRole");
					
					mapTable("wf_workflow_role", "wfWorkflowRole", null);				
					mapColumn("workflow_id", "wrWorkflowId", "wrWorkflowId", true, true);				
					mapColumn("role", "role", "role", false, true);				
					mapColumn("assignee_type", "assigneeType", "assigneeType", false, true);				
					mapColumn("assignee_key", "assigneeKey", "assigneeKey", false, true);
					
					// Role rows are matched on the workflow's own workflowId through the
					// wrWorkflowId name.
					addJoin("wfWorkflow", "workflowId", "wfWorkflowRole", "wrWorkflowId");
					
					
					
				}
				
	}
}
