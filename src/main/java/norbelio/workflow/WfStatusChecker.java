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
 *	The base class for status change checkers
 *
 */
public abstract class WfStatusChecker extends WfNode {

    protected WfStatusChecker(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
		StatusChecker();
	}

    /**
     * The method name matches the class name but is a plain void method, not a constructor; the
     * constructor calls it.
     */
    public void StatusChecker()
	{
		element_register("name",         "Name", null);
		// "type" is mandatory, so validateDefinition reports an error when it is not set.
		element_register("type",         "Type", "-readOnly-mandatory"); // Automatic and mandatory
		element_register("from",         "From status", null);			// Status before change
		element_register("to",           "To status", null);			// Status after change
	}


	public void load_parseElement(WfDefinition wfDef, XData def, Node node)
	throws EvnoriaException
	{
		// Handle standard values (name, type)
		super.load_parseElement(wfDef, def, node);
	}
	
	/**
	 * Check the change of status for a workflow.
	 * 
	 * @param securityDetails 
	 * @param workflow
	 * @param oldStatus
	 * @param newStatus
	 * @return
	 * @throws EvnoriaException
	 */
	final public boolean checkStatusChange(XpcSecurity securityDetails, WfInstance workflow, String oldStatus, String newStatus)
	throws EvnoriaException
	{
		// An empty or unset from or to value matches any status. When a filter is set, it must
		// match exactly, including case.
		String fromStatus = getValue("from");
		String toStatus = getValue("to");
		
		// If we have a filter for fromStatus, check it
		if(!fromStatus.equals("")) {
			// oldStatus and newStatus must not be null when their filter is set, because equals is
			// called on them.
			if(!oldStatus.equals(fromStatus)) {
				return false;
			}
		}
		
		// If we have a filter for newStatus, check it
		if(!toStatus.equals("")) {
			if(!newStatus.equals(toStatus)) {
				return false;
			}
		}

		// The status did change and matches our conditions, so now the subclass should handle it.
		return changeStatus(securityDetails, workflow, oldStatus, newStatus);
	}
	
	/**
	 * The status has changed, but before we actual update the status of the workflow instance,
	 * we check to see if this change can be applied.
	 * 
	 *  @param securityDetails 
	 * @param workflow The workflow instance that's changing status
	 * @param oldStatus The old status (it might not match the status of the workflow instance yet)
	 * @param newStatus The new status (it might not match the status of the workflow instance yet).
	 * @return true if we should continue with the update, or false to abort it.
	 */
	public abstract boolean okToChange(XpcSecurity securityDetails, WfInstance workflow, String oldStatus, String newStatus)
	throws EvnoriaException;

	/**
	 * The status change has been accepted, and the instance status will now be changed to match newStatus
	 * after this routine returns.
	 *  
	 * @param securityDetails 
	 * @param workflow The workflow instance that's changing status
	 * @param oldStatus The old status (it might not match the status of the workflow instance yet)
	 * @param newStatus The new status (it might not match the status of the workflow instance yet).
	 * @return true if we should continue with the update, or false to abort it.
	 */
	public abstract boolean changeStatus(XpcSecurity securityDetails, WfInstance workflow, String oldStatus, String newStatus)
	throws EvnoriaException;

	/**
	 * Returns the name of the element used when saving the workflow to the XML definition.
	 * 
	 * @return The name of the element in the XML definition.
	 */
	public String config_elementName()
	throws WfException
	{
		return "statusCheck";
	}
    
	//
	// Routines that do nothing interesting
	//
	
	public String getDescription()
	throws EvnoriaException
	{
		return "statusChecker{" + getClass().getName() + "}";
	}

	public void load_parseNoElements(WfDefinition editor, String value)
	throws EvnoriaException
	{
		// Not used in this class.
	}
    
    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {}
	public String edit_editJsp()	{ 	 	return null; }
	public boolean edit_getExpandable() {	return false;}
	/**
	 * A null sort string makes compareTo throw a NullPointerException if these nodes are ever
	 * sorted.
	 */
	public String getSortString() {			return null;}
	public String edit_treeJsp()	{		return null; }
	public void edit_saveValues(HttpServletRequest req, HttpServletResponse res) throws EvnoriaException { }


}
