/*
 * Enables a workflow action only when the nested workflow launched by the given step holds a value
 * equal to a configured one. The required value comes from a "value" XML element at load time or
 * from the edit form, and an empty value means "done". isEnabled looks up wf_workflow rows whose
 * parent is the current workflow and step, and compares the stored value of the first row. SQL
 * failures are rethrown as WfException, and the pooled connection is released whenever one was
 * obtained.
 */
package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.sql.DatabaseContext;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

import norbelio.misc.MiscInternal;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfEnabled;
import norbelio.workflow.WfException;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfMonitor;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

// PLUGGIN M_Enabled
public class M_Enabled_ifNestedValue extends WfEnabled
{
	static Logger logger = LoggerFactory.getLogger(M_Enabled_ifNestedValue.class);
	
	/**
	 * Required value for the nested workflow; empty is read as "done" in isEnabled.
	 */
	private String value = "";
	
	///////////////////////////////////////////////////////////////////////////////
	//	C o n s t r u c t o r								//
	///////////////////////////////////////////////////////////////////////////////
	
	public M_Enabled_ifNestedValue(WfDefinition workflowDefinition, WfNode parent)
	{
		super(workflowDefinition, parent);
	
		// Register the components of the XML that describes this item
		element_register("value",		"Value",			null);
	}


	///////////////////////////////////////////////////////////////////////////////
	//	l o a d									//
	///////////////////////////////////////////////////////////////////////////////
	
	public void load_parseElement(WfDefinition editor, XData def, Node node)
	throws EvnoriaException
	{
		String tagName = node.getNodeName();
		// The "value" tag is handled here and not passed on; every other tag goes to the
		// superclass.
		if (tagName.equals("value"))
			value = new XData(node).getText(".");
		else
			super.load_parseElement(editor, def, node);
	}
	              
	
	public String getValue()
	{
		return value;
	}
	

	///////////////////////////////////////////////////////////////////////////////
	//	E d i t									//
	///////////////////////////////////////////////////////////////////////////////
	
	public String edit_editJsp() { return "/norbelio/workflow/edit-enabled-ifNestedValue.jsp"; }
	 
      	
	public void doPost(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException
	{
       	}
	
	
	// Save the new values
	public void edit_saveValues(HttpServletRequest req, HttpServletResponse res)
	throws EvnoriaException
	{
		String val;
		val = req.getParameter(fldName("value"));
		// A missing parameter keeps the current value, while an empty one clears it so the check
		// falls back to "done".
		if (val != null)
			value = val;
		super.edit_saveValues(req, res);
	}
	
	
	///////////////////////////////////////////////////////////////////////////////
	//  Plugin Method								//
	///////////////////////////////////////////////////////////////////////////////


	// Return true if the specified action is enabled
	public boolean isEnabled(XpcSecurity sec, WfInstance workflow, WfStep step, WfControl action, WfMonitor issues)
	throws EvnoriaException
	{
		// Works on a local copy so the "done" default never overwrites the configured field.
		String requiredValue = value;
		if (requiredValue.equals(""))
			requiredValue = "done";
		
		DatabaseContext context = null;
		Connection con = null;
		boolean returnValue = false;
		
		try {
			// Nested workflows are found by their parent workflow id and by the internal name of
			// the step that launched them.
			String sql = "select value "
				+"from wf_workflow "
				+"where parent_workflow_id=?"
				+" and parent_workflow_step=?";
			
			context = MiscInternal.getContextFromSecurity(sec);
			con = context.getConnection();
			PreparedStatement s = con.prepareStatement(sql);
			s.setLong(1, workflow.getId());
			s.setString(2, step.getInternalName());
			
			logger.debug("sql="+sql);
			ResultSet rs = s.executeQuery();
			// Only the first row is read, and with no ORDER BY which row comes first is not fixed;
			// if no nested workflow exists the result stays false.
			if (rs.next()) {
				String currentValue = rs.getString(1);
				
				// Only the stored value is trimmed, so "done  " matches "done", but a configured "
				// done" never matches.
				returnValue = currentValue.trim().equals(requiredValue);
			}
			rs.close();
			s.close();
			
		}
		catch(SQLException e) {
			throw new WfException(getClass().getName()+": Could not select workflow value: "+e);
		}
		finally {
			// Runs after success and after an SQL failure, so the connection goes back to the
			// context either way.
			if (con != null) context.releaseConnection(con);
		}
		
		return returnValue;
	}
		
}
// PLUGGIN M_Enabled
