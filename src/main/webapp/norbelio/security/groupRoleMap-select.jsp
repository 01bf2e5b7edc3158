<%@ page contentType="text/html; charset=UTF-8" import="norbelio.misc.*,com.evnoria.data.*" %><%
	JspHelper jh = JspHelper.getJspHelper(pageContext, "groupRoleMap-select.jsp");
	XData group = jh.getXml("groupMaster_data", 0);
%><div>Group <%= XData.htmlString(group.getText("/*/*/groupCode")) %> <%= XData.htmlString(group.getText("/*/*/name")) %></div>
