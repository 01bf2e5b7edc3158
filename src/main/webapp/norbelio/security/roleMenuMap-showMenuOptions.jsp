<%@ page contentType="text/html; charset=UTF-8" import="norbelio.misc.*,com.evnoria.data.*" %><%
	// Panel showMenuOptions: each menu with its number of items and of items the role has; a menu's items are section 2.
	JspHelper jh = JspHelper.getJspHelper(pageContext, "roleMenuMap-showMenuOptions.jsp");
	XNodes menus = jh.getXml("menuoptions_list", 0).getNodes("/*/menu");
%><table border="1"><tr><th><a href="<%= jh.getServletUrl() %>?section=section1&amp;op=sortByColumnMenu&amp;columnNo=0">Menu group</a></th><th><a href="<%= jh.getServletUrl() %>?section=section1&amp;op=sortByColumnMenu&amp;columnNo=1"># menu items</a></th><th><a href="<%= jh.getServletUrl() %>?section=section1&amp;op=sortByColumnMenu&amp;columnNo=2"># selected items</a></th></tr>
<% while (menus.next()) { %><tr><td><a href="<%= jh.getServletUrl() %>?section=section2&amp;op=showMenuItems&amp;menuName=<%= XData.quotedString(UrlUTF8Util.encode(menus.getText("name"))) %>"><%= XData.htmlString(menus.getText("description")) %></a></td>
<td><%= menus.getText("totalItems") %></td><td><%= menus.getText("totalSelectedItems") %></td></tr>
<% } %></table>
