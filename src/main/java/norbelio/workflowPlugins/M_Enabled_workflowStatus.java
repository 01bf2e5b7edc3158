package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Node;

import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfEnabled;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfMonitor;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

// PLUGGIN M_Enabled
public class M_Enabled_workflowStatus extends WfEnabled
{
	/**
	 * Required workflow status. If it is empty when isEnabled runs, this step's internal name is
	 * written here and kept for later calls.
	 */
	private String status = "";
	/**
	 * True when some step in the definition declares this status, false for a status no step uses.
	 * It is recomputed whenever the status is loaded or changed.
	 */
	private boolean useStepStatus = false;
	
	///////////////////////////////////////////////////////////////////////////////
	//	C o n s t r u c t o r								//
	///////////////////////////////////////////////////////////////////////////////
	
	public M_Enabled_workflowStatus(WfDefinition workflowDefinition, WfNode parent)
	{
		super(workflowDefinition, parent);
	
		// Register the components of the XML that describes this item
		element_register("status",		"Status",			null);
	}


	///////////////////////////////////////////////////////////////////////////////
	//	l o a d									//
	///////////////////////////////////////////////////////////////////////////////
	
	public void load_parseElement(WfDefinition editor, XData def, Node node)
	throws EvnoriaException
	{
		String tagName = node.getNodeName();
		if (tagName.equals("status")) {
			status = new XData(node).getText(".");
			// The flag is computed against the definition being loaded, so its steps must already
			// be present.
			useStepStatus = isStepStatus(editor, status);
		}
		else
			super.load_parseElement(editor, def, node);
	}
	              
	
	public String getStatus()
	{
		return status;
	}
	
	public boolean getUseStepStatus()
	{
		return useStepStatus;
	}
	
	// See if any step has a status of this value,
	// or if this is just a management status.
	private boolean isStepStatus(WfDefinition editor, String status)
	throws EvnoriaException
	{
		// Compares each step's "status" value exactly. Steps without one are skipped.
		for (Enumeration<WfStep> enumx = editor.getSteps(); enumx.hasMoreElements(); ) {
			WfStep step = enumx.nextElement();
			String s = step.getValue("status");
			if (s != null && s.equals(status))
				return true;
		}
		return false;
	}
	
	
	///////////////////////////////////////////////////////////////////////////////
	//	E d i t									//
	///////////////////////////////////////////////////////////////////////////////
	
	public String edit_editJsp() { return "/norbelio/workflow/edit-enabled-workflowStatus.jsp"; }
	 
      	
	public void doPost(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException
	{
       	}
	
	
	// Save the new values
	public void edit_saveValues(HttpServletRequest req, HttpServletResponse res)
	throws EvnoriaException
	{
		String val;

		// See if this matters
		val = req.getParameter(fldName("useStepStatus"));
		// An explicit form choice: "stepStatus" sets the flag, and any other value clears it.
		if (val != null)
			useStepStatus = val.equals("stepStatus");

		
		val = req.getParameter(fldName("status"));
		if (val != null) {
			String old = status;
			status = val;
			// The flag is recomputed only when the status changed. An unchanged status keeps the
			// form choice, and a new status overrides it.
			if (!old.equals(status))
				useStepStatus = isStepStatus(getDefinition(), status);
		}
		super.edit_saveValues(req, res);
	}
	
	
	///////////////////////////////////////////////////////////////////////////////
	//  Plugin Method								//
	///////////////////////////////////////////////////////////////////////////////


	// Return true if the specified action is enabled
	public boolean isEnabled(XpcSecurity sec, WfInstance workflow, WfStep step, WfControl action, WfMonitor issues)
	throws EvnoriaException
	{
		if (status.equals(""))
			status = step.getInternalName();
		
		// Get the current status of the workflow
		String currentStatus = workflow.getStatus().trim();
		if (currentStatus.equals(status))
			return true;
		return false;
	}
		
}
// PLUGGIN M_Enabled
