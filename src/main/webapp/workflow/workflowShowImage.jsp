<%@ page contentType="text/html; charset=UTF-8" import="java.util.Enumeration, com.evnoria.data.XData, com.evnoria.misc.AltLang, norbelio.workflow.*" %><%
	// The workflow's image (<image>, <imageWidth>, <imageHeight>) with the controls of every step
	// drawn over it at their coordinates. Controls post step/control/value back.
%><%@ include file="/workflow/workflowPage.jspf" %>
<div id="<%= WfControl.DEFAULT_REFERENCE %>" style="position:relative;">
<img src="<%= XData.quotedString(definition.getImage(lang)) %>" alt=""<%= definition.getValue("imageWidth").equals("") ? "" : " width='" + XData.quotedString(definition.getValue("imageWidth")) + "'" %><%= definition.getValue("imageHeight").equals("") ? "" : " height='" + XData.quotedString(definition.getValue("imageHeight")) + "'" %>>
<%
	for (Enumeration<WfStep> steps = definition.getSteps(); steps.hasMoreElements();) {
		WfStep step = steps.nextElement();
		for (Enumeration<WfNode> children = step.getChildren(); children.hasMoreElements();) {
			WfNode node = children.nextElement();
			if (!(node instanceof WfControl) || ((WfControl) node).getPlacement() == WfDefinition.Placement.HIDDEN) {
				continue;
			}
			WfControl control = (WfControl) node;
%><span style="position:absolute; left:<%= control.getAbsoluteLeft() %>px; top:<%= control.getAbsoluteTop() %>px;"><% control.O_jspDrawControl(pageContext, out, workflow); %></span>
<%
		}
	}
%></div>
</form>
</body>
</html>
