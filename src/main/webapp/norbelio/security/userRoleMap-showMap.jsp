<%@ page contentType="text/html; charset=UTF-8" import="norbelio.misc.*,com.evnoria.data.*,java.util.*" %><%@ include file="showMap.jspf" %><%
	// Panel showMap: every role, ticked if the user has it. Saving posts the ticked roles as
	// role1..roleN with numUserRoles (op=saveMap).
	JspHelper jh = JspHelper.getJspHelper(pageContext, "userRoleMap-showMap.jsp");
	String userCode = request.getParameter("userCode");
	Set<String> has = new HashSet<String>();
	XNodes current = jh.getXml("userRole_data", 0).getNodes("/*/userRoles");
	while (current.next()) has.add(current.getText("roleCode"));
	XNodes roles = jh.getXml("allRoles_data", 0).getNodes("/*/sysRoles");
%><form id="userRoles" method="post" action="<%= jh.getServletUrl() %>?section=section1" onsubmit="<%= onSubmit("roleCheck", "role", "numUserRoles") %>">
<h3>Roles of user <%= XData.htmlString(userCode) %></h3>
<input type="hidden" name="userCode" value="<%= XData.quotedString(userCode == null ? "" : userCode) %>">
<input type="hidden" name="numUserRoles" value="0">
<% while (roles.next()) { String role = roles.getText("roleCode"); %><div><input type="checkbox" name="roleCheck" value="<%= XData.quotedString(role) %>" <%= has.contains(role) ? "checked" : "" %>> <%= XData.htmlString(role) %> <%= XData.htmlString(roles.getText("name")) %></div>
<% } %><button type="submit" name="op" value="saveMap">Save</button>
<button type="submit" name="op" value="cancel">Cancel</button>
</form>
