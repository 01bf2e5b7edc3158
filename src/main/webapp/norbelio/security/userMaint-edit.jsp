<%@ page contentType="text/html; charset=UTF-8" import="norbelio.misc.*,com.evnoria.data.*" %><%
	// Panels edit and add: the user's fields (op=save with currentMode edit or add; a new user also gets pwd1).
	JspHelper jh = JspHelper.getJspHelper(pageContext, "userMaint-edit.jsp");
	XData user = jh.getXml("user_data", -1);
	// The linked customer's or employee's row (userDetailsData), shown as it is
	XData details = jh.getXml("userDetailsData", -1);
	XNodes linked = details == null ? null : details.getNodes("/*/*/*");
	boolean add = "add".equals(AjaxUIM.jspMode(request));
	String[] fields = { "companyNo", "Company", "userCode", "User code", "fullname", "Name", "userType", "User type (E/C/S)",
		"userLink", "Employee/customer/supplier link", "notes", "Notes", "language", "Language", "appearance", "Appearance",
		"initialMenu", "Initial menu", "initialMenuOption", "Initial menu option" };
%><form id="userEdit" method="post" action="<%= jh.getServletUrl() %>?section=section0">
<input type="hidden" name="currentMode" value="<%= add ? "add" : "edit" %>">
<% for (int i = 0; i < fields.length; i += 2) { %><div><%= fields[i + 1] %> <input type="text" name="<%= fields[i] %>" value="<%= XData.quotedString(user == null ? "" : user.getText("/*/*/" + fields[i])) %>"></div>
<% } %><div>Administrator <input type="checkbox" name="administrator" <%= user != null && user.getText("/*/*/administrator").equals("Y") ? "checked" : "" %>></div>
<div>System <input type="checkbox" name="system" <%= user != null && user.getText("/*/*/system").equals("Y") ? "checked" : "" %>></div>
<% if (add) { %><div>Password <input type="password" name="pwd1"></div><% } %>
<% if (linked != null && linked.getNumNodes() > 0) { %><table class="userDetails">
<% while (linked.next()) { %><tr><th><%= XData.htmlString(linked.getCurrentNodeTag()) %></th><td><%= XData.htmlString(linked.getText()) %></td></tr>
<% } %></table><% } %>
<button type="submit" name="op" value="save">Save</button>
<button type="submit" name="op" value="searchMode">Search again</button>
</form>
