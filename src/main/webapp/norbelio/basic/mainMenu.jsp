<%@page contentType="text/html; charset=UTF-8"%><%@include file="menuItems.jspf"%><%
	JspHelper jh = JspHelper.getJspHelper(pageContext, "mainMenu.jsp");
	String url = jh.getServletUrl();
	DDMenu menu = NorbeLio.findMenu((String) session.getAttribute("norbelio.menu"));
%><html><head><title>Main menu</title></head><body>
<h2><%=h(menu == null ? "Main menu" : menu.getLabel(jh.getLang()))%></h2>
<% if (menu != null) menuItems(out, url, jh.getLang(), menu.getItemsOnMenu()); %>
<jsp:include page="subMenu.jsp"/>
<p><a href="<%=url%>?logout=Y">Logout</a></p>
</body></html>
