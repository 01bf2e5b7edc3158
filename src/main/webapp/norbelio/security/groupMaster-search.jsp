<%@ page contentType="text/html; charset=UTF-8" import="norbelio.misc.*" %><%
	JspHelper jh = JspHelper.getJspHelper(pageContext, "groupMaster-search.jsp");
%><form id="groupSearch" method="post" action="<%= jh.getServletUrl() %>?section=section1">
<div>Group code <input type="text" name="groupCode"></div>
<div>Name <input type="text" name="name"></div>
<button type="submit" name="op" value="search">Search</button>
</form>
<form method="post" action="<%= jh.getServletUrl() %>?section=section0"><button type="submit" name="op" value="add">New group</button></form>
