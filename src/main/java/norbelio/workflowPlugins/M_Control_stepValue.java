/*
 * Prints the current step value as HTML-escaped text after a hidden input named for the control.
 * In design mode, an empty value is shown as "[value]" so the control stays visible.
 */
package norbelio.workflowPlugins;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import norbelio.misc.ServletUiModule;
import norbelio.workflow.IDrawControl;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

/** 
 * A control that displays the value of the current step.
 */
public class M_Control_stepValue extends WfControl implements IDrawControl
{
	
	public M_Control_stepValue(WfDefinition workflowDefinition, WfNode parent) {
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
			out.print("<INPUT type='hidden' name='" + control.O_getHtmlName() + "'>");
			// The value is trimmed, so a whitespace-only step value counts as empty.
			String value = workflow.getStepValue(step.getInternalName()).trim();
			if (value.equals("") && workflow.isDesignMode())
				value = "[value]";
			out.print(ServletUiModule.htmlString(value));
		} catch (IOException e) {
			throw new ServletException(e.toString());
	
		}
	}
}
