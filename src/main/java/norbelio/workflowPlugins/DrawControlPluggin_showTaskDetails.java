/*
 * Draws a hidden input named for the control, then a two-row table with the workflow's id and its
 * description.
 */
package norbelio.workflowPlugins;

import com.evnoria.data.XData;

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

public class DrawControlPluggin_showTaskDetails extends WfControl implements IDrawControl {
	
	public DrawControlPluggin_showTaskDetails(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
		
		element_register("documentType", "Document Type", null);
	}

	public void jspDrawControl(PageContext pageContext, JspWriter out, WfInstance workflow, WfStep step, WfControl control) throws ServletException {
		try {
			// The id is a number and is written as is; the description is free text and goes
			// through htmlString.
			long workflowId = workflow.getId();
			String description = workflow.getDescription();

    		out.println("<INPUT type='hidden' name='" + control.O_getHtmlName() + "'>");
			out.println("<table class=content width=300>");
			// The id row does not wrap, while the description row can, so long text stays within
			// the 300-pixel table.
			out.println( " <tr><td nowrap align=left><B>Task ID:</B> " + workflowId + "</td></tr>");
	        out.println( " <tr><td align=left><B>Description:</B> " + XData.htmlString(description) +"</td></tr>");

			out.println("</table>");

		} catch (IOException e) {
			// A write failure is rethrown as ServletException with only its text.
			throw new ServletException(e.toString());
		}
	}


}
