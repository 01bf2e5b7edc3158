<%@ page contentType="text/html; charset=UTF-8" import="norbelio.misc.*" %><%
	// Panel search of PagenoMaintenanceUIM: the company, building and department (section 1 shows their numbers).
	JspHelper jh = JspHelper.getJspHelper(pageContext, "pagenoMaintenance-search.jsp");
%><form id="pagenoSearch" method="post" action="<%= jh.getServletUrl() %>?section=section1">
<div>Company <input type="text" name="companyNo"></div>
<div>Building <input type="text" name="buildingNo"></div>
<div>Department <input type="text" name="departmentNo"></div>
<button type="submit" name="op" value="search">Show</button>
</form>
