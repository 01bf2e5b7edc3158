<%@ page contentType="text/html; charset=UTF-8" import="com.evnoria.data.XData, java.net.URLEncoder, java.util.Enumeration, norbelio.misc.*, norbelio.repository.EntityType, norbelio.transform.*" %><%
	// TransformUIM: the transform batch with its heading and instructions; section 1 assigns an
	// asset (smAssetLink.skSerializedItemLink, a linkEntity field with its search popup). The batch's
	// runs are listed with their output spreadsheets, which the module serves (download=batchOutput).
	request.setAttribute(AjaxUIM.REQUEST_VARIABLE_SECTION, "section1");
	JspHelper jh = JspHelper.getJspHelper(pageContext, TransformUIM.class, "transform.jsp");
	String url = request.getContextPath() + "/servlet/" + TransformUIM.class.getName();
	String batchName = jh.getString(TransformUIM.VARIABLE_TRANSFORM_NAME);
	Enumeration<TransformBatchRun> runs = TransformBatch.getVersions(batchName);
%><html>
<head><title><%= XData.htmlString(jh.getString(TransformUIM.VARIABLE_HEADING)) %></title>
<%@ include file="/norbelio/generic/fieldScripts.jspf" %></head>
<body>
<h2><%= XData.htmlString(jh.getString(TransformUIM.VARIABLE_HEADING)) %></h2>
<p id="instructions"><%= XData.htmlString(jh.getString(TransformUIM.VARIABLE_INSTRUCTIONS)) %></p>
<p>Batch <span id="transformName"><%= XData.htmlString(batchName) %></span></p>
<table border="1" id="runs"><tr><th>Run</th><th>Status</th><th>Output</th></tr>
<% while (runs != null && runs.hasMoreElements()) {
	TransformBatchRun run = runs.nextElement();
	String runUrl = url + "?section=section0&batchName=" + URLEncoder.encode(batchName, "UTF-8") + "&version=" + URLEncoder.encode(run.getVersion(), "UTF-8");
%><tr><td><%= XData.htmlString(run.getVersion()) %></td><td><%= XData.htmlString(run.statusDescription()) %></td><td><%
	for (int fileNo = 1; new java.io.File(run.outputFilename(fileNo)).exists(); fileNo++) {
		String file = batchName + "-" + run.getVersion() + "-output" + fileNo + ".xls";
%> <a href="<%= XData.quotedString(runUrl + "&download=batchOutput&fileNo=" + fileNo + "&filename=" + URLEncoder.encode(file, "UTF-8")) %>"><%= XData.htmlString(file) %></a><% } %></td></tr>
<% } %></table>
<form method="post" action="<%= url %>?section=section1">
<div>Asset <% jh.jspField("phinza", EntityType.TABLE, "smAssetLink", "skSerializedItemLink", "skSerializedItemLink", null, "", FieldMode.ADD); %></div>
<button type="submit" name="cancel" value="Button">Cancel</button>
</form>
</body>
</html>
