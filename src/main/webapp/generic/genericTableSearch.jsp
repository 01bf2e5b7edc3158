<%@ include file="genericTable-inc.jspf" %><% String heading = jh.getString("searchHeading"); %>
<html><head><title><%=h(heading)%></title>
<%@ include file="/norbelio/generic/fieldScripts.jspf" %></head><body>
<h2><%=h(heading)%></h2>
<form id="genericTableSearch" method="post" action="<%=jh.getServletUrl()%>">
<input type="hidden" name="previousMode" value="<%=q(jh.getString("previousMode"))%>">
<table>
<% genericTableFields(pageContext, out, module, jh.getXml("section0_search_fieldDefinition", 0), null); %>
</table>
<input type="submit" name="searchButton" value="Search">
<% if ("Y".equals(jh.getString("addModeEnabled"))) { %><input type="submit" name="addButton" value="Add"><% } %>
<input type="submit" name="cancelButton" value="Cancel">
</form></body></html>
