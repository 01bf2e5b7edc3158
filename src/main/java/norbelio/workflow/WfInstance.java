package norbelio.workflow;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.data.XDataNotFoundException;
import com.evnoria.data.XNodes;
import com.evnoria.misc.AltLang;
import com.evnoria.sql.DatabaseContext;
import com.evnoria.ui.UiModule;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimData;
import com.evnoria.ui.UimDataStoredInSession;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.misc.JspHelper;
import norbelio.misc.MiscInternal;
import norbelio.misc.Sequence;
import norbelio.misc.ServletUiModule;
import norbelio.misc.NorbelioUtils;
import norbelio.util.History;

/**
 * One loaded workflow instance: its wfWorkflow fields, its definition and its cached step values.
 * Static helpers manage links between documents and workflows and the parent/child workflow tree.
 */
public class WfInstance
{
	static Logger logger = LoggerFactory.getLogger(WfInstance.class);
	
	public static final String WORKFLOW_VARIABLE_NAME = "workflow";			// Variable name for the current WfInstance object
	public static final String DEFAULT_WORKFLOW_NAME = "mainDocument";		// The default workflow name for a linked document
	
	/** Values for the ASSIGNEE_TYPE column. */
	public static final String ASSIGNEE_TYPE_EMPLOYEE       = "coEmployee";				// ASSIGNEE_KEY = EMPLOYEE_LINK
	public static final String ASSIGNEE_TYPE_ASSIGN_GROUP   = "smAssignGroup";				// ASSIGNEE_KEY = ASSIGN_GROUP table key
	public static final String ASSIGNEE_TYPE_USER           = "sysUserMaster";						// ASSIGNEE_KEY = USER_CODE or USER_LINK
	public static final String ASSIGNEE_TYPE_GROUP          = "sysUserGroup";						// ASSIGNEE_KEY = USER_GROUP table key
	public static final String ASSIGNEE_TYPE_QUEUE          = "wfQueue";
	
	public static final String ASSIGNEE_USER                = "user";
	public static final String ASSIGNEE_GROUP               = "group";
	public static final String ASSIGNEE_QUEUE               = "queue";
	public static final String ASSIGNEE_EMPLOYEE            = "employee";
	public static final String ASSIGNEE_ASSIGN_GROUP        = "assignGroup";
	
	
	
	/** Values for the ACTIVE column. */
	public static final String ACTIVE_ACTIVE = "A";				// We have a value
	public static final String ACTIVE_ABORTED = "B";			// The instance has been forcibly stopped 
	public static final String ACTIVE_COMPLETE = "C";			// The workflow has completed successfully
	public static final String ACTIVE_DELETED = "D";			// The workflow instance has been deleted
	public static final String ACTIVE_INACTIVE = "I";			// The workflow is inactive or suspended
	/**
	 * Given to every new row. changeToActiveIfNew replaces it with 'A' on the first change, and
	 * deleteWorkflowFromDatabase uses it to decide between removing rows and marking them deleted.
	 */
	public static final String ACTIVE_NEW = "N";				// No value has been set
	
	/** Values for the ROLE column. */
	public static final String ROLE_OWNER       = "owner";			// The user responsible for the document
	public static final String ROLE_ASSIGNEE    = "assignee";		// The user(s) currently responsible for this step;
	
	/** Values for the EDIT_MODE column. */
	public static final String EDIT_MODE_NOT_SPECIFIED = null;     	// Edit mode has not been specified yet
	public static final String EDIT_MODE_HIDDEN = "H";				// May be edited by admins and the user with this role
	public static final String EDIT_MODE_DISPLAY_ONLY = "D";	    // May be viewed by all
	public static final String EDIT_MODE_MAY_OVERRIDE = "O";		// May be viewed by all and edited by admins
	public static final String EDIT_MODE_EDITABLE = "E";			// May be viewed and edited by all
	public static final String EDIT_MODE_ACTION_REQUIRED = "A";		// Workflow is waiting on an action by this user


	
	/**
	 * The same value is passed as the priority when the owner role is assigned on creation.
	 */
	public static final String DEFAULT_PRIORITY = "N";



	private long id;
	private long parentWorkflowId;
	private String workflowType;
	private String description = "";
	
	private WfDefinition definition;
	private String value = "";
	private String status = "start";
	/**
	 * Cache of step values keyed by step name. It is filled in the constructor and updated here
	 * before each database write.
	 */
	private Hashtable<String,String> stepValues = new Hashtable<String,String>();

	/**
	 * Incremented by the setters when an in-memory field changes; setActive increments it on every
	 * accepted call.
	 */
	private long cntChanges = 0;
	
	
	
	
	/**
	 * Loads the wfWorkflow row first, because the definition is chosen by its type. It then builds
	 * and prepares that definition, and finally caches every step value.
	 */
	public WfInstance(XpcSecurity security, long id) throws EvnoriaException, IOException
	{
		this.id = id;
		
		// Load an existing workflow
		String xml = "<xpc>" +
				"  <phinza.D.wfWorkflow method=\"select\">" +
				"    <workflowId>" + XData.xmlFmt(id) + "</workflowId>" +
				"  </phinza.D.wfWorkflow>" +
				"</xpc>";
		Xpc xpc = new Xpc(security);
		XData data = xpc.op(new XData(xml), "select");
		parentWorkflowId = NorbelioUtils.parseLong(data.getText("/*/*/parentWorkflowId"));
		value = data.getText("/*/*/value");
		status = data.getText("/*/*/status");
		workflowType = data.getText("/*/*/type");
		this.description = data.getText("/*/*/description");
		
		
		// Get the workflow definition
		definition =  new WfDefinition(security, workflowType);
		// prepareToRun is given this instance before the step values below have been loaded.
		definition.prepareToRun(security, this);

		
		// Get the step values
		xml = "<xpc>" +
				"  <phinza.D.wfStepValue method=\"select\">" +
				"    <workflowId>" + XData.xmlFmt(id) + "</workflowId>" +
				"  </phinza.D.wfStepValue>" +
				"</xpc>";
		// "notfound" is an accepted result, so a workflow with no step values loads with an empty
		// map.
		XData stepValues = xpc.op(new XData(xml), "select;notfound");
		XNodes values = stepValues.getNodes("/*/wfStepValue");
		while (values.next()) {
			String stepName = values.getText("stepName");
			String value = values.getText("value");
			this.stepValues.put(stepName, value);
		}
	}
	

	
	
	/**
	 * Return the status of this workflow instance.
	 * 
	 * @return The status.
	 */
	public String getStatus()
	{
		return status;
	}
	
	/**
	 * Set the status of this workflow instance.
	 * 
	 * Any WfStatusChecker in the workflow definition may veto the change,
	 * and is told about the change afterwards.
	 * 
	 * When changing the status to complete or aborted, it is important to 
	 * update the ACTIVE field of the wfWorkflow record to 'C' (complete) or
	 * 'B' (aborted) respectively, to remove it from future queue listings.
	 * 
	 * @param status The new status for this workflow instance.
	 * @throws EvnoriaException 
	 */
	public void setStatus(XpcSecurity securityDetails, String status, String statusDesc) throws EvnoriaException
	{
		// Change the status
		String oldStatus = this.status;
		
		// Check that it is OK to change the status
		for (Enumeration<WfNode> list = definition.getChildren(); list.hasMoreElements();) {
			// Every WfStatusChecker among the definition's children must agree. The first refusal
			// returns silently, leaving memory, the database and history untouched.
			Object object = list.nextElement();
			if (object instanceof WfStatusChecker) {
				WfStatusChecker checker = (WfStatusChecker) object;
				if (!checker.okToChange(securityDetails, this, oldStatus, status)) {
					return;
				}
			}
		}
		
		// cntChanges counts only real changes. The row update and history record below still run
		// when the status is unchanged.
		if (!oldStatus.equals(status)) {
			this.status = status;
			cntChanges++;
		}
		DatabaseContext context = null;
		Connection con = null;
		try {
			// Connect to the database
			String sql = "update wf_workflow set STATUS=? where WORKFLOW_ID=" + id;
			context = MiscInternal.getContextFromSecurity(securityDetails);
			con = context.getConnection();
			PreparedStatement s = con.prepareStatement(sql);
			s.setString(1, status);
			logger.debug("sql=" + sql);

			int num = s.executeUpdate();
			// Exactly one row must match the id. Zero means the record is gone and is reported as
			// a WfException.
			if (num != 1) {
				throw new WfException("Could not update workflow value: no workflow record found with id " + id);
			}
			
			// Close the connection
			s.close();
			
			
			// A null or blank description falls back to the status code itself in the history
			// text.
			if(statusDesc == null)
			{
				statusDesc = status;
			}
			else if(statusDesc.trim().equals(""))
			{
				statusDesc = status;
			}
			
			// The label is looked up through AltLang, keyed by the English phrase and this class
			// name.
			String description = AltLang.getString(securityDetails, "Change status to", null, getClass().getName());
			
			History.writeRecord(securityDetails, context, "workflow", (description + " '" + statusDesc + "'"), Long.toString(id), "statusChange", status, null);
		}
		catch (SQLException e) {
			e.printStackTrace();
			throw new WfException("Could not update workflow value: " + e);
		} finally {
			if (con != null) {
				context.releaseConnection(con);
			}
		}
		

		// Some work has been done, so if this is a new workflow, change it to active.
		changeToActiveIfNew(securityDetails);
		
		
		// Let any built-in methods know that the status changed.
		for (Enumeration<WfNode> list = definition.getChildren(); list.hasMoreElements();) {
			// Checkers are told only after the row, the history and the active flag have been
			// written. They receive the same old and new status they were asked to approve.
			Object object = list.nextElement();
			if (object instanceof WfStatusChecker) {
				WfStatusChecker checker = (WfStatusChecker) object;
				checker.checkStatusChange(securityDetails, this, oldStatus, status);
			}
		}
	}
	
	/**
	 * Return the ID of this workflow instance.
	 * 
	 * The ID uniquely identifies the instance.
	 * 
	 * @return The ID.
	 */
	public long getId()
	{
		return id;
	}
	
	/**
	 * Return the workflow type of this workflow instance.
	 * 
	 * @return The workflow type
	 */
	public String getWorkflowType()
	{
		return workflowType;
	}
	
	/**
	 * Return the parent workflow id of this workflow instance.
	 * 
	 * @return The parent workflow id
	 */
	public long getParentWorkflowId()
	{
		return parentWorkflowId;
	}
	
	
	public String getAssigneeType(XpcSecurity securityDetails, String role) throws EvnoriaException
	{
		String xml = "<xpc>" +
				"  <phinza.D.wfWorkflowRole method=\"select\">" +
				"    <workflowId>" + XData.xmlFmt(id) + "</workflowId>" +
				"    <role>" + XData.xmlFmt(role) + "</role>" +
				"  </phinza.D.wfWorkflowRole>" +
				"</xpc>";
		Xpc xpc = new Xpc(securityDetails);
		// A role with no row for this workflow gives null rather than an exception.
		XData data = xpc.op(new XData(xml), "select;notFound");
		if(!data.getRootType().equals("notFound"))
		{
			return data.getText("/*/*/assigneeType");
		}
		return null;
	}
	
	public String getAssignee(XpcSecurity securityDetails, String role) throws EvnoriaException
	{
		String xml = "<xpc>" +
				"  <phinza.D.wfWorkflowRole method=\"select\">" +
				"    <workflowId>" + XData.xmlFmt(id) + "</workflowId>" +
				"    <role>" + XData.xmlFmt(role) + "</role>" +
				"  </phinza.D.wfWorkflowRole>" +
				"</xpc>";
		Xpc xpc = new Xpc(securityDetails);
		// A role with no row for this workflow gives null rather than an exception.
		XData data = xpc.op(new XData(xml), "select;notfound");
		if(!data.getRootType().equals("notfound"))
		{
			return data.getText("/*/*/assigneeKey");
		}
		return null;
	}
	
	/**
	 * True only when one row matches the workflow, role, assignee type and key together. The type
	 * must be the full name such as sysUserMaster, as assign stores it. The short names are not
	 * converted here.
	 */
	public static boolean isAssignee(XpcSecurity securityDetails, String workflowId, String assigneeType, String assigneeKey, String role) throws EvnoriaException
	{
		String xml = "<xpc>" +
				"  <phinza.D.wfWorkflowRole method=\"select\">" +
				"    <workflowId>" + XData.xmlFmt(workflowId) + "</workflowId>" +
				"    <role>" + XData.xmlFmt(role) + "</role>" + 
				"    <assigneeType>" + XData.xmlFmt(assigneeType) + "</assigneeType>" +	
				"    <assigneeKey>" + XData.xmlFmt(assigneeKey) + "</assigneeKey>" +		
				"  </phinza.D.wfWorkflowRole>" +
				"</xpc>";
		Xpc xpc = new Xpc(securityDetails);
		XData data = xpc.op(new XData(xml), "select;notfound");
		if(!data.getRootType().equals("notfound"))
		{
			return true;
		}
		return false;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	
	
	
	/**
	 * Get the main value associated with this workflow instance.
	 * 
	 * @return The value
	 */
	public String getValue()
	{
		return value;
	}
	
	/**
	 * Set the main value associated with this workflow instance.
	 * 
	 * @param value The new value for this workflow instance.
	 * @throws EvnoriaException 
	 */
	public void setValue(XpcSecurity securityDetails, String value) throws EvnoriaException
	{
		// Change the value
		if (!this.value.equals(value)) {
			this.value = value;
			cntChanges++;
		}
		DatabaseContext context = null;
		Connection con = null;
		try {
			// Connect to the database
			String sql = "update wf_workflow set VALUE=? where WORKFLOW_ID=" + id;
			context = MiscInternal.getContextFromSecurity(securityDetails);
			con = context.getConnection();
			PreparedStatement s = con.prepareStatement(sql);
			s.setString(1, value);
			logger.debug("sql=" + sql);

			// As with the status, the row is rewritten and history recorded even when the value
			// did not change.
			int num = s.executeUpdate();
			if (num != 1) {
				throw new WfException("Could not update workflow value: no workflow record found with id " + id);
			}
			
			// Close the connection
			s.close();
			History.writeRecord(securityDetails, context, "workflow", "Changed value to '" + value + "'", Long.toString(id), "valueChange", value, null);
		}
		catch (SQLException e) {
			e.printStackTrace();
			throw new WfException("Could not update workflow value: " + e);
		} finally {
			if (con != null) {
				context.releaseConnection(con);
			}
		}

		// Some work has been done, so if this is a new workflow, change it to active.
		changeToActiveIfNew(securityDetails);		
	}
	
	
	/**
	 * Set the flag indicating whether this instance is active.
	 * 
	 * Values are ACTIVE_ACTIVE, ACTIVE_ABORTED, ACTIVE_COMPLETE or ACTIVE_INACTIVE.
	 * 
	 * @param value The new value for the flag.
	 * @throws EvnoriaException 
	 */
	public void setActive(XpcSecurity securityDetails, String value) throws EvnoriaException {
		
		if (!value.equals(ACTIVE_ABORTED) && !value.equals(ACTIVE_ACTIVE) && !value.equals(ACTIVE_COMPLETE) && !value.equals(ACTIVE_INACTIVE))
		{
			throw new EvnoriaException("Invalid value for workflow active flag (" + value + "'");
		}
		
		// Counted on every accepted call, even when the flag already held this value.
		cntChanges++;
		
		// Change the database
		DatabaseContext context = null;
		Connection con = null;
		try {
			String sql = "update wf_workflow set ACTIVE='"
				+ value + "' where WORKFLOW_ID="
				+ id;
			context = MiscInternal.getContextFromSecurity(securityDetails);
			con = context.getConnection();
			Statement s = con.createStatement();
			logger.debug("sql=" + sql);

			int num = s.executeUpdate(sql);
			if (num != 1) {
				throw new WfException(
						"Could not update workflow active flag: no workflow record found with id "
								+ id);
			}
			s.close();
			History.writeRecord(securityDetails, context, "workflow",
					"Changed active to '" + value + "'", Long.toString(id),
					"activeChange", value, null);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new WfException("Could not update workflow value: " + e);
		} finally {
			if (con != null) {
				context.releaseConnection(con);
			}
		}
	}
	
	/**
	 * Change the active status to 'active', if that is appropriate. 
	 * 
	 * If the current status is 'new' (i.e. no work has been done yet in this
	 * workflow for this document), then changing the status to 'active' will
	 * allow it to appear in the appropriate list.
	 * 
	 * If the current status is not 'new', then we've already done some work so
	 * don't change it.
	 * @param securityDetails 
	 * @return true if the status was changed.
	 */
	private boolean changeToActiveIfNew(XpcSecurity securityDetails) throws EvnoriaException {
		// Change the database
		DatabaseContext context = null;
		Connection con = null;
		try {
			String value = ACTIVE_ACTIVE;
			// The extra ACTIVE='N' condition turns every call after the first into a no-op. The
			// history record is therefore written only when the row actually moves from new to
			// active.
			String sql = "update wf_workflow set ACTIVE='"
					+ value
					+ "' where WORKFLOW_ID="
					+ id + " and active='" + ACTIVE_NEW +"'";
			context = MiscInternal.getContextFromSecurity(securityDetails);
			con = context.getConnection();
			Statement s = con.createStatement();

			int num = s.executeUpdate(sql);
			s.close();
			// One updated row means this call made the transition. Zero means the workflow was
			// already past 'N' or has no row.
			if(num == 1) {
				History.writeRecord(securityDetails, context, "workflow", "Changed active to '" + value + "'", Long.toString(id),"activeChange", value, null);
				return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new WfException("Could not update workflow value: " + e);
		} finally {
			if (con != null) {
				context.releaseConnection(con);
			}
		}
		return false;
	}
	
	
	
	public String getStepValue(String stepName)
	{
		// Steps with no stored value read as "", so callers never receive null.
		String val = stepValues.get(stepName);
		if (val == null) {
			val = "";
		}
		return val;
	}
	
	public void setStepValue(XpcSecurity securityDetails, String stepName, String value) throws EvnoriaException
	{	 
		// A null value is stored as "", matching what getStepValue returns for a step that was
		// never set.
		if (value == null) {
			value = "";
		}
		
		// Change the step value list
		String currentValue = stepValues.get(stepName);
		if (currentValue == null || !currentValue.equals(value)) {
			stepValues.put(stepName, value);
			cntChanges++;
		}
		
		// Change the database
		DatabaseContext context = null;
		Connection con = null;
		try {
			// Connect to the database
			String sql = "update wf_step_value set VALUE=? where WORKFLOW_ID=" + id + " and step_name=?";
			context = MiscInternal.getContextFromSecurity(securityDetails);
			con = context.getConnection();
			PreparedStatement s = con.prepareStatement(sql);
			s.setString(1, value);
			s.setString(2, stepName);

			// Update first, then insert when nothing matched. The first write for a step creates
			// its row, and later writes overwrite it.
			int num = s.executeUpdate();
			if (num == 0) {
				// No existing entry - create one (Oracle uses a sequence for the link)
				if (context.getDbType() == DatabaseContext.ORACLE_DB) {
					sql = "insert into wf_step_value (WF_STEP_VALUE_LINK,WORKFLOW_ID, STEP_NAME, VALUE) values " +
							"(WF_STEP_VALUE_SEQ.nextval," + id + ", ?, ?)";
				} else {
					sql = "insert into wf_step_value (WORKFLOW_ID, STEP_NAME, VALUE) values " +
							"(" + id + ", ?, ?)";
				}
				PreparedStatement insert = con.prepareStatement(sql);
				insert.setString(1, stepName);
				insert.setString(2, value);
				insert.executeUpdate();
				insert.close();
			}
			
			// Close the connection
			s.close();
			// A history record is written on every call, whether the step row was updated or
			// inserted.
			History.writeRecord(securityDetails, context, "workflow", "Changed step value to '" + value + "'", Long.toString(id), "stepValueChange", value, null);
		}
		catch (SQLException e) {
			e.printStackTrace();
			throw new WfException("Could not save workflow step value for " + id + ":" + stepName + " : " + e);
		} finally {
			if (con != null) {
				context.releaseConnection(con);
			}
		}


		// Some work has been done, so if this is a new workflow, change it to active.
		changeToActiveIfNew(securityDetails);		
	}
	

	/**
	 * Get the definition of this workflow.
	 * 
	 * @return The workflow definition.
	 */
	public WfDefinition getWorkflow()
	{
		return definition;
	}

	
	/**
	 * Get the main JSP page associated with this workflow instance.
	 * 
	 * @return The text.
	 * @throws EvnoriaException 
	 */
	public String getJsp() throws EvnoriaException
	{
		return definition.O_getJsp();
	}	
	
	
	public static WfInstance getWorkflow(UiModule module, HttpServletRequest req) throws WfException
	{
		// Throws when the module holds no workflow. The jspGetWorkflow variants return whatever is
		// stored, including null.
		WfInstance workflow = (WfInstance) module.getValue_internal(req, WORKFLOW_VARIABLE_NAME);
		if (workflow == null) {
			throw new WfException("Could not find workflow record in UiModule");
		}
		return workflow;
	}
	
	

	/**
	 * Get the workflow associated with these UIM data
	 * @param uimData
	 * @return
	 * @throws WfException
	 */
	public static WfInstance getWorkflow(UimData uimData) throws WfException 
	{
		WfInstance workflow = (WfInstance) uimData.getValue(WORKFLOW_VARIABLE_NAME);
		if (workflow == null) {
			throw new WfException("Could not find workflow record in UiModule");
		}
		return workflow;
	}

	
	

	/**
	 * Get the workflow associated with these UIM data
	 * @param uimDataInSession
	 * @return
	 * @throws WfException
	 */
	public static WfInstance getWorkflow(UimDataStoredInSession uimDataInSession) throws WfException 
	{
		WfInstance workflow = (WfInstance) uimDataInSession.getValue(WORKFLOW_VARIABLE_NAME);
		if (workflow == null) {
			throw new WfException("Could not find workflow record in UiModule");
		}
		return workflow;
	}
	
	
	public static WfInstance jspGetWorkflow(PageContext pageContext, String moduleName) throws UiModuleException, ServletException, IOException {		
		HttpSession session = pageContext.getSession();
		UimDataStoredInSession dataStoredInSession = UimDataStoredInSession.findUimDataStoredInSession(session, moduleName, 0);
		// There is no null check here: a module without a workflow yields null.
		return (WfInstance) dataStoredInSession.getValue(WORKFLOW_VARIABLE_NAME);	}

	public static WfInstance jspGetWorkflow(JspHelper jh) throws UiModuleException, ServletException, IOException {		
		return (WfInstance) jh.getValue(WORKFLOW_VARIABLE_NAME);	}
	
	
	public static void jspDrawControl(PageContext pageContext, JspWriter out, String moduleName, String stepName, String controlName) throws ServletException
	{
		try {
			HttpSession session = pageContext.getSession();
			UimDataStoredInSession dataStoredInSession = UimDataStoredInSession.findUimDataStoredInSession(session, moduleName, 0);
			WfInstance workflow = getWorkflow(dataStoredInSession);

			WfDefinition definition = workflow.getWorkflow();

			// Get the step
			WfStep step = definition.findStep(stepName);
			if (step == null) {
				logger.warn("Workflow.jspDrawControl: Unknown step '" + stepName + "'");
			}
			
			// Get the control
			WfControl control = step.findControl(controlName);
			if (control == null) {
				logger.warn("Workflow.jspDrawControl: Unknown control '" + stepName + "." + controlName + "'");
			}

			
			// Draw the control
			control.O_jspDrawControl(pageContext, out, workflow);
			return;
			
		} catch (EvnoriaException e) {
			// The EvnoriaException is rethrown as a ServletException carrying only its text, so JSP
			// callers deal with a single exception type.
			throw new ServletException(e.toString());
		}
	}
	
	public static void jspDrawAllControls(PageContext pageContext, JspWriter out, String moduleName, String stepName) throws ServletException
{
	try {
		HttpSession session = pageContext.getSession();
		
		UimDataStoredInSession dataStoredInSession = UimDataStoredInSession.findUimDataStoredInSession(session, moduleName, 0);
			WfInstance workflow = getWorkflow(dataStoredInSession);
		WfDefinition definition = workflow.getWorkflow();

		// Get the step
		WfStep step = definition.findStep(stepName);
		if (step == null) {
			logger.warn("Workflow.jspDrawAllControls: unknown step '" + stepName + "'");
		}
		
		// Draw all controls
		step.jspDrawAllControls(pageContext, out, workflow);
		return;
		
	} catch (EvnoriaException e) {
		throw new ServletException(e.toString());
	}
}


	/**
	 * Return true if the workflow definition is in design mode.
	 */
	public boolean isDesignMode()
	{
		return definition.isDesignMode();
	}
	
	
	
	/**
	 * Get the key of the document of the given type that is linked to the
	 * workflow passed in the UIM input.
	 * 
	 * @param uh
	 * @param documentType
	 * @return The key, "" if none is linked, or null if no workflow was passed in.
	 * @throws EvnoriaException
	 */
	public static String documentLink_getKey(UimHelper uh, String documentType) throws EvnoriaException 
	{
		String dt = uh.getInput("/*/workflow_documentType");
		String workflowId = uh.getInput("/*/workflow_workflowId");
		String name = uh.getInput("/*/workflow_Name");
		// Both the document type and the workflow id are needed. If either is missing, the module
		// was not opened from a workflow, and that is signalled by null.
		if (dt.equals("") || workflowId.equals("")) {
			// The parameters have not been set, so return null.
			return null;
		}
		if (name.equals("")) {
			// This document is linked using the primary key of the root document
			name = DEFAULT_WORKFLOW_NAME;
		}
		
		// The module's document type must equal the one the workflow passed. A mismatch is a
		// linking error and throws.
		if(!dt.equals(documentType))
		{
			throw new EvnoriaException("Incorrect workflow linking: mismatch in document type ('" + dt + "' in workflow and '" + documentType + "' in module " + uh.getUimClassName() + ")");
		}
		
		// Scan the list of linked key values for this workflow document
		// and find the one we want.
		XpcSecurity security = uh.getCredentials();
		String documentKey = getKey(security, workflowId, documentType);
		// A missing link becomes "", so null keeps its one meaning: no workflow parameters.
		if(documentKey == null)
		{
			return "";
		}
		return documentKey;
	}
	
	
	public static String documentLink_getReferenceKey(UimHelper uh, String refType) throws EvnoriaException 
	{
		String id = "";
		
		String documentType = uh.getInput("/*/workflow_refDocumentType");
		String workflowId = uh.getInput("/*/workflow_workflowId");
		String name = uh.getInput("/*/workflow_Name");
		if (documentType.equals("") || workflowId.equals("")) {
			// The parameters have not been set, so return null.
			return null;
		}
		if (name.equals("")) {
			// This document is linked using the primary key of the root document
			name = DEFAULT_WORKFLOW_NAME;
		}
		
		
		// Scan the list of linked key values for this workflow document
		// and find the one we want.
		XpcSecurity security = uh.getCredentials();
		
		// refType picks which workflow the key is read from. R is the root, P is the parent, and C
		// is a child found by parentWorkflowId. Any other non-null value uses the passed workflow
		// itself, and null gives "".
		if(refType == null)
		{
			return "";
		}
		else if(refType.equals("R"))
		{
			// A non-numeric workflow id throws NumberFormatException here, not EvnoriaException.
			id = "" + getRootWorkflowId(security, Long.parseLong(workflowId));
		}
		else if(refType.equals("P"))
		{
			id = "" + getParentWorkflowId(security, Long.parseLong(workflowId));
		}
		else if(refType.equals("C"))
		{
			Xpc xpc = uh.getXpc();
			xpc.start("phinza.D.wfWorkflow", "select");
			xpc.attrib("parentWorkflowId", workflowId);
			XData output = xpc.run(uh, "select;notFound", null);
			if(!output.getRootType().equals("notFound"))
			{
				id = output.getText("/*/*/workflowId");
			}
		}

		
		// When the chosen relation yields nothing, the passed workflow is used instead.
		if(id.equals(""))
		{
			id = workflowId;
		}
		
		String documentKey = getKey(security, id, documentType);
		if(documentKey == null)
		{
			return "";
		}
		return documentKey;
	}
	
	
	public static String documentLink_getReferenceKey(UimHelper uh, String refType, String documentType) throws EvnoriaException 
	{
		String id = "";
		
		// A null documentType falls back to the reference type passed in the input.
		if(documentType == null)
		{
			documentType = uh.getInput("/*/workflow_refDocumentType");	
		}
		String workflowId = uh.getInput("/*/workflow_workflowId");
		String name = uh.getInput("/*/workflow_Name");
		if (documentType.equals("") || workflowId.equals("")) {
			// The parameters have not been set, so return null.
			return null;
		}
		if (name.equals("")) {
			// This document is linked using the primary key of the root document
			name = DEFAULT_WORKFLOW_NAME;
		}
		
		
		// Scan the list of linked key values for this workflow document
		// and find the one we want.
		XpcSecurity security = uh.getCredentials();
		
		if(refType == null)
		{
			return "";
		}
		else if(refType.equals("R"))
		{
			id = "" + getRootWorkflowId(security, Long.parseLong(workflowId));
		}
		else if(refType.equals("P"))
		{
			id = "" + getParentWorkflowId(security, Long.parseLong(workflowId));
		}
		else if(refType.equals("C"))
		{
			Xpc xpc = uh.getXpc();
			xpc.start("phinza.D.wfWorkflow", "select");
			xpc.attrib("parentWorkflowId", workflowId);
			XData output = xpc.run(uh, "select;notFound", null);
			if(!output.getRootType().equals("notFound"))
			{
				id = output.getText("/*/*/workflowId");
			}
		}

		
		if(id.equals(""))
		{
			id = workflowId;
		}
		
		String documentKey = "";
		// RM ignores the id chosen above and gathers every key of this document type linked to the
		// root workflow. A ';' goes between keys but not after the last one, judged by the total
		// node count.
		if(refType.equals("RM"))
		{
			// Join the keys of all documents of this type linked to the root workflow
			id = "" + getRootWorkflowId(security, Long.parseLong(workflowId));
			Xpc xpc = uh.getXpc();
			xpc.start("phinza.D.wfDocument", "select");
			xpc.attrib("workflowId", id);
			xpc.attrib("documentType", documentType);
			XData output = xpc.run(uh, "select;notFound", null);
			XNodes record = output.getNodes("/*/wfDocument");
			int numRec = record.getNumNodes();
			int i=0;
			record.first();
			while(record.next())
			{
				documentKey += record.getText("documentKey");
				i++;
				if(i < numRec)
				{
					documentKey += ";";
				}
			}
		}
		else
		{	
			documentKey = getKey(security, id, documentType);
			if(documentKey == null)
			{
				return "";
			}
		}

		return documentKey;
	}
	
	
	public static Vector<String> multipleDocumentLink_getReferenceKey(UimHelper uh, String refType) throws EvnoriaException 
	{
		Vector<String> vecKeys = new Vector<String>();
		String id = "";
		
		String documentType = uh.getInput("/*/workflow_refDocumentType");
		String workflowId = uh.getInput("/*/workflow_workflowId");
		String name = uh.getInput("/*/workflow_Name");
		if (documentType.equals("") || workflowId.equals("")) {
			// The parameters have not been set, so return null.
			return null;
		}
		if (name.equals("")) {
			// This document is linked using the primary key of the root document
			name = DEFAULT_WORKFLOW_NAME;
		}
		
		
		// Scan the list of linked key values for this workflow document
		// and find the ones we want.
		XpcSecurity security = uh.getCredentials();
		
		// A null refType gives an empty vector. null is returned only when the workflow parameters
		// are missing.
		if(refType == null)
		{
			return vecKeys;
		}
		else if(refType.equals("R"))
		{
			id = "" + getRootWorkflowId(security, Long.parseLong(workflowId));
		}
		else if(refType.equals("P"))
		{
			id = "" + getParentWorkflowId(security, Long.parseLong(workflowId));
		}
		else if(refType.equals("C"))
		{
			String xml = "<xpc>\n" + 
			"  <phinza.D.wfWorkflow method=\"select\">\n" + 
			"    <parentWorkflowId>" + XData.xmlFmt(workflowId) + "</parentWorkflowId>\n" + 
			"  </phinza.D.wfWorkflow>\n" + 
			"</xpc>\n";
			XData output = uh.xpc(new XData(xml), "select;notFound", null);
			
			if(!output.getRootType().equals("notFound"))
			{
				id = output.getText("/*/*/workflowId");
			}
		}

		
		if(id.equals(""))
		{
			id = workflowId;
		}
		
		// Returns every matching key in query order, or an empty vector when none are linked.
		vecKeys = getKeys(security, id, documentType);
		return vecKeys;
	}
	
	
	public static String documentLink_getWorkflowId(UimHelper uh) throws EvnoriaException 
	{
		String workflowId = uh.getInput("/*/workflow_workflowId");
		if (workflowId == null || workflowId.equals("")) {
			// The parameters have not been set, so return null.
			return null;
		}
		return workflowId;
	}
	
	
	public static String documentLink_getDocumentType(UimHelper uh) throws EvnoriaException 
	{
		String documentType = uh.getInput("/*/workflow_documentType");
		if (documentType == null || documentType.equals("")) {
			// The parameters have not been set, so return null.
			return null;
		}
		return documentType;
	}
	
	
	public static String documentLink_getRefDocumentType(UimHelper uh) throws EvnoriaException 
	{
		String refDocType = uh.getInput("/*/workflow_refDocumentType");
		if (refDocType == null || refDocType.equals("")) {
			// The parameters have not been set, so return null.
			return null;
		}
		return refDocType;
	}
	
	
	public static String documentLink_getName(UimHelper uh) throws EvnoriaException 
	{
		String name = uh.getInput("/*/workflow_Name");
		if (name == null || name.equals("")) {
			// The parameters have not been set, so return null.
			return null;
		}
		return name;
	}
	
	
	
	
	
	public static String getLinkedWorkflowId(HttpServletRequest req, HttpServletResponse res, ServletUiModule module, String documentType, String documentKey) throws EvnoriaException, IOException, ServletException 
	{
		String xml = "<xpc>\n" + 
			"  <phinza.D.wfDocument method=\"select\">\n" + 
			"    <documentType>" + XData.xmlFmt(documentType) + "</documentType>\n" + 
			"    <documentKey>" + XData.xmlFmt(documentKey) + "</documentKey>\n" + 
			"  </phinza.D.wfDocument>\n" + 
			"</xpc>\n";
		
		XData output = module.xpc(req, res, new XData(xml), "select;notfound", null);

		
		// Root type "select" means at least one link row exists, and the first row's workflowId is
		// used.
		if (output.getRootType().equals("select")) {
			String workflowId = output.getText("/*/*/workflowId");
			
			// A link row with an empty workflowId is treated as a data error, not as "no
			// workflow".
			if (workflowId.equals("")) {
				throw new EvnoriaException("Workflow link with null workflowId: " + documentType + ":" + documentKey);
			}
			
			return workflowId;
		}
		return null;
	}
	
	
	
	public static String getLinkedWorkflowId(HttpServletRequest req, HttpServletResponse res, ServletUiModule module, String documentType, String documentKey, String workflowType) throws EvnoriaException, IOException, ServletException 
	{
		String xml = "<xpc>\n" + 
			"  <phinza.D.wfDocument method=\"select\">\n" + 
			"    <documentType>" + XData.xmlFmt(documentType) + "</documentType>\n" + 
			"    <documentKey>" + XData.xmlFmt(documentKey) + "</documentKey>\n" + 
			"  </phinza.D.wfDocument>\n" + 
			"</xpc>\n";
		
		XData output = module.xpc(req, res, new XData(xml), "select;notfound", null);

		
		// Due to the multiple documents complication, it might be more than one document in the result. 
		XNodes record = output.getNodes("/*/wfDocument");
		
		// One document may be linked to several workflows. Each one is loaded in turn, and the
		// first whose type equals workflowType is returned. null means no link exists or no type
		// matched.
		while(record.next())
		{
			String workflowId = record.getText("workflowId");
			
			String name = "phinza.D.wfWorkflow";
			xml ="<xpc>\n" +
			"  <" + name + " method=\"select\">\n" +
			"    <workflowId>" + XData.xmlFmt(workflowId) + "</workflowId>" +
			"  </" + name + ">\n" +
			"</xpc>";
			
			XData wfData = module.xpc(req, res, new XData(xml), "select;notfound", null);
			String type = wfData.getText("/*/*/type");
			if(type.equals(workflowType))
			{
				return workflowId;
			}
		}
		
		return null;
	}
	
	
	
	
	
	public static UimResult jumpToLinkedWorkflow(UimHelper uh, String documentType, String documentKey) throws EvnoriaException, IOException, ServletException {
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		ServletUiModule module = (ServletUiModule) uh.getUim();
		String workflowId = getLinkedWorkflowId(req, res, module, documentType, documentKey);

		// With no linked workflow the user is sent back rather than forward to an empty workflow
		// tab.
		if (workflowId == null) {
			// No value set for the workflow, so return back. 
			return uh.jumpBack();
		}
			

		// There is an existing workflow, so jump to the UIM that implements it, passing in
		// the key of the workflow record.
		XData input = new XData("  <inputData>" +
				"  <workflowId>" + XData.xmlFmt(workflowId) + "</workflowId>" +
				"  </inputData>");
		// WorkflowTabUIM receives only the workflow id.
		return uh.jumpForwardToModule(req, res, uh, WorkflowTabUIM.class.getName(), input, null);
	}
	
	public static UimResult jumpToLinkedWorkflow(UimHelper uh, String documentType, String documentKey, XData inputBack) throws EvnoriaException, IOException, ServletException {
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		ServletUiModule module = (ServletUiModule) uh.getUim();
		String workflowId = getLinkedWorkflowId(req, res, module, documentType, documentKey);

		if (workflowId == null) {
			// No value set for the workflow, so return back. 
			return module.jumpBack(req, res);
		}
			

		// There is an existing workflow, so jump to the UIM that implements it, passing in
		// the key of the workflow record.
		XData input = new XData("  <inputData>" +
				"  <workflowId>" + XData.xmlFmt(workflowId) + "</workflowId>" +
				"  </inputData>");
		// inputBack is handed on so the target module can return with that input.
		return module.jumpForwardToModule(req, res, uh, WorkflowTabUIM.class.getName(), input, inputBack);
	}
	
	
	
	
	
	
	public static UimResult documentLink_jumpToDocument(UimHelper uh, long workflowId, String documentType, XData inputData, String menuOption, String uim) throws EvnoriaException, IOException, ServletException {
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		ServletUiModule module = (ServletUiModule) uh.getUim();
		String name = "key";
		
		XData workflowParams = new XData("  <inputData>\n" +
			"  <workflow_workflowId>" + XData.xmlFmt(workflowId) + "</workflow_workflowId>\n" +
			"  <workflow_documentType>" + XData.xmlFmt(documentType) + "</workflow_documentType>\n" +
			"  <workflow_Name>" + XData.xmlFmt(name) + "</workflow_Name>\n" +
			"  </inputData>\n");
	
		if (inputData != null) {
			// The workflow parameters are inserted at position 0 under /inputData, ahead of the
			// caller's own fields.
			inputData.insert("/inputData", 0, workflowParams, "/inputData/*");
		} else {
			inputData = workflowParams;
		}
		
		// Jump to that menu option (or UIM)
		if (menuOption != null && !menuOption.equals("")) {
			return module.jumpForwardToMenuOption(req, res, uh, menuOption, inputData, null);
		} else if (uim != null && !uim.equals("")) {
			return module.jumpForwardToModule(req, res, uh, uim, inputData, null);
		} else {
			throw new EvnoriaException("Method documentLink_jumpToDocument must supply either menuOption or uim");
		}
	}
	
	
	
	public static UimResult documentLink_jumpToDocument(UimHelper uh, long workflowId, String refDocumentType, String documentType, XData inputData, String menuOption, String uim) throws EvnoriaException, IOException, ServletException {
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		ServletUiModule module = (ServletUiModule) uh.getUim();
		String name = "key";
		
 		XData workflowParams = new XData("  <inputData>\n" +
			"  <workflow_workflowId>" + XData.xmlFmt(workflowId) + "</workflow_workflowId>\n" +
			"  <workflow_refDocumentType>" + XData.xmlFmt(refDocumentType) + "</workflow_refDocumentType>\n" +
			"  <workflow_documentType>" + XData.xmlFmt(documentType) + "</workflow_documentType>\n" +
			"  <workflow_Name>" + XData.xmlFmt(name) + "</workflow_Name>\n" +
			"  </inputData>\n");
	
		if (inputData != null) {
			inputData.insert("/inputData", 0, workflowParams, "/inputData/*");
		} else {
			inputData = workflowParams;
		}
		
		// Jump to that menu option (or UIM)
		if (menuOption != null && !menuOption.equals("")) {
			return module.jumpForwardToMenuOption(req, res, uh, menuOption, inputData, null);
		} else if (uim != null && !uim.equals("")) {
			return module.jumpForwardToModule(req, res, uh, uim, inputData, null);
		} else {
			throw new EvnoriaException("Method documentLink_jumpToDocument must supply either menuOption or uim");
		}
	}
	
	
	
	public static long getRootWorkflowId(XpcSecurity security, long workflowId) throws EvnoriaException  
	{
		DatabaseContext context = null;
		Connection con = null;
		try {
			// Connect to the database
			context = MiscInternal.getContextFromSecurity(security);
			con = context.getConnection();
			
			// Follow the parent links until we reach a workflow without a parent
			boolean firstTime = true;
			// Climbs PARENT_WORKFLOW_ID one row at a time. A NULL or 0 parent marks the root,
			// matching the "0" written for workflows created without a parent. Example: 12 -> 11
			// -> 10 (parent 0) returns 10.
			while (true){
				String sql = "select PARENT_WORKFLOW_ID from wf_workflow where WORKFLOW_ID=" + workflowId;
				Statement s = con.createStatement();
				logger.debug("sql=" + sql);
				ResultSet rs = s.executeQuery(sql);
				if (!rs.next()) {
					// A failure on the first lookup means the given id is unknown. A later failure
					// means some parent link points at a missing row.
					if (firstTime) {
						throw new EvnoriaException("Unknown workflow (" + workflowId + ")");
					} else {
						throw new EvnoriaException("Workflow has unknown parent workflow (" + workflowId + ")");
					}
				}
				long parent = rs.getLong(1);
				boolean isNull = rs.wasNull();
				s.close();
				if (isNull || parent == 0) {
					return workflowId;
				}
				workflowId = parent;
				firstTime = false;
			}
			
		}
		catch (SQLException e) {
			e.printStackTrace();
			throw new WfException("Could not update workflow value: " + e);
		} finally {
			if (con != null) {
				context.releaseConnection(con);
			}
		}
	}
	
	
	public static long getParentWorkflowId(XpcSecurity security, long workflowId) throws EvnoriaException 
	{
		DatabaseContext context = null;
		Connection con = null;
		try {
			// Connect to the database
			context = MiscInternal.getContextFromSecurity(security);
			con = context.getConnection();
			
			String sql = "select PARENT_WORKFLOW_ID from wf_workflow where WORKFLOW_ID=" + workflowId;
			Statement s = con.createStatement();
			logger.debug("sql=" + sql);
			ResultSet rs = s.executeQuery(sql);
			// An unknown workflow gives 0, the same value used for "no parent".
			if (!rs.next()) {
				return 0;
			}
			long parent = rs.getLong(1);
			boolean isNull = rs.wasNull();
			s.close();
			if (isNull) {
				return workflowId;
			}
			return parent;
		}
		catch (SQLException e) {
			e.printStackTrace();
			throw new WfException("Could not update workflow value: " + e);
		} finally {
			if (con != null) {
				context.releaseConnection(con);
			}
		}
	}
	
	
	public static String getWorkflowType(XpcSecurity security, long workflowId) throws EvnoriaException 
	{
		DatabaseContext context = null;
		Connection con = null;
		try {
			// Connect to the database
			context = MiscInternal.getContextFromSecurity(security);
			con = context.getConnection();
			
			String sql = "select TYPE from wf_workflow where WORKFLOW_ID=" + workflowId;
			Statement s = con.createStatement();
			logger.debug("sql=" + sql);
			ResultSet rs = s.executeQuery(sql);
			if (!rs.next()) {
				return null;
			}
			String type = rs.getString(1);
			boolean isNull = rs.wasNull();
			s.close();
			if (isNull) {
				return null;
			}
			return type;
		}
		catch (SQLException e) {
			e.printStackTrace();
			throw new WfException("Could not update workflow value: " + e);
		} finally {
			if (con != null) {
				context.releaseConnection(con);
			}
		}
	}
	
	
	
	public static String getKey(XpcSecurity security, String workflowId, String documentType) throws EvnoriaException
	{
		long id;
		try {
			// A non-numeric id is reported as a EvnoriaException naming the bad value.
			id = Long.parseLong(workflowId);
			return getKey(security, id, documentType);
		} catch (NumberFormatException e) {
			throw new EvnoriaException("Invalid value for workflowId (" + workflowId + ")");
		}
	}
	
	
	public static Vector<String> getKeys(XpcSecurity security, String workflowId, String documentType) throws EvnoriaException
	{
		long id;
		try {
			id = Long.parseLong(workflowId);
			return getKeys(security, id, documentType);
		} catch (NumberFormatException e) {
			throw new EvnoriaException("Invalid value for workflowId (" + workflowId + ")");
		}
	}
	
	public static Vector<String> getKeys(XpcSecurity security, long workflowId, String documentType) throws EvnoriaException 
	{
		Vector<String> vecKeys = new Vector<String>();
		// Look for the documents of this type linked to the workflow
		DatabaseContext context = null;
		Connection con = null;
		try {
			// Connect to the database
			context = MiscInternal.getContextFromSecurity(security);
			con = context.getConnection();
			
			String sql = "select DOCUMENT_KEY from wf_document where WORKFLOW_ID=" + workflowId + " and DOCUMENT_TYPE=?";
			PreparedStatement s = con.prepareStatement(sql);
			s.setString(1, documentType);
			ResultSet rs = s.executeQuery();
			while(rs.next())
			{
				String documentKey = rs.getString(1);
				vecKeys.add(documentKey);
			}
			rs.close();
			s.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
			throw new EvnoriaException("Could not update workflow value: " + e);
		} finally {
			if (con != null) {
				context.releaseConnection(con);
			}
		}
		
		return vecKeys;
	}
	
	
	public static String getKey(XpcSecurity security, long workflowId, String documentType) throws EvnoriaException 
	{
		// Look for a document of this type linked to the workflow
		DatabaseContext context = null;
		Connection con = null;
		try {
			// Connect to the database
			context = MiscInternal.getContextFromSecurity(security);
			con = context.getConnection();
			
			String sql = "select DOCUMENT_KEY from wf_document where WORKFLOW_ID=" + workflowId + " and DOCUMENT_TYPE=?";
			PreparedStatement s = con.prepareStatement(sql);
			s.setString(1, documentType);
			ResultSet rs = s.executeQuery();
			// When several documents of this type are linked, only the first row the query returns
			// is used.
			if (!rs.next()) {
				// Not found
				return null;
			}
			String documentKey = rs.getString(1);
			boolean isNull = rs.wasNull();
			s.close();
			if (isNull) {
				return null;
			}
			if (documentKey == null) {
				return null;
			}
			return documentKey;
		}
		catch (SQLException e) {
			e.printStackTrace();
			throw new EvnoriaException("Could not update workflow value: " + e);
		} finally {
			if (con != null) {
				context.releaseConnection(con);
			}
		}
	}
	
	
	
	public static boolean documentLink_createLinkIfRequired(UimHelper uh, String documentType, String key, String description) throws EvnoriaException 
	{
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		ServletUiModule module = (ServletUiModule) uh.getUim();
		
		String dt = uh.getInput("/*/workflow_documentType");
		String workflowId = uh.getInput("/*/workflow_workflowId");
		String name = uh.getInput("/*/workflow_Name");
		// Returns false without writing anything unless both workflow parameters were passed in.
		if (dt.equals("") || workflowId.equals("")) {
			// The parameters have not been set, so return false.
			return false;
		}

		if(!dt.equals(documentType))
		{
			throw new EvnoriaException("Incorrect workflow linking: mismatch in document type ('" + dt + "' in workflow and '" + documentType + "' in module " + uh.getUimClassName() + ")");
		}		
		
		if (name.equals("")) {
			// This document is linked using the primary key of the root document
			name = DEFAULT_WORKFLOW_NAME;
		}
		
		// Check if the link already exists.
		String xml = "<xpc>\n" + 
			"  <phinza.D.wfDocument method=\"select\">\n" + 
			"    <workflowId>" + XData.xmlFmt(workflowId) + "</workflowId>\n" + 
			"    <documentType>" + XData.xmlFmt(documentType) + "</documentType>\n" + 
			"    <name>" + XData.xmlFmt(name) + "</name>\n" + 
			"    <documentKey>" + XData.xmlFmt(key) + "</documentKey>\n" + 
			"  </phinza.D.wfDocument>\n" + 
			"</xpc>\n";
		
		XData output = module.xpc(req, res, new XData(xml), "select;notfound", null);

		
		// A link with the same workflow, type, name and key already exists, so nothing is written.
		if (output.getRootType().equals("select")) {
			// The link already exists
			return false;
		}
		
		
		XpcSecurity security = uh.getCredentials();
		// createdBy takes the coEmployeeLink held in the user's credentials.
		String userLink = security.getString("coEmployeeLink");
		
		
		// The link does not already exist
		xml = "<xpc>\n" + 
		"  <phinza.D.wfDocument method=\"insert\">\n" + 
		"    <workflowId>" + XData.xmlFmt(workflowId) + "</workflowId>\n" + 
		"    <documentType>" + XData.xmlFmt(documentType) + "</documentType>\n" +
		"    <name>" + XData.xmlFmt(name) + "</name>\n" + 
		"    <documentKey>" + XData.xmlFmt(key) + "</documentKey>\n" + 
		"    <createdBy>" + XData.xmlFmt(userLink) + "</createdBy>\n" + 
		"  </phinza.D.wfDocument>\n" + 
		"</xpc>\n";
		output = module.xpc(req, res, new XData(xml), "done", null);
		
		// A null or empty description falls back to the document key.
		if(description == null)
		{
			description = key; 
		}
		if(description.equals(""))
		{
			description = key; 
		}
		
		// Write the best we can devise as a description
		xml = "<xpc>\n" + 
			"  <phinza.D.wfWorkflow method=\"update\">\n" + 
			"    <workflowId>" + XData.xmlFmt(workflowId) + "</workflowId>\n" +
			"    <description>" + XData.xmlFmt(description) + "</description>\n" +
			"  </phinza.D.wfWorkflow>\n" + 
			"</xpc>\n";
		// The workflow description is overwritten every time a new link is created through this
		// method.
		output = module.xpc(req, res, new XData(xml), "done", null);
		return true;
	}
	
	
	
	public static boolean documentLink_createLinkIfRequired(HttpServletRequest req, HttpServletResponse res, String workflowId, String documentType, String key, ServletUiModule module) throws EvnoriaException 
	{
		if (workflowId == null || workflowId.equals("")) {
			// The parameters have not been set, so return false.
			return false;
		}
		
		// Check if the link already exists.
		String xml = "<xpc>\n" + 
			"  <phinza.D.wfDocument method=\"select\">\n" + 
			"    <workflowId>" + XData.xmlFmt(workflowId) + "</workflowId>\n" + 
			"    <documentType>" + XData.xmlFmt(documentType) + "</documentType>\n" + 
			"    <documentKey>" + XData.xmlFmt(key) + "</documentKey>\n" + 
			"  </phinza.D.wfDocument>\n" + 
			"</xpc>\n";
		
		// This version matches on workflow, type and key only, and never updates the workflow
		// description.
		XData output = module.xpc(req, res, new XData(xml), "select;notfound", null);

		
		if (output.getRootType().equals("select")) {
			// The link already exists
			return false;
		}
		
		
		// Credentials come from the session under "phinza", not from a UimHelper.
		XpcSecurity security = XpcSecurity.getSecurityFromSession(req,res,"phinza");
		String userLink = security.getString("coEmployeeLink");
		
		
		// The link does not already exist
		xml = "<xpc>\n" + 
		"  <phinza.D.wfDocument method=\"insert\">\n" + 
		"    <workflowId>" + XData.xmlFmt(workflowId) + "</workflowId>\n" + 
		"    <documentType>" + XData.xmlFmt(documentType) + "</documentType>\n" + 
		"    <documentKey>" + XData.xmlFmt(key) + "</documentKey>\n" + 
		"    <createdBy>" + XData.xmlFmt(userLink) + "</createdBy>\n" + 
		"  </phinza.D.wfDocument>\n" + 
		"</xpc>\n";
		output = module.xpc(req, res, new XData(xml), "done", null);
		
		return true;
	}
	
	
	public static boolean documentLink_jumpedToThisModuleFromWorkflow(UimHelper uh) throws XDataNotFoundException, XDataException  {
		
		String dt = uh.getInput("/*/workflow_documentType");
		String workflowId = uh.getInput("/*/workflow_workflowId");
		// Only both parameters empty counts as "not opened from a workflow". Either one alone
		// counts as a jump, unlike the other helpers, which need both.
		if (dt.equals("") && workflowId.equals("")) {
			// The parameters have not been set, so return false.
			// i.e. it was not jumped to after appending the workflow id
			return false;
		}
		return true;
	}
	
	
	
	
	
	// This method is used to attach major document into workflow
	public static boolean documentLink_createNewWorkflow_OWNER_USERCODE(UimHelper uh, String workflowType, String initialValue, String initialStatus, String documentType, String name, String key, String ownerUserCode, String description) throws ServletException, IOException, EvnoriaException {
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		ServletUiModule module = (ServletUiModule) uh.getUim();
		
		// OK to create a new workflow.
		XpcSecurity security = uh.getCredentials();
		// A null owner defaults to the current user name.
		if (ownerUserCode == null) {
			ownerUserCode = security.getUserName();
		}

		
		// Add the workflow
		String workflowId = addWorkflowToDatabase_USERCODE_OWNER(security, workflowType, initialStatus,initialValue, null, null, ownerUserCode, description);
		
		
		// Add a pointer to the workflow
		String userName = security.getUserName();
		// createdBy here is the user name, not the coEmployeeLink used by
		// documentLink_createLinkIfRequired.
		String xml = "<xpc>\n" + 
			"  <phinza.D.wfDocument method=\"insert\">\n" + 
			"    <workflowId>" + XData.xmlFmt(workflowId) + "</workflowId>\n" + 
			"    <documentType>" + XData.xmlFmt(documentType) + "</documentType>\n" + 
			"    <name>" + XData.xmlFmt(name) + "</name>\n" + 
			"    <documentKey>" + XData.xmlFmt(key) + "</documentKey>\n" + 
			"    <createdBy>" + XData.xmlFmt(userName) + "</createdBy>\n" + 
			"  </phinza.D.wfDocument>\n" + 
			"</xpc>\n";
		
		module.xpc(req, res, new XData(xml), "done", null);
		return true;
	}
	
	
	public static boolean documentLink_createWorkflowIfRequired_OWNER_USERCODE(UimHelper uh, String workflowType, String initialValue, String initialStatus, String documentType, String name, String key, String ownerUserCode, String description) throws ServletException, IOException, EvnoriaException {
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		ServletUiModule module = (ServletUiModule) uh.getUim();
		
		// When the module was opened from a workflow, that workflow is reused and none is created.
		if (documentLink_jumpedToThisModuleFromWorkflow(uh)) {
			// There is a passed value
			return false;
		}

		
		// OK to create a new workflow.
		XpcSecurity security = uh.getCredentials();
		if (ownerUserCode == null) {
			ownerUserCode = security.getUserName();
		}

		
		// Add the workflow
		String workflowId = addWorkflowToDatabase_USERCODE_OWNER(security, workflowType, initialStatus,initialValue, null, null, ownerUserCode, description);
		
		
		// Add a pointer to the workflow
		String userName = security.getUserName();
		String xml = "<xpc>\n" + 
			"  <phinza.D.wfDocument method=\"insert\">\n" + 
			"    <workflowId>" + XData.xmlFmt(workflowId) + "</workflowId>\n" + 
			"    <documentType>" + XData.xmlFmt(documentType) + "</documentType>\n" + 
			"    <name>" + XData.xmlFmt(name) + "</name>\n" + 
			"    <documentKey>" + XData.xmlFmt(key) + "</documentKey>\n" + 
			"    <createdBy>" + XData.xmlFmt(userName) + "</createdBy>\n" + 
			"  </phinza.D.wfDocument>\n" + 
			"</xpc>\n";
		
		module.xpc(req, res, new XData(xml), "done", null);
		return true;
	}
	
	
	public static void documentLink_setAssignee(
			XpcSecurity security,
			ServletUiModule module,
			String documentType, 
			String documentKey, 
			String role,
			String assigneeType,
			String assigneeKey,
			String editMode,
			String modeForOtherRoles,
			String priority)
	throws EvnoriaException, IOException, ServletException
	{

		// Find the workflow associated with this documentKey
		String xml = "<xpc>\n" + 
		"  <phinza.D.wfDocument method=\"select\">\n" + 
		"    <documentType>" + XData.xmlFmt(documentType) + "</documentType>\n" + 
		"    <documentKey>" + XData.xmlFmt(documentKey) + "</documentKey>\n" + 
		"  </phinza.D.wfDocument>\n" + 
		"</xpc>\n";
		Xpc xpc = new Xpc(security);
		XData output = xpc.op(new XData(xml), "select;notfound");

		
		// The first link row decides the workflow. A document with no link throws instead of
		// returning quietly.
		if (output.getRootType().equals("select")) {
			String workflowId = output.getText("/*/*/workflowId");
			
			if (workflowId.equals("")) {
				throw new EvnoriaException("Workflow link with null workflowId: " + documentType + ":" + documentKey);
			}
			
			assign(security, workflowId, role, assigneeType, assigneeKey, editMode, modeForOtherRoles, priority);
			return;
		}
		
		throw new EvnoriaException("Could not update workflow.assignedTo: no workflow linked to document " + documentType + "." + documentKey);
	}
	
	
	/**
	 * Assign workflow to the assignee
	 * 
	 * @param security
	 * @param workflowId :   workflow_id to be assigned
	 * @param role :   to specify the assignee role.
	 * @param assigneeType :   to specify the assignee type. Possible values are norbelio.workflow.WfInstance.ASSIGNEE_TYPE_USER etc described above.
	 * @param assigneeKey :   to specify assignee key.
	 * @param editMode :    Optional mode. If omitted, the existing value is not modified.
	 * @param modeForOtherRoles :   Optional mode.
	 * @param priority :   Optional priority. If missing or set to '', the existing property will be used.
	 * @throws EvnoriaException
	 * @throws IOException
	 * @throws ServletException
	 */
	public static void assign(
			XpcSecurity security,
			String workflowId,
			String role,
			String assigneeType,
			String assigneeKey,
			String editMode,
			String modeForOtherRoles,
			String priority
			)
	throws EvnoriaException, IOException, ServletException
	{
		// Validate the parameters
		if (editMode != null) {
			// Upper-casing and trimming happen before validation, so " a" is accepted as "A".
			editMode = editMode.toUpperCase().trim();
			if (!validEditMode(editMode)) {
				throw new WfException("WfInstance.assign: 'editMode' parameter has invalid value (" + editMode + ")");
			}
		}
		if (modeForOtherRoles != null) {
			modeForOtherRoles = modeForOtherRoles.toUpperCase().trim();
			if (!validEditMode(modeForOtherRoles)) {
				throw new WfException("WfInstance.assign: 'modeForOtherRoles' parameter has invalid value (" + modeForOtherRoles + ")");
			}
		}
		
		// Convert short assignee names to assignee types
		if(assigneeType != null && !assigneeType.equals(""))
		{
			if (assigneeType.equals(ASSIGNEE_USER)) {
				assigneeType = ASSIGNEE_TYPE_USER;
			} else if (assigneeType.equals(ASSIGNEE_GROUP)) {
				assigneeType = ASSIGNEE_TYPE_GROUP;
			} else if (assigneeType.equals(ASSIGNEE_QUEUE)) {
				assigneeType = ASSIGNEE_TYPE_QUEUE;
			} else if (assigneeType.equals(ASSIGNEE_EMPLOYEE)){
				assigneeType = ASSIGNEE_TYPE_EMPLOYEE;
			}else if (assigneeType.equals(ASSIGNEE_ASSIGN_GROUP)){
				assigneeType = ASSIGNEE_TYPE_ASSIGN_GROUP;
			}
		}
		else
		{
			assigneeType = null;
		}
		
		// Create the XML
		String xml = "<xpc>\n" + 
			"  <norbelio.V.assignWorkflowRole method=\"select\">\n" + 
			"\t<workflowId>" + XData.xmlFmt(workflowId) + "</workflowId>\n" + 
			"\t<role>" + XData.xmlFmt(role) + "</role>\n";
		// Null and empty are treated alike for every optional field: the element is left out of
		// the request.
		if (assigneeType != null && !assigneeType.equals("")) {
			xml += "\t<assigneeType>" + XData.xmlFmt(assigneeType) + "</assigneeType>\n";
		}
		if (assigneeKey != null && !assigneeKey.equals("")) {
			xml += "\t<assigneeKey>" + XData.xmlFmt(assigneeKey) + "</assigneeKey>\n";
		}
		if (editMode != null && !editMode.equals("")) {
			xml += "\t<editMode>" + XData.xmlFmt(editMode) + "</editMode>\n";
		}
		if (modeForOtherRoles != null && !modeForOtherRoles.equals("")) {
			xml += "\t<modeForOtherRoles>" + XData.xmlFmt(modeForOtherRoles) + "</modeForOtherRoles>\n";
		}
		if (priority != null && !priority.equals("")) {
			xml += "\t<priority>" + XData.xmlFmt(priority) + "</priority>\n";
		}		
		xml += "  </norbelio.V.assignWorkflowRole>\n" +
			"</xpc>\n";

		
		// Do it
		Xpc xpc = new Xpc(security);		
		// The operation is expected to return "done".
		xpc.op(new XData(xml), "done");		
	}
	
	
	/**
	 * Assign workflow to the assignee
	 * 
	 * @param security
	 * @param role :   to specify the assignee role.
	 * @param assigneeType :   to specify the assignee type. Possible values are norbelio.workflow.WfInstance.ASSIGNEE_TYPE_USER etc described above.
	 * @param assigneeKey :   to specify assignee key.
	 * @param editMode :    Optional mode. If omitted, the existing value is not modified.
	 * @param modeForOtherRoles :   Optional mode.
	 * @param priority :   Optional priority. If missing or set to '', the existing property will be used.
	 * @throws EvnoriaException
	 * @throws IOException
	 * @throws ServletException
	 */
	public void assign(
			XpcSecurity security,
			String role,
			String assigneeType,
			String assigneeKey,
			String editMode,
			String modeForOtherRoles,
			String priority)
	throws EvnoriaException, IOException, ServletException
	{		
		assign(security, "" + getId(), role, assigneeType, assigneeKey, editMode, modeForOtherRoles, priority);
	}
	
	public static String addWorkflowToDatabase_USERCODE_OWNER(XpcSecurity security, 
			String workflowType, String initialStatus, String initialValue, 
			String parentWorkflowId, String parentWorkflowStep, 
			String ownerUserCode, String description) throws ServletException, IOException, EvnoriaException {
		
		// Empty status and value are stored as "-" rather than left blank.
		if (initialStatus == null || initialStatus.equals("")) initialStatus = "-";
		if (initialValue == null || initialValue.equals("")) initialValue = "-";
		
		// If no parent link is specified, use 0
		if (parentWorkflowId == null || parentWorkflowId.equals("")) {
			// "0" means "no parent", which getRootWorkflowId treats as the root.
			parentWorkflowId = "0";
		}
		if (parentWorkflowStep == null || parentWorkflowStep.equals("")) {
			parentWorkflowStep = "";
		}
		
		// Get the next workflow id
		String workflowIdStr = Sequence.nextNumber(security, "wfWorkflow");
		
		
    	// Insert the database record.
		Xpc xpc = new Xpc(security);
		String xml = "<xpc>\n" + 
			"  <phinza.D.wfWorkflow method=\"insert\">\n" +  
			"    <workflowId>" + XData.xmlFmt(workflowIdStr) + "</workflowId>\n" + 
			"    <type>" + XData.xmlFmt(workflowType) + "</type>\n" + 
			"    <value>" + XData.xmlFmt(initialValue) + "</value>\n" + 
			"    <status>" + XData.xmlFmt(initialStatus) + "</status>\n" + 
			"    <active>" + XData.xmlFmt("N") + "</active>\n" + 
			"    <description>" + XData.xmlFmt(description) + "</description>\n" +
			"    <parentWorkflowId>" + XData.xmlFmt(parentWorkflowId) + "</parentWorkflowId>\n" + 
			"    <parentWorkflowStep>" + XData.xmlFmt(parentWorkflowStep) + "</parentWorkflowStep>\n" + 
			"  </phinza.D.wfWorkflow>\n" + 
			"</xpc>\n";
		// New rows start with ACTIVE='N'. changeToActiveIfNew moves them to 'A' on the first
		// change, and deleteWorkflowFromDatabase may remove them outright while the whole tree is
		// still 'N'.
		xpc.op(new XData(xml), "done");
    					
		String userName = security.getUserName();
		if (ownerUserCode == null || ownerUserCode.equals("")) {
			ownerUserCode = userName;
		}
		
		// The owner gets edit mode A (action required), other roles get D (display only), and the
		// priority is N.
		assign(security, workflowIdStr, ROLE_OWNER, ASSIGNEE_TYPE_USER, ownerUserCode, "A", "D", "N");
		
		return workflowIdStr;
	}
	
	
	public static String addWorkflowToDatabase(XpcSecurity security, 
			String workflowType, String initialStatus, String initialValue, 
			String parentWorkflowId, String parentWorkflowStep, 
			String role, String assigneeType, String ownerUserCode, String description) throws ServletException, IOException, EvnoriaException {
		
		if (initialStatus == null || initialStatus.equals("")) {
			initialStatus = "-";
		}
		if (initialValue == null || initialValue.equals("")) {
			initialValue = "-";
		}
		
		
		// If no parent link is specified, use 0
		if (parentWorkflowId == null || parentWorkflowId.equals("")) {
			parentWorkflowId = "0";
		}
		if (parentWorkflowStep == null || parentWorkflowStep.equals("")) {
			parentWorkflowStep = "";
		}

		
		// Get the next workflow id
		String workflowIdStr = Sequence.nextNumber(security, "wfWorkflow");
		
		
    	// Insert the database record.
		Xpc xpc = new Xpc(security);
		String xml = "<xpc>\n" + 
			"  <phinza.D.wfWorkflow method=\"insert\">\n" +  
			"    <workflowId>" + XData.xmlFmt(workflowIdStr) + "</workflowId>\n" + 
			"    <type>" + XData.xmlFmt(workflowType) + "</type>\n" + 
			"    <value>" + XData.xmlFmt(initialValue) + "</value>\n" + 
			"    <status>" + XData.xmlFmt(initialStatus) + "</status>\n" + 
			"    <active>" + XData.xmlFmt("N") + "</active>\n" + 
			"    <description>" + XData.xmlFmt(description) + "</description>\n" + 
			"    <parentWorkflowId>" + XData.xmlFmt(parentWorkflowId) + "</parentWorkflowId>\n" + 
			"    <parentWorkflowStep>" + XData.xmlFmt(parentWorkflowStep) + "</parentWorkflowStep>\n" + 
			"  </phinza.D.wfWorkflow>\n" + 
			"</xpc>\n";
		xpc.op(new XData(xml), "done");
    					
		String userName = security.getUserName();
		if (ownerUserCode == null || ownerUserCode.equals("")) {
			ownerUserCode = userName;
		}
		// Unlike the _USERCODE_OWNER variant, the role and assignee type can be chosen. They
		// default to owner and sysUserMaster.
		if(role == null || role.equals("") ) {
			role = "owner";
		}
		if(assigneeType == null || assigneeType.equals("")) {
			assigneeType = ASSIGNEE_TYPE_USER;
		}
		assign(security, workflowIdStr, role, assigneeType, ownerUserCode, "A", "D", "N");
		
		return workflowIdStr;
	}
	
	
	
	
	public static void deleteWorkflowFromDatabase(XpcSecurity security, String workflowId) throws ServletException, IOException, EvnoriaException {
		
		Vector <String> ancestors = new Vector<String>();
		// Fills ancestors with the workflow and every descendant. The flag then decides between
		// two outcomes. If nothing has happened in any of them yet, the rows are removed.
		// Otherwise they are kept and marked ACTIVE='D'.
		boolean delete = workflowIsNew(security, workflowId, ancestors);
				
		// Go through all workflow records, and mark them as deleted or drop them from the wfWorkflow table.
		StringBuffer sql = new StringBuffer();
		if(delete)
		{
			sql.append("delete from wf_workflow where");
		}
		else
		{
			sql.append("update wf_workflow set ACTIVE='"+ ACTIVE_DELETED +"' where");
		}
		 
		// Builds one OR clause over every collected id. Example: ids 10, 11, 12 give "... where
		// WORKFLOW_ID=10 or WORKFLOW_ID=11 or WORKFLOW_ID=12".
		Enumeration <String> enumx = ancestors.elements(); 
		String sep = " "; 
		while(enumx.hasMoreElements())
		{
			String id = enumx.nextElement();
			sql.append(sep);
			sql.append("WORKFLOW_ID=");
			sql.append(id);
			sep = " or ";
		}
		
		DatabaseContext context = null;
		Connection con = null;
		try {
			context = MiscInternal.getContextFromSecurity(security);
			con = context.getConnection();
			Statement s = con.createStatement();
			int numRows = s.executeUpdate(sql.toString());
			// Each collected id is expected to match exactly one row. Any other count is reported
			// as an error.
			if(numRows != ancestors.size())
			{
				throw new EvnoriaException("Error: could not update active flag in all required workflow records.");
			}
			s.close();
		}
		catch (SQLException e) {
			throw new WfException("Could not select workflow records: " + e);
		} finally {
			if (con != null) {
				context.releaseConnection(con);
			}
		}
	}

	
	
	
	public static boolean workflowIsNew(XpcSecurity security, String workflowId, Vector <String> ancestors) throws ServletException, IOException, EvnoriaException {
		
		DatabaseContext context = null;
		Connection con = null;
		try {
			context = MiscInternal.getContextFromSecurity(security);
			con = context.getConnection();
			return workflowIsNew_internal(security, workflowId, ancestors, con, false);
		}
		catch (SQLException e) {
			throw new WfException("Could not select workflow records: " + e);
		} finally {
			if (con != null) {
				context.releaseConnection(con);
			}
		}
	}
	
	/**
	 * Walks a workflow and all of its descendants and reports whether every one still has
	 * ACTIVE='N'. With a null ancestors list it stops at the first record that is not new and
	 * returns false. With a list it keeps going so that every visited id is collected, and the
	 * answer is only known at the end.
	 */
	private static boolean workflowIsNew_internal(XpcSecurity security, String workflowId, Vector <String> ancestors, Connection con, boolean checkChildrenOnly) throws ServletException, IOException, EvnoriaException, SQLException {
		boolean isNew = true;
		
		// A workflow id that is not a number cannot match any record
		if (workflowId == null || !workflowId.matches("-?\\d+")) {
			return true;
		}
		
		Vector <String> children = new Vector<String>();
				
		// If we are NOT checking only the children, check the current one.
		if(!checkChildrenOnly)
		{
			String sql = "select ACTIVE from wf_workflow where WORKFLOW_ID='" + workflowId + "'";
			Statement s = con.createStatement();
			ResultSet rs = s.executeQuery(sql);
			// A workflow with no row counts as new, and its children are not searched.
			if(!rs.next())
			{
				// The workflow was not found
				return true;
			}
			else
			{
				String active = rs.getString(1);
				if(!active.equals(ACTIVE_NEW))
				{
					if(ancestors == null)
					{
						return false;
					}
					isNew = false;
				}
			}
			s.close();
			if(ancestors != null)
			{
				ancestors.add(workflowId);
			}
		}
			
		
		// Check the children
		String sql = "select WORKFLOW_ID,ACTIVE from wf_workflow where PARENT_WORKFLOW_ID='" + workflowId + "'";
		Statement s = con.createStatement();
		ResultSet rs = s.executeQuery(sql);
		while(rs.next())
		{
			String id = rs.getString(1);
			String active = rs.getString(2);
			
			if(!active.equals(ACTIVE_NEW))
			{
				if(ancestors == null)
				{
					return false;
				}
				isNew = false;
			}
			children.add(id);
			
			if(ancestors != null)
			{
				ancestors.add(id);
			}
		}
		s.close();
		
		// The recursion into each child runs after the child statement above has been closed.
		for (Enumeration <String> enumx = children.elements(); enumx.hasMoreElements();)
		{
			String child = enumx.nextElement();
			if(!workflowIsNew_internal(security, child, ancestors, con, true))
			{
				if(ancestors == null)
				{
					return false;
				}
				isNew = false;
			}
		}
	
		
		return isNew;
	}
	
	
	public static boolean validEditMode(String editMode) {
		// A null argument throws NullPointerException, so EDIT_MODE_NOT_SPECIFIED never passes.
		// assign only calls this for non-null modes.
		if (	!editMode.equals(WfInstance.EDIT_MODE_ACTION_REQUIRED) &&
				!editMode.equals(WfInstance.EDIT_MODE_DISPLAY_ONLY) &&
				!editMode.equals(WfInstance.EDIT_MODE_EDITABLE) &&
				!editMode.equals(WfInstance.EDIT_MODE_HIDDEN) &&
				!editMode.equals(WfInstance.EDIT_MODE_MAY_OVERRIDE)) 
		{
			return false;
		}
		return true;
	}
	
	
	
	/**
	 * Dump comprehensive details to the debug log.
	 * 
	 */
	public void dump()
	{
		WfDefinition.debug(definition, "dump", "");
		WfDefinition.debug(definition, "dump", "WORKFLOW DEFINITION:");
		definition.dump(1);
	}
	
}
