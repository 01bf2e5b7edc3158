/*
 * Draws a workflow instance's status for a JSP page: jspDrawControl prints an empty hidden input
 * named by the given control, then the trimmed status passed through ServletUiModule.htmlString.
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

public class DrawControlPluggin_workflowStatus extends WfControl implements IDrawControl {

	public DrawControlPluggin_workflowStatus(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
	}
	
	public void jspDrawControl(PageContext pageContext, JspWriter out, WfInstance workflow, WfStep step, WfControl control)
	throws ServletException {
		try {	
			out.print("<INPUT type='hidden' name='" + control.O_getHtmlName() + "'>");
			String value = workflow.getStatus().trim();
			// A blank status is replaced by "[value]" only in design mode; otherwise nothing
			// follows the hidden input.
			if (value.equals("") && workflow.isDesignMode()) {
				value = "[value]";
			}
			out.print(ServletUiModule.htmlString(value));
			
		} catch (IOException e) {
			// Only the IOException's text is kept in the ServletException, not the exception
			// object itself.
			throw new ServletException(e.toString());
		}
	}
	
}
