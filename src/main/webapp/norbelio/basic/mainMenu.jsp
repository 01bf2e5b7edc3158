<%@page contentType="text/html; charset=UTF-8"%><%@include file="menuItems.jspf"%><%
	JspHelper jh = JspHelper.getJspHelper(pageContext, "mainMenu.jsp");
	String url = jh.getServletUrl();
	DDMenu menu = NorbeLio.findMenu((String) session.getAttribute("norbelio.menu"));
%><html><head><title>Main menu</title></head><body>
<h2><%=h(menu == null ? "Main menu" : menu.getLabel(jh.getLang()))%></h2>
<form method="post" action="<%=url%>"><input type="text" name="searchInputBox"> <input type="submit" value="Search"></form>
<% if (menu != null) menuItems(out, request, response, url, jh.getLang(), menu.getItemsOnMenu()); %>
<p><a href="<%=url%>?section=section1&amp;selectedMenu=<%=DDMenu.FAVORITES_MENU_NAME%>">Favorites</a>
 | <a href="<%=url%>?op=jumpToSearch&amp;searchString=">Search</a></p>
<jsp:include page="subMenu.jsp"/>
<p><a href="<%=url%>?logout=Y">Logout</a></p>
</body></html>
