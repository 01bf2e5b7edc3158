<%-- Workbench page: Getting started. --%>
<%@page contentType="text/html; charset=UTF-8"%><html><head><title>NorbeLio workbench - Getting started</title></head><body>
<jsp:include page="menu.jsp"/>
<h2>Getting started</h2>
<p>Choose a tab from the menu above: Entities to edit the data model, Update schema to bring the database in line with it, XPC to test requests.</p>
</body></html>
