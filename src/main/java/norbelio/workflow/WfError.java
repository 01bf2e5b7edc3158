/*
 * Represents an error as a node in the workflow tree. It holds a label for the tree, and its
 * constructor records the message at ERROR_LEVEL_INVALID. Its edit hooks do nothing, and it
 * reports itself as not expandable. WfControl.edit_getExpandable still counts a visible WfError
 * child when it decides whether a control can expand.
 */
package norbelio.workflow;

import com.evnoria.EvnoriaException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WfError extends WfNode
{
	
	/**
	 * The label shown for the error in the tree.
	 */
	String label;
	
	// Constructor
	public WfError(WfDefinition workflowDefinition, WfNode parent, String label, String message)
	{
		super(workflowDefinition, parent);
		this.label = label;
		// The message is stored through the base-class error state rather than in a field, and
		// toString later reads it back with getErrorMessage.
		setError(ERROR_LEVEL_INVALID, message);
	}
	
	@Override
	public void load_parseNoElements(WfDefinition editor, String value)
			throws EvnoriaException
	{
		// Nothing to do
	}

	/**
	 * Get the description for the tree that is displayed on the left.
	 * @return
	 */
	@SuppressWarnings("null")
	@Override
	public String getDescription() throws EvnoriaException
	{
		// For example, a label of "left" gives "Error {left}".
		return "Error {" + label + "}";
	}
	
	/*****************************************************************************
	 * Stuff for editing the nodes
	 *****************************************************************************/

	@SuppressWarnings("null")
	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException
	{
		return;
	}

	@Override
	public String edit_editJsp()
	{
		return "/norbelio/workflow/edit-error.jsp";
	}

	@Override
	public boolean edit_getExpandable()
	{
		return false;
	}

	@Override
	public String getSortString()
	{
		return null;
	}

	@Override
	public String edit_treeJsp()
	{
		return "/norbelio/workflow/tree-error.jsp";
	}

	@SuppressWarnings("null")
	@Override
	public void edit_saveValues(HttpServletRequest req,
			HttpServletResponse res) throws EvnoriaException
	{
		// Nothing to do
	}

	@Override
	public String config_elementName() throws WfException
	{
		// Asking an error node for its configuration element name always throws a WfException.
		throw new WfException(getClass().getName() + ".config_elementName() should not get called");
	}

	public String getLabel() {
		return label;
	}
	
	@Override
	public String toString()
	{
		// This uses the stored error message rather than the label that getDescription shows.
		return "Error [" + getErrorMessage() + "]";
	}
}
