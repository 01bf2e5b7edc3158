<%-- Entity attributes, validators panel: the validation functions of the selected attribute. --%>
<%@page contentType="text/html; charset=UTF-8" import="norbelio.workbench.*,norbelio.repository.*"%><%@include file="/norbelio/workbench/h.jspf"%><%
FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
boolean alone = request.getAttribute("javax.servlet.include.request_uri") == null;
EntityEditor editor = (EntityEditor) tab.getValue("editor");
String rowNo = tab.getString(EntityServlet.VARIABLE_ROW_NO);
DDAttribute a = null;
try { a = editor.getAttribute(Integer.parseInt(rowNo), 0); } catch (Exception e) { }
%><%@include file="/norbelio/workbench/attributeButtons.jspf"%>
<% if (a != null) { %>
<input type="hidden" name="rowNo" value="<%=h(rowNo)%>">
<table border="1" id="validators"><tr><th>Function</th><th>Description</th></tr><%
	for (DDValidationFunction f : a.validationFunctions()) {
		%><tr><td><%=h(f.getName())%></td><td><%=h(f.getDescription())%></td></tr><%
	}
%></table><p><%=a.getNumValidationFunctions()%> validation function(s).</p>
<% } %>
<% if (alone) { %></form></body></html><% } %>
