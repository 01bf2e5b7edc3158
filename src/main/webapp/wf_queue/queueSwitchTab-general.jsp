<%@ page contentType="text/html; charset=UTF-8" import="com.evnoria.data.XData, com.evnoria.ui.UimDataStoredInSession, norbelio.footprint_queue.QueueSwitchMaintenanceUIM" %><%
	// The general tab of a queue switch: its record (generalTab_data) and current mode.
	UimDataStoredInSession data = UimDataStoredInSession.findUimDataStoredInSession(session, QueueSwitchMaintenanceUIM.class.getName(), 0);
	XData qs = data.getXml("generalTab_data", 2);
%><html>
<head><title>Queue switch</title></head>
<body>
<h2>Queue switch <%= XData.htmlString(qs.getText("/*/*/queueSwitchName")) %></h2>
<div>Description <span id="description"><%= XData.htmlString(qs.getText("/*/*/description")) %></span></div>
<div>Current mode <span id="currentSwitchMode"><%= XData.htmlString((String) data.getValue("currentSwitchMode")) %></span></div>
</body>
</html>
