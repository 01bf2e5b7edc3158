<%-- Workbench error page: the exception saved in the session by FsaTab.handleException. --%>
<%@page contentType="text/html; charset=UTF-8"%><%@include file="/norbelio/workbench/h.jspf"%><%
Throwable t = (Throwable) session.getAttribute("exception");
%><html><head><title>NorbeLio workbench - Error</title></head><body>
<jsp:include page="menu.jsp"/>
<h2>Error</h2>
<pre><%=t == null ? "" : h(t.toString())%></pre>
</body></html>
