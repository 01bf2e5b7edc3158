<%@ page contentType="text/html; charset=UTF-8" import="norbelio.misc.*,com.evnoria.data.*" %><%
	// Panel select: the group chosen, with a link to the group's roles (section 1, op=showMap).
	JspHelper jh = JspHelper.getJspHelper(pageContext, "groupRoleMap-select.jsp");
	XData group = jh.getXml("groupMaster_data", 0);
	String code = group.getText("/*/*/groupCode");
%><div>Group <%= XData.htmlString(code) %> <%= XData.htmlString(group.getText("/*/*/name")) %>
<a href="<%= jh.getServletUrl() %>?section=section1&amp;op=showMap&amp;groupCode=<%= XData.quotedString(UrlUTF8Util.encode(code)) %>">Roles</a></div>
