<%@ page contentType="text/html; charset=UTF-8" import="norbelio.misc.*,com.evnoria.data.*" %><%
	// Panel changePwd: a new password for the user chosen in the list (op=saveNewPwd).
	JspHelper jh = JspHelper.getJspHelper(pageContext, "userMaint-changePwd.jsp");
	String userCode = jh.getString("userCode");
%><form id="userPassword" method="post" action="<%= jh.getServletUrl() %>?section=section1">
<input type="hidden" name="companyNo" value="<%= XData.quotedString(String.valueOf(jh.getString("companyNo"))) %>">
<input type="hidden" name="userCode" value="<%= XData.quotedString(String.valueOf(userCode)) %>">
<div>New password for <%= XData.htmlString(String.valueOf(userCode)) %> <input type="password" name="pwd1"></div>
<button type="submit" name="op" value="saveNewPwd">Save</button>
</form>
