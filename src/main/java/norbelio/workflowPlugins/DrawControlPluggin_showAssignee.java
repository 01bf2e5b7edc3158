/*
 * Shows who holds a named role on the current workflow. It selects the wfWorkflowRole row for the
 * workflow id and role. Only when that row's edit mode is "A" does it look up the assignee,
 * choosing one of five tables by assigneeType to get a name and description. The result is written
 * as a small centred table whose role, assignee, edit-mode and description lines are each switched
 * by a setting. Any other edit mode gets just a hidden input.
 */
package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import norbelio.workflow.IDrawControl;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

public class DrawControlPluggin_showAssignee extends WfControl implements IDrawControl {
	
	public DrawControlPluggin_showAssignee(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
		
		// All five settings are optional: role defaults to "assignee", and each show flag is on
		// unless its value starts with N.
		element_register("role", "Role", null);
		element_register("showRole", "Show role", null);
		element_register("showAssignee", "Show assignee", null);
		element_register("showEditMode", "Show edit mode", null);
		element_register("showDescription", "Show description", null);
	}

	public void jspDrawControl(PageContext pageContext, JspWriter out, WfInstance workflow, WfStep step, WfControl control) throws ServletException {
		try {
			String role = getValue("role").trim();
			if (role.equals("")) {
				role = "assignee";
			}
			// After trimming and upper-casing, any value starting with N turns the flag off, e.g.
			// "No" or " n". An empty value or any other text leaves it on.
			boolean showRole = ! getValue("showRole").trim().toUpperCase().startsWith("N");
			boolean showAssignee = ! getValue("showAssignee").trim().toUpperCase().startsWith("N");
			boolean showEditMode = ! getValue("showEditMode").trim().toUpperCase().startsWith("N");
			boolean showDescription = ! getValue("showDescription").trim().toUpperCase().startsWith("N");
			
            long workflowId = workflow.getId();
            String xml =    "<xpc>\n" +
        			 		"  <phinza.D.wfWorkflowRole method=\"select\">\n" +
        			 		"    <workflowId>" + XData.xmlFmt(workflowId) + "</workflowId>\n" +
        			 		"    <role>" + XData.xmlFmt(role) + "</role>\n" +
        			 		"  </phinza.D.wfWorkflowRole>\n" +
        			 		"</xpc>\n";
			HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
			HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
			XpcSecurity security = XpcSecurity.getSecurityFromSession(request, response, "phinza");
	        Xpc xpc = new Xpc(security);
	        // The role lookup is keyed on workflow id and role name. assigneeType, assigneeKey and
	        // editMode are then read from the first row under the response root.
	        XData output = xpc.op(new XData(xml), "select;notfound");
	        String assigneeType = output.getText("/*/*/assigneeType");
	        String assigneeKey = output.getText("/*/*/assigneeKey");
	        String editMode = output.getText("/*/*/editMode");
	        String name = "";
	        String type = "";
	        String description = "";
	        
	        // The company number from the session's security scopes the user, employee and both
	        // group lookups; the queue lookup is keyed on queue name alone.
	        String companyNo = security.getString("companyNo");
	        // Only edit mode "A" goes on to draw. Every other mode returns right after the hidden
	        // input, so the table below is never written for it.
	        if (! editMode.equals("A")) {
				// Not in action mode. Just add a blank field.
	        	out.println("<INPUT type='hidden' name='" + control.O_getHtmlName() + "'>");
	        	return;
	        }
	        // Each branch selects the assignee's row from its own table, taking the key field as
	        // name and a descriptive field as description. An unknown assigneeType leaves type,
	        // name and description empty.
	        if (assigneeType.equals("sysUserMaster")) {
				xml =  "<xpc>\n" +
				 	   "  <phinza.D.sysUserMaster method=\"select\">\n" +
				 	   "    <companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n" +
				 	   "    <userCode>" + XData.xmlFmt(assigneeKey) + "</userCode>\n" +
				 	   "  </phinza.D.sysUserMaster>\n" +
				 	   "</xpc>\n";
				output = xpc.op(new XData(xml), "select;notfound");
				type = "User";
		        name = output.getText("/*/*/userCode");
		        description = output.getText("/*/*/fullname");
			} else if (assigneeType.equals("coEmployee")) {
				xml =  "<xpc>\n" +
				 	   "  <phinza.D.coEmployee method=\"select\">\n" +
				 	   "    <companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n" +
				 	   "    <employeeId>" + XData.xmlFmt(assigneeKey) + "</employeeId>\n" +
				 	   "  </phinza.D.coEmployee>\n" +
				 	   "</xpc>\n";
				output = xpc.op(new XData(xml), "select;notfound");
				type = "Employee";
		        name = output.getText("/*/*/employeeId");
		        description = output.getText("/*/*/displayName");
	        } else if (assigneeType.equals("sysUserGroup")) {
				xml = "<xpc>\n" +
				 	  "  <phinza.D.sysUserGroup method=\"select\">\n" +
				 	  "    <companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n" +
				 	  "    <groupCode>" + XData.xmlFmt(assigneeKey) + "</groupCode>\n" +
				 	  "  </phinza.D.sysUserGroup>\n" +
				 	  "</xpc>\n";
				output = xpc.op(new XData(xml), "select;notfound");
				type = "Group";
				name = output.getText("/*/*/groupCode");
				description = output.getText("/*/*/description");
			} else if (assigneeType.equals("smAssignGroup")) {
				xml = "<xpc>\n" +
				 	  "  <phinza.D.smAssignGroup method=\"select\">\n" +
				 	  "    <companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n" +
				 	  "    <assignGroup>" + XData.xmlFmt(assigneeKey) + "</assignGroup>\n" +
				 	  "  </phinza.D.smAssignGroup>\n" +
				 	  "</xpc>\n";
				output = xpc.op(new XData(xml), "select;notfound");
				type = "Assign Group";
				name = output.getText("/*/*/assignGroup");
				description = output.getText("/*/*/assignGroupDesc");
			} else if (assigneeType.equals("wfQueue")) {
				xml = "<xpc>\n" +
				 	  "  <phinza.D.wfQueue method=\"select\">\n" +
				 	  "    <queueName>" + XData.xmlFmt(assigneeKey) + "</queueName>\n" +
				 	  "  </phinza.D.wfQueue>\n" +
				 	  "</xpc>\n";
				output = xpc.op(new XData(xml), "select;notfound");
				type = "Queue";
				name = output.getText("/*/*/queueName");
				description = output.getText("/*/*/description");
			}
        
    		out.println("<INPUT type='hidden' name='" + control.O_getHtmlName() + "'>");
			out.println("<table class=content width=300>");
			if (showRole) {
				out.println( " <tr><td nowrap align=center><B>Role: " + XData.htmlString(role) + "</B></td></tr>");
			}
	        if (showAssignee) {
	        	// With no assignee key, "Not assigned" is written only when the role line is also
	        	// shown; otherwise the assignee line is dropped.
	        	if (assigneeKey.equals("")) {
	        		if (showRole) {
	        			out.println( " <tr><td nowrap align=center>Not assigned</td></tr>");
	        		}
	        	} else {
	        		// If the lookup gave no name the raw key is shown instead, e.g. "Group: G01"
	        		// when the group row has no groupCode.
	        		if (name.equals("")) {
	        			name = assigneeKey;
	        		}
	        		out.println( " <tr><td nowrap align=center><B>");
	        		out.println( "  " + type + ": " + XData.htmlString(name));
	        		// The mode suffix is printed on the same bold line, right after the name.
	        		if (showEditMode) {
	        			if (editMode.equals("A")) {
	        				out.print( "(action req'd)");
	        			} else if (editMode.equals("D")) {
	        				out.print( "(display)");
	        			} else if (editMode.equals("E")) {
	        				out.print( "(editable)");
	        			} else if (editMode.equals("H")) {
	        				out.print( "(hidden)");
	        			} else if (editMode.equals("O")) {
	        				out.print( "(can override)");
	        			} else if (editMode.equals("H")) {
	        				out.print( "(hidden)");
	        			} else {
	        				out.print( "(invalid mode)");
	        			}
	        		}
	        		out.println( " </B></td></tr>");
	        	}
	        }
 	        // An empty description writes no row even when the flag is on.
 	        if (showDescription) {
 	        	if (! description.equals("")) {
 	        		out.println( " <tr><td nowrap align=center>" + XData.htmlString(description) +"</td></tr>");
 	        	}
 	        }
			out.println("</table>");

		} catch (EvnoriaException e) {
			// Evnoria and I/O failures are rethrown as ServletException with only their text.
			throw new ServletException(e.toString());
		} catch (IOException e) {
			throw new ServletException(e.toString());
		}
	}


}
