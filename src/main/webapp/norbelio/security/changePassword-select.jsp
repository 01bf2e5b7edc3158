<%@ page contentType="text/html; charset=UTF-8" import="norbelio.misc.*,com.evnoria.data.*" %><%
	// Panel select of ChangePasswordUIM: op=save changes the password (when given) and the preferences.
	JspHelper jh = JspHelper.getJspHelper(pageContext, "changePassword-select.jsp");
	XData user = jh.getXml("userMaster_data", 0);
	String message = jh.getString("message");
	String[] prefs = { "language", "Language", "appearance", "Appearance", "lineSpeed", "Line speed", "initialMenuOption", "Initial menu option" };
%><form id="changePassword" method="post" action="<%= jh.getServletUrl() %>?section=section0">
<% if (message != null && !message.equals("")) { %><p class="message"><%= XData.htmlString(message) %></p><% } %>
<div>User <%= XData.htmlString(user.getText("/*/*/userCode")) %> <%= XData.htmlString(user.getText("/*/*/fullname")) %></div>
<div>Current password <input type="password" name="oldPassword"></div>
<div>New password <input type="password" name="newPassword1"></div>
<div>New password again <input type="password" name="newPassword2"></div>
<% for (int i = 0; i < prefs.length; i += 2) { %><div><%= prefs[i + 1] %> <input type="text" name="<%= prefs[i] %>" value="<%= XData.quotedString(user.getText("/*/*/" + prefs[i])) %>"></div>
<% } %><button type="submit" name="op" value="save">Save</button>
</form>
