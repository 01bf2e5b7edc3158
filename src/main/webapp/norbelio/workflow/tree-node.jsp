<%-- Workflow designer: one node of the tree (request attribute wfNode) - a radio button choosing it as the
     nodeId of the next action, its name, description and error - then its children, each through its own tree JSP. --%>
<%@page import="norbelio.workflow.WfNode,java.util.Enumeration"%><%!
static String h(Object s) { return s == null ? "" : com.evnoria.data.XData.quotedString(s.toString()); }
%><%
WfNode node = (WfNode) request.getAttribute("wfNode");
WfNode selected = (WfNode) request.getAttribute("wfSelectedNode");
Integer depth = (Integer) request.getAttribute("wfDepth");
int d = depth == null ? 0 : depth;
if (node != null && node.edit_showInEditor()) {
	String indent = "";
	for (int i = 0; i < d; i++) indent += "&nbsp;&nbsp;&nbsp;&nbsp;";
%><tr<%= node == selected ? " class=\"selected\"" : "" %>><td><%=indent%><input type="radio" name="nodeId" value="<%=node.getNodeId()%>"<%= node == selected ? " checked" : "" %>>
<%= node.edit_getExpandable() ? (node.edit_getExpanded() ? "[-]" : "[+]") : "" %> <%= node == selected ? "<b>" + h(node.getInternalName()) + "</b>" : h(node.getInternalName()) %></td>
<td><%=h(node.getClass().getSimpleName())%></td><td><%=h(node.getDescription())%></td><td class="error"><%=h(node.getErrorMessage())%></td></tr><%
	if (!node.edit_getExpandable() || node.edit_getExpanded()) {
		for (Enumeration<WfNode> e = node.getChildren(); e.hasMoreElements();) {
			WfNode child = e.nextElement();
			if (child.edit_treeJsp() == null || !child.edit_showInEditor()) continue;	// e.g. status checkers have no tree page
			request.setAttribute("wfNode", child);
			request.setAttribute("wfDepth", d + 1);
			%><jsp:include page="<%=child.edit_treeJsp()%>"/><%
		}
		request.setAttribute("wfNode", node);
		request.setAttribute("wfDepth", d);
	}
}
%>
