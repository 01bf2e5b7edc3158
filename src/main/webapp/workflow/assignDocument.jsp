<%@ page contentType="text/html; charset=UTF-8" import="com.evnoria.data.XData, com.evnoria.ui.UimDataStoredInSession, norbelio.workflowPlugins.AssignDocumentUIM" %><%
	// AssignDocumentUIM: asks for the reference of the document to link to the workflow.
	UimDataStoredInSession data = UimDataStoredInSession.findUimDataStoredInSession(session, AssignDocumentUIM.class.getName(), norbelio.misc.ServletUiModule.getUimidFromRequestAttribute(request, AssignDocumentUIM.class.getName()));
	Object error = data.getValue(AssignDocumentUIM.VARIABLE_ERROR_MESSAGE);
	Object key = data.getValue(AssignDocumentUIM.REQUEST_PARAMETER);
	String action = request.getContextPath() + "/servlet/" + AssignDocumentUIM.class.getName();
%><html>
<head><title>Assign document</title></head>
<body>
<h2>Assign document</h2>
<p id="error" style="color:red"><%= XData.htmlString(error == null ? "" : error.toString()) %></p>
<form method="post" action="<%= action %>">
Reference: <input type="text" name="<%= AssignDocumentUIM.REQUEST_PARAMETER %>" value="<%= XData.quotedString(key == null ? "" : key.toString()) %>">
<input type="submit" name="okButton" value="OK">
<input type="submit" name="cancelButton" value="Cancel">
</form>
</body>
</html>
