<%@ include file="genericTable-inc.jspf" %><% String heading = jh.getString("addHeading"); %>
<html><head><title><%=h(heading)%></title>
<%@ include file="/norbelio/generic/fieldScripts.jspf" %></head><body>
<h2><%=h(heading)%></h2>
<% if (!errorMsg.equals("")) { %><p class="error"><%=h(errorMsg)%></p><% } %>
<form id="genericTableAdd" method="post" action="<%=jh.getServletUrl()%>">
<input type="hidden" name="previousMode" value="<%=q(jh.getString("previousMode"))%>">
<table>
<% genericTableFields(pageContext, out, module, jh.getXml("section0_add_fieldDefinition", 0), jh.getXml("rowData", 0)); %>
</table>
<input type="submit" name="saveNewButton" value="Save">
<input type="submit" name="cancelButton" value="Cancel">
</form></body></html>
