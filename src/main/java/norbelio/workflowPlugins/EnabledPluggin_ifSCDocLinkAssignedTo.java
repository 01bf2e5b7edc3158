/*
 * Enables a step when a named field of the service header linked to the workflow equals a
 * configured value. The field name and the value are both mandatory elements. The header key comes
 * from the workflow's stored "smServiceHeader" key, and the header is fetched by that link. For
 * the group link field, a value that parses to 0 is first translated to a group link through a
 * lookup by company and group name.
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

import norbelio.misc.NorbelioUtils;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfEnabled;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfMonitor;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

public class EnabledPluggin_ifSCDocLinkAssignedTo extends WfEnabled {


	/*
	 * Constructor
	 */
	public EnabledPluggin_ifSCDocLinkAssignedTo(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
		element_register("assignField", "Assign To Field", "-mandatory");
		element_register("assignValue", "Assign To", "-mandatory");
	}

	@Override
	public void load_parseElement(WfDefinition editor, XData def, Node node) throws EvnoriaException {
		super.load_parseElement(editor, def, node);
	}

	@Override
	public void load_parseNoElements(WfDefinition editor, String value) throws EvnoriaException {
		setValue("type", "ifSCDocLinkAssignedTo");
	}

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {}

	@Override
	public void edit_saveValues(HttpServletRequest req, HttpServletResponse res) throws EvnoriaException {
		super.edit_saveValues(req, res);
	}

	@Override
	public boolean isEnabled(XpcSecurity sec, WfInstance workflow, WfStep step, WfControl action, WfMonitor monitor) throws EvnoriaException {

		// Get field or value required
		String assignField = getValue("assignField").trim();
		String assignValue = getValue("assignValue").trim();

		// Retrieve the service header linked to this workflow
		String keyValue = WfInstance.getKey(sec, workflow.getId(), "smServiceHeader");
		String name = "phinza.D.smServiceHeader";
		String xml = "<xpc>\n"
				+ "  <" + name + " method=\"select\">\n"
				+ "    <smServiceHeaderLink>" + XData.xmlFmt(keyValue) + "</smServiceHeaderLink>\n"
				+ "  </" + name + ">\n"
				+ "</xpc>\n";
		Xpc xpc = new Xpc(sec);
		XData rec = xpc.op(new XData(xml), "select;notfound");
		// The configured field name is appended to the XPath, so it must name a direct child
		// element of the header record.
		if (!rec.getRootType().equals("notfound")) {
			// check successful if assignValue is the current field value
			String value = rec.getText("/*/*/" + assignField);
			// check for conversion from assignGroup to smAssignGroupLink
			if (assignField.equals("smAssignGroupLink")) {
				// check if assignValue is not a number
				if (NorbelioUtils.parseInt(assignValue) == 0) {
					// if a string then retrieve link value
					String companyNo = sec.getString("companyNo");
					// Reached only when the value parses to 0; it is then treated as a group name
					// and looked up within the company taken from the security context.
					xml = "<xpc>\n"
							+ "  <phinza.D.smAssignGroup method=\"select\">\n"
							+ "    <companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n"
							+ "    <assignGroup>" + XData.xmlFmt(assignValue) + "</assignGroup>\n"
							+ "  </phinza.D.smAssignGroup>\n"
							+ "</xpc>\n";
					XData output = xpc.op(new XData(xml), "select;notfound");
					// If no group matches, assignValue keeps the group name, so the comparison
					// below succeeds only if the header field holds that same text.
					if (!output.getRootType().equals("notfound")) {
						// check successful if assignValue equals link for assignGroup field
						assignValue = output.getText("/*/*/smAssignGroupLink");
					}
				}
			}
			// Comparison is exact string equality; only the configured value was trimmed, not the
			// header field.
			if (value.equals(assignValue)) {
				return true;
			}
		}
		return false;
	}
}
