<%@ page contentType="text/html; charset=UTF-8" %><%
	// QueueSwitchMaintenanceUIM: search for queue switches (section 1 lists them), add one, select
	// one to see its tabs (general, switchModes).
%><html>
<head><title>Queue switches</title></head>
<body>
<h2>Queue switches</h2>
<jsp:include page="queueSwitch-search.jsp" />
</body>
</html>
