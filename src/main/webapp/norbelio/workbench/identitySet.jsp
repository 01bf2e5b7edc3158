<%-- Workbench page: the IDENTITY columns of the data-model tables with their next value; new values can be
     set in the database (SAVE) or written out as SQL (DUMPMYSQL, DUMPORACLE). Forwarded to directly by IdentitySetServlet. --%>
<%@page contentType="text/html; charset=UTF-8" import="norbelio.workbench.*,java.util.Vector"%><%@include file="/norbelio/workbench/h.jspf"%><%
FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
@SuppressWarnings("unchecked")
Vector<IdentityItem> items = tab == null ? null : (Vector<IdentityItem>) tab.getValue(IdentitySetServlet.IDENTITYITEMLIST);
String dump = tab == null ? null : tab.getString(IdentitySetServlet.SQLDUMP);
%><html><head><title>NorbeLio workbench - Identity set</title></head><body>
<jsp:include page="/norbelio/workbench/style1/menu.jsp"/>
<h3>Identity set</h3>
<form method="post" action="/ttsvr/servlet/<%=IdentitySetServlet.class.getName()%>"><input type="hidden" name="tabId" value="<%=tab == null ? "" : tab.getId()%>">
<table border="1" id="identities"><tr><th>Table</th><th>Column</th><th>Next value</th><th>New value</th></tr><%
for (int i = 0; items != null && i < items.size(); i++) {
	IdentityItem item = items.get(i);
%><tr><td><%=h(item.strTableName)%></td><td><%=h(item.strColumnName)%></td><td><%=item.intOldValue%></td><td><input name="<%=h(item.strTableName + "|" + item.strColumnName)%>" value="<%=item.intNewValue%>"></td></tr><%
}
%></table>
<button type="submit" name="actionType" value="SAVE">Save</button> <button type="submit" name="actionType" value="DUMPMYSQL">SQL for MySQL</button>
<button type="submit" name="actionType" value="DUMPORACLE">SQL for Oracle</button>
</form>
<% if (dump != null && !dump.equals("")) { %><div id="sqlDump"><%=dump%></div><% } %>
</body></html>
