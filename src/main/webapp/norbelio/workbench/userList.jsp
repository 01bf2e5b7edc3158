<%-- Workbench content: the workbench users (the user entries of norbelio.conf), filtered by name. --%>
<%@page import="norbelio.workbench.FsaTab,norbelio.repository.*,com.evnoria.data.*,java.io.File,java.net.URLEncoder"%><%@include file="/norbelio/workbench/h.jspf"%><%
FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
boolean inForm = "Y".equals(tab.getString("surroundContentWithForm"));	// the skin's form posts to the tab
String base = "/ttsvr/servlet/" + tab.getUim() + "?tabId=" + tab.getId();
String filter = tab.getString("filter") == null ? "" : tab.getString("filter");
XData conf = XData.loadXDataFromFile(new File(System.getProperty("NORBELIO_HOME"), "conf/norbelio.conf").getPath(), false, true);
%><h3><%=h(tab.getString("label"))%></h3>
<% if (!inForm) { %><form method="post" action="/ttsvr/servlet/<%=tab.getUim()%>"><input type="hidden" name="tabId" value="<%=tab.getId()%>"><% } %>
Filter <input name="filter" value="<%=h(filter)%>"> <input type="submit" value="Go">
<table border="1" id="users"><tr><th>User</th><th>Description</th><th>Administrator</th></tr><%
for (XNodes nodes = conf.getNodes("/*/user"); nodes.next();) {
	DDFsaUser user = NorbeLio.findUser(nodes.getText("name"));
	if (user == null || (!filter.equals("") && user.getName().indexOf(filter) < 0)) continue;
%><tr><td><a href="<%=base%>&select=1&name=<%=URLEncoder.encode(user.getName(), "UTF-8")%>"><%=h(user.getName())%></a></td><td><%=h(user.getDescription())%></td><td><%=user.isAdministrator() ? "Y" : ""%></td></tr><%
}
%></table>
<a href="<%=base%>&closeTab=1">Close tab</a>
<% if (!inForm) { %></form><% } %>
