<%-- Workbench page: Welcome. --%>
<%@page contentType="text/html; charset=UTF-8"%><html><head><title>NorbeLio workbench - Welcome</title></head><body>
<jsp:include page="menu.jsp"/>
<h2>Welcome</h2>
<p>The NorbeLio workbench: menus, UI modules, entities, XPC services, workflows and the database of the current webapp.</p>
</body></html>
