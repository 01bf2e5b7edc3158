<%@ page contentType="text/html; charset=UTF-8" import="com.evnoria.data.*, norbelio.misc.*, norbelio.dashboard.DashboardToolUIM" %><%
	// Section 0 of DashboardToolUIM, by panel: list (the dashboards), noData, add (a new
	// dashboard), select (one dashboard and its items).
	JspHelper jh = JspHelper.getJspHelper(pageContext, DashboardToolUIM.class, "dboardTool-s0-list.jsp");
	String mode = AjaxUIM.jspMode(request);
	String url = request.getContextPath() + "/servlet/" + DashboardToolUIM.class.getName() + "?section=section0";
%><div id="section0">
<% if (mode.equals("noData")) { %><p>No dashboards</p><%
} else if (mode.equals("add")) { %><h3>New dashboard</h3>
<form method="post" action="<%= url %>">
<div>Title <input type="text" name="title"></div>
<div>Items allowed <input type="text" name="numItemsAllowed"></div>
<button type="submit" name="op" value="saveDboard">Save</button>
</form><%
} else if (mode.equals("select")) {
	XNodes d = jh.getXml("dboard_data", 0).getNodes("/*/sysDashboard");
	d.next(); %><h3 id="title"><%= XData.htmlString(d.getText("title")) %></h3>
<table><%
	XData items = jh.getXml("dbItemList_data", -1);
	XNodes it = (items == null) ? null : items.getNodes("/*/sysDashboardItem");
	while (it != null && it.next()) { %><tr><td><%= XData.htmlString(it.getText("itemName")) %></td><td><%= XData.htmlString(it.getText("itemType")) %></td><td><%= XData.htmlString(it.getText("width")) %> x <%= XData.htmlString(it.getText("height")) %></td></tr>
<% } %></table><%
} else {
	XNodes d = jh.getXml("dboard_data", 0).getNodes("/*/sysDashboard"); %><table>
<% while (d.next()) { String link = XData.quotedString(d.getText("sysDashboardLink")); %><tr><td><%= XData.htmlString(d.getText("title")) %></td>
<td><a href="<%= url %>&amp;op=select&amp;sysDashboardLink=<%= link %>">Design</a></td>
<td><a href="<%= url %>&amp;op=preview&amp;sysDashboardLink=<%= link %>">Preview</a></td></tr>
<% } %></table><%
} %></div>
