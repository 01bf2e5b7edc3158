<%-- Workbench content: the workflow definitions (conf-workflow/*.workflow) of the layers. --%>
<%@page import="norbelio.workbench.*,java.util.*"%><%@include file="/norbelio/workbench/h.jspf"%><%
FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
String base = "/ttsvr/servlet/" + tab.getUim() + "?tabId=" + tab.getId();
String filter = tab.getString("filter") == null ? "" : tab.getString("filter");
WorkflowListServlet.selectWorkflows(request, response, tab, filter);
Vector<String> names = (Vector<String>) tab.getValue(WorkflowListServlet.VARIABLE_WORKFLOW_NAMES);
Map<String, String> types = (Map<String, String>) tab.getValue(WorkflowListServlet.VARIABLE_WORKFLOW_TYPES);
Map<String, String> desc = (Map<String, String>) tab.getValue(WorkflowListServlet.VARIABLE_WORKFLOW_DESC);
%><h3><%=h(tab.getString("label"))%></h3>
<table border="1"><tr><th>Workflow</th><th>Layer</th><th>Description</th></tr><%
if (names != null) for (String name : names) {
%><tr><td><a href="<%=base%>&select=1&workflow=<%=java.net.URLEncoder.encode(name, "UTF-8")%>"><%=h(name)%></a></td><td><%=h(types.get(name))%></td><td><%=h(desc.get(name))%></td></tr><%
}
%></table>
<a href="<%=base%>&add=1">New workflow</a> <a href="<%=base%>&closeTab=1">Close tab</a>
