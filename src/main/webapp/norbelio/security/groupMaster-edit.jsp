<%@ page contentType="text/html; charset=UTF-8" import="norbelio.misc.*,com.evnoria.data.*" %><%
	// Panels edit and add: the group's fields (op=save), and its members (section 1, op=userList).
	JspHelper jh = JspHelper.getJspHelper(pageContext, "groupMaster-edit.jsp");
	XData group = jh.getXml("usergroup_data", -1);
	String[] fields = { "groupCode", "Group code", "name", "Name", "description", "Description",
		"administrator", "Administrator (Y/N)", "system", "System (Y/N)", "emailAddress", "Email address" };
	String code = group == null ? "" : group.getText("/*/*/groupCode");
%><form id="groupEdit" method="post" action="<%= jh.getServletUrl() %>?section=section0">
<% for (int i = 0; i < fields.length; i += 2) { %><div><%= fields[i + 1] %> <input type="text" name="<%= fields[i] %>" value="<%= XData.quotedString(group == null ? "" : group.getText("/*/*/" + fields[i])) %>"></div>
<% } %><button type="submit" name="op" value="save">Save</button>
<button type="submit" name="op" value="searchMode">Search again</button>
</form>
<% if (!code.equals("")) { %><a href="<%= jh.getServletUrl() %>?section=section1&amp;op=userList&amp;groupCode=<%= XData.quotedString(UrlUTF8Util.encode(code)) %>">Members</a><% } %>
