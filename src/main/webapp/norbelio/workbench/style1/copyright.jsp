<%-- Workbench page: Copyright. --%>
<%@page contentType="text/html; charset=UTF-8"%><html><head><title>NorbeLio workbench - Copyright</title></head><body>
<jsp:include page="menu.jsp"/>
<h2>Copyright</h2>
<p>Copyright the authors.</p>
</body></html>
