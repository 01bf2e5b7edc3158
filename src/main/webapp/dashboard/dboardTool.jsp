<%@ page contentType="text/html; charset=UTF-8" import="norbelio.dashboard.DashboardToolUIM" %><%
	// DashboardToolUIM: the dashboards (section 0, loaded with op=listDboard); shown again after a
	// save (panel blank0).
	String url = request.getContextPath() + "/servlet/" + DashboardToolUIM.class.getName();
%><html>
<head><title>Dashboards</title></head>
<body>
<h2>Dashboards</h2>
<div id="section0"><a href="<%= url %>?section=section0&amp;op=listDboard">Dashboards</a></div>
<form method="post" action="<%= url %>?section=section0">
<button type="submit" name="op" value="addDboard">New dashboard</button>
<button type="submit" name="cancel" value="Button">Cancel</button>
</form>
</body>
</html>
