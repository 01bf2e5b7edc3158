<%-- Workbench content: the runs (versions) of one transform, each a link to its run page, and a button for a new run. --%>
<%@page import="norbelio.workbench.FsaTab,norbelio.transform.*,java.util.*,java.net.URLEncoder"%><%@include file="/norbelio/workbench/h.jspf"%><%
FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
String base = "/ttsvr/servlet/" + tab.getUim() + "?tabId=" + tab.getId();
String batchName = tab.getString("batchName");
Enumeration<TransformBatchRun> runs = TransformBatch.getVersions(batchName);
%><h3><%=h(tab.getString("label"))%>: <span id="batchName"><%=h(batchName)%></span></h3>
<table border="1" id="versions"><tr><th>Version</th><th>Status</th></tr><%
while (runs != null && runs.hasMoreElements()) {
	TransformBatchRun run = runs.nextElement();
%><tr><td><a href="<%=base%>&select=1&batchName=<%=URLEncoder.encode(batchName, "UTF-8")%>&version=<%=URLEncoder.encode(run.getVersion(), "UTF-8")%>"><%=h(run.getVersion())%></a></td><td><%=h(run.statusDescription())%></td></tr><%
}
%></table>
<input type="submit" name="new" value="New run">
