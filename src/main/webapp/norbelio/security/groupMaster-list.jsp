<%@ page contentType="text/html; charset=UTF-8" import="norbelio.misc.*,com.evnoria.data.*" %><%
	// Panel list: the groups found, to edit (section 0, op=select) or delete (op=delete).
	JspHelper jh = JspHelper.getJspHelper(pageContext, "groupMaster-list.jsp");
	XNodes groups = jh.getXml("groupList_data", 0).getNodes("/*/sysUserGroup");
	String url = jh.getServletUrl();
%><table border="1"><tr><th><a href="<%= url %>?section=section1&amp;op=sortByColumn&amp;columnNo=0">Group code</a></th><th><a href="<%= url %>?section=section1&amp;op=sortByColumn&amp;columnNo=1">Name</a></th><th></th><th></th></tr>
<% while (groups.next()) { String code = XData.quotedString(UrlUTF8Util.encode(groups.getText("groupCode"))); %><tr><td><%= XData.htmlString(groups.getText("groupCode")) %></td><td><%= XData.htmlString(groups.getText("name")) %></td>
<td><a href="<%= url %>?section=section0&amp;op=select&amp;groupCode=<%= code %>">Edit</a></td>
<td><a href="<%= url %>?section=section1&amp;op=delete&amp;groupCodeDelete=<%= code %>">Delete</a></td></tr>
<% } %></table>
