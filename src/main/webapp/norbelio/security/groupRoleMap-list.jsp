<%@ page contentType="text/html; charset=UTF-8" import="norbelio.misc.*,com.evnoria.data.*" %><%
	// Panel list: the groups found; each selects the group in section 0 (op=select).
	JspHelper jh = JspHelper.getJspHelper(pageContext, "groupRoleMap-list.jsp");
	XNodes groups = jh.getXml("section1_data", 0).getNodes("/*/sysUserGroup");
%><table border="1"><tr><th><a href="<%= jh.getServletUrl() %>?section=section1&amp;op=sortByColumn&amp;columnNo=0">Group code</a></th><th><a href="<%= jh.getServletUrl() %>?section=section1&amp;op=sortByColumn&amp;columnNo=1">Name</a></th><th></th></tr>
<% while (groups.next()) { String code = groups.getText("groupCode"); %><tr><td><%= XData.htmlString(code) %></td><td><%= XData.htmlString(groups.getText("name")) %></td>
<td><a href="<%= jh.getServletUrl() %>?section=section0&amp;op=select&amp;groupCode=<%= XData.quotedString(UrlUTF8Util.encode(code)) %>">Select</a></td></tr>
<% } %></table>
