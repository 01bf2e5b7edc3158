<%@ page contentType="text/html; charset=UTF-8" import="norbelio.misc.*,com.evnoria.data.*,java.util.*" %><%@ include file="showMap.jspf" %><%
	// Panel showMap: every group, ticked if the user is in it. Saving posts the ticked groups as
	// group1..groupN with numUserGroup (op=saveMap).
	JspHelper jh = JspHelper.getJspHelper(pageContext, "userGroupMap-showMap.jsp");
	String userCode = request.getParameter("userCode");
	Set<String> has = new HashSet<String>();
	XNodes current = jh.getXml("userGroup_data", 0).getNodes("/*/groupMap");
	while (current.next()) has.add(current.getText("groupCode"));
	XNodes roles = jh.getXml("allGroups_data", 0).getNodes("/*/sysUserGroup");
%><form id="userGroups" method="post" action="<%= jh.getServletUrl() %>?section=section1" onsubmit="<%= onSubmit("groupCheck", "group", "numUserGroup") %>">
<h3>Groups of user <%= XData.htmlString(userCode) %></h3>
<input type="hidden" name="userCode" value="<%= XData.quotedString(userCode == null ? "" : userCode) %>">
<input type="hidden" name="numUserGroup" value="0">
<% while (roles.next()) { String role = roles.getText("groupCode"); %><div><input type="checkbox" name="groupCheck" value="<%= XData.quotedString(role) %>" <%= has.contains(role) ? "checked" : "" %>> <%= XData.htmlString(role) %> <%= XData.htmlString(roles.getText("name")) %></div>
<% } %><button type="submit" name="op" value="saveMap">Save</button>
<button type="submit" name="op" value="cancel">Cancel</button>
</form>
