<%-- Workbench content: the menu options of the data dictionary, and a link to a new one. --%>
<%@page import="norbelio.workbench.FsaTab,norbelio.repository.*,com.evnoria.data.XData,java.util.Enumeration"%><%@include file="/norbelio/workbench/h.jspf"%><%
FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
String base = "/ttsvr/servlet/" + tab.getUim() + "?tabId=" + tab.getId();
String filter = tab.getString("filter") == null ? "" : tab.getString("filter");
%><h3><%=h(tab.getString("label"))%></h3>
<table border="1"><tr><th>Menu option</th></tr><%
for (Enumeration<DDMenuOption> e = NorbeLio.getMenuOptionsInAlphabeticOrder(); e.hasMoreElements();) {
	DDMenuOption option = e.nextElement();
	if (!filter.equals("") && option.getName().indexOf(filter) < 0) continue;
%><tr><td><a href="<%=base%>&select=1&name=<%=java.net.URLEncoder.encode(option.getName(), "UTF-8")%>"><%=h(option.getName())%></a></td></tr><%
}
%></table>
<a href="<%=base%>&newMenuItem=1">New menu option</a> <a href="<%=base%>&closeTab=1">Close tab</a>
