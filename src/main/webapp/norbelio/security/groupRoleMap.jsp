<%@ page contentType="text/html; charset=UTF-8" %><%
	// GroupRoleMapMaintUIM: find a group (section 0); the groups found and their roles are section 1.
%><html>
<head><title>Group roles</title></head>
<body>
<h2>Group roles</h2>
<div id="section0"><jsp:include page="groupRoleMap-search.jsp" /></div>
<div id="section1"></div>
</body>
</html>
