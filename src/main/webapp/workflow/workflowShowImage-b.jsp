<%-- Workflow designer: the test of a workflow (WorkflowServlet, modeType testWorkflow) - the input that starts it, and the
     link that enters WorkflowTabUIM with it through the test harness (TestUIMServlet). --%>
<%@page contentType="text/html; charset=UTF-8"%><%@include file="/norbelio/workbench/h.jspf"%><%
String input = (String) request.getAttribute("workflowTestInput");
%><html><head><title>Test workflow</title></head><body>
<h3>Test workflow</h3>
<pre id="inputData"><%=h(input)%></pre>
<p><a id="runWorkflow" href="/ttsvr/servlet/com.evnoria.util.TestUIMServlet?moduleClass=norbelio.workflow.WorkflowTabUIM&amp;inputType=in&amp;xml=<%=java.net.URLEncoder.encode(input == null ? "" : input, "UTF-8")%>">Start the workflow</a></p>
</body></html>
