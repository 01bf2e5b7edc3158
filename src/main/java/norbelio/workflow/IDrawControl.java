package norbelio.workflow;

import javax.servlet.ServletException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/**
 * A control plug-in that draws itself on the workflow page.
 */
public interface IDrawControl
{
	/**
	 * Write the HTML of the control. Called only when the control is enabled.
	 */
	public void jspDrawControl(PageContext pageContext, JspWriter out, WfInstance workflow, WfStep step, WfControl control)
		throws ServletException;
}
