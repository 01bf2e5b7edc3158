<%@ page contentType="text/html; charset=UTF-8" %><%
	// UserGroupMapMaintUIM: find a user (section 0); the users found and the user's groups are section 1.
%><html>
<head><title>User groups of users</title></head>
<body>
<h2>User groups of users</h2>
<div id="section0"><jsp:include page="userGroupMap-search.jsp" /></div>
<div id="section1"></div>
</body>
</html>
