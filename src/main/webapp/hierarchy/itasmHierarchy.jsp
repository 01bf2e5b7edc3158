<%@ page contentType="text/html; charset=UTF-8" import="norbelio.misc.*,norbelio.hierarchy.*,com.evnoria.data.XData" %><%
	// PhinzaHierarchyUIM: the test hierarchy (section 0) and details (section 1).
	JspHelper jh = JspHelper.getJspHelper(pageContext, "itasmHierarchy.jsp");
	String heading = jh.getString(PhinzaHierarchyUIM.VARIABLE_HEADING);
	session.setAttribute(FsaHierarchy.SESSION_VARIABLE_MODULE, PhinzaHierarchyUIM.class.getName());
	request.setAttribute("hierarchyName", PhinzaHierarchyUIM.HIERARCHY_NAME);
%><html>
<head><title><%= XData.htmlString(heading) %></title></head>
<body>
<h2><%= XData.htmlString(heading) %></h2>
<div id="section0"><jsp:include page="/norbelio/hierarchy/fsaHierarchy-section.jsp" /></div>
<div id="section1"></div>
</body>
</html>
