<%@ page contentType="text/html; charset=UTF-8" %><%
	// UserRoleMapMaintUIM: find a user (section 0); the users found and the user's roles are section 1.
%><html>
<head><title>User roles</title></head>
<body>
<h2>User roles</h2>
<div id="section0"><jsp:include page="userRoleMap-search.jsp" /></div>
<div id="section1"></div>
</body>
</html>
