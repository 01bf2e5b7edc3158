<%@ page contentType="text/html; charset=UTF-8" import="norbelio.misc.*,com.evnoria.data.*" %><%
	// Panel showMenuItems: the items of a menu, each Y or N for the role (one isSelected per item, in
	// order), kept with op=saveMenuItems until the role is saved.
	JspHelper jh = JspHelper.getJspHelper(pageContext, "roleMenuMap-showMenuItems.jsp");
	XData menu = jh.getXml("selectedMenu_data", 0);
	XNodes items = menu.getNodes("/*/menuItem");
%><form id="menuItems" method="post" action="<%= jh.getServletUrl() %>?section=section1">
<input type="hidden" name="menuName" value="<%= XData.quotedString(menu.getText("/*/name")) %>">
<table border="1"><tr><th>Menu item</th><th>Selected</th></tr>
<% while (items.next()) { boolean y = items.getText("isSelected").equals("Y"); %><tr><td><%= XData.htmlString(items.getText("label")) %></td>
<td><select name="isSelected"><option value="Y" <%= y ? "selected" : "" %>>Y</option><option value="N" <%= y ? "" : "selected" %>>N</option></select></td></tr>
<% } %></table>
<button type="submit" name="op" value="saveMenuItems">Keep</button>
</form>
