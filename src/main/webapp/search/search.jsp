<%@ page contentType="text/html; charset=UTF-8" import="com.evnoria.data.*, norbelio.misc.JspHelper" %><%
	// phinza.search.SearchUIM: the hits of the search (entity and key of each), the module's
	// message, and the search box again (searchString); Cancel goes back.
	JspHelper jh = JspHelper.getJspHelper(pageContext, "search.jsp");
	String searchString = jh.getString("searchString");
	String message = jh.getString("message");
	XData hits = jh.getXml("searchHits", -1);
%><html>
<head><title>Search</title></head>
<body>
<h2>Search</h2>
<form method="post" action="<%= jh.getServletUrl() %>">
<input type="text" name="searchString" value="<%= XData.quotedString(searchString == null ? "" : searchString) %>">
<input type="submit" value="Search">
<input type="submit" name="cancelButton" value="Cancel">
</form>
<% if (message != null && !message.equals("")) { %><p><%= XData.htmlString(message) %></p><% } else { %>
<table border="1"><tr><th>Entity</th><th>Key</th></tr>
<% XNodes hit = hits.getNodes("/*/hit");
	while (hit.next()) { %><tr><td><%= XData.htmlString(hit.getText("entity")) %></td><td><%= XData.htmlString(hit.getText("key")) %></td></tr>
<% } %></table>
<p><%= hits.getNodes("/*/hit").getNumNodes() %> found.</p>
<% } %></body>
</html>
