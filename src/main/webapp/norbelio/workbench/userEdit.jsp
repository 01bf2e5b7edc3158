<%-- Workbench content: one workbench user - description, administrator flag and edit/view/none per group of objects. --%>
<%@page import="norbelio.workbench.FsaTab,norbelio.workbench.UserEditServlet,norbelio.repository.*"%><%@include file="/norbelio/workbench/h.jspf"%><%
FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
boolean inForm = "Y".equals(tab.getString("surroundContentWithForm"));	// the skin's form posts to the tab
DDFsaUser user = NorbeLio.findUser(tab.getString(UserEditServlet.VARIABLE_NAME));
String[][] groups = { {"menus", "m", "Menus"}, {"uims", "u", "UI modules"}, {"xpc", "x", "XPC"}, {"tables", "t", "Tables"},
	{"database", "d", "Database"}, {"footprints", "f", "Footprints"}, {"transforms", "r", "Transforms"} };
%><h3><%=h(tab.getString("label"))%></h3>
<% if (!inForm) { %><form method="post" action="/ttsvr/servlet/<%=tab.getUim()%>"><input type="hidden" name="tabId" value="<%=tab.getId()%>"><% } %>
<% if (user == null) { %><p>No user <%=h(tab.getString(UserEditServlet.VARIABLE_NAME))%>.</p><% } else { %>
<table border="1" id="user">
<tr><td>User</td><td id="name"><%=h(user.getName())%></td></tr>
<tr><td>Description</td><td><input name="description" value="<%=h(user.getDescription())%>"></td></tr>
<tr><td>Administrator</td><td><input type="checkbox" name="administrator"<%=user.isAdministrator() ? " checked" : ""%>></td></tr><%
	for (String[] g : groups) {
		String now = user.mayEdit(g[1]) ? "edit" : user.mayView(g[1]) ? "view" : "none";
%><tr><td><%=g[2]%></td><td><% for (String choice : new String[] {"edit", "view", "none"}) { %><input type="radio" name="<%=g[0]%>" value="<%=choice%>"<%=choice.equals(now) ? " checked" : ""%>><%=choice%> <% } %></td></tr><%
	}
%></table>
<input type="submit" name="save" value="Save">
<% } %>
<input type="submit" name="closeTab" value="Close tab">
<% if (!inForm) { %></form><% } %>
