<%@ page contentType="text/html; charset=UTF-8" import="com.evnoria.data.XData, com.evnoria.ui.UimDataStoredInSession, norbelio.footprint_queue.QueueSwitchMaintenanceUIM" %><%
	// A queue switch has been selected (or added): its general tab, opened first (it sets the current
	// mode the modes tab reads; the general tab offers the modes).
	UimDataStoredInSession data = UimDataStoredInSession.findUimDataStoredInSession(session, QueueSwitchMaintenanceUIM.class.getName(), norbelio.misc.ServletUiModule.getUimidFromRequestAttribute(request, QueueSwitchMaintenanceUIM.class.getName()));
	String name = (String) data.getValue("queueSwitchName");
	String url = request.getContextPath() + "/servlet/" + QueueSwitchMaintenanceUIM.class.getName();
%><html>
<head><title>Queue switch <%= XData.htmlString(name) %></title></head>
<body>
<h2>Queue switch <span id="queueSwitchName"><%= XData.htmlString(name) %></span></h2>
<form method="post" action="<%= url %>?section=section0">
<button type="submit" name="op" value="general">General</button>
<button type="submit" name="op" value="searchMode">Search again</button>
</form>
</body>
</html>
