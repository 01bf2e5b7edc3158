<%-- Workbench: signed out. --%>
<%@page contentType="text/html; charset=UTF-8"%><html><head><title>NorbeLio workbench - Signed out</title></head><body>
<h2>Signed out</h2>
<p><a href="/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=signin">Sign in again</a></p>
</body></html>
