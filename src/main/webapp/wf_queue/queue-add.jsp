<%@ page contentType="text/html; charset=UTF-8" import="norbelio.footprint_queue.QueueMaintenanceUIM" %><%
	// Add a queue.
	String url = request.getContextPath() + "/servlet/" + QueueMaintenanceUIM.class.getName();
%><html>
<head><title>New queue</title></head>
<body>
<h2>New queue</h2>
<form id="queueAdd" method="post" action="<%= url %>?section=section0">
<div>Queue <input type="text" name="queueName"></div>
<div>Description <input type="text" name="description"></div>
<div>Queue switch <input type="text" name="queueSwitchName"></div>
<button type="submit" name="op" value="save">Save</button>
<button type="submit" name="op" value="searchMode">Cancel</button>
</form>
</body>
</html>
