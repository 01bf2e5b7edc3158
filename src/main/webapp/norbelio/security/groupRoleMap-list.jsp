<%@ page contentType="text/html; charset=UTF-8" import="norbelio.misc.*,com.evnoria.data.*" %><%
	// Panel list: the groups found; each links to its roles (op=showMap).
	JspHelper jh = JspHelper.getJspHelper(pageContext, "groupRoleMap-list.jsp");
	XNodes groups = jh.getXml("section1_data", 0).getNodes("/*/sysUserGroup");
%><table border="1"><tr><th>Group code</th><th>Name</th><th></th></tr>
<% while (groups.next()) { String code = groups.getText("groupCode"); %><tr><td><%= XData.htmlString(code) %></td><td><%= XData.htmlString(groups.getText("name")) %></td>
<td><a href="<%= jh.getServletUrl() %>?section=section1&amp;op=showMap&amp;groupCode=<%= XData.quotedString(UrlUTF8Util.encode(code)) %>">Roles</a></td></tr>
<% } %></table>
