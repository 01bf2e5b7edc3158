<%@ page contentType="text/html; charset=UTF-8" import="norbelio.misc.*" %><%
	JspHelper jh = JspHelper.getJspHelper(pageContext, "roleMenuMap-search.jsp");
%><form id="roleSearch" method="post" action="<%= jh.getServletUrl() %>?section=section1">
<div>Role code <input type="text" name="roleCode"></div>
<div>Name <input type="text" name="name"></div>
<button type="submit" name="op" value="search">Search</button>
</form>
