<%-- Workflow designer: the editor of the selected node (request attribute wfSelectedNode) - one field per registered
     element, named as the node's edit_saveValues reads it (node<id>_<element>), the fields it reads itself (negate, the dependency
     toggle and per-step checkboxes, togglePosition, extraXML), and the plug-ins that can be added to it. --%>
<%@page import="norbelio.workflow.*,java.util.*"%><%!
static String h(Object s) { return s == null ? "" : com.evnoria.data.XData.quotedString(s.toString()); }
%><%
WfNode node = (WfNode) request.getAttribute("wfSelectedNode");
if (node != null) {
	long id = node.getNodeId();
	TreeMap<String, WfElement> elements = new TreeMap<String, WfElement>();
	for (Enumeration<WfElement> e = node.getValidElements(); e.hasMoreElements();) {
		WfElement el = e.nextElement();
		if (!el.isHidden() && !el.isNestedElement() && !el.getName().equals("dependency") && !el.getName().equals("extraXML")) elements.put(el.getName(), el);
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
	if (node instanceof WfEnabled) {
%><tr><td>Negate</td><td><input type="checkbox" name="<%=node.fldName("negate")%>"<%= ((WfEnabled) node).negateResult() ? " checked" : "" %>></td></tr><%
	}
	WfDefinition def = node.getDefinition();
	if (node instanceof WfStep) {
		WfStep step = (WfStep) node;
%><tr><td>Dependency</td><td><input type="checkbox" name="<%=node.fldName("toggleDependencies")%>"> <%= step.showDependencies() ? "hide" : "show" %> the steps this one depends on<%
		if (step.showDependencies()) {
			for (Enumeration<WfStep> steps = def.getSteps(); steps.hasMoreElements();) {
				WfStep other = steps.nextElement();
				if (other == step) continue;
%><br><input type="checkbox" name="<%=node.fldName("dependency_" + other.getInternalName())%>"<%= step.dependsOnStep(other.getInternalName()) ? " checked" : "" %>> <%=h(other.getInternalName())%><%
			}
		}
%></td></tr><%
	}
	if (node instanceof WfStep || node instanceof WfControl) {
%><tr><td>Positions</td><td><input type="checkbox" name="<%=node.fldName("togglePosition")%>"> show / hide the positions</td></tr><%
	}
	if (node instanceof WfStep || node instanceof WfControl || node instanceof WfAction || node instanceof WfEnabled) {
%><tr><td>Extra XML</td><td><textarea name="<%=node.fldName("extraXML")%>" rows="4" cols="60"><%=h(node.getExtraXml())%></textarea></td></tr><%
	}
%></table><%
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
