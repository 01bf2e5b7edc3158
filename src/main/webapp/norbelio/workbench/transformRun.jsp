<%-- Workbench content: one run of a transform - its status, a button to run it, the upload of an input file and
     the download of its files (batch inputs and outputs, each step's restart inputs and outputs). --%>
<%@page import="norbelio.workbench.FsaTab,norbelio.transform.*,java.io.File,java.net.URLEncoder"%><%@include file="/norbelio/workbench/h.jspf"%><%
FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
String base = "/ttsvr/servlet/" + tab.getUim() + "?tabId=" + tab.getId();
String batchName = tab.getString("batchName");
String version = tab.getString("version");
TransformBatchRun run = new TransformBatchRun(batchName, version);
String message = tab.getString("uploadMessage");
%><%!
// The link that downloads the run's file at path (TransformRunServlet finds it by type, stepNo and fileNo) as batchName-<its name>;
// false, and no link, when there is no such file
static boolean download(JspWriter out, String base, String batchName, String version, String type, int stepNo, int fileNo, String path) throws java.io.IOException {
	if (path == null || !new File(path).isFile()) return false;
	String name = batchName + "-" + new File(path).getName();
	out.print(" <a href=\"" + base + "&download=" + type + "&batchName=" + URLEncoder.encode(batchName, "UTF-8") + "&version=" + URLEncoder.encode(version, "UTF-8")
		+ "&stepNo=" + stepNo + "&fileNo=" + fileNo + "&filename=" + URLEncoder.encode(name, "UTF-8") + "\">" + h(name) + "</a>");
	return true;
}
%><h3><%=h(tab.getString("label"))%></h3>
<p>Transform <b id="batchName"><%=h(batchName)%></b>, run <b id="version"><%=h(version)%></b>: <span id="status"><%=h(run.statusDescription())%></span></p>
<% if (message != null) { %><p class="message"><%=h(message)%></p><% } %>
<p><a href="<%=base%>&run=1">Run</a><%
String definition = TransformBatch.definitionFile(batchName);
com.evnoria.data.XData def = new File(definition).exists() ? com.evnoria.data.XData.loadXDataFromFile(definition, false, true) : null;
int numInputs = def == null ? 0 : def.getNodes("/*/input").getNumNodes();
int numSteps = def == null ? 0 : def.getNodes("/*/step").getNumNodes();
for (int fileNo = 1; fileNo <= numInputs; fileNo++) {
%> <a href="<%=base%>&upload=batchInput&fileNo=<%=fileNo%>">Upload input file <%=fileNo%></a><%
}
%></p>
<p id="downloads">Download:<%
for (int fileNo = 1; fileNo <= numInputs; fileNo++) download(out, base, batchName, version, "batchInput", 0, fileNo, run.inputFilename(fileNo));
for (int fileNo = 1; download(out, base, batchName, version, "batchOutput", 0, fileNo, run.outputFilename(fileNo)); fileNo++);
for (int stepNo = 1; stepNo <= numSteps; stepNo++) {
	for (int fileNo = 1; download(out, base, batchName, version, "input", stepNo, fileNo, run.findStepDataFile(stepNo, "restart", fileNo)); fileNo++);
	for (int fileNo = 1; download(out, base, batchName, version, "output", stepNo, fileNo, run.findStepDataFile(stepNo, "output", fileNo)); fileNo++);
}
%></p>
<% if (tab.getString("uploadType") != null) { %>
<form method="post" enctype="multipart/form-data" action="/ttsvr/servlet/<%=tab.getUim()%>">
<input type="hidden" name="batchName" value="<%=h(batchName)%>"><input type="hidden" name="version" value="<%=h(version)%>">
File (<%=h(tab.getString("uploadType"))%>, step <%=h(tab.getString("uploadStepNo"))%>, file <%=h(tab.getString("uploadFileNo"))%>) <input type="file" name="file"> <input type="submit" value="Upload">
</form>
<% } %>
<a href="<%=base%>&closeTab=1">Close tab</a>
