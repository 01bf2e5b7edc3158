<%-- Workbench content: the plugin archives (*.parc) in the main project's plugins folder, each verified file by file. --%>
<%@page import="norbelio.workbench.*,java.util.*"%><%@include file="/norbelio/workbench/h.jspf"%><%
FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
String base = "/ttsvr/servlet/" + tab.getUim() + "?tabId=" + tab.getId();
Vector<PluginArchive> archives = (Vector<PluginArchive>) tab.getValue(PluginListServlet.VARIABLE_ARCHIVES);
String message = tab.getString(ParcProjectServlet.VARIABLE_MESSAGE);
%><h3><%=h(tab.getString("label"))%></h3>
<% if (message != null) { %><p style="color:<%=h(tab.getString(ParcProjectServlet.VARIABLE_MESSAGE_COLOR))%>"><%=h(message)%></p><% } %>
<p>Plugin archives in <%=h(tab.getString(PluginListServlet.VARIABLE_DIRECTORY))%>:</p>
<% if (archives == null || archives.isEmpty()) { %><p>None.</p><% } else for (PluginArchive archive : archives) { %>
<h4><%=h(archive.getName())%><%= archive.hasError() ? " (errors)" : "" %> <a href="<%=base%>&<%=ParcProjectServlet.VARIABLE_DELETE_ARCHIVE%>=<%=java.net.URLEncoder.encode(archive.getName(), "UTF-8")%>">delete</a></h4>
<p><%=archive.getNotes()%></p>
<table border="1"><tr><th>File</th><th>Type</th><th>Status</th></tr><%
	for (Enumeration<PluginFile> e = archive.getFiles(); e.hasMoreElements();) {
		PluginFile f = e.nextElement();
%><tr><td><%=h(f.getPath())%></td><td><%=h(f.getDescription())%></td><td><%=h(f.getStatus())%></td></tr><%
	}
%></table>
<% } %>
