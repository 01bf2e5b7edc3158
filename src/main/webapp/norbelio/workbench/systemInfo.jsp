<%-- Workbench content: the server's Java, memory and configuration, with buttons to flush the cache or rewrite every entity file. --%>
<%@page import="norbelio.workbench.FsaTab,norbelio.repository.NorbeLio"%><%@include file="/norbelio/workbench/h.jspf"%><%
FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
boolean inForm = "Y".equals(tab.getString("surroundContentWithForm"));	// the skin's form posts to the tab
Runtime rt = Runtime.getRuntime();
%><h3><%=h(tab.getString("label"))%></h3>
<table border="1">
<tr><td>Java</td><td id="java"><%=h(System.getProperty("java.version"))%> (<%=h(System.getProperty("java.vendor"))%>)</td></tr>
<tr><td>Operating system</td><td><%=h(System.getProperty("os.name"))%> <%=h(System.getProperty("os.version"))%></td></tr>
<tr><td>Memory</td><td><%=(rt.totalMemory() - rt.freeMemory()) / 1048576%> MB used of <%=rt.maxMemory() / 1048576%> MB</td></tr>
<tr><td>Server</td><td><%=h(application.getServerInfo())%></td></tr>
<tr><td>Configuration home</td><td id="home"><%=h(System.getProperty("NORBELIO_HOME"))%></td></tr>
<tr><td>Development mode</td><td><%=h(NorbeLio.getDevelopmentMode())%></td></tr>
<tr><td>Current webapp</td><td><%=h(NorbeLio.getCurrentWebapp().getName())%></td></tr>
</table>
<% if (!inForm) { %><form method="post" action="/ttsvr/servlet/<%=tab.getUim()%>"><input type="hidden" name="tabId" value="<%=tab.getId()%>"><% } %>
<input type="submit" name="flush" value="Flush the cache"> <input type="submit" name="writeXml" value="Rewrite all entity files">
<% if (!inForm) { %></form><% } %>
