<%@page import="norbelio.misc.*,com.evnoria.data.*"%><%--
	One table field of a section definition shown as a list of images, a page at a time: NorbelioTableUIM
	draws it instead of fldDefGen-inc.jsp when the field says <imageListDisplay>Y</imageListDisplay>
	(parameters module, definitionName, numRecPerPage). Each row is a box: its image columns as
	images (an <option>'s image for the value, else the value as the image's address), its label
	columns below them, then its hidden keys and buttons.
--%><%!
	static String h(String v) { return v == null ? "" : XData.htmlString(v); }
	static String q(String v) { return v == null ? "" : XData.quotedString(v); }
%><%
	String module = request.getParameter("module");
	String definitionName = request.getParameter("definitionName");
	JspHelper jh = JspHelper.getJspHelper(pageContext, module, "imgDefGen-inc.jsp");
	XNodes table = jh.getXml(definitionName, 0).getNodes("/*/field[type='table']");
	table.next();
	String rowPath = table.getText("rowData");
	if (rowPath.equals("")) rowPath = "/data";
	XNodes rows = jh.getXml(table.getText("tableData"), 0).getNodes(rowPath);
	XNodes columns = table.getNodes("column");

	// Paging: records per page from the request, else the definition, else 10
	int perPage = NorbelioUtils.parseInt(request.getParameter(NorbelioTableUIM.REQUEST_RECORDS_PER_PAGE));
	if (perPage <= 0) perPage = NorbelioUtils.parseInt(table.getText(NorbelioTableUIM.DEFINITION_RECORDS_PER_PAGE));
	if (perPage <= 0) perPage = 10;
	int numPages = Math.max(1, (rows.getNumNodes() + perPage - 1) / perPage);
	int pageNo = NorbelioTableUIM.getDefaultPageNo(request, jh, module);
	if (pageNo < 1 || pageNo > numPages) pageNo = 1;
	String tableUrl = request.getContextPath() + "/servlet/" + NorbelioTableUIM.class.getName()
		+ "?module=" + module + "&definitionName=" + definitionName + "&numRecPerPage=" + perPage;
	// The sort and page links load the table in place of this one (the servlet answers with the table alone)
	String load = " onclick=\"var x = new XMLHttpRequest(); x.open('GET', this.href); x.onload = function() { document.getElementById('table_"
		+ q(definitionName) + "').outerHTML = x.responseText; }; x.send(); return false;\"";
%>
<div id="table_<%=h(definitionName)%>" class="imageList">
<%
	rows.setPos((pageNo - 1) * perPage - 1);
	for (int i = (pageNo - 1) * perPage; i < pageNo * perPage && rows.next(); i++) {
		%><div class="imageListItem" style="display: inline-block; vertical-align: top; margin: 4px;"><%
		columns.first();
		while (columns.next()) {
			String type = columns.getText("type");
			String name = columns.getText("name");
			String valuePath = columns.getText("value");
			String value = valuePath.equals("") ? "" : rows.getText(valuePath);
			String description = value, image = value;
			XNodes options = columns.getNodes("option");
			while (options.next()) {
				if (options.getText("value").equals(value)) {
					description = options.getText("description");
					if (!options.getText("image").equals("")) image = options.getText("image");
				}
			}
			if (type.equals("hiddenKey")) {
				%><input type="hidden" name="<%=q(name)%>" value="<%=q(value)%>"><%
			} else if (type.equals("image")) {
				if (!image.equals("")) { %><div><img src="<%=q(image)%>" alt="<%=q(description)%>"></div><% }
			} else if (type.equals("button")) {
				%><div><button type="button" onclick="<%=q(columns.getText("callback"))%>(<%=i - (pageNo - 1) * perPage%>); return false;"><%=h(columns.getText("label"))%></button></div><%
			} else {
				%><div><%=h(description)%></div><%
			}
		}
		%></div>
<%	} %>
<% if (numPages > 1) { %>
<div class="pages">Page <%=pageNo%> of <%=numPages%><%
	for (int p = 1; p <= numPages; p++) {
		if (p == pageNo) { %> <b><%=p%></b><% } else { %> <a class="page" href="<%=q(tableUrl + "&currentTablePage=" + p)%>"<%=load%>><%=p%></a><% }
	} %></div>
<% } %>
</div>
