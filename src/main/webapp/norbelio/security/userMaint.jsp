<%@ page contentType="text/html; charset=UTF-8" %><%
	// UserMaintUIM: find, edit or add a user (section 0); users found and password changes are section 1.
%><html>
<head><title>Users</title></head>
<body>
<h2>Users</h2>
<div id="section0"><jsp:include page="userMaint-search.jsp" /></div>
<div id="section1"></div>
</body>
</html>
