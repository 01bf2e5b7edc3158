<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="fsaHierarchy-inc.jspf" %><%
	// The whole hierarchy named by the module's value hierarchyName (or the request attribute of that name).
	String module = (String) session.getAttribute(FsaHierarchy.SESSION_VARIABLE_MODULE);
	JspHelper jh = JspHelper.getJspHelper(pageContext, module, "fsaHierarchy-section.jsp");
	String name = (String) request.getAttribute("hierarchyName");
	if (name == null) name = jh.getString("hierarchyName");
	FsaHierarchy hierarchy = (FsaHierarchy) jh.getValue(FsaHierarchy.uimVariableName(name));
%><ul class="hierarchy"><% hierarchyNode(out, jh.getServletUrl(), hierarchy, hierarchy.getRoot()); %></ul>
