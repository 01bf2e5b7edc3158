<%-- Workbench content: the UI modules of the data dictionary. --%>
<%@page import="norbelio.workbench.FsaTab,norbelio.repository.*,com.evnoria.data.XData,java.util.Enumeration"%><%@include file="/norbelio/workbench/h.jspf"%><%
FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
String base = "/ttsvr/servlet/" + tab.getUim() + "?tabId=" + tab.getId();
String filter = tab.getString("filter") == null ? "" : tab.getString("filter");
%><h3><%=h(tab.getString("label"))%></h3>
<table border="1"><tr><th>UI module</th><th>Label</th></tr><%
for (Enumeration<DDUiModule> e = NorbeLio.getUiModulesInAlphabeticOrder(); e.hasMoreElements();) {
	DDUiModule uim = e.nextElement();
	if (!filter.equals("") && uim.getClassName().indexOf(filter) < 0) continue;
%><tr><td><a href="<%=base%>&select=1&className=<%=java.net.URLEncoder.encode(uim.getClassName(), "UTF-8")%>"><%=h(uim.getClassName())%></a></td><td><%=h(uim.getLabel())%></td></tr><%
}
%></table>
<a href="<%=base%>&closeTab=1">Close tab</a>
