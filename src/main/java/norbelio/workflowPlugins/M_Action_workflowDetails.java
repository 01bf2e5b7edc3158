/*
 * Builds the workflow details page for the current workflow instance. performAction stores three
 * table definitions under the names historyDefinition, rolesDefinition and escalationDefinition.
 * For each one it runs an xpc select and keeps the result under the matching VARIABLE_ constant,
 * which is also that table's tableData, so each table reads the rows fetched for it. Only after
 * all six values are stored does it forward to the JSP_NAME page. It then returns true, while the
 * actions in the other files return false to continue with other actions.
 */
package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.ui.UimHelper;

import java.io.IOException;

import javax.servlet.ServletException;

import norbelio.workflow.WfAction;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

public class M_Action_workflowDetails extends WfAction
{

	public M_Action_workflowDetails(WfDefinition workflowDefinition, WfNode parent)
	{
		super(workflowDefinition,parent);
	}
	

	// The JSP used to display the workflow details
	private final String JSP_NAME = "workflow/workflowDetails.jsp";


	// Temp variables used to hold the information retrieved from the database
	public static final String VARIABLE_HISTORY = "workflowHistory_history";
	/**
	 * Each VARIABLE_ name appears twice: in a definition's tableData element and as the third
	 * argument of its xpc call, so a rename must change both uses together.
	 */
	public static final String VARIABLE_ROLES = "workflowHistory_roles";
	public static final String VARIABLE_ESCALATION = "workflowHistory_escalation";
	
	
	/**
	 * Nothing is taken from value, actionType, step or control; every query is keyed on the
	 * instance id alone.
	 */
	public boolean performAction(UimHelper uh, WfInstance workflow, WfStep step, WfControl control, String actionType, String value) throws EvnoriaException, ServletException, IOException
	{
		// Store some things we will need in the page
		
		// Information for the History table
		String def = "" +
			"<definition>" +
			" <field>" +
			"  <type>table</type>" +
			"  <name>Status History</name>" +
			"  <tableData>" + VARIABLE_HISTORY + "</tableData>" +
			"  <movementButtons>N</movementButtons>" +
			"  <selectButtons>N</selectButtons>" +
			"  <rowDescription>History</rowDescription>" +
			"  <rowData>/*/statusHistory</rowData>" +
			"  <sortFlag>N</sortFlag>" +
			" \t<column>" +
			" \t\t<name>user</name>" +
			" \t\t<heading>User</heading>" +
			" \t\t<type>label</type>" +
			" \t\t<value>user</value>" +
			" \t</column>" +
			" \t<column>" +
			" \t\t<name>timestamp</name>" +
			" \t\t<heading>Timestamp</heading>" +
			" \t\t<type>label</type>" +
			" \t\t<value>timestamp</value>" +
			" \t</column>" +
			" \t<column>" +
			" \t\t<name>status</name>" +
			" \t\t<heading>Status</heading>" +
			" \t\t<type>label</type>" +
			" \t\t<value>status</value>" +
			" \t</column>" +
			" \t<column>" +
			" \t\t<name>description</name>" +
			" \t\t<heading>Description</heading>" +
			" \t\t<type>label</type>" +
			" \t\t<value>description</value>" +
			" \t</column>" +
			" </field>" +
			"</definition>";
		uh.setXml("historyDefinition", new XData(def));
		// This is the instance's own id, not getParentWorkflowId as used by setWfStatus, so all
		// three queries read rows belonging to this workflow.
		long workflowId = workflow.getId();
		String xmlIn =
		   "<xpc>\n" +
  		   "  <norbelio.V.workflowStatusHistory method=\"select\">\n" +
		   "    <workflowId>" + XData.xmlFmt(workflowId) + "</workflowId>\n" +
		   "    <recentFirst/>\n" +
  		   "  </norbelio.V.workflowStatusHistory>\n" +
  		   "</xpc>\n";
		// notfound is listed beside select as an accepted outcome, so a workflow with no history
		// still reaches the page; the roles and escalation calls below pass the same pair.
		uh.xpc(new XData(xmlIn), "select;notfound", VARIABLE_HISTORY);

		// Information for the Roles table
		def = "" +
				"<definition>" +
				" <field>" +
				"  <type>table</type>" +
				"  <name>Current Roles</name>" +
				"  <tableData>" + VARIABLE_ROLES + "</tableData>" +
				"  <movementButtons>N</movementButtons>" +
				"  <selectButtons>N</selectButtons>" +
				"  <rowDescription>Roles</rowDescription>" +
				"  <rowData>/*/wfWorkflowRole</rowData>" +
				"  <sortFlag>N</sortFlag>" +
				" \t<column>" +
				" \t\t<name>role</name>" +
				" \t\t<heading>Role</heading>" +
				" \t\t<type>label</type>" +
				" \t\t<value>role</value>" +
				" \t</column>" +
				" \t<column>" +
				" \t\t<name>assigneeType</name>" +
				" \t\t<heading>Type</heading>" +
				" \t\t<type>label</type>" +
				" \t\t<value>assigneeType</value>" +
				" \t</column>" +
				" \t<column>" +
				" \t\t<name>assigneeKey</name>" +
				" \t\t<heading>Assigned to</heading>" +
				" \t\t<type>label</type>" +
				" \t\t<value>assigneeKey</value>" +
				" \t</column>" +
				" \t<column>" +
				" \t\t<name>editMode</name>" +
				" \t\t<heading>Edit Mode</heading>" +
				" \t\t<type>label</type>" +
				" \t\t<value>editMode</value>" +
				" \t</column>" +
				" \t<column>" +
				" \t\t<name>priority</name>" +
				" \t\t<heading>Priority</heading>" +
				" \t\t<type>label</type>" +
				" \t\t<value>priority</value>" +
				" \t</column>" +
				" </field>" +
				"</definition>";
		uh.setXml("rolesDefinition", new XData(def));
		xmlIn =
				"<xpc>\n" +
   	  		    "  <phinza.D.wfWorkflowRole method=\"select\">\n" +
				"    <workflowId>" + XData.xmlFmt(workflowId) + "</workflowId>\n" +
   	  		    "  </phinza.D.wfWorkflowRole>\n" +
   	  		    "</xpc>\n";
		// Roles are selected by workflowId only, so every role row recorded for this workflow is
		// listed.
		uh.xpc(new XData(xmlIn), "select;notfound", VARIABLE_ROLES);


		// Information for the Escalation FSA History table
		def = "" +
				"<definition>" +
				" <field>" +
				"  <type>table</type>" +
				"  <name>Escalation History</name>" +
				"  <tableData>" + VARIABLE_ESCALATION + "</tableData>" +
				"  <movementButtons>N</movementButtons>" +
				"  <selectButtons>N</selectButtons>" +
				"  <rowDescription>Escalation</rowDescription>" +
				"  <rowData>/*/fsaHistory</rowData>" +
				"  <sortFlag>N</sortFlag>" +
				" \t<column>" +
				" \t\t<name>user</name>" +
				" \t\t<heading>User</heading>" +
				" \t\t<type>label</type>" +
				" \t\t<value>user</value>" +
				" \t</column>" +
				" \t<column>" +
				" \t\t<name>timestamp</name>" +
				" \t\t<heading>Timestamp</heading>" +
				" \t\t<type>label</type>" +
				" \t\t<value>timestamp</value>" +
				" \t</column>" +
				" \t<column>" +
				" \t\t<name>description</name>" +
				" \t\t<heading>Description</heading>" +
				" \t\t<type>label</type>" +
				" \t\t<value>description</value>" +
				" \t</column>" +
				" </field>" +
				"</definition>";
		uh.setXml("escalationDefinition", new XData(def));
		// The id is matched against value1, and rows are further narrowed to the fixed user
		// itasmInternal and to descriptions matching the like pattern %Escalation%, that is,
		// containing Escalation anywhere.
		xmlIn =
				"<xpc>\n" +
   	  		    "  <phinza.D.fsaHistory method=\"select\">\n" +
				"    <value1>" + XData.xmlFmt(workflowId) + "</value1>\n" +
				"    <user>itasmInternal</user>\n" +
				"    <description op=\"like\">%Escalation%</description>\n" +
   	  		    "  </phinza.D.fsaHistory>\n" +
   	  		    "</xpc>\n";
		// This and every setXml and xpc call above must run before the forward that follows,
		// because the page displays what they store.
		uh.xpc(new XData(xmlIn), "select;notfound", VARIABLE_ESCALATION);

		// Jump to the display page
		uh.forward_internal(JSP_NAME);
		return true;
	}

}
