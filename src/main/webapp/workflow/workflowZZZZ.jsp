<%@ page contentType="text/html; charset=UTF-8" import="java.util.Enumeration, com.evnoria.data.XData, com.evnoria.misc.AltLang, norbelio.workflow.*" %><%
	// The generated layout of a workflow: every step as a box at its coordinates, with its
	// controls (each draws itself only when enabled). Controls post step/control/value back.
%><%@ include file="/workflow/workflowPage.jspf" %>
<div id="<%= WfControl.DEFAULT_REFERENCE %>" style="position:relative; height:400px;">
<%
	for (Enumeration<WfStep> steps = definition.getSteps(); steps.hasMoreElements();) {
		WfStep step = steps.nextElement();
		if (step.getPlacement() == WfDefinition.Placement.HIDDEN) {
			continue;
		}
		String current = step.getValue("status").equals(workflow.getStatus()) ? " background:#ffffcc;" : "";
%><div id="<%= step.getHtmlName() %>" style="position:absolute; left:<%= step.getLeft() %>px; top:<%= step.getTop() %>px; width:300px; height:90px; border:1px solid #888;<%= current %>">
<b><%= XData.htmlString(step.getLabel(lang)) %></b> <%= XData.htmlString(workflow.getStepValue(step.getInternalName())) %>
<%
		for (Enumeration<WfNode> children = step.getChildren(); children.hasMoreElements();) {
			WfNode node = children.nextElement();
			if (!(node instanceof WfControl)) {
				continue;
			}
			WfControl control = (WfControl) node;
			if (control.getPlacement() == WfDefinition.Placement.HIDDEN) {
				continue;
			}
%><span style="position:absolute; left:<%= control.getLeft() %>px; top:<%= control.getTop() %>px;"><% control.O_jspDrawControl(pageContext, out, workflow); %></span>
<%
		}
%></div>
<%
	}
%></div>
</form>
</body>
</html>
