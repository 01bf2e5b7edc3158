<%-- Workbench content: the workflow designer - the definition's tree of steps, controls, actions and enablers
     (pick a node with its radio button, then an action), and the editor of the selected node. --%>
<%@page import="norbelio.workbench.FsaTab,norbelio.workbench.WorkflowServlet,norbelio.workflow.*"%><%@include file="/norbelio/workbench/h.jspf"%><%
FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
WfDefinition def = (WfDefinition) tab.getValue(WorkflowServlet.VARIABLE_ROOTNODE);
WfNode selected = (WfNode) tab.getValue(WorkflowServlet.VARIABLE_SELECTED_NODE);
request.setAttribute("wfSelectedNode", selected);
%><h3><%=h(tab.getString("label"))%></h3>
<form method="get" action="/ttsvr/servlet/<%=tab.getUim()%>"><input type="hidden" name="tabId" value="<%=tab.getId()%>">
<button type="submit" name="modeType" value="select">Select</button> <button type="submit" name="modeType" value="expandCollapse">Expand / collapse</button>
<button type="submit" name="modeType" value="addStep">Add step</button> <button type="submit" name="modeType" value="deleteControl">Delete</button>
<button type="submit" name="modeType" value="saveConfig">Save</button> <button type="submit" name="modeType" value="addToPhinzaWfMenu">Add to the workflow menu</button>
<button type="submit" name="modeType" value="testWorkflow">Test</button> <button type="submit" name="modeType" value="closeTab">Close tab</button>
<% if (def != null) {
	request.setAttribute("wfNode", def);
	request.setAttribute("wfDepth", 0);
%><table border="1" id="workflowTree"><tr><th>Node</th><th>Type</th><th>Description</th><th>Error</th></tr>
<jsp:include page="<%=def.edit_treeJsp()%>"/>
</table>
<% } %>
<% if (selected != null && selected.edit_editJsp() != null) { %><jsp:include page="<%=selected.edit_editJsp()%>"/><% } %>
</form>
