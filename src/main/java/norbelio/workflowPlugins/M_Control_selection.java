/*
 * A drop-down selection control. Option value and description pairs are kept in two parallel
 * vectors, filled from <option> elements during loading, rebuilt from the edit form on save, and
 * written back as <option> elements by config_save. Drawing does not use these vectors. It reads
 * the options from the XML definition of the control passed in and marks one selected, either by
 * explicit "selected" markers or by matching the step's current value.
 */
package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.ui.UimHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.w3c.dom.Node;

import norbelio.misc.ServletUiModule;
import norbelio.workflow.IDrawControl;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfException;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;


public class M_Control_selection extends WfControl implements IDrawControl
{
	// Selection options for this control.
	private Vector<String> keys = new Vector<String>();
	/**
	 * keys and desc stay parallel: the entry at index i of each forms one option. Every add,
	 * remove and clear in this class changes both together.
	 */
	private Vector<String> desc = new Vector<String>();

	
	public M_Control_selection(WfDefinition workflow, WfNode parent)
	{
		super(workflow, parent);
		
		// Register any elements we use
		element_register("useStepNames", "Use step names for values", "-booleanNormal-hcDisplay");
		// The "option" element is registered as nested, and its occurrences are consumed in
		// load_parseElement rather than passed to the parent.
		element_register("option", null, "-nested");
	}
	
	public void load_parseElement(WfDefinition editor, XData def, Node node)
	throws EvnoriaException
	{
		String tagName = node.getNodeName();
		// Each <option> appends its value and description as one pair, in document order. Every
		// other tag goes to the parent parser.
		if (tagName.equals("option")) {
			XData data = new XData(node);
			keys.add(data.getText("/*/value"));
			desc.add(data.getText("/*/description"));
		} else {
			// Parse the first level of definitions.
			super.load_parseElement(editor, def, node);
		}

	}
	
	public boolean load_calculateValues()
	throws EvnoriaException
	{
		boolean changed = false;
		changed |= super.load_calculateValues();
		return changed;
	}

	
	
	/**
	 * The given value is ignored and the type is always set to "selection".
	 */
	public void load_parseNoElements(WfDefinition editor, String value)
	throws EvnoriaException
	{
		// We don't do anything specific when the formatting type is
		// specified on its own. Just make sure it is set to the
		// correct value.
		setValue("type", "selection");
	}
	
	/**
	 * Return the URL of the JSP file to be used for editing a control.
	 */
	public String edit_editJsp()
	{
		return "/norbelio/workflow/edit-control-selection.jsp";
	}
	
	
	public void doPost(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException
	{
	}
	
	
	/**
	 * Save the values when editing a control.
	 */
	public void edit_saveValues(HttpServletRequest req, HttpServletResponse res)
	throws EvnoriaException
	{
		// Are we supposed to use the step names as values for the selection?
		element_setValueFromRequest(req, "useStepNames");

		// Both lists are emptied and rebuilt from the form's selectionDescription and
		// selectionValue arrays, paired by index. If no descriptions are submitted, the lists stay
		// empty.
		keys.clear();
		desc.clear();
		String[] selectionDescription = req.getParameterValues("selectionDescription");
		String[] selectionValue = req.getParameterValues("selectionValue");
		if (selectionDescription != null) {
			for (int i = 0; i < selectionDescription.length; i++) {
				keys.add(selectionValue[i]);
				desc.add(selectionDescription[i]);
			}
		}
		
		// The edit mode applies after the rebuild. Add appends an empty pair. Delete removes the
		// pair at selectControl_deleteRowIndex from both lists, so with three options, deleting
		// index 1 keeps the former 0 and 2. A non-numeric index is ignored.
		String modeType = UimHelper.getRequestValue(req, "modeType");
		if (modeType == null) {
			// No mode requested.
		} else if (modeType.equals("selectionControl_addOption")) {
			keys.add("");
			desc.add("");
		} else if (modeType.equals("selectionControl_deleteOption")) {
			try {
				String select_deleteRowStr = req.getParameter("selectControl_deleteRowIndex");
				int index = Integer.parseInt(select_deleteRowStr);
				keys.remove(index);
				desc.remove(index);
			} catch (NumberFormatException e) {
				// Could not be converted to an integer (which we expected).
			}
		}
		
		
		// Let the parent also save the values
		super.edit_saveValues(req, res);
	}

	/**
	 * Valid indexes for getOptionValue and getOptionDescription run from 0 to numOptions() minus
	 * one.
	 */
	public int numOptions()
	{
		return keys.size();
	}
	
	public String getOptionValue(int index)
	{
		return keys.elementAt(index);
	}
	
	public String getOptionDescription(int index)
	{
		return desc.elementAt(index);
	}
	
	public void jspDrawControl(
		PageContext pageContext, JspWriter out,
		WfInstance workflow,
		WfStep step,
		WfControl control)
	throws ServletException
	{
	try {
		String stepName = step.getInternalName();
		String actionName = control.getInternalName();
		String stepValue = workflow.getStepValue(stepName);
		
		XData definition = control.load_getXmlDefinition();
		String fldname = control.O_getHtmlName();
		
		// Changing the drop-down calls selectOption with the field name, the step name and the
		// action name.
		out.println("<SELECT name='" + fldname + "' onchange=\"return selectOption('" + fldname + "','" + stepName + "','" + actionName + "');\" >");
		XNodes values;
		
		values = definition.getNodes("/*/option");
		// The first pass stops at the first option that has a non-empty "selected" or whose value
		// equals the step value. An option's value is its own trimmed text, or its "value" child
		// when that text is empty. A step-value match that comes before every marker leaves
		// specificallySelected false.
		boolean specificallySelected = false;
		boolean currentStepValueIsAnOption = false;
		for (values.first(); values.next(); ) {
			String selected = values.getText("selected").trim();
			if (!selected.equals("")) {
				specificallySelected = true;
				break;
			}
			String value = values.getText(".").trim();
			if (value.equals("")) {
				value = values.getText("value");
			}
			if (value.equals(stepValue)) {
				currentStepValueIsAnOption = true;
				break;
			}
		}
		// When no option was marked and none matched, an extra option is written first. It holds
		// the step value if there is one, or a blank entry otherwise, so the current value still
		// shows.
		if (!specificallySelected && !currentStepValueIsAnOption && !stepValue.equals("")) {
			out.println("<OPTION value=\"" + ServletUiModule.quotedString(stepValue) + "\">" + ServletUiModule.htmlString(stepValue) + "</OPTION>");
		}
		if (!specificallySelected && !currentStepValueIsAnOption && stepValue.equals("")) {
			out.println("<OPTION value=>  </OPTION>");
		}
		
		// The description child is read only when the option has no text of its own. Otherwise the
		// value doubles as the displayed text.
		for (values.first(); values.next(); ) {
			String value = values.getText(".").trim();
			String description = "";
			if (value.equals("")) {
				value = values.getText("value");
				description = values.getText("description");
			}
			if (description.equals("")) {
				description = value;
			}
			String selectStr = "";
			// With explicit markers, an option is selected when "selected" is non-empty and does
			// not start with N or n, so "yes" selects and "no" does not. Otherwise the option
			// equal to the step value is selected.
			if (specificallySelected) {
				String selected =  values.getText("selected");
				if (!selected.equals("") && !selected.toUpperCase().startsWith("N")) {
					selectStr = "selected";
				}
			} else {
				if (value.equals(stepValue)) {
					selectStr = "selected";
				}
			}
			out.println("<OPTION value=\"" + ServletUiModule.quotedString(value) + "\" " + selectStr + ">" + ServletUiModule.htmlString(description) + "</OPTION>");
		}
		out.println("</SELECT>");
		out.println("<BR>");
	} catch (EvnoriaException e) {
		throw new ServletException(e.toString());
	} catch (IOException e) {
		throw new ServletException(e.toString());
	}
	}
	
	/**
	 * Save the options of this control, then the parent's details.
	 * @param indent
	 * @param out
	 */
	public void config_save(String indent, PrintWriter out)
	throws WfException, EvnoriaException
	{
		// Each pair is written as an <option> holding value and description, indented two spaces
		// deeper, before the parent writes its details.
		for (int i = 0; i < keys.size(); i++) {
			String value = keys.get(i);
			String description = desc.get(i);
			config_writeString(indent, out, "<option>");
			config_writeValue(indent+"  ", out, "value", value);
			config_writeValue(indent+"  ", out, "description", description);
			config_writeString(indent, out, "</option>");
		}

		
		// Let the parent save the details
		super.config_save(indent, out);
	}

}
