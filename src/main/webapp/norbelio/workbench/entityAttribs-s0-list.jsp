<%-- Entity attributes, list panel: one row per attribute of the tab's entity editor, a column per layer/entity.
     Shown inside entityAttribs.jsp, or on its own when EntityServlet forwards here (attribList, old look and feel). --%>
<%@page contentType="text/html; charset=UTF-8" import="norbelio.workbench.*,norbelio.repository.*"%><%@include file="/norbelio/workbench/h.jspf"%><%
FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
boolean alone = request.getAttribute("javax.servlet.include.request_uri") == null;
EntityEditor editor = (EntityEditor) tab.getValue("editor");
String base = "/ttsvr/servlet/" + tab.getUim() + "?tabId=" + tab.getId();
String selected = tab.getString(EntityServlet.VARIABLE_ROW_NO);
%><% if (alone) { %><html><body><form method="post" action="/ttsvr/servlet/<%=tab.getUim()%>"><input type="hidden" name="tabId" value="<%=tab.getId()%>"><% } %>
<table border="1" id="attributes"><tr><th>#</th><%
for (int c = 0; editor != null && c < editor.getNumColumns(); c++) {
	TProject layer = editor.getColumnLayer(c);
	%><th><%=h(layer == null ? "" : layer.getName())%> <%=h(editor.getColumnAlias(c))%></th><%
}
%><th>Type</th><th>Length</th><th>Description</th></tr><%
for (int r = 0; editor != null && r < editor.getNumRows(); r++) {
	DDAttribute first = null;
	%><tr<%= String.valueOf(r).equals(selected) ? " class=\"selected\"" : "" %>><td><a href="<%=base%>&selectAttrib=1&newRowId=<%=r%>"><%=r%></a></td><%
	for (int c = 0; c < editor.getNumColumns(); c++) {
		DDAttribute a = editor.getAttribute(r, c);
		if (first == null) first = a;
		%><td><%=a == null ? "" : h(a.getName())%></td><%
	}
	%><td><%=first == null ? "" : h(first.g_ColumnType())%></td><td><%=first == null ? "" : String.valueOf(first.g_ColumnLength())%></td><td><%=first == null ? "" : h(first.g_Description())%></td></tr><%
}
%></table>
<input type="submit" name="addAttribute" value="Add attribute">
<% if (alone) { %></form></body></html><% } %>
