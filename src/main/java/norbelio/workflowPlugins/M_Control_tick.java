/*
 * Shows the approved image once the step has a value. An empty value or "-" counts as no value:
 * outside design mode the control then writes only a hidden input, while in design mode it still
 * shows the image so the layout can be seen.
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
 * A control that displays a green tick.
 */
public class M_Control_tick extends WfControl implements IDrawControl
{
	
	
	public M_Control_tick(WfDefinition workflowDefinition, WfNode parent) {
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
			String value = workflow.getStepValue(stepName).trim();
			// For example, a value of "-" outside design mode produces just the hidden input,
			// while any other non-empty value such as "x" always shows the image.
			if (value.equals("") || value.equals("-"))
			{
				if (workflow.isDesignMode()) {
					out.println("<IMG name='" + control.O_getHtmlName() + "' border='0' src='/ttsvr/images/workflow/approval/approved.gif'>");
				} else {
					out.print("<INPUT type='hidden' name='" + control.O_getHtmlName() + "'>");
				}
			} else {
				out.println("<IMG name='" + control.O_getHtmlName() + "' border='0' src='/ttsvr/images/workflow/approval/approved.gif'>");
			}
			
			
		} catch (IOException e) {
			throw new ServletException(e.toString());
		}
	}
}
