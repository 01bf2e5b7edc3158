<%-- Workbench content: the tests of a UI module - the login and input a test run uses (posted back with currentTab=tests),
     and once Test is pressed, a link that opens the module in a window of its own. --%>
<%@page import="norbelio.workbench.FsaTab,norbelio.workbench.UimServlet,norbelio.repository.*,java.net.URLEncoder"%><%@include file="/norbelio/workbench/h.jspf"%><%
FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
boolean inForm = "Y".equals(tab.getString("surroundContentWithForm"));	// the skin's form posts to the tab
String base = "/ttsvr/servlet/" + tab.getUim() + "?tabId=" + tab.getId();
DDUiModule uim = NorbeLio.findUiModule(tab.getString(UimServlet.VARIABLE_UIM_CLASS));
%><%@include file="/norbelio/workbench/uimButtons.jspf"%>
<input type="hidden" name="currentTab" value="tests">
<table border="1" id="tests"><%
String[] names = { "userType", "username", "password", "inputType" };
for (String n : names) {
%><tr><td><%=n%></td><td><input name="<%=n%>" value="<%=h(tab.getString(n))%>"></td></tr><%
}
%><tr><td>inputData</td><td><textarea name="inputData" rows="8" cols="80"><%=h(tab.getString("inputData"))%></textarea></td></tr></table>
<input type="submit" name="testButton" value="Test">
<% if ("Y".equals(tab.getString("runTest"))) { %><p id="runTest"><a href="<%=base%>&runTest=1" target="_blank">Run <%=h(tab.getString(UimServlet.VARIABLE_UIM_CLASS))%></a></p><% } %>
<% if (!inForm) { %></form><% } %>
