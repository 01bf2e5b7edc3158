<%@ page contentType="text/html; charset=UTF-8" import="com.evnoria.data.*, norbelio.misc.JspHelper, norbelio.dashboard.DashboardToolUIM" %><%
	// DashboardToolUIM: the dashboards (section 0, loaded with op=listDboard) and the sources an
	// item can show, per item type; shown again after a save (panel blank0).
	JspHelper jh = JspHelper.getJspHelper(pageContext, DashboardToolUIM.class, "dboardTool.jsp");
	String url = request.getContextPath() + "/servlet/" + DashboardToolUIM.class.getName();
	String[] types = { "R", "C", "X", "E", "J" };
	String[] labels = { "Report", "Chart", "RSS feed", "Espress report", "Jasper report" };
	String[] data = { "sysReport_data", "grChartMaster_data", "sysRssFeeds_data", "sysEspressReport_data", "sysJasperReport_data" };
	XNodes[] nodes = new XNodes[data.length];
	for (int i = 0; i < data.length; i++) {
		XData x = jh.getXml(data[i], -1);
		nodes[i] = (x == null) ? new XData("<notfound/>").getNodes("/*/none") : x.getNodes("/*/*");
	}
%><html>
<head><title>Dashboards</title></head>
<body>
<h2>Dashboards</h2>
<div id="section0"><a href="<%= url %>?section=section0&amp;op=listDboard">Dashboards</a></div>
<form method="post" action="<%= url %>?section=section0">
<% for (int i = 0; i < types.length; i++) { %><div><%= labels[i] %> <select name="source<%= types[i] %>"><%=
	DashboardToolUIM.jspGetOptionList(types[i], "", nodes[0], nodes[1], nodes[2], nodes[3], nodes[4]) %></select></div>
<% } %><button type="submit" name="op" value="addDboard">New dashboard</button>
<button type="submit" name="cancel" value="Button">Cancel</button>
</form>
</body>
</html>
