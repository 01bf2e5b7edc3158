<%@page contentType="text/html; charset=UTF-8" import="com.evnoria.data.XData"%><%
	Object e = session.getAttribute("exception");
%><html><head><title>Error</title></head><body>
<h2>An error has occurred</h2>
<p><%=XData.htmlString(e == null ? "Unknown error" : e.toString())%></p>
<p><a href="<%=request.getContextPath()%>/servlet/norbelio.basic.MenuStartServlet">Main menu</a></p>
</body></html>
