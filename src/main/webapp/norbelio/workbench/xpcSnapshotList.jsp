<%-- Workbench content: the XPC methods and whether each answers from a snapshot, with links to switch that
     and to see the snapshot files. --%>
<%@page import="norbelio.workbench.FsaTab,com.evnoria.xpc.*,java.util.Enumeration,java.net.URLEncoder"%><%@include file="/norbelio/workbench/h.jspf"%><%
FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
boolean inForm = "Y".equals(tab.getString("surroundContentWithForm"));	// the skin's form posts to the tab
String base = "/ttsvr/servlet/" + tab.getUim() + "?tabId=" + tab.getId();
String filter = request.getParameter("filter") == null ? "" : request.getParameter("filter");
%><h3><%=h(tab.getString("label"))%></h3>
<% if (!inForm) { %><form method="get" action="/ttsvr/servlet/<%=tab.getUim()%>"><input type="hidden" name="tabId" value="<%=tab.getId()%>"><% } %>
Filter <input name="filter" value="<%=h(filter)%>"> <input type="submit" value="Go"><% if (!inForm) { %></form><% } %>
<table border="1" id="snapshots"><tr><th>Type</th><th>Method</th><th>Snapshot</th><th></th></tr><%
for (Enumeration<XpcObject> e = XpcConfig.getXpcObjectTypes(); e.hasMoreElements();) {
	XpcObject type = e.nextElement();
	if (!filter.equals("") && type.getType().indexOf(filter) < 0) continue;
	for (DDXpcMethod method : type.methods()) {
		String link = base + "&filter=" + URLEncoder.encode(filter, "UTF-8") + "&entity=" + URLEncoder.encode(type.getType(), "UTF-8") + "&method=" + URLEncoder.encode(method.getName(), "UTF-8");
%><tr><td><%=h(type.getType())%></td><td><%=h(method.getName())%></td><td><a href="<%=link%>&useSnapshot=<%=method.useSnapshot() ? "N" : "Y"%>"><%=method.useSnapshot() ? "Y" : "N"%></a></td><td><a href="<%=link%>&details=1">details</a></td></tr><%
	}
}
%></table>
<a href="<%=base%>&closeTab=1">Close tab</a>
