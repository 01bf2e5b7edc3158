<%@ page contentType="text/html; charset=UTF-8" %><%
	// WorkflowMaintUIM: search the workflows (section 1 lists them), select one to edit (section 0).
%><html>
<head><title>Maintain workflows</title></head>
<body>
<h2>Maintain workflows</h2>
<jsp:include page="workflowMaint-s0-search.jsp" />
</body>
</html>
