<%@ page contentType="text/html; charset=UTF-8" import="norbelio.misc.*,com.evnoria.data.*" %><%
	// Panel select: the role, a link to its menus (section 1) and the save of the items chosen (op=confirmSave).
	JspHelper jh = JspHelper.getJspHelper(pageContext, "roleMenuMap-select.jsp");
	XData role = jh.getXml("sysRoles_data", 0);
	String code = role.getText("/*/*/roleCode");
%><div>Role <%= XData.htmlString(code) %> <%= XData.htmlString(role.getText("/*/*/name")) %>
<a href="<%= jh.getServletUrl() %>?section=section1&amp;op=showMenuGroups&amp;roleCode=<%= XData.quotedString(UrlUTF8Util.encode(code)) %>">Menus</a></div>
<form method="post" action="<%= jh.getServletUrl() %>?section=section0"><button type="submit" name="op" value="confirmSave">Save the menu items</button></form>
