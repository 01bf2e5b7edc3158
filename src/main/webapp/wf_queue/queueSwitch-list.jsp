<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/norbelio/generic/section-inc.jspf" %><%
	// The queue switches found by QueueSwitchMaintenanceUIM; a row's select button opens the switch (section 0).
	String module = norbelio.footprint_queue.QueueSwitchMaintenanceUIM.class.getName();
	JspHelper jh = JspHelper.getJspHelper(pageContext, module, "queueSwitch-list.jsp");
%><html>
<head><title>Queue switches</title>
<script type="text/javascript">
function selectSwitch(row) {
	var form = document.getElementById("queueSwitchSelect");
	form.queueSwitchName.value = document.getElementsByName("hiddenKey_queueSwitchName")[row].value;
	form.submit();
	return false;
}
</script></head>
<body>
<h2>Queue switches</h2>
<% sectionFields(pageContext, out, jh, module, "section1", "list"); %>
<form id="queueSwitchSelect" method="post" action="<%= jh.getServletUrl() %>?section=section0">
<input type="hidden" name="op" value="select"><input type="hidden" name="queueSwitchName">
</form>
</body>
</html>
