<%@ page contentType="text/html; charset=UTF-8" import="norbelio.workflow.*" %><%
	// The details of a workflow (action workflowDetails): its status history, roles and escalation
	// history, each a table definition the action stored with its data. Back redisplays the workflow.
	String module = WorkflowTabUIM.class.getName();
	WfInstance workflow = WfInstance.jspGetWorkflow(pageContext, module);
	String[][] tables = { { "Status history", "historyDefinition" }, { "Roles", "rolesDefinition" },
		{ "Escalation history", "escalationDefinition" } };
%><html>
<head><title>Workflow details</title></head>
<body>
<h2>Workflow <span id="workflowId"><%= workflow.getId() %></span> details</h2>
<%
	for (int i = 0; i < tables.length; i++) {
%><h3><%= tables[i][0] %></h3>
<%
		request.setAttribute("definitionName", tables[i][1]);
		pageContext.include("/norbelio/misc/fldDefGen-inc.jsp");
	}
%><form method="post" action="<%= request.getContextPath() %>/servlet/<%= module %>">
<button type="submit" name="refresh" value="Y">Back</button>
</form>
</body>
</html>
