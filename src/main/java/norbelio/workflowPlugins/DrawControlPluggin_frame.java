/*
 * Draws a framed panel for a workflow control. The panel is a 3 by 3 table whose edge cells take
 * wfFrame CSS classes, and whose centre cell holds the control's label in a heading row. The label
 * is localized through AltLang and HTML-escaped. The control's width and height size the outer
 * table, with defaults when they are unset.
 */
package norbelio.workflowPlugins;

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

public class DrawControlPluggin_frame extends WfControl implements IDrawControl {

	public DrawControlPluggin_frame(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
		
		element_register("image",			"Image",			null);
	}

	public void jspDrawControl(PageContext pageContext, JspWriter out, WfInstance workflow, WfStep step, WfControl control) throws ServletException {
		try {
			HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
			HttpServletResponse res = (HttpServletResponse) pageContext.getResponse();
			// AltLang is built from this request and response under the "phinza" name and passed
			// to O_getLabel so the label comes out in the user's language.
			AltLang lang = new AltLang(req, res, "phinza");
			String label = control.O_getLabel(lang);
			
			// A zero width or height counts as unset and is replaced by a default, so an unsized
			// frame renders at 200 by 100.
			int width = control.getWidth();
			if (width == 0) {
				width = 200;
			}
			
			int height = control.getHeight();
			if (height == 0) {
				height = 100;
			}

			// Hidden field carrying the control's name
			out.print("<INPUT type='hidden' name='" + control.O_getHtmlName() + "'>");

			// In the outer table the top and bottom rows hold the corner and edge cells, and the
			// middle row puts the panel between the left and right edges.
			out.println("<TABLE width=" + width + " height=" + height + " cellspacing=0 cellpadding=0>");
			out.println( " <TR>");
			out.println( "  <TD class='wfFrameTopLeft' nowrap></TD>");
			out.println( "  <TD class='wfFrameTop' nowrap></TD>");
			out.println( "  <TD class='wfFrameTopRight' nowrap></TD>");
			out.println( " </TR>");
			out.println( " <TR>");
			out.println( "  <TD class='wfFrameLeft' nowrap></TD>");
			out.println( "  <TD class='wfFramePanel' nowrap>");
			// The inner table fills the panel with a 20-pixel label row and an empty body row,
			// each padded by 10-pixel cells on both sides.
			out.println( "    <TABLE width='100%' height='100%' cellspacing=0 cellpadding=0>");
			out.println( "     <TR>");
			out.println( "      <TD width=10></TD>");
			out.println( "      <TD class=content0 height=20><B>" + XData.htmlString(label) + "</B></TD>");
			out.println( "      <TD width=10></TD>");
			out.println( "     </TR>");
			out.println( "     <TR>");
			out.println( "      <TD width=10></TD>");
			out.println( "      <TD></TD>");
			out.println( "      <TD width=10></TD>");
			out.println( "     </TR>");
			out.println( "    </TABLE>");
			out.println( "  </TD>");
			out.println( "  <TD class='wfFrameRight' nowrap></TD>");
			out.println( " </TR>");
			out.println( " <TR>");
			out.println( "  <TD class='wfFrameBottomLeft' nowrap></TD>");
			out.println( "  <TD class='wfFrameBottom' nowrap></TD>");
			out.println( "  <TD class='wfFrameBottomRight' nowrap></TD>");
			out.println( " </TR>");
			out.println("</TABLE>");

		} catch (IOException e) {
			// Write failures surface as ServletException carrying only the exception's text.
			throw new ServletException(e.toString());
		}
	}

}
