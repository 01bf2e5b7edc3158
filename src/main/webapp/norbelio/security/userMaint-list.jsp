<%@ page contentType="text/html; charset=UTF-8" import="norbelio.misc.*,com.evnoria.data.*" %><%
	// Panel list: the users found, to edit (section 0, op=select), delete (op=delete) or give a new password (op=changePwd).
	JspHelper jh = JspHelper.getJspHelper(pageContext, "userMaint-list.jsp");
	XNodes users = jh.getXml("userList_data", 0).getNodes("/*/sysUserMaster");
	String url = jh.getServletUrl();
%><table border="1"><tr><th><a href="<%= url %>?section=section1&amp;op=sortByColumn&amp;columnNo=0">User code</a></th><th><a href="<%= url %>?section=section1&amp;op=sortByColumn&amp;columnNo=1">Name</a></th><th>Type</th><th></th><th></th><th></th></tr>
<% while (users.next()) { String code = XData.quotedString(UrlUTF8Util.encode(users.getText("userCode"))); %><tr><td><%= XData.htmlString(users.getText("userCode")) %></td>
<td><%= XData.htmlString(users.getText("fullname")) %></td><td><%= XData.htmlString(users.getText("userType")) %></td>
<td><a href="<%= url %>?section=section0&amp;op=select&amp;userCode=<%= code %>">Edit</a></td>
<td><a href="<%= url %>?section=section1&amp;op=changePwd&amp;companyNo=<%= XData.quotedString(users.getText("companyNo")) %>&amp;userCode=<%= code %>">Password</a></td>
<td><a href="<%= url %>?section=section1&amp;op=delete&amp;ttPseudoDelete=N&amp;userCodeDelete=<%= code %>">Delete</a></td></tr>
<% } %></table>
