<%@ page contentType="text/html; charset=UTF-8" import="norbelio.misc.*,com.evnoria.data.*" %><%
	// Panel details of PagenoMaintenanceUIM: each page control type (rpPageControl_data, all of them)
	// with the company's prefix, length and next number (pageNumberDetails_data); f1 is the numbering
	// row (0: none yet), f2 the type, f3 the prefix, f4 the length.
	JspHelper jh = JspHelper.getJspHelper(pageContext, "pagenoMaintenance-details.jsp");
	XData data = jh.getXml("pageNumberDetails_data", 0);
	XData pageTypes = jh.getXml("rpPageControl_data", 0);
	String companyNo = jh.getString("selected_companyNo");
%><form id="pagenoDetails" method="post" action="<%= jh.getServletUrl() %>?section=section1">
<table border="1"><tr><th>Type</th><th>Description</th><th>Prefix</th><th>Length</th><th>Next number</th></tr>
<%	XNodes types = pageTypes.getNodes("/*/rpPageControl");
	while (types.next()) {
		String link = "0", prefix = "", length = "", next = "";
		XNodes numbers = data.getNodes("/*/rpPageControl/coPageNumbers");
		while (numbers.next()) {
			if (numbers.getText("companyNo").equals(companyNo)
					&& numbers.getText("../pageControlType").equals(types.getText("pageControlType"))) {
				link = numbers.getText("coPageNumbersLink");
				prefix = numbers.getText("pagePrefix");
				length = numbers.getText("pageNoLength");
				next = numbers.getText("nextPageNo");
			}
		}
		String type = types.getText("pageControlType");
%><tr><td><%= XData.htmlString(type) %><input type="hidden" name="f1" value="<%= link %>"><input type="hidden" name="f2" value="<%= XData.quotedString(type) %>"></td>
<td><%= XData.htmlString(types.getText("description")) %></td>
<td><input type="text" name="f3" value="<%= XData.quotedString(prefix) %>"></td>
<td><input type="text" name="f4" value="<%= XData.quotedString(length) %>"></td>
<td><%= XData.htmlString(next) %></td></tr>
<%	} %></table>
<button type="submit" name="op" value="savePageNumbers">Save</button>
<button type="submit" name="op" value="reset">Reset</button>
</form>
<form method="post" action="<%= jh.getServletUrl() %>?section=section0"><button type="submit" name="op" value="searchMode">Search again</button></form>
