<%-- Workbench sign-in with a user of norbelio.conf. --%>
<%@page contentType="text/html; charset=UTF-8" import="norbelio.workbench.FsaTab"%><%@include file="/norbelio/workbench/h.jspf"%><%
String error = (String) session.getAttribute(FsaTab.SESSION_VARIABLE_LOGIN_ERROR);
%><html><head><title>NorbeLio workbench - Sign in</title></head><body>
<h2>Sign in</h2>
<% if (error != null && !error.equals("")) { %><p class="error"><%=h(error)%></p><% } %>
<form method="post" action="/ttsvr/servlet/norbelio.workbench.FsaMenuServlet">
<input type="hidden" name="op" value="doSignin">
User <input name="developerId"> Password <input type="password" name="password">
<input type="submit" value="Sign in">
</form>
</body></html>
