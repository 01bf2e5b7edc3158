/*
 * Enables a step only when the signed-in user is the assignee recorded for the configured workflow
 * role and that assignment's edit mode is "A". isEnabled reads the assignee key, type and edit
 * mode for the workflow and role. It then checks the user against one of four assignee kinds: a
 * system user group, a company assignment group, a single system user or a company employee. The
 * role comes from the definition's role element or from the editor.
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

import org.w3c.dom.Node;

import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfEnabled;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfMonitor;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

public class M_Enabled_ifCurrentUserRole extends WfEnabled {

	/** The role requested to return true */
	private String role = "";
	
	
	public M_Enabled_ifCurrentUserRole(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);

		element_register("role", "Workflow Role", "-mandatory");
	}
	

	public void load_parseElement(WfDefinition editor, XData def, Node node) throws EvnoriaException {
		String tagName = node.getNodeName();

		if (tagName.equals("role")) {
			// The role tag is kept only in this field and, unlike other tags, is not passed to the
			// superclass.
			role = new XData(node).getText(".");
		} else
			super.load_parseElement(editor, def, node);
	}
	

	public void load_parseNoElements(WfDefinition editor, String value) throws EvnoriaException {
		setValue("type", "ifCurrentUserRole");
	}

	
	
	/*====================================================================================
	 * Editor logic.
	 *====================================================================================*/

	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
	}
					
	/**
	 * A missing role parameter keeps the previous role, and a present one updates both the field
	 * used by isEnabled and the stored value.
	 */
	public void edit_saveValues(HttpServletRequest req, HttpServletResponse res) throws EvnoriaException {
		String val = req.getParameter(fldName("role"));
		if (val != null) {
			role = val;
			setValue("role", val);
		}
		
		// Now do our superclass's stuff
		super.edit_saveValues(req, res);
	}

	
	
	/*====================================================================================
	 * Handle the workflow plugin.
	 *====================================================================================*/
	
	public boolean isEnabled(XpcSecurity sec, WfInstance workflow, 
		WfStep step, WfControl action, WfMonitor monitor) throws EvnoriaException {

		// These stay empty when no assignee record is found, so no branch below matches and the
		// method returns false.
		String assigneeKey = "";
		String assigneeType = "";
		String editMode = "";
		
		String userCode = sec.getUserName();
		// The employee link and company number come from the security session and are used by the
		// assignment-group and employee checks.
		String employeeLink = sec.getString("coEmployeeLink");
		String companyNo = sec.getString("companyNo");
		
		String xml = "<xpc>\n"
			+ "  <norbelio.V.assigneeDtls method=\"select\">\n"
			+ "    <workflowId>" + XData.xmlFmt(workflow.getId()) + "</workflowId>\n"
			+ "    <role>" + XData.xmlFmt(role) + "</role>\n"
			+ "  </norbelio.V.assigneeDtls>\n" + "</xpc>\n";
		Xpc xpc = new Xpc(sec);
		XData output = xpc.op(new XData(xml), "select;notfound");
		if( ! output.getRootType().equals("notfound") ) {
			assigneeKey = output.getText("/*/*/assigneeKey");
			assigneeType = output.getText("/*/*/assigneeType");
			editMode = output.getText("/*/*/editMode");
		}
		
		/*
		 * We do different things depending on the assignee type.
		 */
		if( assigneeType.equals("sysUserGroup") ) {
		
			// A group-map row for this user with the assignee key as group code counts as
			// membership, and the edit mode must still be "A".
			xml = "<xpc>\n"
					+ "  <phinza.D.sysGroupMap method=\"select\">\n"
					+ "    <userCode>" + XData.xmlFmt(userCode) + "</userCode>\n"
					+ "    <groupCode>" + XData.xmlFmt(assigneeKey) + "</groupCode>\n"
					+ "  </phinza.D.sysGroupMap>\n" + "</xpc>\n";
			
			XData rec = xpc.op(new XData(xml), "select;notfound");
			if( ! rec.getRootType().equals("notfound") ) {
				if( editMode.equals("A") ) {
					return true;
				}
			}
			
		} else if( assigneeType.equals("smAssignGroup") ) {
		
			// Assignment groups take two lookups: the group row for this company and key yields
			// its link, and that link is then looked up together with the user's employee link.
			xml = "<xpc>\n"
					+ "  <phinza.D.smAssignGroup method=\"select\">\n"
					+ "    <companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n"
					+ "    <assignGroup>" + XData.xmlFmt(assigneeKey) + "</assignGroup>\n"
					+ "  </phinza.D.smAssignGroup>\n" + "</xpc>\n";
			
			XData rec = xpc.op(new XData(xml), "select;notfound");
			if( ! rec.getRootType().equals("notfound") ) {
				String assignGroupLink = rec.getText("/*/*/smAssignGroupLink");
				
				xml = "<xpc>\n"
						+ "  <phinza.D.smEmployeeAssign method=\"select\">\n"
						+ "    <coEmployeeLink>" + XData.xmlFmt(employeeLink) + "</coEmployeeLink>\n"
						+ "    <smAssignGroupLink>" + XData.xmlFmt(assignGroupLink) + "</smAssignGroupLink>\n"
						+ "  </phinza.D.smEmployeeAssign>\n" + "</xpc>\n";
				
				rec = xpc.op(new XData(xml), "select;notfound");
				if( ! rec.getRootType().equals("notfound") ) {
					if( editMode.equals("A") ) {
						return true;
					}
				}
			}
			
		} else if( assigneeType.equals("sysUserMaster") ) {
			// For a single user, the session user name must equal the assignee key exactly, with
			// no trimming or case folding.
			if( userCode.equals(assigneeKey) ) {
				if( editMode.equals("A") ) {
					return true;
				}
			}
			
		} else if( assigneeType.equals("coEmployee") ) {

			// The employee record for this company, with the assignee key as employee id, must
			// carry the same employee link as the session.
			xml = "<xpc>\n"
					+ "  <phinza.D.coEmployee method=\"select\">\n"
					+ "    <companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n"
					+ "    <employeeId>" + XData.xmlFmt(assigneeKey) + "</employeeId>\n"
					+ "  </phinza.D.coEmployee>\n" + "</xpc>\n";
			
			XData rec = xpc.op(new XData(xml), "select;notfound");
			if( ! rec.getRootType().equals("notfound")
					&& rec.getText("/*/*/coEmployeeLink").equals(employeeLink) ) {
				// In every branch, a match whose edit mode is anything other than "A" still falls
				// through to false.
				if( editMode.equals("A") ) {
					return true;
				}
			}
			
		}
		
		/*
		 * The user does not have the required role.
		 */
		return false;
	}	
}
