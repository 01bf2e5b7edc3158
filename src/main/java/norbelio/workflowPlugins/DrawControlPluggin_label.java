/*
 * Draws a control's <label> text from its XML definition as an HTML-escaped span, after a hidden
 * input with the control's name. A definition without a label element stops the page with a
 * ServletException.
 */
package norbelio.workflowPlugins;

import com.evnoria.data.XDataException;
import com.evnoria.data.XDataNotFoundException;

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

public class DrawControlPluggin_label extends WfControl implements IDrawControl {


	public DrawControlPluggin_label(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
	}

	public void jspDrawControl(PageContext pageContext, JspWriter out, WfInstance workflow, WfStep step, WfControl control) throws ServletException {
		try {
			String value;
			try {
				value = control.load_getXmlDefinition().getText("/*/label");
			} catch (XDataNotFoundException e1) {
				throw new ServletException("control " + control + " is of type 'label' but has no <label> defined");
			} catch (XDataException e1) {
				throw new ServletException("control " + control + " is of type 'label' but has no <label> defined: " + e1.toString());
			}

			// Show a placeholder for an empty label in design mode
			if (value.equals("") && workflow.isDesignMode()) {
				value = "[label]";
			}
			
			// Hidden field carrying the control's name
			out.print("<INPUT type='hidden' name='" + control.O_getHtmlName() + "'>");

			out.print("<span class=content>");
			// The text is escaped, so markup in a label shows as literal characters.
			out.print(ServletUiModule.htmlString(value));
			out.print("</span>");

		} catch (IOException e) {
			throw new ServletException(e.toString());
		}
	}
}
