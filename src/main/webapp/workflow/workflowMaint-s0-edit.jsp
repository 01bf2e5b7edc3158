<%@ page contentType="text/html; charset=UTF-8" import="com.evnoria.data.XData, com.evnoria.ui.UimDataStoredInSession, norbelio.workflow.WorkflowMaintUIM" %><%
	// Edit a workflow record (its description) in WorkflowMaintUIM.
	UimDataStoredInSession data = UimDataStoredInSession.findUimDataStoredInSession(session, WorkflowMaintUIM.class.getName(), norbelio.misc.ServletUiModule.getUimidFromRequestAttribute(request, WorkflowMaintUIM.class.getName()));
	XData wf = data.getXml("wf_data", 2);
	String url = request.getContextPath() + "/servlet/" + WorkflowMaintUIM.class.getName();
%><html>
<head><title>Workflow record</title></head>
<body>
<h2>Workflow record</h2>
<form id="workflowEdit" method="post" action="<%= url %>?section=section0">
<input type="hidden" name="workflowId" value="<%= XData.quotedString(wf.getText("/*/*/workflowId")) %>">
<div>Workflow <span id="workflowId"><%= XData.htmlString(wf.getText("/*/*/workflowId")) %></span>
 (<%= XData.htmlString(wf.getText("/*/*/type")) %>, status <%= XData.htmlString(wf.getText("/*/*/status")) %>)</div>
<div>Description <input type="text" name="description" value="<%= XData.quotedString(wf.getText("/*/*/description")) %>"></div>
<button type="submit" name="op" value="save">Save</button>
<button type="submit" name="op" value="searchMode">Search again</button>
</form>
</body>
</html>
