<%@ page contentType="text/html; charset=UTF-8" import="java.util.Enumeration, com.evnoria.data.XData, com.evnoria.misc.AltLang, norbelio.workflow.*" %><%
	// The workflow's image (<image>, <imageWidth>, <imageHeight>) with the controls of every step
	// drawn over it at their coordinates. Controls post step/control/value back.
	WfInstance workflow = WfInstance.jspGetWorkflow(pageContext, WorkflowTabUIM.class.getName());
	WfDefinition definition = workflow.getWorkflow();
	AltLang lang = new AltLang(request, response, "phinza");
	String action = request.getContextPath() + "/servlet/" + WorkflowTabUIM.class.getName();
%><html>
<head>
<%@ include file="/workflow/workflowScripts.jspf" %>
<title><%= XData.htmlString(definition.getLabel(lang)) %></title>
</head>
<body>
<h2><%= XData.htmlString(definition.getLabel(lang)) %></h2>
<p>Workflow <span id="workflowId"><%= workflow.getId() %></span>, status <span id="workflowStatus"><%= XData.htmlString(workflow.getStatus()) %></span></p>
<div id="toolTip" style="position:absolute; display:none; z-index:10; background:#ffffe0; border:1px solid #888;"></div>
<form name="workflowForm" method="post" action="<%= action %>">
<input type="hidden" name="step" value="">
<input type="hidden" name="control" value="">
<input type="hidden" name="value" value="">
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
