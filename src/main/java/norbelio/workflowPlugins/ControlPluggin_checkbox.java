/*
 * Draws a workflow checkbox as an image input whose picture depends on the step's stored value.
 * Clicking it calls the page's performAction function with the step name, the control name and
 * "done".
 */
package norbelio.workflowPlugins;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import norbelio.workflow.IDrawControl;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

/**
 * Draw a checkbox control.
 */
public class ControlPluggin_checkbox extends WfControl implements IDrawControl {
	
    public ControlPluggin_checkbox(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);

	}

	public void jspDrawControl(PageContext pageContext, JspWriter out,  WfInstance workflow, WfStep step, WfControl control)
		throws ServletException 
	{
		try {
			String stepName = step.getInternalName();
			String actionName = control.getInternalName();
			// Trimming means a value of only spaces counts as unchecked and keeps the plain
			// checkbox image.
			String value = workflow.getStepValue(stepName).trim();
			
			String image = "/ttsvr/images/workflow/checkbox.gif";
			if (!value.equals("")) {
				image = "/ttsvr/images/workflow/checkbox_selected.gif";
			}
			out.print("<INPUT type='image' name='" + control.O_getHtmlName() + "' src='" + image + "'");
			// The onclick returns whatever performAction returns, so that function decides whether
			// the image input's default submit still happens.
			out.println(" onclick='return performAction(\"" + stepName + "\",\"" + actionName + "\",\"done\");'>");

		} catch (IOException e) {
			throw new ServletException(e.toString());
		}
	}

}
