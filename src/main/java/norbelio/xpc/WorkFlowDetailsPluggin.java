/*
 * Declares a select mapping for phinza.V.wfDetails in which wf_workflow rows are flattened with
 * their wf_document rows. For method "fullDetails" it adds a nested level of child workflows, each
 * with its own documents. Before mapping, it also rewrites parentWorkflowId to "0" in the incoming
 * record, so initialize changes its input as a side effect.
 */
package norbelio.xpc;

import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;
import com.evnoria.sql.DatabaseContext;
import com.evnoria.sql.SelectPluggin;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcSecurity;

import norbelio.misc.MiscInternal;

public class WorkFlowDetailsPluggin extends SelectPluggin
{
	public DatabaseContext getContext(XpcSecurity securityDetails) throws XpcException
	{
		return MiscInternal.getContextFromSecurity(securityDetails);
	}
	public void initialize(XpcSecurity securityDetails, XData inputData)
						throws XpcException
	{	
		// A null method is allowed and just leaves out the child level.
		String method = inputData.getRootElement().getAttribute("method");
		
		// Set parentWorkflowId to 0 in the input record
		try {
		
			// Only the first phinza.V.wfDetails node is changed: next() moves to it, and replace
			// sets its parentWorkflowId to "0".
			XNodes record = inputData.getNodes("/phinza.V.wfDetails");
			record.next();
			inputData.replace(record.getCurrentNode(),"parentWorkflowId","0");
		}
		catch(XDataException e) {
			// No record to update; carry on with the mapping
		}
		
		
		
		
		// The mapping is declared after the input edit, whether or not that edit succeeded.
		mapEntity("phinza.V.wfDetails");
		addLevel("wfWorkflow");	
		
				mapTable("wf_workflow", "wfWorkflow", null);				
				mapColumn("workflow_id", "workflowId", "workflowId", true, true);				
				mapColumn("type", "type", "type", false, true);				
				mapColumn("value", "value", "value", false, true);				
				mapColumn("status", "status", "status", false, true);				
				mapColumn("description", "description", "description", false, true);				
				mapColumn("parent_workflow_id", "parentWorkflowId", "parentWorkflowId", false, true);				
				
				mapColumn("parent_workflow_step", "parentWorkflowStep", "parentWorkflowStep", false, true);				
				mapColumn("active", "active", "active", false, true);				
				mapColumn("owner", "owner", "owner", false, true);				
				mapColumn("assignment_type", "assignmentType", "assignmentType", false, true);				
				mapColumn("assigned_to", "assignedTo", "assignedTo", false, true);				
				
				
				mapTable("wf_document", "wfDocument", null);				
				mapColumn("wf_document_link", "wfDocumentLink", "wfDocumentLink", true, true);
				// workflow_id is mapped with a null second argument under the third name
				// docWorkflowId, which keeps it apart from the workflow's own workflowId. The join
				// below matches the two.
				mapColumn("workflow_id", null, "docWorkflowId", false, true);
				mapColumn("document_type", "documentType", "documentType", false, true);
				mapColumn("document_key", "documentKey", "documentKey", false, true);
				mapColumn("created_by", "createdBy", "createdBy", false, true);
				addJoin("wfWorkflow", "workflowId", "wfDocument", "docWorkflowId");
				
				
				
				
				if(method != null && method.equals("fullDetails")) {
					
					// The child level reuses wf_workflow and wf_document under new aliases. Its
					// third names, such as childWorkflowId, differ from the parent level's names
					// so they do not clash.
					addLevel("childWfWorkflow");

					
					mapTable("wf_workflow", "childWfWorkflow", null);				
					mapColumn("workflow_id", "workflowId", "childWorkflowId", true, true);				
					mapColumn("type", "type", "childType", false, true);				
					mapColumn("value", "value", "childValue", false, true);				
					mapColumn("status", "status", "childStatus", false, true);				
					mapColumn("description", "description", "childDescription", false, true);				
					mapColumn("parent_workflow_id", "parentWorkflowId", "childParentWorkflowId", false, true);				
					mapColumn("parent_workflow_step", "parentWorkflowStep", "childParentWorkflowStep", false, true);				
					mapColumn("active", "active", "childActive", false, true);				
					mapColumn("owner", "owner", "childOwner", false, true);				
					mapColumn("assignment_type", "assignmentType", "childAssignmentType", false, true);				
					mapColumn("assigned_to", "assignedTo", "chikdAssignedTo", false, true);
					
					// Matches a parent row's workflowId to childParentWorkflowId. For example, a
					// workflow with workflow_id 12 gets as children the rows whose
					// parent_workflow_id is 12.
					addJoin("wfWorkflow", "workflowId", "childWfWorkflow", "childParentWorkflowId");
					
					mapTable("wf_document", "childWfDocument", null);				
					
					mapColumn("wf_document_link", "wfDocumentLink", "childWfDocumentLink", true, true);
					mapColumn("workflow_id", null, "childDocWorkflowId", false, true);
					mapColumn("document_type", "documentType", "childDocumentType", false, true);
					mapColumn("document_key", "documentKey", "childDocumentKey", false, true);
					mapColumn("created_by", "createdBy", "childCreatedBy", false, true);
					
					// Each child's documents are joined on the child's own id, not on the
					// parent's.
					addJoin("childWfWorkflow", "childWorkflowId", "childWfDocument", "childDocWorkflowId");
					
					
				}
				
	}
}
