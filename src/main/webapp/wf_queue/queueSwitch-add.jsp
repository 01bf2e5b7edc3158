<%@ page contentType="text/html; charset=UTF-8" import="norbelio.footprint_queue.QueueSwitchMaintenanceUIM" %><%
	// Add a queue switch.
	String url = request.getContextPath() + "/servlet/" + QueueSwitchMaintenanceUIM.class.getName();
%><html>
<head><title>New queue switch</title></head>
<body>
<h2>New queue switch</h2>
<form id="queueSwitchAdd" method="post" action="<%= url %>?section=section0">
<div>Queue switch <input type="text" name="queueSwitchName"></div>
<div>Description <input type="text" name="description"></div>
<button type="submit" name="op" value="save">Save</button>
<button type="submit" name="op" value="searchMode">Cancel</button>
</form>
</body>
</html>
