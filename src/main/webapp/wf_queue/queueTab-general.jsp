<%@ page contentType="text/html; charset=UTF-8" import="com.evnoria.data.XData, com.evnoria.ui.UimDataStoredInSession, norbelio.footprint_queue.QueueMaintenanceUIM" %><%
	// The general tab of a queue: its record (generalTab_data), saved by the tab's plug-in (save=Y,
	// currentMode=general) before the tab asked for (op) is shown.
	UimDataStoredInSession data = UimDataStoredInSession.findUimDataStoredInSession(session, QueueMaintenanceUIM.class.getName(), norbelio.misc.ServletUiModule.getUimidFromRequestAttribute(request, QueueMaintenanceUIM.class.getName()));
	XData queue = data.getXml("generalTab_data", 2);
	String url = request.getContextPath() + "/servlet/" + QueueMaintenanceUIM.class.getName();
%><html>
<head><title>Queue</title></head>
<body>
<h2>Queue <%= XData.htmlString(queue.getText("/*/*/queueName")) %></h2>
<form id="queueGeneral" method="post" action="<%= url %>?section=section0">
<input type="hidden" name="save" value="Y"><input type="hidden" name="currentMode" value="general">
<input type="hidden" name="queueName" value="<%= XData.quotedString(queue.getText("/*/*/queueName")) %>">
<div>Description <input type="text" name="description" value="<%= XData.quotedString(queue.getText("/*/*/description")) %>"></div>
<div>Queue switch <input type="text" name="queueSwitchName" value="<%= XData.quotedString(queue.getText("/*/*/queueSwitchName")) %>"></div>
<button type="submit" name="op" value="general">Save</button>
<button type="submit" name="op" value="mapping">Mapping</button>
<button type="submit" name="op" value="searchMode">Search again</button>
</form>
</body>
</html>
