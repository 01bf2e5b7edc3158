package norbelio.workflow;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.misc.AltLang;
import com.evnoria.ui.UiModuleApplicationUrls;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.misc.AjaxUIM;
import norbelio.misc.TtConfig;
import norbelio.misc.UimRegister;

/**
 * A UI module to display and process a workflow tab.
 */
public class WorkflowTabUIM extends AjaxUIM {

	// Version number to keep java quiet
	private static final long serialVersionUID = 1557657792011379648L;

	/**
	 * Request variable name under which the error message is stored for the bad-definition JSP.
	 */
	public static final String VARIABLE_ERROR = "error";

	// Registry
	private static UimRegister register = new UimRegister();
	// For lookups from other UIM modules.
	@Override  public  UimRegister       getRegisteredItems()  {  return register;  }
	
    /**
     * Constructor
     */
    public WorkflowTabUIM()
    	throws UiModuleException
    {
    }
    
    @Override
    public UiModuleApplicationUrls getApplicationUrls() {
    	return new TtConfig();
    }
    
	public String getSectionJsp(HttpServletRequest req, HttpServletResponse res, int sectionNo)
		throws 
			ServletException, IOException, EvnoriaException 
	{
		
		throw new EvnoriaException("Unknown section (" + sectionNo + ")");
	}
	
	
    /**
     * Initialise the section. This is only required where you need to retrieve
     * data from another module, or create the section dynamically,
     * as we do here.
     */
	@Override
    public boolean init(UimHelper uh)
		throws EvnoriaException, ServletException, IOException 
    {
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
	
		// The mode gets set when the workflow is initially called via a jump.
		// getInput implies the value is optional.
		String mode = uh.getInput("/*/mode");
		
		// A parentWorkflowId specifies a parent workflow. If this
		// is specified, we first check iof the workflow already
		// exists. If not, we create it first.
		String parentWorkflowId = uh.getInput("/*/parentWorkflowId");
		String workflowId = "";
		// Three ways to reach a workflow id: "add" always creates a new record; a parentWorkflowId
		// finds or creates the child of that parent step; otherwise the id must be given as input.
		// The "add" test runs first, so a parentWorkflowId sent with mode "add" is overwritten
		// with "0".
		if (mode.equals("add")) {
			// This is a request to create a new workflow record,
			String workflowType = getMandatoryInput(req, "/*/workflowType");
			// Blank status and value become "-" before they are passed to the add call below.
			String initialStatus = uh.getInput("/*/initialStatus");
			if (initialStatus.equals(""))
				initialStatus = "-";
			String initialValue = uh.getInput("/*/initialValue");
			if (initialValue.equals(""))
				initialValue = "-";
			// Blank owner, assignmentType and assignedTo become null; only owner is passed to the
			// add call.
			String owner = uh.getInput("/*/owner");
			if (owner.equals(""))
				owner = null;
			String assignmentType = uh.getInput("/*/assignmentType");
			if (assignmentType.equals(""))
				assignmentType = null;
			String assignedTo = uh.getInput("/*/assignedTo");
			if (assignedTo.equals(""))
				assignedTo = null;
			
			// A new workflow has no parent.
			parentWorkflowId = "0";
			String parentWorkflowStep = "";
			XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, "phinza");
			workflowId = WfInstance.addWorkflowToDatabase_USERCODE_OWNER(
					security, workflowType,
					initialStatus, initialValue, parentWorkflowId, parentWorkflowStep,
					owner, ""
				);
			
			// Pass the new workflowId on as the input data.
			String xml = "<inputData>  <workflowId>" + XData.xmlFmt(workflowId) + "</workflowId>"
					+ "</inputData>";
			// Replaces the module input with just the new workflowId, so later lookups see only
			// that id and not the original add request.
			replaceInputData(req, new XData(xml));
		} else if (!parentWorkflowId.equals("")) {
			// Do we have a workflow in the system to match this parent setting?
			// I.e. is there a wfWorkflow record for a workflow of this type,
			// with this parent (and pareentWorkflowStep)?
			// getMandatoryInput implies the value must exist.
			String parentWorkflowStep = getMandatoryInput(req, "/*/parentWorkflowStep");
			// Looks up an existing child workflow by parent id and parent step only; the workflow
			// type is not part of the match.
			String xml = "<xpc>\n"
					+ "  <phinza.D.wfWorkflow method=\"select\">\n"
					+ "    <parentWorkflowId>" + XData.xmlFmt(parentWorkflowId) + "</parentWorkflowId>\n"
					+ "    <parentWorkflowStep>" + XData.xmlFmt(parentWorkflowStep) + "</parentWorkflowStep>\n"
					+ "  </phinza.D.wfWorkflow>\n"
					+ "</xpc>\n";
			// The expected root types are "select" or "notfound"; the branch below depends on
			// which one comes back.
			XData output = xpc(req, res, new XData(xml), "select;notfound", null);
			String rootName = output.getRootType();
			if (rootName.equals("notfound")) {
				// Add the workflow.
				
				// These are mandatory fields
				String workflowType = getMandatoryInput(req, "/*/workflowType");
				// Unlike the "add" branch, blank status and value are passed through as-is rather
				// than becoming "-".
				String initialStatus = uh.getInput("/*/initialStatus");
				String initialValue = uh.getInput("/*/initialValue");
				String owner = uh.getInput("/*/owner");
				if (owner.equals(""))
					owner = null;
				
				XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, "phinza");
				workflowId = WfInstance.addWorkflowToDatabase_USERCODE_OWNER(
						security, workflowType, 
						initialStatus, initialValue, parentWorkflowId, parentWorkflowStep,
						owner, ""
					);
			} else {
				// The id is read from the first record of the select result, even if more than one
				// matches.
				workflowId = output.getText("/*/*/workflowId");
			}
		} else {
			workflowId = getMandatoryInput(req, "workflowId");			
		}
		
		// Convert the workflowId to a long
		long lWorkflowId;
		try {
			// Every path must yield a numeric id; an empty or non-numeric value, such as "" or
			// "abc", ends up as a ServletException here.
			lWorkflowId = Long.parseLong(workflowId);
		} catch (NumberFormatException e) {
			throw new ServletException("Invalid workflowId: '" + workflowId + "'");
		}
		
		// Create the WfInstance object to represent this workflow.
		XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, "phinza");
		WfInstance instance = new WfInstance(security, lWorkflowId);
		// Stores the instance so that later calls such as WfInstance.getWorkflow can find it.
		uh.setValue("workflow", instance);
		
    	// Two sections: the first is empty and the second is in display mode.
    	String xml = "<multiPartScreen>\n"
    				+ "  <section>\n"
    				+ "  </section>\n"
    				+ "  <section>\n"
    				+ "    <mode>display</mode>\n"
    				+ "  </section>\n"
    				+ "</multiPartScreen>\n";
    	uh.setXml("pageDefinition", new XData(xml));
		return true;
	}
	

	
	
    /**
     * Display the details from the database.
     */
    @Override
    public UimResult firstTimeHandler(UimHelper uh)
		throws ServletException, IOException, EvnoriaException 
    {
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();

		try {
		    		
			// Display the first page.
			WfInstance workflow = WfInstance.getWorkflow(this, req);
			// Shows the JSP for the workflow's current state. A WfDefinitionException caught below
			// shows an error page instead.
			return uh.forward_internal(workflow.getJsp());

		} catch (WfDefinitionException e) {

			String message = e.getMessage();
			uh.setValue(VARIABLE_ERROR, message);
			return forward_internal(req, res, "workflow/workflowBadDefinition.jsp");			
			
		}		
    }

    
    @Override
    public UimResult handler(UimHelper uh, int sectionNo, boolean loadingInitialData)
		throws ServletException, IOException, EvnoriaException 
    {
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
    
		// The user can jump away from the employee UIM to one of
		// the component UIMs. If so, we don't do anything here.
		if (checkIfLinkSelected(req, res)) {
			// Returning null means the link handling has already produced the response.
			return null;
		}

		// Get the workflow state details for this user.
		WfInstance workflow = WfInstance.getWorkflow(this, req);

		// Check if we are performing a "refresh" request.
		if (uh.getRequestParameter("refresh") != null) {
			// The screen has been refrshed. Just re-display it.
			return forward_internal(req, res, workflow.getJsp());			
		}
		
		// Get the function, the step and the control that triggered this call.
		String stepName = req.getParameter("step");
		// Step and control names come straight from request parameters; an unknown name ends in a
		// WfException, not a redisplay.
		String controlName = req.getParameter("control");
		String value = req.getParameter("value");
		
		// Find the step that triggered this call
		WfDefinition wfDef = workflow.getWorkflow();
		WfStep step = wfDef.findStep(stepName);
		if (step == null) {
			throw new WfException("WorkflowTabUIM: Unknown step '" + stepName + "'");
		}
		
		// Perform the action
		WfControl control = step.findControl(controlName);
		if (control == null) {
			throw new WfException("WorkflowTabUIM: Unknown control '" + stepName + "." + controlName + "'");
		}
		
		// true means the control's action has already sent the response, so this module must not
		// forward as well.
		if (control.performAction(uh, workflow, value)) {
			// The action was performed by a module, there is nothing more to do
			return null;
		} else {
			// Come back to this screen to re-display
			return forward_internal(req, res, workflow.getJsp());
		}

    }
    
        
	/**
     * Return the full label for this workflow.
	 * @throws EvnoriaException 
     */
    public String getLabel(HttpServletRequest req, HttpServletResponse res)
    	throws EvnoriaException
    {
    	// The full label is the same as the short label.
    	return getShortLabel(req, res);
    }
    
    /**
     * Return a short label for this workflow.
     * We use the workflow label defined in the workflow definition.
	 * @throws EvnoriaException 
     */
	public String getShortLabel(HttpServletRequest req, HttpServletResponse res)
		throws EvnoriaException
	{
	
		AltLang lang = new AltLang(req, res, "phinza");
		WfInstance workflowInstance = WfInstance.getWorkflow(this, req);
		WfDefinition workflow = workflowInstance.getWorkflow();
		String label = workflow.getLabel(lang);
		// The definition label is used as the lookup key for the translated string, scoped by this
		// class name.
		return lang.getString(label, null, this.getClass().getName());
	}	
}
