<%-- Workbench content: the config directories of the current webapp's layers; for the chosen one,
     its files in each layer (bottom layer first), each a link to edit it. --%>
<%@page import="norbelio.workbench.FsaTab,norbelio.repository.*,norbelio.misc.NorbelioConfigFile,java.util.*,java.io.File,java.net.URLEncoder"%><%@include file="/norbelio/workbench/h.jspf"%><%
FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
String base = "/ttsvr/servlet/" + tab.getUim() + "?tabId=" + tab.getId();
String currentDir = tab.getString("currentDir");
String filter = tab.getString("filter") == null ? "" : tab.getString("filter");
TWebapp webapp = NorbeLio.getCurrentWebapp();
TreeSet<String> dirs = new TreeSet<String>();
for (TProject layer : webapp.getProjectLayers()) {
	File[] files = new File(layer.getAbsolutePath()).listFiles();
	for (int i = 0; files != null && i < files.length; i++) {
		if (files[i].isDirectory()) dirs.add(files[i].getName());
	}
}
%><h3><%=h(tab.getString("label"))%></h3>
<p>Directories:<% for (String dir : dirs) { %> <a href="<%=base%>&selectConfigDir=1&configDir=<%=URLEncoder.encode(dir, "UTF-8")%>"><%= dir.equals(currentDir) ? "<b>" + h(dir) + "</b>" : h(dir) %></a><% } %></p>
Filter <input name="filter" value="<%=h(filter)%>"> <input type="submit" value="Go">
<% if (currentDir != null && !currentDir.equals("")) { %>
<table border="1" id="configFiles"><tr><th>Layer</th><th>File</th></tr><%
	for (TProject layer : webapp.getProjectLayers()) {
		for (Enumeration<NorbelioConfigFile> e = layer.configFiles(currentDir, null, null); e.hasMoreElements();) {
			NorbelioConfigFile file = e.nextElement();
			if (new File(file.getPath()).isDirectory() || (!filter.equals("") && file.getName().indexOf(filter) < 0)) continue;
%><tr><td><%=h(layer.getName())%></td><td><a href="<%=base%>&select=1&layer=<%=URLEncoder.encode(layer.getName(), "UTF-8")%>&path=<%=URLEncoder.encode(currentDir + "/" + file.getName(), "UTF-8")%>"><%=h(file.getName())%></a></td></tr><%
		}
	}
%></table>
<% } %>
<a href="<%=base%>&closeTab=1">Close tab</a>
