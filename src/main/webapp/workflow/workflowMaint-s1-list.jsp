<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/norbelio/generic/section-inc.jspf" %><%
	// The workflows found by WorkflowMaintUIM; a row's select button edits it (section 0).
	String module = norbelio.workflow.WorkflowMaintUIM.class.getName();
	JspHelper jh = JspHelper.getJspHelper(pageContext, module, "workflowMaint-s1-list.jsp");
%><html>
<head><title>Workflows</title>
<script type="text/javascript">
function selectWf(row) {
	var cells = document.getElementsByClassName("row")[row].getElementsByTagName("td");
	window.location = "<%= jh.getServletUrl() %>?section=section0&op=select&workflowId=" + encodeURIComponent(cells[0].innerText);
	return false;
}
</script></head>
<body>
<h2>Workflows</h2>
<% sectionFields(pageContext, out, jh, module, "section1", "list"); %>
</body>
</html>
