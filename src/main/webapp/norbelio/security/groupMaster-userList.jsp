<%@ page contentType="text/html; charset=UTF-8" import="norbelio.misc.*,com.evnoria.data.*" %><%
	// Panel userList: the users in the group.
	JspHelper jh = JspHelper.getJspHelper(pageContext, "groupMaster-userList.jsp");
	XNodes users = jh.getXml("userList_data", 0).getNodes("/*/sysGroupMap");
%><table border="1"><tr><th><a href="<%= jh.getServletUrl() %>?section=section1&amp;op=sortByColumnUser&amp;columnNo=0">User code</a></th></tr>
<% while (users.next()) { %><tr><td><%= XData.htmlString(users.getText("userCode")) %></td></tr>
<% } %></table>
