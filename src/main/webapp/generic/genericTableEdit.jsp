<%@ include file="genericTable-inc.jspf" %><%
	String heading = jh.getString("editHeading");
	XData def = jh.getXml("section0_edit_fieldDefinition", 0);
%>
<html><head><title><%=h(heading)%></title>
<%@ include file="/norbelio/generic/fieldScripts.jspf" %></head><body>
<h2><%=h(heading)%></h2>
<% if (!errorMsg.equals("")) { %><p class="error"><%=h(errorMsg)%></p><% } %>
<form id="genericTableEdit" method="post" action="<%=jh.getServletUrl()%>">
<input type="hidden" name="previousMode" value="<%=q(jh.getString("previousMode"))%>">
<input type="hidden" name="editMode" value="<%=q(jh.getString("editMode"))%>">
<table>
<% genericTableFields(pageContext, out, module, def, jh.getXml("rowData", 0)); %>
</table>
<input type="submit" name="saveButton" value="Save">
<% if ("Y".equals(jh.getString("deleteModeEnabled"))) { %><input type="submit" name="deleteButton" value="Delete"><% } %>
<input type="submit" name="cancelButton" value="Cancel">
<%	// Link buttons to related records: section0_linkButton=N
	XNodes links = def.getNodes("/*/field[type='link']");
	int n = 0;
	while (links.next()) { %><button type="submit" name="section0_linkButton" value="<%=n%>"><%=h(links.getText("label"))%></button><% n++; } %>
</form></body></html>
