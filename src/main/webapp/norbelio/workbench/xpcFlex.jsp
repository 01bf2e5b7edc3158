<%-- Workbench content: the XPC Flex generator - the XPC test harness (request and reply), then the fields found. --%>
<%@include file="xpcTest.jsp"%>
<% if (tab.getValue("fieldNames") != null) { %><p>Object <%=h(tab.getString("xpcObject"))%>, method <%=h(tab.getString("xpcMethod"))%>, entity <%=h(tab.getString("entityName"))%>: fields <%=h(String.valueOf(tab.getValue("fieldNames")))%></p><% } %>
