<%@ page contentType="text/html; charset=UTF-8" import="com.evnoria.data.XData, com.evnoria.data.XNodes" %><%--
  The XPC entity types and their methods, as com.evnoria.util.EntityListServlet leaves them in
  the session attribute com.evnoria.util.entityList:
  <select><entity><type/><description/><method><name/><class/></method>...</entity>...</select>
--%><%
	XData data = (XData) session.getAttribute("com.evnoria.util.entityList");
%><html>
<head><title>XPC entity types</title></head>
<body>
<h1>XPC entity types</h1>
<% if (data == null) { %>
<p>Nothing to show: open <a href="<%= request.getContextPath() %>/servlet/com.evnoria.util.EntityListServlet">the entity list</a>.</p>
<% } else {
	XNodes entities = data.getNodes("/select/entity");
%>
<table border="1" cellpadding="3">
<tr><th>Type</th><th>Description</th><th>Methods</th></tr>
<% while (entities.next()) { %>
<tr>
 <td><%= XData.xmlFmt(entities.getText("type")) %></td>
 <td><%= XData.xmlFmt(entities.getText("description")) %></td>
 <td><%
		XNodes methods = entities.getNodes("method");
		while (methods.next()) { %><%= XData.xmlFmt(methods.getText("name")) %> (<%= XData.xmlFmt(methods.getText("class")) %>)<br><% } %></td>
</tr>
<% } %>
</table>
<% } %>
</body>
</html>
