<%-- Workflow designer: the editor of the selected node (request attribute wfSelectedNode) - one field per registered
     element, named as the node's edit_saveValues reads it (node<id>_<element>), and the plug-ins that can be added to it. --%>
<%@page import="norbelio.workflow.*,java.util.*"%><%!
static String h(Object s) { return s == null ? "" : com.evnoria.data.XData.quotedString(s.toString()); }
%><%
WfNode node = (WfNode) request.getAttribute("wfSelectedNode");
if (node != null) {
	long id = node.getNodeId();
	TreeMap<String, WfElement> elements = new TreeMap<String, WfElement>();
	for (Enumeration<WfElement> e = node.getValidElements(); e.hasMoreElements();) {
		WfElement el = e.nextElement();
		if (!el.isHidden() && !el.isNestedElement()) elements.put(el.getName(), el);
	}
%><h4 id="editNode"><%=h(node.getClass().getSimpleName())%> <%=h(node.getInternalName())%></h4>
<table border="1" id="nodeValues"><%
	for (WfElement el : elements.values()) {
		String name = node.fldName(el.getName());
		String value = node.getValue(el.getName());
%><tr><td><%=h(el.getLabel())%><%= el.isMandatory() ? " *" : "" %></td><td><%
		if (el.isReadOnly()) {
			%><%=h(value)%><%
		} else if (el.isBoolean()) {
			%><input type="checkbox" name="<%=name%>"<%= value.startsWith("Y") ? " checked" : "" %>><%
		} else {
			%><input name="<%=name%>" value="<%=h(value)%>" size="50"><%
		}
%></td></tr><%
	}
%></table><%
	WfDefinition def = node.getDefinition();
	String[][] adds = node instanceof WfStep ? new String[][] { {"controlType_", "addControl", "control"} }
		: node instanceof WfControl ? new String[][] { {"actionType_", "addAction", "action"}, {"enabledType_", "addEnabled", "enabler"} } : new String[0][];
	for (String[] add : adds) {
		Enumeration<PluginType> types = add[1].equals("addControl") ? def.getControlPluginTypes()
			: add[1].equals("addAction") ? def.getActionPluginTypes() : def.getEnabledPluginTypes();
%><p>Add <%=add[2]%> <select name="<%=add[0] + id%>"><% while (types != null && types.hasMoreElements()) { PluginType t = types.nextElement(); %><option value="<%=h(t.getName())%>"><%=h(t.getLabel())%></option><% } %></select>
<button type="submit" name="modeType" value="<%=add[1]%>">Add</button></p><%
	}
}
%>
