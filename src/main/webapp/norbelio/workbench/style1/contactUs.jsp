<%-- Workbench page: Contact us. --%>
<%@page contentType="text/html; charset=UTF-8"%><html><head><title>NorbeLio workbench - Contact us</title></head><body>
<jsp:include page="menu.jsp"/>
<h2>Contact us</h2>
<p>Ask the administrator of this server.</p>
</body></html>
