<%@ page contentType="text/html; charset=UTF-8" import="com.evnoria.data.XData, com.evnoria.ui.UimDataStoredInSession, norbelio.footprint_queue.QueueMaintenanceUIM" %><%
	// A queue has been selected (or added): its tabs.
	UimDataStoredInSession data = UimDataStoredInSession.findUimDataStoredInSession(session, QueueMaintenanceUIM.class.getName(), norbelio.misc.ServletUiModule.getUimidFromRequestAttribute(request, QueueMaintenanceUIM.class.getName()));
	String queueName = (String) data.getValue("queueName");
	String url = request.getContextPath() + "/servlet/" + QueueMaintenanceUIM.class.getName();
%><html>
<head><title>Queue <%= XData.htmlString(queueName) %></title></head>
<body>
<h2>Queue <span id="queueName"><%= XData.htmlString(queueName) %></span></h2>
<form method="post" action="<%= url %>?section=section0">
<button type="submit" name="op" value="general">General</button>
<button type="submit" name="op" value="mapping">Mapping</button>
<button type="submit" name="op" value="searchMode">Search again</button>
</form>
</body>
</html>
