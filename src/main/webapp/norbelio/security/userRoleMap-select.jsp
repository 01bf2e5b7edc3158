<%@ page contentType="text/html; charset=UTF-8" import="norbelio.misc.*,com.evnoria.data.*" %><%
	// Panel select: the user chosen, with a link to the user's roles (section 1, op=showMap) and one to the
	// roles' menus (op=viewRole: RoleMenuMapMaintUIM).
	JspHelper jh = JspHelper.getJspHelper(pageContext, "userRoleMap-select.jsp");
	XData user = jh.getXml("userMaster_data", 0);
	String code = user.getText("/*/*/userCode");
%><div>User <%= XData.htmlString(code) %> <%= XData.htmlString(user.getText("/*/*/fullname")) %>
<a href="<%= jh.getServletUrl() %>?section=section1&amp;op=showMap&amp;userCode=<%= XData.quotedString(UrlUTF8Util.encode(code)) %>">Roles</a>
<a href="<%= jh.getServletUrl() %>?section=section0&amp;op=viewRole&amp;userCode=<%= XData.quotedString(UrlUTF8Util.encode(code)) %>">Role menus</a></div>
