<%@ page contentType="text/html; charset=UTF-8" import="com.evnoria.data.XData, com.evnoria.ui.UimDataStoredInSession, norbelio.workflow.WorkflowTabUIM" %><%
	// Shown by WorkflowTabUIM when the workflow definition cannot be used.
	UimDataStoredInSession data = UimDataStoredInSession.findUimDataStoredInSession(session, WorkflowTabUIM.class.getName(), norbelio.misc.ServletUiModule.getUimidFromRequestAttribute(request, WorkflowTabUIM.class.getName()));
	Object error = data.getValue(WorkflowTabUIM.VARIABLE_ERROR);
%><html>
<head><title>Workflow definition error</title></head>
<body>
<h2>Workflow definition error</h2>
<pre id="error"><%= XData.htmlString(error == null ? "" : error.toString()) %></pre>
</body>
</html>
