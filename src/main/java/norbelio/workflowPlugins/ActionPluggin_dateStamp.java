package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.ui.UimHelper;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.misc.DateUtils;
import norbelio.misc.ServletUiModule;
import norbelio.workflow.WfAction;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfException;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

/**
 * Apply a date stamp to a record.
 *
*/
public class ActionPluggin_dateStamp extends WfAction {

	/**
	 * The logger is declared but never used in this class.
	 */
	@SuppressWarnings("unused")
	static Logger logger = LoggerFactory.getLogger(ActionPluggin_dateStamp.class);
	
    /**
     * Registers the elements read from the action's definition; only "name" is marked mandatory.
     */
    public ActionPluggin_dateStamp(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
		
		// Details required by the administrator
		this.element_register("name", 		"Custom Action Name", 		"-mandatory");
		this.element_register("documentType", 		"Document Type", 		null);
		this.element_register("documentKey", 	"Document Key Name", 	null);
	}
	
	/**
	 * Perform the action
	 * 
	 * This returns a boolean to say whether the screen has already been redrawn. If it has, the
	 * the caller doesn't need to redraw the screen.
	 */
	public boolean performAction(UimHelper uh, WfInstance workflow, WfStep step, WfControl control, String action, String value)
		throws EvnoriaException, ServletException, IOException
	{
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		ServletUiModule module = (ServletUiModule) uh.getUim();

		// Get the action specific values.
		String strActionName = this.getValue("name");

		// Retrieve variables from the security context.
		XpcSecurity securityDetails = XpcSecurity.getSecurityFromSession(req, res, "phinza");
		// The current employee's link from the session, written as the "By" attribute.
		String strEmployeeLink = securityDetails.getString("coEmployeeLink");

		String	strAtrbDate = "";
		String	strAtrbEmp = "";
		// Action names match without regard to case. An unknown name stops the action before any
		// update runs.
		boolean	blnDateOnly = false;

		if (strActionName.equalsIgnoreCase("CloseDetails")) {			
			strAtrbDate = "closedDate";
			strAtrbEmp = "closedBy";
		} else if (strActionName.equalsIgnoreCase("ModifyDetails")) {			
			strAtrbDate = "modifiedDate";
			strAtrbEmp = "modifiedBy";
		} else if (strActionName.equalsIgnoreCase("AcceptDetails")) {			
			strAtrbDate = "acceptedDate";
			// Accept records only a date, so no employee attribute is written.
			blnDateOnly = true;
		} else {
			throw new WfException("Step " + step.getInternalName()
							+ " uses action <ISCSAction> with an unrecognised <name>.");
		}
	
		// Get the document type (e.g."trial").
		String strDocumentType = this.getValue("documentType");
		// Missing documentType or documentKey stops the action before any update runs.
		if (strDocumentType.equals("")) {
			throw new WfException("Step " + step.getInternalName()
							+ " uses action <ISCSAction> but does not define <documentType>.");			
		}
	
		// Get the key name (e.g. "trialId")
		String strKeyName = this.getValue("documentKey");
		if (strKeyName.equals("")) {
			throw new WfException("Step " + step.getInternalName()
							+ " uses action <ISCSAction> but does not define <documentKey>.");			
		}			
	
		// The boolean result is ignored.
		UpdateDateDetails(req, res, module, workflow, securityDetails, strDocumentType, strKeyName, strEmployeeLink, strAtrbEmp, strAtrbDate, blnDateOnly);
	
		// The screen has not been redrawn.
		return false;
	}
	
	private boolean UpdateDateDetails(HttpServletRequest req, HttpServletResponse res, ServletUiModule module, WfInstance workflow, XpcSecurity securityDetails, String strDocumentType, String strKeyName, String strEmployeeLink, String strAtrbEmployee, String strAtrbDate, boolean blnDateOnly)
		throws EvnoriaException
	{
		// Get the key value (trial number).
		String strKeyValue = WfInstance.getKey(securityDetails, workflow.getId(), strDocumentType);

		// Determine today's date.
		String strDateToday = DateUtils.dateToString(DateUtils.today(), "yyyy-MM-dd HH:mm:ss");

		// Save the details.
		String strEntityName = "phinza.D." + strDocumentType;
		// The entity, key and attribute names come from configuration and are used unescaped as
		// tag names; only the values are escaped. The employee element is left out when
		// blnDateOnly is true.
		String xml = "<xpc>\n"
		   		   + "  <" +  strEntityName + " method=\"update\">\n"
		   		   + "    <" +  strKeyName + ">" + XData.xmlFmt(strKeyValue) + "</" +  strKeyName + ">\n"
		   		   + (!blnDateOnly ? "<" + strAtrbEmployee + ">" + XData.xmlFmt(strEmployeeLink) + "</" + strAtrbEmployee + ">\n" : "")
		   		   + "    <" + strAtrbDate + ">" + XData.xmlFmt(strDateToday) + "</" + strAtrbDate + ">\n"
		   		   + "  </" + strEntityName + ">\n"
		   		   + "</xpc>\n";
		// The result of the update is not checked.
		module.xpc(req, res, new XData(xml), "done", null);
	
		// Success.
		return true;
	}
	
}
