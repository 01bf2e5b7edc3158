<%-- Workbench content: the database settings of the current webapp (saved to norbelio.conf). --%>
<%@page import="norbelio.workbench.FsaTab,norbelio.repository.*"%><%@include file="/norbelio/workbench/h.jspf"%><%
FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
boolean inForm = "Y".equals(tab.getString("surroundContentWithForm"));	// the skin's form posts to the tab
TWebapp w = NorbeLio.getCurrentWebapp();
%><h3>Database of webapp <%=h(w.getName())%></h3>
<% if (!inForm) { %><form method="post" action="/ttsvr/servlet/<%=tab.getUim()%>"><input type="hidden" name="tabId" value="<%=tab.getId()%>"><% } %>
<table>
<tr><td>Type</td><td><select name="dbType"><% for (int t = 1; t <= 6; t++) { %><option value="<%=t%>"<%= t == w.getDbType() ? " selected" : "" %>><%=TWebapp.dbTypeInt2String(t)%></option><% } %></select></td></tr>
<tr><td>Use data source</td><td><input type="checkbox" name="useDataSource"<%= w.getUseDataSource() ? " checked" : "" %>></td></tr>
<tr><td>Data source</td><td><input name="dataSource" value="<%=h(w.getDataSource())%>"></td></tr>
<tr><td>JDBC driver</td><td><input name="jdbcDriver" value="<%=h(w.getJdbcDriver())%>"></td></tr>
<tr><td>URL</td><td><input name="dbUrl" size="60" value="<%=h(w.getDbUrlProperty())%>"></td></tr>
<tr><td>Host</td><td><input name="hostname" value="<%=h(w.getHostname())%>"></td></tr>
<tr><td>Port</td><td><input name="port" value="<%=w.getPort()%>"></td></tr>
<tr><td>Database</td><td><input name="dbname" value="<%=h(w.getDbname())%>"></td></tr>
<tr><td>User</td><td><input name="username" value="<%=h(w.getUsername())%>"></td></tr>
<tr><td>Password</td><td><input type="password" name="password" value="<%=h(w.getPassword())%>"></td></tr>
<tr><td>Verbose</td><td><input type="checkbox" name="verbose"<%= w.getVerbose() ? " checked" : "" %>></td></tr>
<tr><td>Print times</td><td><input type="checkbox" name="printTimes"<%= w.getPrintTimes() ? " checked" : "" %>></td></tr>
</table>
<input type="submit" name="save" value="Save">
<% if (!inForm) { %></form><% } %>
