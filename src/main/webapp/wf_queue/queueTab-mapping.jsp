<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/norbelio/generic/section-inc.jspf" %><%
	// The mapping tab of a queue: its wfQueueMapping records (mappingTab_data).
	String module = norbelio.footprint_queue.QueueMaintenanceUIM.class.getName();
	JspHelper jh = JspHelper.getJspHelper(pageContext, module, "queueTab-mapping.jsp");
%><html>
<head><title>Queue mapping</title></head>
<body>
<h2>Queue mapping</h2>
<% sectionFields(pageContext, out, jh, module, "section0", "mapping"); %>
</body>
</html>
