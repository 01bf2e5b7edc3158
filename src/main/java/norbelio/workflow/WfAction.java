package norbelio.workflow;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.ui.UimHelper;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Node;

import norbelio.misc.ServletUiModule;

/**
 * An &lt;action&gt; of a control or monitor: what happens when the control is used (e.g. next,
 * back, jump), or when the monitor's condition becomes true.
 */
public abstract class WfAction extends WfNode
{
	/**
	 * The raw data from the optional &lt;inputData&gt; section, passed on to the module an
	 * action jumps to.
	 */
	private XData inputData = null;

	/**
	 * type is read-only and mandatory in the editor. enabled is held as a nested element.
	 */
	public WfAction(WfDefinition workflowDefinition, WfNode parent)
	{
		super(workflowDefinition, parent);
		element_register("name", "Name", null);
		element_register("type", "Type", "-readOnly-mandatory");
		element_register("enabled", null, WfElement.OPTION_NESTED_ELEMENT);
	}

	/**
	 * Perform the action.
	 * 
	 * @param control The control used, or null when a monitor performs the action.
	 * @param actionType The type of the control or monitor.
	 * @param value The value sent with the request (null from a monitor).
	 * @return true if the action has already answered the request (e.g. jumped to another module).
	 */
	public abstract boolean performAction(UimHelper uh, WfInstance workflow, WfStep step, WfControl control,
			String actionType, String value)
		throws EvnoriaException, ServletException, IOException;

	/**
	 * The &lt;inputData&gt; section is kept as it is; everything else is parsed as usual.
	 */
	@Override
	public void load_parseElement(WfDefinition wfDef, XData def, Node node) throws EvnoriaException
	{
		String tagName = node.getNodeName();
		// The section is kept as raw XData and no child node is made. The early return keeps it
		// from the usual parsing.
		if (tagName.equals("inputData")) {
			inputData = new XData(node);
			return;
		}
		super.load_parseElement(wfDef, def, node);
	}

	/**
	 * &lt;action&gt;next&lt;/action&gt;: the text is the type.
	 */
	@Override
	public void load_parseNoElements(WfDefinition wfDef, String value) throws EvnoriaException
	{
		// The text content of &lt;action&gt; becomes its type.
		setValue("type", value);
	}

	/**
	 * The input for the module an action jumps to: a copy of the action's &lt;inputData&gt;
	 * section, or null if it has none.
	 */
	protected XData createInputForAction(HttpServletRequest req, HttpServletResponse res, ServletUiModule module,
			WfInstance workflow, WfStep step, String value) throws EvnoriaException
	{
		if (inputData == null) {
			return null;
		}
		// Built anew from the XML text on each call, so every jump gets its own XData and the
		// stored section is not handed out.
		XData input = new XData(inputData.getXml());
		try {
			// Parsed here, so a malformed section fails with the step and action named instead of
			// inside the module.
			input.getDocument();
		} catch (EvnoriaException e) {
			throw new WfException("Step " + step.getInternalName() + ": action " + getInternalName() + " has invalid <inputData>: " + e.getMessage());
		}
		return input;
	}

	/******************************************************************
	 ** edit functions
	 ******************************************************************/

	@Override
	public String edit_treeJsp()
	{
		return "/norbelio/workflow/tree-action.jsp";
	}

	@Override
	public String edit_editJsp()
	{
		return "/norbelio/workflow/edit-action.jsp";
	}

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		// No data of its own to post.
	}

	@Override
	public void edit_saveValues(HttpServletRequest req, HttpServletResponse res) throws EvnoriaException
	{
		// Only the name and the extra XML are saved. The type is read-only.
		element_setValueFromRequest(req, "name");

		// Get the 'extra XML'
		String extraXML = req.getParameter(fldName("extraXML"));
		// When the field is not posted, the existing extra XML is kept.
		if (extraXML != null) {
			setExtraXml(extraXML);
		}
	}

	@Override
	public boolean edit_getExpandable()
	{
		Enumeration<WfNode> enumeration = getChildren();
		while (enumeration.hasMoreElements()) {
			WfNode node = enumeration.nextElement();
			// Only enabled or error children make the action expandable in the tree.
			if (node instanceof WfEnabled || node instanceof WfError) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getSortString()
	{
		// The node id keeps actions with the same name distinct in the sort order.
		return "action-" + getValue("name") + "-" + getNodeId();
	}

	@Override
	public String getDescription() throws EvnoriaException
	{
		return getDefinition().getActionDescription(getValue("type"));
	}

	@Override
	public String config_elementName() throws WfException
	{
		return "action";
	}

	@Override
	public String toString()
	{
		return "action:" + getInternalName() + "(" + getValue("type") + ")";
	}
}
