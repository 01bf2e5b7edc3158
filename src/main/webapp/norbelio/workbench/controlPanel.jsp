<%-- Workbench content: the control panel - buttons opening the usual config files in the config editor. --%>
<%@page import="norbelio.workbench.FsaTab"%><%@include file="/norbelio/workbench/h.jspf"%><%
FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
boolean inForm = "Y".equals(tab.getString("surroundContentWithForm"));	// the skin's form posts to the tab
%><h3><%=h(tab.getString("label"))%></h3>
<% if (!inForm) { %><form method="post" action="/ttsvr/servlet/<%=tab.getUim()%>"><input type="hidden" name="tabId" value="<%=tab.getId()%>"><% } %>
<table border="1" id="controlPanel">
<tr><td><input type="submit" name="dateFormat" value="Date format"></td><td>conf/date.conf</td></tr>
<tr><td><input type="submit" name="recordLimits" value="Record limits"></td><td>conf/record_limits.conf</td></tr>
<tr><td><input type="submit" name="smtp" value="Mail (SMTP)"></td><td>conf-local/mail.conf</td></tr>
<tr><td><input type="submit" name="sms" value="SMS"></td><td>conf-local/sms.conf</td></tr>
<tr><td><input type="submit" name="log4j" value="Logging"></td><td>conf/log4j.conf</td></tr>
<tr><td><input type="submit" name="editFile" value="Other file"></td><td>any config file</td></tr>
</table>
<input type="submit" name="closeTab" value="Close tab">
<% if (!inForm) { %></form><% } %>
