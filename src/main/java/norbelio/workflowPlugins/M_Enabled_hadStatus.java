package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcSecurity;

import org.w3c.dom.Node;

import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfEnabled;
import norbelio.workflow.WfException;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfMonitor;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

/**
 * Enabled when the status history contains the required status before any notBefore status is met,
 * scanning from the most recent entry.
 */
public class M_Enabled_hadStatus extends WfEnabled {

	public M_Enabled_hadStatus(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
		element_register("status", "Status", null);
	}
	


	public void load_parseElement(WfDefinition editor, XData def, Node node) throws EvnoriaException {
		String tagName = node.getNodeName();

		if (tagName.equals("notBefore")) {

			/*
			 * This is treated as an array, with multiple notBefore tags sharing the same prefix.
			 * Find the next slot to use.
			 */
			String newValue = new XData(node).getText(".");
			// Empty notBefore elements are ignored and use no slot.
			if( newValue != null && ! newValue.equals("")) {
				int i = 0;
				// Slots are named notBefore0, notBefore1 and so on; a third element goes into
				// notBefore2 once the first two are filled.
				while (true) {
					String name = "notBefore" + i;
					String currentValue = getValue(name);
					if (currentValue == null  ||  currentValue.equals("")) {
						
						// Set the value in the first empty slot, and return
						element_register(name,"Not before", "-noWrite-hcDisplay-hcUpdate");
						setValue(name, newValue);
						return;
					}
					i++;
				}
			}
		} else
			super.load_parseElement(editor, def, node);
	}
	
	
	public boolean isEnabled(XpcSecurity sec, WfInstance workflow, 
		WfStep step, WfControl action, WfMonitor monitor) throws EvnoriaException {

		// Check it is set.
		String requiredStatus = getValue("status");
		// A blank status is a definition error and is thrown rather than returning false.
		if (requiredStatus.equals(""))
			throw new WfException("Workflow definition error: 'enabled' definition of type 'previousStatus' is missing 'status'");

		// Read the status history, most recent first
		long workflowId = workflow.getId();
		String xml = "<xpc>\n"
			+ "  <norbelio.V.workflowStatusHistory method=\"select\">\n"
			+ "    <workflowId>" + XData.xmlFmt(workflowId) + "</workflowId>\n"
			+ "    <recentFirst/>\n"
			+ "  </norbelio.V.workflowStatusHistory>\n" + "</xpc>\n";
		Xpc xpc = new Xpc(sec);
		XData output = xpc.op(new XData(xml), "select;notfound");
		XNodes nodes = output.getNodes("/*/statusHistory");
		// Newer entries are checked first, so a notBefore status recorded after the required one
		// blocks it. For a history of C, B, A where A is required and B is in notBefore, the
		// result is false.
		while (nodes.next()) {
			String status = nodes.getText("status");
			if (status.equals(requiredStatus))
				return true;
			
			/*
			 * Run through all the <notBefore> entries, and return if we find one.
			 */
			int i = 0;
			// The slot scan stops at the first empty slot, so a gap would hide any later notBefore
			// values.
			while (true) {
				String name = "notBefore" + i;
				String badStatus = getValue(name);
				if (badStatus == null  ||  badStatus.equals("")) {
					break;	// There was no more
				}
				if (status.equals(badStatus)) {
					return false;
				}
				i++;
			}
		}

		// Not found in the status history
		return false;
	}
}
