<%@ page contentType="text/html; charset=UTF-8" import="norbelio.misc.*,com.evnoria.data.*" %><%
	// Panel userList: the users in the group.
	JspHelper jh = JspHelper.getJspHelper(pageContext, "groupMaster-userList.jsp");
	XNodes users = jh.getXml("groupList_data", 0).getNodes("/*/sysGroupMap");
%><table border="1"><tr><th>User code</th></tr>
<% while (users.next()) { %><tr><td><%= XData.htmlString(users.getText("userCode")) %></td></tr>
<% } %></table>
