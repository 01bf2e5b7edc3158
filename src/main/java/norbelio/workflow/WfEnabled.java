package norbelio.workflow;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Node;

/**
 * An <enabled> condition attached to a control or step.
 * A type starting with '!' negates the condition.
 */
public abstract class WfEnabled extends WfNode
{
	// Constructor
	public WfEnabled(WfDefinition workflowDefinition, WfNode parent)
	{
		super(workflowDefinition, parent);
		element_register("name",	"Name", null);
		// The type is mandatory and read only; negation is switched by adding or removing a
		// leading '!'.
		element_register("type", "Type", WfElement.OPTION_MANDATORY + WfElement.OPTION_READ_ONLY);
	}
	
    @Override
	public void load_parseElement(WfDefinition editor, XData def, Node node)
			throws EvnoriaException
	{
		// By default use the base class to parse the element
		super.load_parseElement(editor, def, node);
	}
    
	/**
	 * An <enabled> element with no children has its text taken as the type, '!' prefix included.
	 */
	@Override
	public void load_parseNoElements(WfDefinition editor, String value)
			throws EvnoriaException
	{
		// rawData is the <enabled> element, containing the 'type' string.
		setValue("type", value);
	}
	
	/******************************************************************
	 ** edit functions
	 ******************************************************************/	
	
	@Override
	public String edit_treeJsp()
	{
		return "/norbelio/workflow/tree-enabled.jsp";
	}
	
	@Override
	public String edit_editJsp()
	{
		return "/norbelio/workflow/edit-enabled.jsp";
	}
	
    @Override
   	public void doPost(HttpServletRequest req, HttpServletResponse res)
   		throws ServletException, IOException
   	{
   		return;
    }
	
	@Override
	public String getSortString()
	{
		String type = getValue("type");
		return "enabled-" + type + "-" + getNodeId();
	}
	@Override
	public void edit_saveValues(HttpServletRequest req, HttpServletResponse res)
		throws EvnoriaException
	{
		// The negate checkbox is present only when ticked, so an absent parameter removes any '!'.
		String val = req.getParameter(fldName("negate"));
		String type = getValue("type");
		if (val != null) {
			// The prefix is added only if it is missing, so saving twice never gives "!!".
			if (!type.startsWith("!")) {
				setValue("type", "!" + type);
			}
		} else {
			if (type.startsWith("!")) {
				setValue("type", type.substring(1));
			}
		}
		

		// Get the 'extra XML'
		String extraXML = req.getParameter(fldName("extraXML"));
		setExtraXml(extraXML);
	}

	/**
	 * Return true if this node can be expanded, i.e. if it has children.
	 */
	@Override
	public boolean edit_getExpandable()
	{
		return false;
	}

	/**
	 * Get the description for the tree that is displayed on the left.
	 * @return
	 */
	@Override
	public String getDescription() throws EvnoriaException
	{
		String type = getValue("type");
		boolean negate = false;
		if (type.startsWith("!")) {
			type = type.substring(1);
			negate = true;
		}
		
		String desc = getDefinition().getEnabledDescription(type);
		String prefix = "Enable";
		// A negated condition swaps "Enable" for "Disable", so "Enable if x" becomes "Disable if
		// x". Descriptions without that prefix stay unchanged.
		if (negate  && desc.startsWith(prefix)) {
			desc = "Disable" + desc.substring(prefix.length());
		}
		return desc;
	}
	
	public boolean negateResult()
	{
		String type = getValue("type");
		// A null type counts as not negated.
		if (type != null && type.startsWith("!")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Return true if this condition is met for the current values.
	 */
	public abstract boolean isEnabled(XpcSecurity sec, WfInstance workflow, WfStep step, WfControl control, WfMonitor monitor)
	throws EvnoriaException;


	@Override
	public String config_elementName() throws WfException
	{
		return "enabled";
	}

}
