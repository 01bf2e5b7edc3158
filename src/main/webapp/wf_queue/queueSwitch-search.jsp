<%@ page contentType="text/html; charset=UTF-8" import="norbelio.footprint_queue.QueueSwitchMaintenanceUIM" %><%
	// The search form of QueueSwitchMaintenanceUIM (the result is section 1), and the add button.
	String url = request.getContextPath() + "/servlet/" + QueueSwitchMaintenanceUIM.class.getName();
%><form id="queueSwitchSearch" method="post" action="<%= url %>?section=section1">
<div>Description <input type="text" name="description"></div>
<div>Queue switch <input type="text" name="queueSwitchName"></div>
<button type="submit" name="op" value="search">Search</button>
</form>
<form method="post" action="<%= url %>?section=section0"><button type="submit" name="op" value="add">Add</button></form>
