package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.w3c.dom.Node;

import norbelio.workflow.IDrawControl;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfException;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

/**
 * Draw a custom image.
 */
public class ControlPluggin_image extends M_Control_button implements IDrawControl {

	/**
	 * Holds the fields of an option entered on the edit form, under fixed field names. Loaded
	 * options are kept as extra XML.
	 */
	private Hashtable<String,String> options = new Hashtable<String,String>();
	
    public ControlPluggin_image(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
		
		element_register("option", null, "-nested");
	}
	
	// Parse XML elements defined by subclasses
	public void load_parseElement(WfDefinition editor, XData def, Node node)
		throws EvnoriaException
	{
		String tagName = node.getNodeName();					

		if (tagName.equals("option")) {
			// Every loaded option is kept as it was read, so the base class writes each one back.
			load_appendExtraXml(new XData(node).getXml());
			load_appendExtraXml("\n");
		} else {
			// Base class to handle regular ones
			super.load_parseElement(editor, def, node);
		}
	}

	// Calculate values based on the elements we've just parsed above
	public boolean load_calculateValues()
		throws EvnoriaException
	{
		boolean changed = false;
		// Adds nothing of its own; it only reports whether the base class changed anything.
		changed |= super.load_calculateValues();
		return changed;
	}

	// Default the control type to an image
	public void load_parseNoElements(WfDefinition editor, String value)
		throws EvnoriaException 
	{
		// With no child elements, the control type is forced to "image".
		setValue("type", "image");
	}

	
	
	/**
	 * This returns the URL for the JSP page to use for editing this type of control
	 */
 	public String edit_editJsp() {
		return "/norbelio/workflow/edit-control-image.jsp";
	}

 	/**
 	 * The JSP that defines the edit screen must provide a method for posting
 	 * via ajax.
 	 * 
 	 * This method is called when this occurs. This control does nothing here.
 	 */
 	public void doPost(HttpServletRequest req, HttpServletResponse res)
 		throws ServletException, IOException
 	{
 	}
 	
 	/**
 	 * Save the option details retrieved from the
 	 * web page.
 	 */
 	public void edit_saveValues(HttpServletRequest req, HttpServletResponse res)
 		throws EvnoriaException
 	{
 		String val;
 		// Fields option1 to option4 map to value, workflowStatus, workflowValue and image. A
 		// missing parameter leaves the old entry unchanged.
 		val = req.getParameter(fldName("option1"));
 		if (val != null) options.put("value", val);
 		val = req.getParameter(fldName("option2"));
 		if (val != null) options.put("workflowStatus", val);
 		val = req.getParameter(fldName("option3"));
 		if (val != null) options.put("workflowValue", val);
 		val = req.getParameter(fldName("option4"));
 		if (val != null) options.put("image", val);
 		
 		super.edit_saveValues(req, res);
 	}
 	
 	public Hashtable<String,String> getOptions() {
 		return options;
 	}
 	
	public void jspDrawControl(PageContext pageContext, JspWriter out,  WfInstance workflow, WfStep step, WfControl control)
		throws ServletException 
	{
		try {
			WfDefinition.debug(this, "jspDrawControl", "drawing");
			
			// See if we have a match for the current workflow state
			WfDefinition wfDef = workflow.getWorkflow();
			String image = "";
			// In design mode the options are ignored and the general image is always used.
			if (!wfDef.isDesignMode()) {
				// Check if we have an exact match or a wildcard match
				String stepName = step.getInternalName();
				String stepValue = workflow.getStepValue(stepName).trim();
				String workflowStatus = workflow.getStatus().trim();
				String workflowValue = workflow.getValue().trim();
				// Matching reads the XML definition, not the options map.
				XNodes options = control.load_getXmlDefinition().getNodes("/*/option");
				boolean found = false;
				// The first option that matches wins. In each option the step value is checked
				// first, then status, then workflow value; a blank field in an option never
				// matches.
				while (options.next()) {
					// Check for step value match
					String optionValue = options.getText("value");
					if (!optionValue.equals("") && optionValue.equals(stepValue)) {
						image = options.getText("image");
						found = true;
						break;
					}
					// Check for workflow status match
					String optionWorkflowStatus = options.getText("workflowStatus");
					if (!optionWorkflowStatus.equals("") && optionWorkflowStatus.equals(workflowStatus)) {
						image = options.getText("image");
						found = true;
						break;
					}

					// Check for workflow value
					String optionWorkflowValue = options.getText("workflowValue");
					if (!optionWorkflowValue.equals("") && optionWorkflowValue.equals(workflowValue)) {
						image = options.getText("image");
						found = true;
						break;
					}
				}
				if (!found) {
					// Use the general value instead
					image = getValue("image").trim();
				}
			} else {
				image = getValue("image").trim();
			}
			
			// Outside design mode, no image gives a hidden input, so the control name is still
			// submitted.
			if (image.equals("") && !workflow.isDesignMode()) {
				out.print("<INPUT type='hidden' name='" + control.O_getHtmlName() + "'>");
			} else {
				image = wfDef.convertString(image);
				String imageSrc = image;
				// Paths under "workflow-pics" are served through the image servlet.
				if (image.startsWith("workflow-pics")) {
					imageSrc = "/ttsvr/servlet/norbelio.util.ShowImageServlet?imagePath=" + image;
				}
				out.println("<IMG border='0' name='" + control.O_getHtmlName() + "' src='" + imageSrc + "'>");
			}

		} catch (IOException e) {
			throw new ServletException(e.toString());
		} catch (EvnoriaException e) {
			throw new ServletException(e.toString());
		}
	}
	
	
	// Write the definition of this control
	public void config_save(String indent, PrintWriter out)
			throws WfException, EvnoriaException {

		// The option entered on the edit form, if any; the loaded ones are in the extra XML.
		String value = options.get("value");
		String workflowStatus = options.get("workflowStatus");
		String workflowValue = options.get("workflowValue");
		String image = options.get("image");
		if (!options.isEmpty()) {
			config_writeString(indent, out, "<option>\n");
			if (value != null) config_writeValue(indent, out, "value", value);
			if (workflowStatus != null) config_writeValue(indent, out, "workflowStatus", workflowStatus);
			if (workflowValue != null) config_writeValue(indent, out, "workflowValue", workflowValue);
			if (image != null) config_writeValue(indent, out, "image", image);
			config_writeString(indent, out, "</option>");
		}
		
		// And save the base elements
		super.config_save(indent, out);
	}

}
