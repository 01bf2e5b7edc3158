<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/norbelio/generic/section-inc.jspf" %><%
	// The queues found by QueueMaintenanceUIM; a row's select button opens the queue (section 0).
	String module = norbelio.footprint_queue.QueueMaintenanceUIM.class.getName();
	JspHelper jh = JspHelper.getJspHelper(pageContext, module, "queue-list.jsp");
	String title = "Queues", keyName = "queueName", callback = "selectQueue";
%><%@ include file="/wf_queue/list.jspf" %>
