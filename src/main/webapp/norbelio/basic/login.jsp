<%@page contentType="text/html; charset=UTF-8" import="com.evnoria.data.XData"%><%
	String jumpTo = request.getParameter("jumpTo");
%><html><head><title>Login</title></head><body>
<h2>Login</h2>
<form method="post" action="<%=request.getContextPath()%>/servlet/norbelio.basic.LoginDirector?op=login">
<table>
<tr><td>User name</td><td><input type="text" name="userName"></td></tr>
<tr><td>Password</td><td><input type="password" name="password"></td></tr>
</table>
<% if (jumpTo != null) { %><input type="hidden" name="jumpTo" value="<%=XData.quotedString(jumpTo)%>"><% } %>
<input type="submit" value="Login">
</form></body></html>
