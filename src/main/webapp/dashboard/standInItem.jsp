<%@ page contentType="text/html; charset=UTF-8" import="com.evnoria.data.*, com.evnoria.ui.UimDataStoredInSession, norbelio.misc.JspHelper" %><%
	// A dashboard item of a stand-in module (ChartUIM, DisplayEspressUIM, DisplayJasperUIM): its
	// heading (the item's name) and the fields of its linked row.
	JspHelper jh = JspHelper.getJspHelper(pageContext, "standInItem.jsp");
	XData row = jh.getXml("row", 0);
	XNodes fields = row.getNodes("/*/*/*");
	String module = (String) request.getAttribute("AjaxUIM.uimClass");
	String heading = UimDataStoredInSession.findUimDataStoredInSession(session, module, norbelio.misc.ServletUiModule.getUimidFromRequestAttribute(request, module)).getInput("heading");
%><html>
<head><title><%= XData.htmlString(heading) %></title></head>
<body>
<h2><%= XData.htmlString(heading) %></h2>
<% if (row.getRootType().equals("notfound")) { %><p>Not found</p><% } %>
<table>
<% while (fields.next()) { %><tr><th><%= XData.htmlString(fields.getCurrentNodeTag()) %></th><td><%= XData.htmlString(fields.getText()) %></td></tr>
<% } %></table>
</body>
</html>
