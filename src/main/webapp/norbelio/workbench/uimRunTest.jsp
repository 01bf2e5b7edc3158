<%-- Workbench page: a test run of a UI module - the input the test uses, and the link that enters the module
     with it through the test harness (TestUIMServlet). --%>
<%@page contentType="text/html; charset=UTF-8" import="norbelio.workbench.FsaTab,norbelio.workbench.UimServlet"%><%@include file="/norbelio/workbench/h.jspf"%><%
FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
String className = tab.getString(UimServlet.VARIABLE_UIM_CLASS);
%><html><head><title>Test <%=h(className)%></title></head><body>
<h3>Test <span id="className"><%=h(className)%></span></h3>
<p>User type <%=h(tab.getString("userType"))%>, user <%=h(tab.getString("username"))%>, input type <%=h(tab.getString("inputType"))%></p>
<pre id="inputData"><%=h(tab.getString("inputData"))%></pre>
<p><a id="runModule" href="/ttsvr/servlet/com.evnoria.util.TestUIMServlet?moduleClass=<%=java.net.URLEncoder.encode(className == null ? "" : className, "UTF-8")%>&amp;inputType=<%=java.net.URLEncoder.encode(tab.getString("inputType") == null ? "" : tab.getString("inputType"), "UTF-8")%>&amp;xml=<%=java.net.URLEncoder.encode(tab.getString("inputData") == null ? "" : tab.getString("inputData"), "UTF-8")%>">Start the module</a></p>
</body></html>
