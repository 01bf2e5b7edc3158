<%@ page contentType="text/html; charset=UTF-8" import="com.evnoria.data.XData, com.evnoria.ui.UimDataStoredInSession, norbelio.workflow.WorkflowListUIM" %><%
	// WorkflowListUIM ("My tasks"): the list of the user's workflows is section 0, loaded by the
	// search its page starts with; a workflow is opened with ?show=Y&workflowId=...
	UimDataStoredInSession data = UimDataStoredInSession.findUimDataStoredInSession(session, WorkflowListUIM.class.getName(), norbelio.misc.ServletUiModule.getUimidFromRequestAttribute(request, WorkflowListUIM.class.getName()));
	String heading = data.getInput("heading");
	if (heading.equals("")) heading = "My tasks";
	String url = request.getContextPath() + "/servlet/" + WorkflowListUIM.class.getName();
%><html>
<head>
<title><%= XData.htmlString(heading) %></title>
<script type="text/javascript">
// The list's select buttons pass the row number; the row's key is its hidden workflowId.
function selectWorkflow(row) {
	var keys = document.getElementsByName("hiddenKey_workflowId");
	window.location = "<%= url %>?show=Y&workflowId=" + encodeURIComponent(keys[row].value);
	return false;
}
function initialisePage() {
	var xhr = new XMLHttpRequest();
	xhr.open("GET", "<%= url %>?section=section0&op=search");
	xhr.onload = function() { document.getElementById("sections").innerHTML = xhr.responseText; };
	xhr.send();
}
</script>
</head>
<body onload="initialisePage()">
<h2><%= XData.htmlString(heading) %></h2>
<div id="sections"></div>
</body>
</html>
