<%@page import="norbelio.misc.*,com.evnoria.data.*"%><%--
	One table field of a section definition shown as a list of images, a page at a time: NorbelioTableUIM
	draws it instead of fldDefGen-inc.jsp when the field says <imageListDisplay>Y</imageListDisplay>
	(parameters module, definitionName, numRecPerPage). Each row is a box: its image columns as
	images (an <option>'s image for the value, else the value as the image's address), its label
	columns below them, then its hidden keys and buttons.
--%><%
	String module = request.getParameter("module");
	String definitionName = request.getParameter("definitionName");
	JspHelper jh = JspHelper.getJspHelper(pageContext, module, "imgDefGen-inc.jsp");
	XNodes table = jh.getXml(definitionName, 0).getNodes("/*/field[type='table']");
	table.next();
	String rowPath = table.getText("rowData");
	if (rowPath.equals("")) rowPath = "/data";
	XNodes rows = jh.getXml(table.getText("tableData"), 0).getNodes(rowPath);
	XNodes columns = table.getNodes("column");
%><%@ include file="tableDefGen-inc.jspf" %><div id="table_<%=h(definitionName)%>" class="imageList">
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
			String[] option = option(columns, value);
			String description = option[0], image = option[1];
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
<%= pages %></div>
