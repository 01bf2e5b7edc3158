<%@ page contentType="text/html; charset=UTF-8" import="com.evnoria.data.*, norbelio.misc.*, norbelio.dashboard.DashboardToolUIM" %><%
	// Section 0 of DashboardToolUIM, by panel: list (the dashboards), noData, add (a new
	// dashboard), select (one dashboard, its items and the form that saves them: saveDashboard); each
	// with the tool's Cancel.
	JspHelper jh = JspHelper.getJspHelper(pageContext, DashboardToolUIM.class, "dboardTool-s0-list.jsp");
	String mode = AjaxUIM.jspMode(request);
	String url = request.getContextPath() + "/servlet/" + DashboardToolUIM.class.getName() + "?section=section0";
	String[] data = { "sysReport_data", "grChartMaster_data", "sysRssFeeds_data", "sysEspressReport_data", "sysJasperReport_data" };
	XNodes[] sources = new XNodes[data.length];
	for (int i = 0; i < data.length; i++) {
		XData x = jh.getXml(data[i], -1);
		sources[i] = (x == null) ? new XData("<notfound/>").getNodes("/*/none") : x.getNodes("/*/*");
	}
%><%!
	static final String[] TYPES = { "R", "C", "X", "E", "J" };
	static final String[] TYPE_LABELS = { "Report", "Chart", "RSS feed", "Espress report", "Jasper report" };

	static String optionList(String type, String value, XNodes[] s) {
		return DashboardToolUIM.jspGetOptionList(type, value, s[0], s[1], s[2], s[3], s[4]);
	}

	// The cells of one row of the items form, its fields named prefix + it, si, sd, l, t, w, h.
	static String itemCells(String prefix, String type, String source, String name, String left, String top,
			String width, String height, XNodes[] s) {
		StringBuffer b = new StringBuffer("<td><select name=\"" + prefix + "it\" onchange=\"return changeItemType(this);\">");
		for (int i = 0; i < TYPES.length; i++) {
			b.append("<option value=\"" + TYPES[i] + "\"" + (TYPES[i].equals(type) ? " selected" : "") + ">" + TYPE_LABELS[i] + "</option>");
		}
		b.append("</select></td><td><select class=\"si\" name=\"" + prefix + "si\" onchange=\"return setItemName(this);\">" + optionList(type, source, s) + "</select></td>");
		b.append("<td><input class=\"sd\" type=\"text\" name=\"" + prefix + "sd\" value=\"" + XData.quotedString(name) + "\"></td>");
		String[] suffixes = { "l", "t", "w", "h" };
		String[] values = { left, top, width, height };
		for (int i = 0; i < suffixes.length; i++) {
			b.append("<td><input type=\"text\" size=\"4\" name=\"" + prefix + suffixes[i] + "\" value=\"" + XData.quotedString(values[i]) + "\"></td>");
		}
		b.append("<td><button type=\"button\" onclick=\"return removeItem(this);\">Remove</button></td>");
		return b.toString();
	}
%><div id="section0">
<% if (mode.equals("noData")) { %><p>No dashboards</p><%
} else if (mode.equals("add")) { %><h3>New dashboard</h3>
<form method="post" action="<%= url %>">
<div>Title <input type="text" name="title"></div>
<div>Items allowed <input type="text" name="numItemsAllowed"></div>
<button type="submit" name="op" value="saveDboard">Save</button>
</form><%
} else if (mode.equals("select")) {
	XNodes d = jh.getXml("dboard_data", 0).getNodes("/*/sysDashboard");
	d.next(); %><h3 id="title"><%= XData.htmlString(d.getText("title")) %></h3>
<form name="items" method="post" action="<%= url %>">
<table id="items"><tr><th>Type</th><th>Source</th><th>Name</th><th>Left</th><th>Top</th><th>Width</th><th>Height</th><th></th></tr>
<%	XData items = jh.getXml("dbItemList_data", -1);
	XNodes it = (items == null) ? null : items.getNodes("/*/sysDashboardItem");
	for (int i = 0; it != null && it.next(); i++) { %><tr><%= itemCells("vp" + i + "_", it.getText("itemType"), it.getText("sourceLink"),
		it.getText("itemName"), it.getText("leftPos"), it.getText("topPos"), it.getText("width"), it.getText("height"), sources) %></tr>
<%	} %></table>
<button type="button" onclick="return addItem();">Add item</button>
<button type="submit" name="op" value="saveDashboard">Save</button>
</form>
<table style="display:none"><tr id="newItem"><%= itemCells("vpN_", "R", "", "", "0", "0", "300", "200", sources) %></tr></table>
<% for (int i = 0; i < TYPES.length; i++) { %><select id="sources<%= TYPES[i] %>" style="display:none"><%= optionList(TYPES[i], "", sources) %></select>
<% } %><script type="text/javascript">
// Each row of the items form posts vp<i>_it (type), _si (source), _sd (name), _l, _t, _w, _h.
function changeItemType(type) {
	var row = type.parentNode.parentNode;
	row.querySelector('.si').innerHTML = document.getElementById('sources' + type.value).innerHTML;
	return setItemName(row.querySelector('.si'));
}
function setItemName(source) {
	var name = source.parentNode.parentNode.querySelector('.sd');
	name.value = source.selectedIndex < 0 ? '' : source.options[source.selectedIndex].text;
	return true;
}
function renumber() {
	var rows = document.getElementById('items').rows;
	for (var r = 1; r < rows.length; r++) {
		var fields = rows[r].querySelectorAll('[name]');
		for (var k = 0; k < fields.length; k++) {
			fields[k].name = fields[k].name.replace(/^vp[^_]*_/, 'vp' + (r - 1) + '_');
		}
	}
}
function addItem() {
	var row = document.getElementById('items').insertRow(-1);
	row.innerHTML = document.getElementById('newItem').innerHTML;
	renumber();
	return setItemName(row.querySelector('.si'));
}
function removeItem(button) {
	document.getElementById('items').deleteRow(button.parentNode.parentNode.rowIndex);
	renumber();
	return false;
}
</script><%
} else {
	XNodes d = jh.getXml("dboard_data", 0).getNodes("/*/sysDashboard"); %><table><tr><th><a href="<%= url %>&amp;op=sortByColumn&amp;columnNo=0">Title</a></th><th></th><th></th></tr>
<% while (d.next()) { String link = XData.quotedString(d.getText("sysDashboardLink")); %><tr><td><%= XData.htmlString(d.getText("title")) %></td>
<td><a href="<%= url %>&amp;op=select&amp;sysDashboardLink=<%= link %>">Design</a></td>
<td><a href="<%= url %>&amp;op=preview&amp;sysDashboardLink=<%= link %>">Preview</a></td></tr>
<% } %></table><%
} %><form method="post" action="<%= url %>"><button type="submit" name="cancel" value="Button">Cancel</button></form></div>
