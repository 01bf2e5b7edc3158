<%-- Workbench page: Architecture. --%>
<%@page contentType="text/html; charset=UTF-8"%><html><head><title>NorbeLio workbench - Architecture</title></head><body>
<jsp:include page="menu.jsp"/>
<h2>Architecture</h2>
<p>A webapp is a stack of project layers: each definition is looked up from the top layer down, and changes are saved to the top layer.</p>
</body></html>
