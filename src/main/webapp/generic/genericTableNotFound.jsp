<%@ include file="genericTable-inc.jspf" %><% String heading = jh.getString("notFoundHeading"); %>
<html><head><title><%=h(heading)%></title></head><body>
<h2><%=h(heading)%></h2>
<p>No matching records were found.</p>
<form id="genericTableNotFound" method="post" action="<%=jh.getServletUrl()%>">
<input type="hidden" name="previousMode" value="searchResult">
<input type="submit" name="searchButton" value="Search again">
<% if ("Y".equals(jh.getString("addModeEnabled"))) { %><input type="submit" name="addButton" value="Add"><% } %>
<input type="submit" name="cancelButton" value="Cancel">
</form></body></html>
