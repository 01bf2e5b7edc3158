<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/norbelio/generic/section-inc.jspf" %><%
	// The queues found by QueueMaintenanceUIM; a row's select button opens the queue (section 0).
	String module = norbelio.footprint_queue.QueueMaintenanceUIM.class.getName();
	JspHelper jh = JspHelper.getJspHelper(pageContext, module, "queue-list.jsp");
%><html>
<head><title>Queues</title>
<script type="text/javascript">
function selectQueue(row) {
	var form = document.getElementById("queueSelect");
	form.queueName.value = document.getElementsByName("hiddenKey_queueName")[row].value;
	form.submit();
	return false;
}
</script></head>
<body>
<h2>Queues</h2>
<% sectionFields(pageContext, out, jh, module, "section1", "list"); %>
<form id="queueSelect" method="post" action="<%= jh.getServletUrl() %>?section=section0">
<input type="hidden" name="op" value="select"><input type="hidden" name="queueName">
</form>
</body>
</html>
