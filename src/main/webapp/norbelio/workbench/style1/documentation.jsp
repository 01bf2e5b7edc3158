<%-- Workbench page: Documentation. --%>
<%@page contentType="text/html; charset=UTF-8"%><html><head><title>NorbeLio workbench - Documentation</title></head><body>
<jsp:include page="menu.jsp"/>
<h2>Documentation</h2>
<p>The configuration home holds norbelio.conf and the layers under devel/.</p>
</body></html>
