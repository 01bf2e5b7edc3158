<%@ page contentType="text/html; charset=UTF-8" import="norbelio.misc.*,com.evnoria.data.*" %><%
	// Panel list: the users found; each selects the user in section 0 (op=select).
	JspHelper jh = JspHelper.getJspHelper(pageContext, "userRoleMap-list.jsp");
	XNodes users = jh.getXml("section1_data", 0).getNodes("/*/sysUserMaster");
%><table border="1"><tr><th><a href="<%= jh.getServletUrl() %>?section=section1&amp;op=sortByColumn&amp;columnNo=0">User code</a></th><th><a href="<%= jh.getServletUrl() %>?section=section1&amp;op=sortByColumn&amp;columnNo=1">Name</a></th><th></th></tr>
<% while (users.next()) { String code = users.getText("userCode"); %><tr><td><%= XData.htmlString(code) %></td><td><%= XData.htmlString(users.getText("fullname")) %></td>
<td><a href="<%= jh.getServletUrl() %>?section=section0&amp;op=select&amp;userCode=<%= XData.quotedString(UrlUTF8Util.encode(code)) %>">Select</a></td></tr>
<% } %></table>
