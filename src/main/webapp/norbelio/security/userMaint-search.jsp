<%@ page contentType="text/html; charset=UTF-8" import="norbelio.misc.*" %><%
	JspHelper jh = JspHelper.getJspHelper(pageContext, "userMaint-search.jsp");
%><form id="userSearch" method="post" action="<%= jh.getServletUrl() %>?section=section1">
<div>User code <input type="text" name="userCode"></div>
<div>Name <input type="text" name="fullname"></div>
<div>User type <select name="userType"><option value="">Any</option><option value="E">Employee</option><option value="C">Customer</option><option value="S">Supplier</option></select></div>
<div>Employee status (employees) <input type="text" name="employeeStatus"></div>
<div>Include deleted <select name="ttPseudoDelete"><option value="N">No</option><option value="Y">Yes</option></select></div>
<button type="submit" name="op" value="search">Search</button>
</form>
<form method="post" action="<%= jh.getServletUrl() %>?section=section0"><button type="submit" name="op" value="add">New user</button></form>
