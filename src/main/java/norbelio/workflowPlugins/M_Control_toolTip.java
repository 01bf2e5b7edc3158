/*
 * Draws an empty table cell, sized to the control or its step, that shows a tooltip on mouseover.
 * The label and description come from the control definition, falling back to the step definition,
 * and are translated when the alternate language is active. In design mode, or when debug starts
 * with Y, the cell is tinted red and half transparent so its area can be seen.
 */
package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.misc.AltLang;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import norbelio.workflow.IDrawControl;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

public class M_Control_toolTip extends WfControl implements IDrawControl
{
	
	public M_Control_toolTip(WfDefinition workflowDefinition, WfNode parent)
	{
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
		
		WfDefinition wfDef = workflow.getWorkflow();
		XData stepDef = step.load_getXmlDefinition();
		XData controlDef = control.load_getXmlDefinition();
		
		String debug;
		debug = controlDef.getText("/*/debug");
		// The debug test ignores case, so "yes" and "Y" both turn the tint on.
		boolean debugTooltips = wfDef.isDesignMode() || debug.toUpperCase().startsWith("Y");

		// An empty control label falls back to the step's label, which is not trimmed. The
		// description fallback is read in the request's language.
		String label = controlDef.getText("label").trim();
		if (label.equals(""))
			label = stepDef.getText("/*/label");

		String desc = controlDef.getText("description").trim();
		if (desc.equals("")) {
			desc = stepDef.getText(lang, "/*/description").trim();
		}
		
		// In the alternate language, both strings are looked up through the language helper
		// against the workflow's source file.
		if (lang.useAlternateLanguage()) {
			label = lang.getString(label, null, workflow.getWorkflow().getSourceFile());
			desc = lang.getString(desc, null, workflow.getWorkflow().getSourceFile());
		}
		// When both strings end up empty, the step's internal name becomes the label so the
		// tooltip is never blank.
		if (label.equals("") && desc.equals(""))
			label = step.getInternalName();
		
		String toolTip = "<B>" + XData.htmlString(label) + "</B><BR>" + XData.htmlString(desc);
		
		int height;
		int width;
		// A control size of zero or less falls back to the step's size. For example, control
		// height 0 and step height 40 give a 40-pixel cell.
		height = control.getHeight();
		if (height <= 0) {
			height = step.getHeight();
		}
		width = control.getWidth();
		if (width <= 0) {
			width = step.getWidth();
		}

		out.println("<TABLE cellspacing='0' cellpadding='0' border=0 >");
		out.println("<TR>");
		out.println("<TD class=menu0 nowrap width='" + width + "' height='" + height + "'");
		out.println("   onmouseover='return overButton(event, \"" + toolTip + "\");'" +
				"   onmouseout='return outButton();'");
		if (debugTooltips) {
			out.print(" bgcolor='#ff0000'");
			out.print(" style='filter:progid:DXImageTransform.Microsoft.Alpha(opacity=50);'");
		}
		out.println(">");
		out.println("<INPUT type='hidden' name='" + control.O_getHtmlName() + "'>");
		out.println("</TD>");
		out.println("</TABLE>");
	
	} catch (IOException e) {
		// Both exception types are rethrown as ServletException carrying only their toString text.
		throw new ServletException(e.toString());
	} catch (EvnoriaException e) {
		throw new ServletException(e.toString());
	}
	}
}
