<%@ page contentType="text/html; charset=UTF-8" import="norbelio.misc.*" %><%
	JspHelper jh = JspHelper.getJspHelper(pageContext, "userRoleMap-search.jsp");
%><form id="userSearch" method="post" action="<%= jh.getServletUrl() %>?section=section1">
<div>User code <input type="text" name="userCode"></div>
<div>Name <input type="text" name="fullname"></div>
<button type="submit" name="op" value="search">Search</button>
</form>
