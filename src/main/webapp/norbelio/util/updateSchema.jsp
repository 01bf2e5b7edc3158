<%-- Update schema (norbelio.util.UpdateSchemaServlet, "Go Back"): pick the entity whose changes to show, or all of them. --%>
<%@page contentType="text/html; charset=UTF-8" import="norbelio.repository.*,java.util.*"%><%@include file="/norbelio/workbench/h.jspf"%><%
String current = request.getParameter("entity");
%><html>
<head><title>Update Schema</title></head>
<body>
<form action="<%=request.getContextPath()%>/servlet/norbelio.util.UpdateSchemaServlet" method="post">
Entity: <select name="entity"><option value="">(all entities)</option><%
for (Enumeration<DDEntity> e = NorbeLio.getEntitiesInAlphabeticOrder(); e.hasMoreElements();) {
	DDEntity entity = e.nextElement();
	if (!entity.getScope().equals("phinza") || !entity.getScopeType().equals("D")) continue;
%><option value="<%=h(entity.getName())%>"<%=entity.getName().equals(current) ? " selected" : ""%>><%=h(entity.getName())%></option><%
}
%></select>
<input type="submit" value="Show Changes">
</form>
</body>
</html>
