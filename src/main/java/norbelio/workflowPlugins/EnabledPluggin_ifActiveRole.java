/*
 * Enables a step only when the workflow has an assignee for a configured role whose edit mode is
 * "A". The role is registered as a mandatory element and saved from the edit form's request
 * parameter. At check time it is looked up through a select on the assignee details view, keyed by
 * workflow id and role; a missing record or any other edit mode disables the step.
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

public class EnabledPluggin_ifActiveRole extends WfEnabled {


	/*
	 * Constructor
	 */
	public EnabledPluggin_ifActiveRole(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
		element_register("role", "Workflow Role", "-mandatory");
	}

	@Override
	public void load_parseElement(WfDefinition editor, XData def, Node node) throws EvnoriaException {
		super.load_parseElement(editor, def, node);
	}

	@Override
	public void load_parseNoElements(WfDefinition editor, String value) throws EvnoriaException {
		// When the definition has no child elements, only the type is recorded and no role is set
		// here.
		setValue("type", "ifActiveRole");
	}

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {}

	@Override
	public void edit_saveValues(HttpServletRequest req, HttpServletResponse res) throws EvnoriaException {
		String val = req.getParameter(fldName("role"));
		// A null parameter means the field was not posted, so the stored role is kept rather than
		// cleared; an empty string still overwrites it.
		if (val != null) {
			setValue("role", val);
		}
		super.edit_saveValues(req, res);
	}
	
	/*
	 * Determines if this role is active for the current workflow
	 */
	@Override
	public boolean isEnabled(XpcSecurity sec, WfInstance workflow, WfStep step, WfControl action, WfMonitor monitor) throws EvnoriaException {

		// Get role defined for step
		String role = getValue("role").trim();

		// Retrieve step assignee details for workflow
		String xml = "<xpc>\n"
				+ "  <norbelio.V.assigneeDtls method=\"select\">\n"
				+ "    <workflowId>" + XData.xmlFmt(workflow.getId())+ "</workflowId>\n"
				+ "    <role>" + XData.xmlFmt(role) + "</role>\n"
				+ "  </norbelio.V.assigneeDtls>\n"
				+ "</xpc>\n";
		Xpc xpc = new Xpc(sec);
		XData rec = xpc.op(new XData(xml), "select;notfound");
		// A "notfound" root, which the second op argument allows in place of an error, means no
		// assignee matches and leads to false.
		if (!rec.getRootType().equals("notfound")) {
			// only return true if the assignee's edit mode is "A"
			String editMode = rec.getText("/*/*/editMode");
			if (editMode.equals("A")) {
				return true;
			}
		}
		return false;
	}
}
