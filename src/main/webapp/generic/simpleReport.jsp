<%@page import="norbelio.misc.*,com.evnoria.data.*"%><%
	JspHelper jh = JspHelper.getJspHelper(pageContext, "simpleReport.jsp");
	String heading = jh.getString("heading");
	// The columns given in the input, or else the entity's own list definition
	String definitionName = jh.getXml("section0_list_fieldDefinition", -1) != null ? "section0_list_fieldDefinition" : "listDefinition";
	XData listData = jh.getXml("listData", 0);
	request.setAttribute("definitionName", definitionName);
%>
<html><head><title><%=XData.htmlString(heading == null ? "" : heading)%></title></head><body>
<h2><%=XData.htmlString(heading == null ? "" : heading)%></h2>
<% if (listData.getRootType().equals("notfound")) { %><p>No records found.</p><% } else { %>
<jsp:include page="/norbelio/misc/fldDefGen-inc.jsp" />
<% } %>
</body></html>
