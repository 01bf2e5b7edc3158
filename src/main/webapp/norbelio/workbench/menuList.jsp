<%-- Workbench content: the menus of the data dictionary. --%>
<%@page import="norbelio.workbench.FsaTab,norbelio.repository.*,com.evnoria.data.XData,java.util.Enumeration"%><%@include file="/norbelio/workbench/h.jspf"%><%
FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
String base = "/ttsvr/servlet/" + tab.getUim() + "?tabId=" + tab.getId();
String filter = tab.getString("filter") == null ? "" : tab.getString("filter");
%><h3><%=h(tab.getString("label"))%></h3>
<table border="1"><tr><th>Menu</th><th>Label</th></tr><%
for (Enumeration<DDMenu> e = NorbeLio.getMenusInAlphabeticOrder(); e.hasMoreElements();) {
	DDMenu menu = e.nextElement();
	if (!filter.equals("") && menu.getName().indexOf(filter) < 0) continue;
%><tr><td><a href="<%=base%>&select=1&name=<%=java.net.URLEncoder.encode(menu.getName(), "UTF-8")%>"><%=h(menu.getName())%></a></td><td><%=h(menu.getLabel())%></td></tr><%
}
%></table>
<a href="<%=base%>&newMenu=1">New menu</a> <a href="<%=base%>&closeTab=1">Close tab</a>
