<%@ page contentType="text/html; charset=UTF-8" import="norbelio.misc.*" %><%
	// AuditNotesEntryUIM: the reason for the changes just made (section 0, panel confirmChanges).
	JspHelper jh = JspHelper.getJspHelper(pageContext, "auditNotesEntry.jsp");
%><html>
<head><title>Reason for change</title></head>
<body>
<h2>Reason for change</h2>
<div id="section0"><jsp:include page="auditNotesEntry-confirmChanges.jsp" /></div>
</body>
</html>
