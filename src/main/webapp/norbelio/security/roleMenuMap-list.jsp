<%@ page contentType="text/html; charset=UTF-8" import="norbelio.misc.*,com.evnoria.data.*" %><%
	// Panel list: the roles found; each selects the role in section 0 (op=select).
	JspHelper jh = JspHelper.getJspHelper(pageContext, "roleMenuMap-list.jsp");
	XNodes roles = jh.getXml("section1_data", 0).getNodes("/*/sysRoles");
%><table border="1"><tr><th><a href="<%= jh.getServletUrl() %>?section=section1&amp;op=sortByColumn&amp;columnNo=0">Role code</a></th><th><a href="<%= jh.getServletUrl() %>?section=section1&amp;op=sortByColumn&amp;columnNo=1">Name</a></th><th></th></tr>
<% while (roles.next()) { String code = roles.getText("roleCode"); %><tr><td><%= XData.htmlString(code) %></td><td><%= XData.htmlString(roles.getText("name")) %></td>
<td><a href="<%= jh.getServletUrl() %>?section=section0&amp;op=select&amp;roleCode=<%= XData.quotedString(UrlUTF8Util.encode(code)) %>">Select</a></td></tr>
<% } %></table>
