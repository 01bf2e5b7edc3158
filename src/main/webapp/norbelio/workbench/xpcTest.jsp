<%-- Workbench content: the XPC test harness (request and reply). --%>
<%@page import="norbelio.workbench.FsaTab,com.evnoria.data.XData"%><%@include file="/norbelio/workbench/h.jspf"%><%
FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
boolean inForm = "Y".equals(tab.getString("surroundContentWithForm"));	// the skin's form posts to the tab
String input = tab.getString("xpcInput");
String output = tab.getString("xpcOutput");
%><h3><%=h(tab.getString("label"))%></h3>
<% if (!inForm) { %><form method="post" action="/ttsvr/servlet/<%=tab.getUim()%>"><input type="hidden" name="tabId" value="<%=tab.getId()%>"><% } %>
<textarea name="xml" rows="12" cols="100"><%=h(input == null ? "" : input)%></textarea><br>
<input type="submit" name="runTest" value="Test"> <input type="submit" name="closeTab" value="Close tab"><% if (!inForm) { %></form><% } %>
<% if (output != null) { %><h4>Reply</h4><pre id="xpcOutput"><%=h(output)%></pre><% } %>
