<%@ page contentType="text/html; charset=UTF-8" %><%
	// Panel reset of PagenoMaintenanceUIM (the module gives it no fields).
%><div id="pagenoReset">The page numbers are not reset from this page.</div>
