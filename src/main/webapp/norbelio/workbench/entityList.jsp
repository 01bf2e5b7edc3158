<%-- Workbench content: the entities of the tab's scope type, filtered by name, and a link to a new one. --%>
<%@page import="norbelio.workbench.FsaTab,norbelio.repository.*,com.evnoria.data.XData,java.util.Enumeration"%><%@include file="/norbelio/workbench/h.jspf"%><%
FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
boolean inForm = "Y".equals(tab.getString("surroundContentWithForm"));	// the skin's form posts to the tab (and draws the filter field)
String base = "/ttsvr/servlet/" + tab.getUim() + "?tabId=" + tab.getId();
String scopeType = tab.getString("scopeType");
String filter = tab.getString("filter") == null ? "" : tab.getString("filter");
%><h3><%=h(tab.getString("label"))%></h3>
<% if (!inForm) { %><form method="get" action="/ttsvr/servlet/<%=tab.getUim()%>"><input type="hidden" name="tabId" value="<%=tab.getId()%>">
Filter <input name="filter" value="<%=h(filter)%>"> <input type="submit" value="Go"></form><% } %>
<table border="1"><tr><th>Entity</th><th>Description</th></tr><%
for (Enumeration<DDEntity> e = NorbeLio.getEntitiesInAlphabeticOrder(); e.hasMoreElements();) {
	DDEntity entity = e.nextElement();
	if (scopeType != null && !entity.getScopeType().equals(scopeType)) continue;
	if (!filter.equals("") && entity.getName().toLowerCase().indexOf(filter.toLowerCase()) < 0) continue;
%><tr><td><a href="<%=base%>&select=1&entityId=<%=java.net.URLEncoder.encode(entity.getId(), "UTF-8")%>"><%=h(entity.getName())%></a></td><td><%=h(entity.getDescription())%></td></tr><%
}
%></table>
<a href="<%=base%>&newEntity=1">New entity</a> <a href="<%=base%>&closeTab=1">Close tab</a>
