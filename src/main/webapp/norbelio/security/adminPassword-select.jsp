<%@ page contentType="text/html; charset=UTF-8" import="norbelio.misc.*,com.evnoria.data.*" %><%
	// Panel select of AdminPasswordUIM: op=save sets the password of the user given.
	JspHelper jh = JspHelper.getJspHelper(pageContext, "adminPassword-select.jsp");
	String message = jh.getString("message");
	String userCode = jh.getString("userCode");
%><form id="adminPassword" method="post" action="<%= jh.getServletUrl() %>?section=section0">
<% if (message != null && !message.equals("")) { %><p class="message"><%= XData.htmlString(message) %></p><% } %>
<div>User code <input type="text" name="userCode" value="<%= XData.quotedString(userCode == null ? "" : userCode) %>"></div>
<div>New password <input type="password" name="newPassword1"></div>
<div>New password again <input type="password" name="newPassword2"></div>
<button type="submit" name="op" value="save">Save</button>
</form>
