<%-- Workbench content: the link check - the running checker's status, and per table the summary of its last check
     (LinkCheckHelper's status file) with links to check it again or show its report. --%>
<%@page import="norbelio.workbench.*,norbelio.repository.*,java.util.Enumeration,java.io.File,java.nio.file.Files,java.net.URLEncoder"%><%@include file="/norbelio/workbench/h.jspf"%><%
FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
String base = "/ttsvr/servlet/" + tab.getUim() + "?tabId=" + tab.getId();
LinkCheckHelper checker = LinkCheckHelper.findChecker();
%><h3><%=h(tab.getString("label"))%></h3>
<p id="checker"><%= checker == null ? "No check running." : "Running: " + h(checker.getStatus()) %></p>
<input type="hidden" name="entityName" value=""><input type="submit" name="startCheck" value="Check all tables"> <input type="submit" name="cancelCheck" value="Cancel check">
<input type="submit" name="refreshButton" value="Refresh">
<table border="1" id="linkCheck"><tr><th>Table</th><th>Last checked</th><th></th><th>Result</th><th></th></tr><%
for (Enumeration<DDEntity> e = NorbeLio.getEntitiesInAlphabeticOrder(); e.hasMoreElements();) {
	DDEntity entity = e.nextElement();
	if (!entity.getScopeType().equals("D")) continue;
	File summary = new File(LinkCheckHelper.entitySummaryFilename(entity));
	String name = URLEncoder.encode(entity.getName(), "UTF-8");
%><tr><td><%=h(entity.getName())%></td><%= summary.exists() ? new String(Files.readAllBytes(summary.toPath()), "UTF-8") : "<td>never</td><td></td><td></td>" %>
<td><a href="<%=base%>&startCheck=1&entityName=<%=name%>">check</a> <a href="<%=base%>&showReportButton=1&entityName=<%=name%>">report</a></td></tr><%
}
%></table>
<input type="submit" name="closeTab" value="Close tab">
