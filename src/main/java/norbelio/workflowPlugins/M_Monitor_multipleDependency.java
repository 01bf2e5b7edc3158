package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Node;

import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfMonitor;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

// PLUGGIN M_Monitor
public class M_Monitor_multipleDependency extends WfMonitor
{
	public M_Monitor_multipleDependency(WfDefinition workflowDefinition, WfNode parent)
	{
		super(workflowDefinition, parent);
	
		// Register the components of the XML that describes this item
		element_register("mode",		"Mode",			null);
		element_register("num",		"Num",			null);
	}


	///////////////////////////////////////////////////////////////////////////////
	//	l o a d									//
	///////////////////////////////////////////////////////////////////////////////
	
	public void load_parseElement(WfDefinition wfDef, XData def, Node node)
	throws EvnoriaException
	{
		super.load_parseElement(wfDef, def, node);
	}

	
	/**
	 * The result depends only on how many of the step's dependencies have a non-empty step value.
	 */
	public boolean check(WfInstance workflow, WfStep step)
	throws EvnoriaException
	{
		// all starts true, so with no dependencies it stays true. "all" mode therefore also
		// requires num > 0, and "notAll" returns false.
		boolean all = true;
		long cnt = 0;
		long num = 0;
				
		
		// Count how many steps are complete
		for (Enumeration<WfStep> enumx = step.getDependencies(); enumx.hasMoreElements(); ) {
			WfStep dependency = enumx.nextElement();
			String value = workflow.getStepValue(dependency.getInternalName());
			// Any non-empty value counts as done, whatever it holds.
			if (value.equals(""))
				all = false;
			else
				cnt++;
			num++;
		}
		
		// An empty mode behaves as "all".
		String mode = getValue("mode");
		
		// Figure out if the conditions are met
		if (mode.equals("all") || mode.equals("")) {
			// The default mode is "all", so return true if they all are done, and there is at least one.
			return (all && num > 0);
		}
		else if (mode.equals("any")) {
			return cnt > 0;
		}
		else if (mode.equals("notAll")) {
			return !all;
		}
		else if (mode.equals("none")) {
			return cnt == 0;
		}
		else if (mode.equals("most")) {
			// See if at least half are done
			long min = (num + 1) / 2;
			// Rounds up: 5 dependencies need 3, 4 need 2, and 0 need 0, so "most" is true when
			// there are none.
			return cnt >= min;
		}
		else if (	mode.equals("gt") ||
				mode.equals("gte") ||
				mode.equals("lt") ||
				mode.equals("lte") ||
				mode.equals("eq") ||
				mode.equals("==") ||
				mode.equals("ne") ||
				mode.equals("!=")) {
			// See how many steps have been completed.
			long min = 1;
			// An empty <num> defaults to 1. For example, "gte" without <num> is the same as "any",
			// and "eq" means exactly one.
			String numStr = getValue("num");
			try {
				if (!numStr.equals(""))
					min = Long.parseLong(numStr);
			}
			catch(NumberFormatException e) {
				// Non-numeric <num> is a definition error, not a false result.
				throw new EvnoriaException("Error in monitor "+getClass().getName()+": invalid value for <num>: '"+numStr+"'");
			}
			
			if (mode.equals("gt"))
				return cnt > min;
			if (mode.equals("gte"))
				return cnt >= min;
			if (mode.equals("lt"))
				return cnt < min;
			if (mode.equals("lte"))
				return cnt <= min;
			if (mode.equals("eq") || mode.equals("=="))
				return cnt == min;
			if (mode.equals("ne") || mode.equals("!="))
				return cnt != min;
		}
		
		
		
		// Any other mode, including one in different case, is an error rather than false.
		throw new EvnoriaException("Unknown mode for Monitor pluggin "+getClass().getName()+": '"+mode+"'");
	}
	
	
	///////////////////////////////////////////////////////////////////////////////
	//	T r e e									//
	///////////////////////////////////////////////////////////////////////////////
	
	public String edit_treeJsp() 
	{
		// This monitor has no tree page and cannot be expanded.
		return null;
	}
	public boolean edit_getExpandable() { return false; }
	

	///////////////////////////////////////////////////////////////////////////////
	//	E d i t									//
	///////////////////////////////////////////////////////////////////////////////
	
	public String edit_editJsp() { return null; }
	public void doPost(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException
	{
	}
	
	public void edit_saveValues(HttpServletRequest req, HttpServletResponse res)
	throws EvnoriaException
	{
	}
	
	
	///////////////////////////////////////////////////////////////////////////////
	//    Other									//
	///////////////////////////////////////////////////////////////////////////////
	
	// The string to sort by within the parent.
	public String getSortString()
	{
		return null;
	}
	
	// The descriptive information for this node.
	public String getDescription()
	throws EvnoriaException
	{
		return null;
	}

	// Short description of this monitor
	public String toString()
	{
		String mode = getValue("mode");
		return "monitor multipleDependency("+mode+")";
	}
}
// PLUGGIN M_Monitor
