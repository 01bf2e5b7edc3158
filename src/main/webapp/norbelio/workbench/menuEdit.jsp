<%-- Workbench content: one menu - its label, image, device and type, and its items with their tab names
     (pick an item's radio button to move or delete it), plus fields to add a menu or menu option to it; a name field for a new menu. --%>
<%@page import="norbelio.workbench.FsaTab,norbelio.workbench.MenuEditServlet,norbelio.repository.*,java.util.Enumeration"%><%@include file="/norbelio/workbench/h.jspf"%><%
FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
boolean inForm = "Y".equals(tab.getString("surroundContentWithForm"));	// the skin's form posts to the tab
DDMenu menu = NorbeLio.findMenu(tab.getString(MenuEditServlet.VARIABLE_NAME));
%><h3><%=h(tab.getString("label"))%></h3>
<% if (!inForm) { %><form method="post" action="/ttsvr/servlet/<%=tab.getUim()%>"><input type="hidden" name="tabId" value="<%=tab.getId()%>"><% } %>
<% if (menu == null && (tab.getString(MenuEditServlet.VARIABLE_NAME) == null || tab.getString(MenuEditServlet.VARIABLE_NAME).equals(""))) {
%><p>New menu name <input name="name"> label <input name="label"> <input type="submit" name="save" value="Create"></p><%
} else if (menu == null) { %><p>No menu <%=h(tab.getString(MenuEditServlet.VARIABLE_NAME))%>.</p><% } else { %>
<table border="1" id="menu">
<tr><td>Menu</td><td id="name"><%=h(menu.getName())%></td></tr>
<tr><td>Label</td><td><input name="label" value="<%=h(menu.getLabel())%>"></td></tr>
<tr><td>Image file</td><td><input name="imageFile" value="<%=h(menu.getImageFile())%>"></td></tr>
<tr><td>Device</td><td><input name="device" value="<%=h(menu.getDevice())%>"></td></tr>
<tr><td>Type</td><td><input type="radio" name="menuType" value="mainMenu"<%=menu.getIsMainMenu() ? " checked" : ""%>>main menu
	<input type="radio" name="menuType" value="subMenu"<%=menu.getIsMainMenu() ? "" : " checked"%>>sub menu</td></tr>
</table>
<h4>Items</h4>
<table border="1" id="items"><tr><th></th><th>Item</th><th>Kind</th><th>Tab</th></tr><%
	int i = 0;
	for (Enumeration<DDItemOnMenu> e = menu.getItemsOnMenu(); e.hasMoreElements(); i++) {
		DDItemOnMenu item = e.nextElement();
%><tr><td><input type="radio" name="index" value="<%=i%>"></td><td><%=h(item.getName())%></td><td><%=item.getIsMenu() ? "menu" : "option"%></td><td><input name="tabName<%=i%>" value="<%=h(item.getTab())%>"></td></tr><%
	}
%></table>
<input type="submit" name="moveUpButton" value="Move up"> <input type="submit" name="moveDownButton" value="Move down"> <input type="submit" name="deleteItemButton" value="Delete">
<p>Add menu <input name="newMenu"> <input type="submit" name="addMenuButton" value="Add"> Add menu option <input name="newMenuOption"> <input type="submit" name="addMenuOptionButton" value="Add"></p>
<input type="submit" name="save" value="Save">
<% } %>
<input type="submit" name="closeTab" value="Close tab">
<% if (!inForm) { %></form><% } %>
