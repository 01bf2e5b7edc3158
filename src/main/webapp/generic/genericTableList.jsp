<%@ include file="genericTable-inc.jspf" %><%
	String heading = jh.getString("listHeading");
	XData def = jh.getXml("section0_list_fieldDefinition", 0);
	XData listData = jh.getXml("listData", 0);
	XNodes columns = def.getNodes("/*/field[type='table']/column");
	boolean editable = "Y".equals(jh.getString("editModeEnabled"));
%>
<html><head><title><%=h(heading)%></title></head><body>
<h2><%=h(heading)%></h2>
<form id="genericTableList" method="post" action="<%=jh.getServletUrl()%>">
<input type="hidden" name="previousMode" value="<%=q(jh.getString("previousMode"))%>">
<table border="1"><tr><% if (editable) { %><th></th><% } %><%
	while (columns.next()) { %><th><%=h(columns.getText("heading"))%></th><% } %></tr>
<%
	XNodes rows = listData.getNodes(def.getText("/*/field[type='table']/rowData"));
	int i = 0;
	while (rows.next()) {
		%><tr><% if (editable) { %><td><button type="submit" name="section0_rowIndex" value="<%=i%>">Select</button></td><% } %><%
		columns.first();
		while (columns.next()) {
			%><td><%=h(rows.getText(columns.getText("value")))%></td><%
		}
		%></tr>
<%		i++;
	} %>
</table>
<input type="submit" name="searchButton" value="Search again">
<% if ("Y".equals(jh.getString("addModeEnabled"))) { %><input type="submit" name="addButton" value="Add"><% } %>
<input type="submit" name="cancelButton" value="Cancel">
</form></body></html>
