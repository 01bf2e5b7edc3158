<%-- Workbench content: the link check report of one table (the HTML file LinkCheckHelper wrote). --%>
<%@page import="norbelio.workbench.*,java.io.File,java.nio.file.Files"%><%@include file="/norbelio/workbench/h.jspf"%><%
FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
String entityName = tab.getString(LinkCheckServlet.VARIABLE_REPORT_ENTITY);
File report = new File(LinkCheckHelper.entityReportFilename(entityName == null ? "" : entityName));
%><h3>Link check report: <span id="reportEntity"><%=h(entityName)%></span></h3>
<input type="submit" name="refreshButton" value="Back to the summary">
<div id="report"><%= report.exists() ? new String(Files.readAllBytes(report.toPath()), "UTF-8") : "<p>No report for this table yet.</p>" %></div>
