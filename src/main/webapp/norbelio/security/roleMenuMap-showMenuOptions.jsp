<%@ page contentType="text/html; charset=UTF-8" import="norbelio.misc.*,com.evnoria.data.*" %><%
	// Panel showMenuOptions: each menu with its number of items and of items the role has; a menu's items are section 2.
	JspHelper jh = JspHelper.getJspHelper(pageContext, "roleMenuMap-showMenuOptions.jsp");
	XNodes menus = jh.getXml("menuoptions_list", 0).getNodes("/*/menu");
%><table border="1"><tr><th>Menu group</th><th># menu items</th><th># selected items</th></tr>
<% while (menus.next()) { %><tr><td><a href="<%= jh.getServletUrl() %>?section=section2&amp;op=showMenuItems&amp;menuName=<%= XData.quotedString(UrlUTF8Util.encode(menus.getText("name"))) %>"><%= XData.htmlString(menus.getText("description")) %></a></td>
<td><%= menus.getText("totalItems") %></td><td><%= menus.getText("totalSelectedItems") %></td></tr>
<% } %></table>
