/*
 * Writes a submit button labelled with the control's label in the request's language, then a line
 * break. Its click calls performAction with an empty third argument, unlike the done buttons,
 * which pass "done".
 */
package norbelio.workflowPlugins;

import com.evnoria.misc.AltLang;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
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
 * A control that displays a submit button labelled with the action's label.
 */
public class M_Control_jumpZZ extends WfControl implements IDrawControl
{
	
	public M_Control_jumpZZ(WfDefinition workflowDefinition, WfNode parent) {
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
			HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
			HttpServletResponse res = (HttpServletResponse)pageContext.getResponse();
			AltLang lang = new AltLang(req, res, "phinza");

			String stepName = step.getInternalName();
			String actionName = control.getInternalName();
			// The label is resolved through the language helper created from this request and
			// response.
			String actionLabel = control.O_getLabel(lang);
			// The name joins step and action. For example, step "review" and action "approve" give
			// "action_review_approve". The label is quoted for the double-quoted value attribute.
			out.print("<INPUT type='submit' name='action_" + stepName + "_" + actionName + "'");
			out.println(" onclick='return performAction(\"" + stepName + "\",\"" + actionName + "\",\"\");' value=\"" + ServletUiModule.quotedString(actionLabel) + "\">");
			out.println("<BR>");
		} catch (IOException e) {
			throw new ServletException(e.toString());
		}
	}
}
