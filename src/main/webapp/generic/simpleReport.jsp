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
<%	// A row's select button (a report's <selectButton>) posts the row's hidden keys (paramKey_0, paramKey_1, ...), ';'-separated
	XData def = jh.getXml(definitionName, 0);
	if (def.getNodes("/*/field/column[type='button']").getNumNodes() > 0) {
		XNodes keys = def.getNodes("/*/field/column[type='hiddenKey']"); %>
<form name="selectForm" method="post" action="<%=jh.getServletUrl()%>">
<input type="hidden" name="select" value="Y"><input type="hidden" name="params">
<input type="hidden" name="reportLink" value="<%=XData.quotedString(jh.getString("reportLink"))%>">
</form>
<script type="text/javascript">
function selectItem(row) {
	var params = [];<% while (keys.next()) { %>
	params.push(document.getElementsByName("<%=XData.quotedString(keys.getText("name"))%>")[row].value);<% } %>
	document.selectForm.params.value = params.join(";");
	document.selectForm.submit();
}
</script>
<% } %>
<% } %>
</body></html>
