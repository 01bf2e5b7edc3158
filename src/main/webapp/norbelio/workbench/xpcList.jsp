<%-- Workbench content: the XPC object types and their methods, each with a test link. --%>
<%@page import="norbelio.workbench.FsaTab,com.evnoria.xpc.*,com.evnoria.data.XData,java.util.Enumeration"%><%@include file="/norbelio/workbench/h.jspf"%><%
FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
boolean inForm = "Y".equals(tab.getString("surroundContentWithForm"));	// the skin's form posts to the tab (and draws the filter field)
String base = "/ttsvr/servlet/" + tab.getUim() + "?tabId=" + tab.getId();
String filter = tab.getString("filter") == null ? "" : tab.getString("filter");
%><h3><%=h(tab.getString("label"))%></h3>
<% if (!inForm) { %><form method="get" action="/ttsvr/servlet/<%=tab.getUim()%>"><input type="hidden" name="tabId" value="<%=tab.getId()%>">
Filter <input name="filter" value="<%=h(filter)%>"> <input type="submit" value="Go"></form><% } %>
<table border="1"><tr><th>Type</th><th>Methods</th><th>Description</th></tr><%
for (Enumeration<XpcObject> e = XpcConfig.getXpcObjectTypes(); e.hasMoreElements();) {
	XpcObject type = e.nextElement();
	if (!filter.equals("") && type.getType().indexOf(filter) < 0) continue;
%><tr><td><%=h(type.getType())%></td><td><%
	for (DDXpcMethod method : type.methods()) {
		%><a href="<%=base%>&test=1&entity=<%=java.net.URLEncoder.encode(type.getType(), "UTF-8")%>&method=<%=java.net.URLEncoder.encode(method.getName(), "UTF-8")%>"><%=h(method.getName())%></a> <%
	}
%></td><td><%=h(type.getDescription())%></td></tr><%
}
%></table>
