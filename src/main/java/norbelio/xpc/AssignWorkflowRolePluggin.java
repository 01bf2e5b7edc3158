/*
 * Handles an XPC call that makes sure a wf_workflow_role row exists for a workflow and role. It
 * then writes each supplied column and, optionally, sets the edit mode of the workflow's other
 * roles. The input is checked before a connection is taken. The insert runs first so that the
 * later updates always have a row to change. Each statement runs on its own, any SQLException
 * becomes an XpcException, and the connection is released in finally.
 */
package norbelio.xpc;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.sql.DatabaseContext;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcMethod;
import com.evnoria.xpc.XpcSecurity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.w3c.dom.Element;

import norbelio.misc.MiscInternal;

/**
 * norbelio.V.assignWorkflowRole (called by WfInstance.assign): gives a role of a workflow to an
 * assignee, adding the wf_workflow_role row if there is none. Elements: workflowId, role, and
 * optionally assigneeType, assigneeKey, editMode, priority (left unchanged when absent) and
 * modeForOtherRoles (the edit mode then given to the workflow's other roles). Replies &lt;done/&gt;.
 */
public class AssignWorkflowRolePluggin implements XpcMethod
{
	@Override
	public XData runMethod(XpcSecurity securityDetails, Element elem) throws EvnoriaException
	{
		String workflowId = XData.getChildValue(elem, "workflowId");
		String role = XData.getChildValue(elem, "role");
		if (workflowId == null || workflowId.equals("") || role == null || role.equals("")) {
			throw new XpcException("norbelio.V.assignWorkflowRole needs <workflowId> and <role>");
		}
		long id;
		try {
			// The id is trimmed before parsing, so " 42 " gives 42. Text that is not a number is
			// rejected before any database work.
			id = Long.parseLong(workflowId.trim());
		} catch (NumberFormatException e) {
			throw new XpcException("norbelio.V.assignWorkflowRole: invalid workflowId '" + workflowId + "'");
		}
		// These are parallel arrays: index i pairs a column with its request element, so priority
		// at index 3 fills the priority column.
		String[] columns = { "assignee_type", "assignee_key", "edit_mode", "priority" };
		String[] values = {
			XData.getChildValue(elem, "assigneeType"),
			XData.getChildValue(elem, "assigneeKey"),
			XData.getChildValue(elem, "editMode"),
			XData.getChildValue(elem, "priority")
		};
		String modeForOtherRoles = XData.getChildValue(elem, "modeForOtherRoles");

		DatabaseContext context = MiscInternal.getContextFromSecurity(securityDetails);
		Connection con = context.getConnection();
		try {
			// The insert-select with not exists adds the row only once, so repeating the call with
			// the same id and role inserts zero rows.
			PreparedStatement s = con.prepareStatement("insert into wf_workflow_role (workflow_id, role)"
					+ " select ?, ? from dual where not exists (select 1 from wf_workflow_role where workflow_id=? and role=?)");
			s.setLong(1, id);
			s.setString(2, role);
			s.setLong(3, id);
			s.setString(4, role);
			s.executeUpdate();
			s.close();

			for (int i = 0; i < columns.length; i++) {
				// An absent or empty element skips the update, so the existing value stays and a
				// blank element cannot clear a column.
				if (values[i] == null || values[i].equals("")) {
					continue;
				}
				// Only the column names from the fixed array are concatenated into the SQL; every
				// value is bound.
				s = con.prepareStatement("update wf_workflow_role set " + columns[i] + "=? where workflow_id=? and role=?");
				s.setString(1, values[i]);
				s.setLong(2, id);
				s.setString(3, role);
				s.executeUpdate();
				s.close();
			}

			if (modeForOtherRoles != null && !modeForOtherRoles.equals("")) {
				// role<>? leaves out the assigned role, so it keeps the editMode just set for it.
				s = con.prepareStatement("update wf_workflow_role set edit_mode=? where workflow_id=? and role<>?");
				s.setString(1, modeForOtherRoles);
				s.setLong(2, id);
				s.setString(3, role);
				s.executeUpdate();
				s.close();
			}
		} catch (SQLException e) {
			throw new XpcException("norbelio.V.assignWorkflowRole: " + e);
		} finally {
			context.releaseConnection(con);
		}
		return new XData("<done/>");
	}
}
