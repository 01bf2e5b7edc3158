<%@ page contentType="text/html; charset=UTF-8" %><%
	// RoleMenuMapMaintUIM: a role (section 0), the roles found or the menus (section 1), a menu's items (section 2).
%><html>
<head><title>Role menu items</title></head>
<body>
<h2>Role menu items</h2>
<div id="section0"><jsp:include page="roleMenuMap-search.jsp" /></div>
<div id="section1"></div>
<div id="section2"></div>
</body>
</html>
