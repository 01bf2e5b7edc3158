<%-- Workbench content: the snapshot input and output files of one XPC method. --%>
<%@page import="norbelio.workbench.FsaTab"%><%@include file="/norbelio/workbench/h.jspf"%><%
FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
%><h3><%=h(tab.getString("label"))%>: <span id="xpc"><%=h(tab.getString("xpcEntity"))%>.<%=h(tab.getString("xpcMethod"))%></span></h3>
<h4>Input</h4><pre id="snapshotInput"><%=h(tab.getString("xpcInput"))%></pre>
<h4>Output</h4><pre id="snapshotOutput"><%=h(tab.getString("xpcOutput"))%></pre>
<input type="submit" name="closeTab" value="Close tab">
