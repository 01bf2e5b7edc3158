<%@ page contentType="text/html; charset=UTF-8" import="com.evnoria.data.XData, com.evnoria.ui.UimDataStoredInSession, norbelio.footprint_queue.QueueSwitchMaintenanceUIM" %><%
	// The general tab of a queue switch: its record (generalTab_data) and current mode, saved by the
	// tab's plug-in (save=Y, currentMode=general) before the tab asked for (op) is shown.
	UimDataStoredInSession data = UimDataStoredInSession.findUimDataStoredInSession(session, QueueSwitchMaintenanceUIM.class.getName(), norbelio.misc.ServletUiModule.getUimidFromRequestAttribute(request, QueueSwitchMaintenanceUIM.class.getName()));
	XData qs = data.getXml("generalTab_data", 2);
	String url = request.getContextPath() + "/servlet/" + QueueSwitchMaintenanceUIM.class.getName();
%><html>
<head><title>Queue switch</title></head>
<body>
<h2>Queue switch <%= XData.htmlString(qs.getText("/*/*/queueSwitchName")) %></h2>
<form id="queueSwitchGeneral" method="post" action="<%= url %>?section=section0">
<input type="hidden" name="save" value="Y"><input type="hidden" name="currentMode" value="general">
<input type="hidden" name="queueSwitchName" value="<%= XData.quotedString(qs.getText("/*/*/queueSwitchName")) %>">
<div>Description <input type="text" name="description" value="<%= XData.quotedString(qs.getText("/*/*/description")) %>"></div>
<div>Current mode <span id="currentSwitchMode"><%= XData.htmlString((String) data.getValue("currentSwitchMode")) %></span></div>
<button type="submit" name="op" value="general">Save</button>
<button type="submit" name="op" value="switchModes">Modes</button>
<button type="submit" name="op" value="searchMode">Search again</button>
</form>
</body>
</html>
