/*
 * Serves three read-only XPC views. The last dot-segment of the request element's name chooses an
 * SQL query, its bound parameters, a row element name and a tag name for each column. A shared
 * tail runs the query, binding every parameter as a string in order, and turns each result row
 * into an element. Its children follow names by position, so names must match the select list
 * column for column. An empty result replies notfound, and SQL errors become XpcException after
 * the connection is released.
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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import norbelio.misc.MiscInternal;

/**
 * The select methods of the workflow views, replying &lt;select&gt; with one element per row, or
 * &lt;notfound/&gt;:
 * <ul>
 * <li>norbelio.V.jobList (userName, optional editModes e.g. "AE"): the workflows with a role
 * assigned to the user, rows &lt;wfWorkflow&gt; (workflowId, type, value, status, description,
 * active, role, editMode, assigneeDescription). Deleted workflows are left out.</li>
 * <li>norbelio.V.workflowStatusHistory (workflowId, optional &lt;recentFirst/&gt;): the status
 * changes of a workflow, rows &lt;statusHistory&gt; (status, description, user, time in
 * milliseconds, timestamp as yyyy-MM-dd HH:mm:ss).</li>
 * <li>norbelio.V.assigneeDtls (workflowId, optional role): the roles of a workflow, rows
 * &lt;assigneeDtls&gt; (workflowId, role, assigneeType, assigneeKey, editMode, priority,
 * displayName).</li>
 * </ul>
 */
public class WorkflowViewsPluggin implements XpcMethod
{
	@Override
	public XData runMethod(XpcSecurity securityDetails, Element elem) throws EvnoriaException
	{
		String entity = elem.getNodeName();
		// "norbelio.V.jobList" gives "jobList"; a name without a dot is used whole, because
		// lastIndexOf returns -1.
		String view = entity.substring(entity.lastIndexOf('.') + 1);
		String rowName;
		String sql;
		List<String> params = new ArrayList<String>();
		String[] names;
		if (view.equals("jobList")) {
			rowName = "wfWorkflow";
			// coalesce falls back to the assignee key when no user row matches. Workflows whose
			// active is 'D' are left out, while a null active is kept.
			sql = "select w.workflow_id, w.type, w.value, w.status, w.description, w.active, r.role, r.edit_mode,"
				+ " coalesce(u.fullname, r.assignee_key)"
				+ " from wf_workflow w join wf_workflow_role r on r.workflow_id=w.workflow_id"
				+ " left join sys_user_master u on u.user_code=r.assignee_key"
				+ " where r.assignee_type='sysUserMaster' and r.assignee_key=? and (w.active is null or w.active<>'D')";
			params.add(mandatory(elem, "userName"));
			String editModes = XData.getChildValue(elem, "editModes");
			if (editModes != null && !editModes.trim().equals("")) {
				// locate keeps a role only when its edit mode is found inside the editModes text,
				// so "AE" keeps roles with mode A or E.
				sql += " and locate(r.edit_mode, ?)>0";
				params.add(editModes.trim());
			}
			sql += " order by w.workflow_id";
			names = new String[] { "workflowId", "type", "value", "status", "description", "active", "role", "editMode", "assigneeDescription" };
		} else if (view.equals("workflowStatusHistory")) {
			rowName = "statusHistory";
			// created is selected twice: raw at position 4 for the milliseconds, and formatted at
			// position 5 for the timestamp.
			sql = "select value3, description, usercode, created, date_format(created, '%Y-%m-%d %H:%i:%s') from wf_status_history where value1=? and value2='statusChange'";
			params.add(mandatory(elem, "workflowId"));
			// Any recentFirst element below the request counts, because getElementsByTagName
			// searches all descendants; its content is ignored.
			boolean recentFirst = elem.getElementsByTagName("recentFirst").getLength() > 0;
			sql += recentFirst ? " order by id desc" : " order by id";
			names = new String[] { "status", "description", "user", "time", "timestamp" };
		} else if (view.equals("assigneeDtls")) {
			rowName = "assigneeDtls";
			// Each left join holds only for its own assignee_type, so the display name is the
			// user's full name, else the group name, else the key.
			sql = "select r.workflow_id, r.role, r.assignee_type, r.assignee_key, r.edit_mode, r.priority,"
				+ " coalesce(u.fullname, g.name, r.assignee_key)"
				+ " from wf_workflow_role r"
				+ " left join sys_user_master u on r.assignee_type='sysUserMaster' and u.user_code=r.assignee_key"
				+ " left join sys_user_group g on r.assignee_type='sysUserGroup' and g.group_code=r.assignee_key"
				+ " where r.workflow_id=?";
			params.add(mandatory(elem, "workflowId"));
			String role = XData.getChildValue(elem, "role");
			if (role != null && !role.equals("")) {
				sql += " and r.role=?";
				params.add(role);
			}
			names = new String[] { "workflowId", "role", "assigneeType", "assigneeKey", "editMode", "priority", "displayName" };
		} else {
			throw new XpcException("Unknown workflow view " + entity);
		}

		DatabaseContext context = MiscInternal.getContextFromSecurity(securityDetails);
		Connection con = context.getConnection();
		StringBuffer xml = new StringBuffer("<select>\n");
		int cnt = 0;
		try {
			PreparedStatement s = con.prepareStatement(sql);
			// Parameters are bound in the order they were added, which matches the order of the ?
			// marks; workflowId is bound as a string.
			for (int i = 0; i < params.size(); i++) {
				s.setString(i + 1, params.get(i));
			}
			ResultSet rs = s.executeQuery();
			while (rs.next()) {
				cnt++;
				xml.append("  <").append(rowName).append(">");
				for (int i = 0; i < names.length; i++) {
					// Result column i+1 fills the tag names[i].
					Object value = rs.getObject(i + 1);
					String text;
					// A null column gives an empty element rather than leaving the tag out.
					if (value == null) {
						text = "";
					} else if (value instanceof Timestamp) {
						// Timestamps are written as epoch milliseconds, not in their default text
						// form.
						text = "" + ((Timestamp) value).getTime();
					} else {
						text = value.toString();
					}
					// xmlFmt is applied to the value text so it goes into the reply as element
					// content.
					xml.append("<").append(names[i]).append(">").append(XData.xmlFmt(text)).append("</").append(names[i]).append(">");
				}
				xml.append("</").append(rowName).append(">\n");
			}
			rs.close();
			s.close();
		} catch (SQLException e) {
			throw new XpcException(entity + ": " + e);
		} finally {
			context.releaseConnection(con);
		}
		// With zero rows the built select text is dropped and notfound is returned instead.
		if (cnt == 0) {
			return new XData("<notfound/>");
		}
		xml.append("</select>\n");
		return new XData(xml.toString());
	}

	/**
	 * Returns the trimmed value; a value of only whitespace counts as missing.
	 */
	private static String mandatory(Element elem, String name) throws XpcException
	{
		String value = XData.getChildValue(elem, name);
		if (value == null || value.trim().equals("")) {
			throw new XpcException(elem.getNodeName() + " needs <" + name + ">");
		}
		return value.trim();
	}
}
