<%@ page contentType="text/html; charset=UTF-8" %><%
	// GroupMasterMaintUIM: find a group (section 0, which also edits it); groups found and members are section 1.
%><html>
<head><title>User groups</title></head>
<body>
<h2>User groups</h2>
<div id="section0"><jsp:include page="groupMaster-search.jsp" /></div>
<div id="section1"></div>
</body>
</html>
