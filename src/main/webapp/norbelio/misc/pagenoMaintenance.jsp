<%@ page contentType="text/html; charset=UTF-8" %><%
	// PagenoMaintenanceUIM: choose a company (section 0); its page numbers are section 1.
%><html>
<head><title>Page numbers</title></head>
<body>
<h2>Page numbers</h2>
<div id="section0"><jsp:include page="pagenoMaintenance-search.jsp" /></div>
<div id="section1"></div>
</body>
</html>
