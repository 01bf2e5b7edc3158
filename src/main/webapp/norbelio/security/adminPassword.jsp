<%@ page contentType="text/html; charset=UTF-8" %><%
	// AdminPasswordUIM: set the password of any user (section 0), messages (section 1).
%><html>
<head><title>Administer passwords</title></head>
<body>
<h2>Administer passwords</h2>
<div id="section0"><jsp:include page="adminPassword-select.jsp" /></div>
<div id="section1"></div>
</body>
</html>
