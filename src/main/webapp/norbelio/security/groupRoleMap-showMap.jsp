<%@ page contentType="text/html; charset=UTF-8" import="norbelio.misc.*,com.evnoria.data.*,java.util.*" %><%@ include file="showMap.jspf" %><%
	// Panel showMap: every role, ticked if the group has it. Saving posts the ticked roles as
	// role1..roleN with numGroupRoles (op=saveMap).
	JspHelper jh = JspHelper.getJspHelper(pageContext, "groupRoleMap-showMap.jsp");
	String groupCode = request.getParameter("groupCode");
	Set<String> has = new HashSet<String>();
	XNodes current = jh.getXml("groupRole_data", 0).getNodes("/*/groupRoles");
	while (current.next()) has.add(current.getText("roleCode"));
	XNodes roles = jh.getXml("allRoles_data", 0).getNodes("/*/sysRoles");
%><form id="groupRoles" method="post" action="<%= jh.getServletUrl() %>?section=section1" onsubmit="<%= onSubmit("roleCheck", "role", "numGroupRoles") %>">
<h3>Roles of group <%= XData.htmlString(groupCode) %></h3>
<input type="hidden" name="groupCode" value="<%= XData.quotedString(groupCode == null ? "" : groupCode) %>">
<input type="hidden" name="numGroupRoles" value="0">
<% while (roles.next()) { String role = roles.getText("roleCode"); %><div><input type="checkbox" name="roleCheck" value="<%= XData.quotedString(role) %>" <%= has.contains(role) ? "checked" : "" %>> <%= XData.htmlString(role) %> <%= XData.htmlString(roles.getText("name")) %></div>
<% } %><button type="submit" name="op" value="saveMap">Save</button>
<button type="submit" name="op" value="cancel">Cancel</button>
</form>
