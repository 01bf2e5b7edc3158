<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="fsaHierarchy-inc.jspf" %><%
	// One node (the module's value nodeId) after it was expanded or collapsed.
	String module = (String) session.getAttribute(FsaHierarchy.SESSION_VARIABLE_MODULE);
	JspHelper jh = JspHelper.getJspHelper(pageContext, module, "fsaHierarchy-style3-node.jsp");
	FsaHierarchy hierarchy = (FsaHierarchy) jh.getValue(FsaHierarchy.uimVariableName(jh.getString("hierarchyName")));
	FsaHierarchyNode node = hierarchy.getNode(jh.getString("nodeId"));
	if (node != null) hierarchyNode(out, jh.getServletUrl(), hierarchy, node);
%>
