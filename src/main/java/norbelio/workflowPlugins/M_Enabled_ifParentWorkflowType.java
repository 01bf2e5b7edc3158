package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcSecurity;

import org.w3c.dom.Node;

import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfEnabled;
import norbelio.workflow.WfException;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfMonitor;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

// PLUGGIN M_Enabled
public class M_Enabled_ifParentWorkflowType extends WfEnabled
{
	///////////////////////////////////////////////////////////////////////////////
	//	C o n s t r u c t o r								//
	///////////////////////////////////////////////////////////////////////////////
	
	public M_Enabled_ifParentWorkflowType(WfDefinition workflowDefinition, WfNode parent)
	{
		super(workflowDefinition, parent);
	
		// Register the components of the XML that describes this item
		element_register("workflowType",		"Workflow Type",		"-mandatory");
	}


	///////////////////////////////////////////////////////////////////////////////
	//	l o a d									//
	///////////////////////////////////////////////////////////////////////////////
	
	public void load_parseElement(WfDefinition wfDef, XData def, Node node)
	throws EvnoriaException
	{
		super.load_parseElement(wfDef, def, node);
	}
	              
	
	///////////////////////////////////////////////////////////////////////////////
	//  Plugin Method								//
	///////////////////////////////////////////////////////////////////////////////


	// Return true if the specified action is enabled
	public boolean isEnabled(XpcSecurity sec, WfInstance workflow, WfStep step, WfControl action, WfMonitor issues)
	throws EvnoriaException
	{
		// Make sure the XML defines the workflow type
		String requiredType = getValue("workflowType");	
		// An empty type is a definition error, not a match. The workflow type is never compared
		// with an empty string.
		if (requiredType.equals(""))
			throw new WfException("Step "+step.getInternalName()+" uses action <ifParentWorkflowType> but does not define <workflowType>.");
		
		// The parent is looked up by its workflow ID in the select below.
		long parentId = workflow.getParentWorkflowId();
		
		// Get the parent workflow
		String xml =
			  "<xpc>\n"
			+"  <phinza.D.wfWorkflow method=\"select\">\n"
			+"    <workflowId>"+XData.xmlFmt(parentId)+"</workflowId>\n"
			+"  </phinza.D.wfWorkflow>\n"
			+"</xpc>\n";
		
		Xpc xpc = new Xpc(sec);
		XData output = xpc.op(new XData(xml), "select;notfound");
		// Reads the type of the first record returned.
		String workflowType = output.getText("/*/*/type");
		
		// The match is exact and case-sensitive, with no trimming on either side.
		if (workflowType.equals(requiredType))
			return true;
		return false;
	}
		
}
// PLUGGIN M_Enabled
