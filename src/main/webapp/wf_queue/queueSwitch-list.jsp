<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/norbelio/generic/section-inc.jspf" %><%
	// The queue switches found by QueueSwitchMaintenanceUIM; a row's select button opens the switch (section 0).
	String module = norbelio.footprint_queue.QueueSwitchMaintenanceUIM.class.getName();
	JspHelper jh = JspHelper.getJspHelper(pageContext, module, "queueSwitch-list.jsp");
	String title = "Queue switches", keyName = "queueSwitchName", callback = "selectSwitch";
%><%@ include file="/wf_queue/list.jspf" %>
