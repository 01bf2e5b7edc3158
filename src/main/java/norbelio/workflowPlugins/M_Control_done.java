/*
 * Writes one submit button labelled DONE whose click calls performAction with the step name, the
 * action name and "done".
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
 * A control that displays a DONE submit button.
 */
public class M_Control_done extends WfControl implements IDrawControl
{
	
	public M_Control_done(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
	}
		
	public void jspDrawControl(
			PageContext pageContext, JspWriter out,
			WfInstance workflow,
			WfStep step,
			WfControl control)
	throws ServletException
	{
		try {
			String stepName = step.getInternalName();
			String actionName = control.getInternalName();
			// The button name is built from the step name plus "_done", not from the control's
			// HTML name. For example, step "review" gives "action_review_done".
			out.print("<INPUT type='submit' name='action_" + stepName + "_done' value='DONE'");
			out.println(" onclick='return performAction(\"" + stepName + "\",\"" + actionName + "\",\"done\");'>");
		} catch (IOException e) {
			throw new ServletException(e.toString());
	
		}
	}
}
