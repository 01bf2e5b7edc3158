<%@ page contentType="text/html; charset=UTF-8" import="com.evnoria.data.*, norbelio.misc.JspHelper, norbelio.dashboard.DashboardNewUIM" %><%
	// DashboardNewUIM: the items of a dashboard as laid out (sectionList), each a cell showing the
	// item's module (?section=N) under a link that opens it.
	JspHelper jh = JspHelper.getJspHelper(pageContext, DashboardNewUIM.class, "dashboard.jsp");
	String url = jh.getString("servletUrl");
	XNodes sections = jh.getXml("sectionList", 0).getNodes("/*/section");
%><html>
<head><title><%= XData.htmlString(jh.getString("dashboardHeading")) %></title>
<meta http-equiv="refresh" content="<%= 60 * Integer.parseInt(jh.getString("refreshInterval")) %>"></head>
<body>
<h2><%= XData.htmlString(jh.getString("dashboardHeading")) %></h2>
<form method="post" action="<%= url %>"><button type="submit" name="cancelButton" value="Cancel">Back</button></form>
<div style="position:relative">
<% for (int i = 0; sections.next(); i++) { %><div style="position:absolute; top:<%= sections.getText("top") %>px; left:<%= sections.getText("left") %>px; width:<%= sections.getText("width") %>px; height:<%= sections.getText("height") %>px">
<a href="<%= url %>?section=<%= i %>"><%= XData.htmlString(sections.getText("name")) %></a>
<iframe src="<%= url %>?section=<%= i %>" style="width:100%; height:85%; border:1px solid #888"></iframe></div>
<% } %></div>
</body>
</html>
