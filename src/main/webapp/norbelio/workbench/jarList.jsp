<%-- Workbench page: the jar files of the tab's directory (filtered by name) and the entries of the selected one.
     Forwarded to directly by JarListServlet. --%>
<%@page contentType="text/html; charset=UTF-8" import="norbelio.workbench.*,java.io.File,java.util.*,java.util.jar.*,java.net.URLEncoder"%><%@include file="/norbelio/workbench/h.jspf"%><%
FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
String base = "/ttsvr/servlet/" + tab.getUim() + "?tabId=" + tab.getId();
String dir = tab.getString(JarListServlet.VARIABLE_DIRECTORY);
String filter = tab.getString("filter") == null ? "" : tab.getString("filter");
String selected = tab.getString(JarListServlet.VARIABLE_SELECTED_JAR);
File[] files = dir == null ? null : new File(dir).listFiles();
if (files != null) Arrays.sort(files);
%><html><head><title>NorbeLio workbench - <%=h(tab.getString("label"))%></title></head><body>
<jsp:include page="/norbelio/workbench/style1/menu.jsp"/>
<h3><%=h(tab.getString("label"))%></h3>
<form method="post" action="/ttsvr/servlet/<%=tab.getUim()%>"><input type="hidden" name="tabId" value="<%=tab.getId()%>">
Directory <b id="directory"><%=h(dir)%></b> Filter <input name="filter" value="<%=h(filter)%>"> <input type="submit" name="search" value="Search">
</form>
<table border="1" id="jars"><tr><th>Jar</th><th>Size</th></tr><%
for (int i = 0; files != null && i < files.length; i++) {
	String name = files[i].getName();
	if (!name.endsWith(".jar") || (!filter.equals("") && name.indexOf(filter) < 0)) continue;
%><tr><td><a href="<%=base%>&select=1&jar=<%=URLEncoder.encode(name, "UTF-8")%>"><%=h(name)%></a></td><td><%=files[i].length()%></td></tr><%
}
%></table>
<% if (selected != null && !selected.equals("") && new File(dir, selected).isFile()) {
	JarFile jar = new JarFile(new File(dir, selected));
	try {
%><h4><%=h(selected)%></h4><table border="1" id="entries"><tr><th>Entry</th><th>Size</th></tr><%
		for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
			JarEntry entry = e.nextElement();
%><tr><td><%=h(entry.getName())%></td><td><%=entry.getSize()%></td></tr><%
		}
%></table><%
	} finally {
		jar.close();
	}
} %>
</body></html>
