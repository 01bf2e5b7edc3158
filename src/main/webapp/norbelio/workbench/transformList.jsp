<%-- Workbench content: the data transforms (the *.transform files of the current webapp's layers), filtered by name. --%>
<%@page import="norbelio.workbench.FsaTab,norbelio.repository.*,norbelio.misc.NorbelioConfigFile,norbelio.transform.TransformBatch,java.util.*,java.net.URLEncoder"%><%@include file="/norbelio/workbench/h.jspf"%><%
FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
String base = "/ttsvr/servlet/" + tab.getUim() + "?tabId=" + tab.getId();
String filter = tab.getString("filter") == null ? "" : tab.getString("filter");
TreeMap<String, String> batches = new TreeMap<String, String>();
for (TProject layer : NorbeLio.getCurrentWebapp().getProjectLayers()) {
	for (Enumeration<NorbelioConfigFile> e = layer.configFiles(TransformBatch.TRANSFORM_DIRECTORY, null, TransformBatch.TRANSFORM_SUFFIX); e.hasMoreElements();) {
		String name = e.nextElement().getName();
		batches.put(name.substring(0, name.length() - TransformBatch.TRANSFORM_SUFFIX.length()), layer.getName());
	}
}
%><h3><%=h(tab.getString("label"))%></h3>
Filter <input name="filter" value="<%=h(filter)%>"> <input type="submit" value="Go">
<table border="1" id="transforms"><tr><th>Transform</th><th>Layer</th></tr><%
for (Map.Entry<String, String> b : batches.entrySet()) {
	if (!filter.equals("") && b.getKey().indexOf(filter) < 0) continue;
%><tr><td><a href="<%=base%>&select=1&batchName=<%=URLEncoder.encode(b.getKey(), "UTF-8")%>"><%=h(b.getKey())%></a></td><td><%=h(b.getValue())%></td></tr><%
}
%></table>
