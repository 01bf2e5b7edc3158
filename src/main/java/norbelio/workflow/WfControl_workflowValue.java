package norbelio.workflow;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import norbelio.misc.ServletUiModule;

/**
 * A control that displays the value of the workflow instance.
 *
 */
public class WfControl_workflowValue extends WfControl implements IDrawControl
{
	
	/**
	 * Constructor.
	 */
	public WfControl_workflowValue(WfDefinition workflowDefinition, WfNode parent)
	{
		super(workflowDefinition, parent);
	}

	/**
	 * Draw the control as part of the jsp web page. Leave the output
	 * stream, for the form, open, as more content needs to be inserted
	 * after this method is called.
	 * @param out
	 * @throws ServletException 
	 */
	@Override
	public void jspDrawControl(PageContext pageContext, JspWriter out, WfInstance workflow, WfStep step, WfControl control)
			throws ServletException
	{
		try {
			// In design mode an empty value is shown as a placeholder so the control is still
			// visible.
			String value = workflow.getValue().trim();
			if (value.equals("") && workflow.isDesignMode()) {
				value = "[value]";
			}
			
			// The value is HTML-escaped before being written into the page.
			out.print(ServletUiModule.htmlString(value));
		} catch(IOException e) {
			throw new ServletException(e.toString());
		}
	}
	
	
}
