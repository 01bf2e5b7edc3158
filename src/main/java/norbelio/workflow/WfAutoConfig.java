package norbelio.workflow;

import com.evnoria.EvnoriaException;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An &lt;autoConfig&gt; of a workflow: run once for each instance, before the values are
 * calculated, it adds controls, steps or layout helpers to the definition
 * (e.g. &lt;autoConfig&gt;tick&lt;/autoConfig&gt;).
 */
public abstract class WfAutoConfig extends WfNode
{
	/**
	 * The type is read-only and mandatory in the editor.
	 */
	public WfAutoConfig(WfDefinition workflowDefinition, WfNode parent)
	{
		super(workflowDefinition, parent);
		element_register("name", "Name", null);
		element_register("type", "Type", "-readOnly-mandatory");
	}

	/**
	 * Configure the definition for this workflow instance.
	 * 
	 * @return true if the definition was changed
	 */
	public abstract boolean autoConfig(XpcSecurity security, WfInstance workflowInstance) throws EvnoriaException;

	@Override
	public void load_parseNoElements(WfDefinition wfDef, String value) throws EvnoriaException
	{
		// The text content is the type, e.g. "tick" in &lt;autoConfig&gt;tick&lt;/autoConfig&gt;.
		setValue("type", value);
	}

	@Override
	public String getDescription() throws EvnoriaException
	{
		return "AutoConfig{" + getClass().getName() + "}";
	}

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		// Do nothing
	}

	@Override
	public String edit_editJsp()
	{
		// An autoConfig has no edit page and no tree page, and it is never expandable. Nothing is
		// saved from a request.
		return null;
	}

	@Override
	public String edit_treeJsp()
	{
		return null;
	}

	@Override
	public boolean edit_getExpandable()
	{
		return false;
	}

	@Override
	public String getSortString()
	{
		// The node id keeps autoConfigs of the same type distinct in the sort order.
		return "autoConfig-" + getValue("type") + "-" + getNodeId();
	}

	@Override
	public void edit_saveValues(HttpServletRequest req, HttpServletResponse res) throws EvnoriaException
	{
	}

	@Override
	public String config_elementName() throws WfException
	{
		return "autoConfig";
	}

	@Override
	public String toString()
	{
		return "AutoConfig{" + getValue("type") + "}";
	}
}
