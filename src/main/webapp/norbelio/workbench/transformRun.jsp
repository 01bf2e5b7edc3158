<%-- Workbench content: one run of a transform - its status, a button to run it, and the upload of an input file. --%>
<%@page import="norbelio.workbench.FsaTab,norbelio.transform.*"%><%!
static String h(Object s) { return s == null ? "" : com.evnoria.data.XData.quotedString(s.toString()); }
%><%
FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
String base = "/ttsvr/servlet/" + tab.getUim() + "?tabId=" + tab.getId();
String batchName = tab.getString("batchName");
String version = tab.getString("version");
TransformBatchRun run = new TransformBatchRun(batchName, version);
String message = tab.getString("uploadMessage");
%><h3><%=h(tab.getString("label"))%></h3>
<p>Transform <b id="batchName"><%=h(batchName)%></b>, run <b id="version"><%=h(version)%></b>: <span id="status"><%=h(run.statusDescription())%></span></p>
<% if (message != null) { %><p class="message"><%=h(message)%></p><% } %>
<p><a href="<%=base%>&run=1">Run</a><%
String definition = TransformBatch.definitionFile(batchName);
int numInputs = new java.io.File(definition).exists() ? com.evnoria.data.XData.loadXDataFromFile(definition, false, true).getNodes("/*/input").getNumNodes() : 0;
for (int fileNo = 1; fileNo <= numInputs; fileNo++) {
%> <a href="<%=base%>&upload=batchInput&fileNo=<%=fileNo%>">Upload input file <%=fileNo%></a><%
}
%></p>
<% if (tab.getString("uploadType") != null) { %>
<form method="post" enctype="multipart/form-data" action="/ttsvr/servlet/<%=tab.getUim()%>">
<input type="hidden" name="batchName" value="<%=h(batchName)%>"><input type="hidden" name="version" value="<%=h(version)%>">
File (<%=h(tab.getString("uploadType"))%>, step <%=h(tab.getString("uploadStepNo"))%>, file <%=h(tab.getString("uploadFileNo"))%>) <input type="file" name="file"> <input type="submit" value="Upload">
</form>
<% } %>
<a href="<%=base%>&closeTab=1">Close tab</a>
