<%@page import="norbelio.misc.*,com.evnoria.data.*"%><%--
	One table field of a section definition, a page at a time. Used by NorbelioTableUIM (parameters
	module, definitionName, numRecPerPage; the page is the one it remembered) and included by pages
	(request attribute definitionName). Columns: label (an <option>'s description for its value), image,
	hiddenKey, edit, checkbox, button. A table with a <sortKey> is sorted by its column, with sort links (redrawn in place);
	one with <sortableColumns>Y</sortableColumns> links its headings to its section's op=sortByColumn.
--%><%
	String module = request.getParameter("module");
	if (module == null) module = (String) request.getAttribute("AjaxUIM.uimClass");
	String definitionName = request.getParameter("definitionName");
	if (definitionName == null) definitionName = (String) request.getAttribute("definitionName");
	JspHelper jh = JspHelper.getJspHelper(pageContext, module, "fldDefGen-inc.jsp");
	XData def = jh.getXml(definitionName, 0);
	XNodes table = def.getNodes("/*/field[type='table']");
	table.next();
	XData data = jh.getXml(table.getText("tableData"), 0);
	String rowPath = table.getText("rowData");
	if (rowPath.equals("")) rowPath = "/data";
	// A table with a sortKey offers sort links; its column (set by NorbelioTableUIM) sorts the rows
	XNodes sortKey = table.getNodes("sortKey");
	boolean sortable = sortKey.next();
	String sortColumn = sortable ? sortKey.getText("column") : "";
	boolean ascending = !sortable || !sortKey.getText("isAscending").equals("N");
	if (!sortColumn.equals("")) data.sortElements(rowPath, (sortKey.getText("isNumber").equals("Y") ? "#" : "") + sortColumn, ascending);
	XNodes rows = data.getNodes(rowPath);
	XNodes columns = table.getNodes("column");
%><%@ include file="tableDefGen-inc.jspf" %><div id="table_<%=h(definitionName)%>">
<table border="1" class="listTable"><tr><%
	for (int n = 0; columns.next(); n++) {
		String type = columns.getText("type");
		if (type.equals("hiddenKey")) continue;
		String sortValue = columns.getText("value");
		// (a section's link needs its definition name's section_ prefix)
		if (!(sortable || table.getText("sortableColumns").equals("Y") && definitionName.indexOf('_') > 0) || sortValue.equals("") || type.equals("button")) {
			%><th><%=h(columns.getText("heading"))%></th><%
		} else {
			String direction = (sortValue.equals(sortColumn) && ascending) ? "D" : "A";
			// Without a sortKey (<sortableColumns>Y</sortableColumns>) the module's section sorts by the column's number, hidden keys counted
			String href = sortable ? tableUrl + "&sortColumn=" + sortValue + "&sortDirection=" + direction : request.getContextPath() + "/servlet/" + module
				+ "?section=" + definitionName.substring(0, definitionName.indexOf('_')) + "&op=sortByColumn&columnNo=" + n;
			%><th><a class="sort" href="<%=q(href)%>"<%=load%>><%=h(columns.getText("heading"))%></a></th><%
		}
	} %></tr>
<%
	rows.setPos((pageNo - 1) * perPage - 1);
	for (int i = (pageNo - 1) * perPage; i < pageNo * perPage && rows.next(); i++) {
		%><tr class="row"><%
		columns.first();
		while (columns.next()) {
			String type = columns.getText("type");
			String name = columns.getText("name");
			String valuePath = columns.getText("value");
			String value = valuePath.equals("") ? "" : rows.getText(valuePath);
			// An option of the column gives the value's description (and, for an image column, its image)
			String[] option = option(columns, value);
			String description = option[0], image = option[1];
			if (type.equals("hiddenKey")) {
				%><input type="hidden" name="<%=q(name)%>" value="<%=q(value)%>"><%
			} else if (type.equals("edit")) {
				%><td><input type="text" name="<%=q(name)%>" value="<%=q(value)%>"></td><%
			} else if (type.equals("checkbox")) {
				%><td><input type="checkbox" name="<%=q(name)%>" value="<%=i - (pageNo - 1) * perPage%>" <%= value.equals("Y") ? "checked" : "" %>></td><%
			} else if (type.equals("button")) {
				%><td><button type="button" onclick="<%=q(columns.getText("callback"))%>(<%=i - (pageNo - 1) * perPage%>); return false;"><%=h(columns.getText("label"))%></button></td><%
			} else if (type.equals("image")) {
				%><td><% if (!image.equals("")) { %><img src="<%=q(image)%>" alt="<%=q(description)%>"><% } %></td><%
			} else {
				%><td><%=h(description)%></td><%
			}
		}
		%></tr>
<%	} %>
</table>
<%= pages %></div>
