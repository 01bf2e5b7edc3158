<%-- Workbench content: files or directories of the chosen projects changed on disk; the lists are read again. --%>
<%@page import="norbelio.workbench.*,java.util.Vector"%><%@include file="/norbelio/workbench/h.jspf"%><%
FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
@SuppressWarnings("unchecked")
Vector<ParcProject> projects = (Vector<ParcProject>) tab.getValue(ParcProjectServlet.VARIABLE_REFRESH_PROJECTS);
%><h3><%=h(tab.getString("label"))%></h3>
<p>The files of these projects have changed since they were listed:</p>
<ul id="refreshProjects"><% for (int i = 0; projects != null && i < projects.size(); i++) { %><li><%=h(projects.get(i).getName())%></li><% } %></ul>
<input type="submit" name="backFromRefreshMessage" value="Continue">
