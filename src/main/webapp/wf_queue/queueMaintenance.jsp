<%@ page contentType="text/html; charset=UTF-8" %><%
	// QueueMaintenanceUIM: search for queues (section 1 lists them), add one, select one to see
	// its tabs (general, mapping).
%><html>
<head><title>Queues</title></head>
<body>
<h2>Queues</h2>
<jsp:include page="queue-search.jsp" />
</body>
</html>
