/*
 * Adds a step name to the button control it extends. The name is read from a <step> element when
 * the definition is parsed and is replaced from the edit form when it is saved. getStepName hands
 * it back, and the edit page comes from a fixed JSP path.
 */
package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Node;

import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfNode;

public class Control_arrow extends M_Control_button {
	
	public Control_arrow(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
	}

	/**
	 * Stays empty when the definition has no <step> element and the form sends no step field.
	 */
	private String stepName = "";
	
	public void parseElement(WfDefinition editor, XData def, Node node, boolean calledFromExtendedClass) throws EvnoriaException {
		String tagName = node.getNodeName();
		// Only the step tag is handled here; every other tag goes to the parent's
		// load_parseElement, so the button's own settings still load.
		if (tagName.equals("step")) {
			stepName = new XData(node).getText(".");
		} else {
			super.load_parseElement(editor, def, node);
		}
	}	
	
	public String edit_editJsp() {
		return "/norbelio/workflow/edit-control-arrow.jsp";
	}	
	
	public String getStepName() {
		return stepName;
	}

	public void edit_saveValues(HttpServletRequest req, HttpServletResponse res) throws EvnoriaException {

		// Get this from the fields now on the page
		String val;
		val = req.getParameter(fldName("name"));
		
		val = req.getParameter(fldName("step"));
		// A missing step parameter leaves the stored name as it was rather than clearing it.
		if (val != null) {
			stepName = val;
		}
		
		// Pass the rest to the super class
		super.edit_saveValues(req, res);
	}
	
}
