<%-- Workbench content: export - choose a project of the devel directory, tick its files for the plugin archive (p<id>)
     and the config export (e<id>), then export either. --%>
<%@page import="norbelio.workbench.*,norbelio.repository.NorbeLio,java.util.*"%><%@include file="/norbelio/workbench/h.jspf"%><%
FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
@SuppressWarnings("unchecked")
Vector<ParcProject> projects = (Vector<ParcProject>) tab.getValue(ParcProjectServlet.VARIABLE_PROJECTS);
String current = NorbeLio.getCurrentParcProject();
boolean hide = !"N".equals(tab.getString(ParcProjectServlet.VARIABLE_HIDE_IGNORED_FILES));
String message = tab.getString(ParcProjectServlet.VARIABLE_MESSAGE);
%><h3><%=h(tab.getString("label"))%></h3>
<% if (message != null) { %><p class="message" style="color: <%=h(tab.getString(ParcProjectServlet.VARIABLE_MESSAGE_COLOR))%>"><%=h(message)%></p><% } %>
Project <select name="parcProject"><option value=""></option><%
for (int i = 0; projects != null && i < projects.size(); i++) {
	String name = projects.get(i).getName();
	%><option<%=name.equals(current) ? " selected" : ""%>><%=h(name)%></option><%
}
%></select> <input type="submit" name="setParcProject" value="Select"> <input type="submit" name="update" value="Reload">
<%
for (int i = 0; projects != null && i < projects.size(); i++) {
	ParcProject project = projects.get(i);
	if (!project.getName().equals(current)) continue;
%><h4 id="project"><%=h(project.getName())%></h4>
<input type="submit" name="exportParc" value="Export plugin archive"> <input type="submit" name="exportConfig" value="Export config">
<input type="submit" name="selectDefaults" value="Default selection">
<% if (hide) { %><input type="submit" name="showIgnoredFiles" value="Show ignored files"><% } else { %><input type="submit" name="hideIgnoredFiles" value="Hide ignored files"><% } %>
<table border="1" id="files"><tr><th>File</th><th>Archive</th><th>Export</th><th>Status</th></tr><%
	for (Enumeration<ArchivableDirectory> d = project.getDirList(); d.hasMoreElements();) {
		ArchivableDirectory dir = d.nextElement();
		if (!dir.hasVisibleFiles(hide)) continue;
%><tr><th colspan="4" align="left"><%=h(dir.getPath())%></th></tr><%
		for (Enumeration<ArchivableFile> f = dir.getChildren(); f.hasMoreElements();) {
			ArchivableFile file = f.nextElement();
			if (hide && file.getIgnore()) continue;
%><tr><td><%=h(file.getName())%></td>
<td><% if (file.canBeInParc()) { %><input type="checkbox" name="p<%=file.getId()%>"<%=file.getSelectedForParc() ? " checked" : ""%>><% } %></td>
<td><% if (file.canBeInExport()) { %><input type="checkbox" name="e<%=file.getId()%>"<%=file.getSelectedForExport() ? " checked" : ""%>><% } %></td>
<td><%=h(file.getStatus())%></td></tr><%
		}
	}
%></table><%
}
%>
<input type="submit" name="closeTab" value="Close tab">
