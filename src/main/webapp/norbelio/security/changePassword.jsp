<%@ page contentType="text/html; charset=UTF-8" %><%
	// ChangePasswordUIM: the user's own password and preferences (section 0), messages (section 1).
%><html>
<head><title>Change password and preferences</title></head>
<body>
<h2>Change password and preferences</h2>
<div id="section0"><jsp:include page="changePassword-select.jsp" /></div>
<div id="section1"></div>
</body>
</html>
