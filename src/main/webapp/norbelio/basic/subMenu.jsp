<%@page contentType="text/html; charset=UTF-8"%><%@include file="menuItems.jspf"%><%
	JspHelper jh = JspHelper.getJspHelper(pageContext, "subMenu.jsp");
	String url = jh.getServletUrl();
	String selected = (String) session.getAttribute(norbelio.basic.MainMenuUIM.SESSION_VARIABLE_SELECTED_MENU);
	if (selected != null) {
		Enumeration<DDItemOnMenu> items = null;
		String label = selected;
		if (selected.equals(DDMenu.FAVORITES_MENU_NAME)) {
			items = DDFavoritesMenu.getFavorites(request, response).getItemsOnMenu();
			label = "Favorites";
		} else {
			DDMenu menu = NorbeLio.findMenu(selected);
			if (menu != null) {
				items = menu.getItemsOnMenu();
				label = menu.getLabel(jh.getLang());
			}
		}
%><div id="submenu"><h3><%=h(label)%></h3>
<% if (items != null) menuItems(out, request, response, url, jh.getLang(), items); %>
<p><a href="<%=url%>?op=toggleEditFavorites"><%="Y".equals(session.getAttribute(norbelio.basic.MainMenuUIM.SESSION_VARIABLE_FAVOURITES_MODE)) ? "Done editing favorites" : "Edit favorites"%></a>
 | <a href="<%=url%>">Main menu</a></p></div>
<% } %>
