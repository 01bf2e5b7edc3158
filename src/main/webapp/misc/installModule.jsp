<%@page import="norbelio.misc.*,com.evnoria.data.XData"%><%
	JspHelper jh = JspHelper.getJspHelper(pageContext, "installModule.jsp");
	String moduleName = jh.getString("moduleName");
%>
<html><head><title>Install module</title></head><body>
<h2>Install module <%=XData.htmlString(moduleName == null ? "" : moduleName)%></h2>
<p>The module <b><%=XData.htmlString(moduleName == null ? "" : moduleName)%></b> is not installed.
Please contact your system administrator to have it installed.</p>
<form method="post" action="<%=jh.getServletUrl()%>">
<input type="submit" name="cancelButton" value="Cancel">
</form></body></html>
