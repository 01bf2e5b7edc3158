<%-- Workbench content: schema update. Lists the entities; shows the changes an entity (or all) needs, each with a checkbox; makes the ticked ones. --%>
<%@page import="norbelio.workbench.*,norbelio.repository.*,com.evnoria.data.XData,java.util.*"%><%@include file="/norbelio/workbench/h.jspf"%><%
FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
String base = "/ttsvr/servlet/" + tab.getUim() + "?tabId=" + tab.getId();
String mode = tab.getString("mode");
%><h3><%=h(tab.getString("label"))%></h3><%
if (UpdateSchemaServlet.MODE_SHOW_CHANGES.equals(mode) || UpdateSchemaServlet.MODE_DO_UPDATE.equals(mode)) {
	UpdateSchemaHelper helper = new UpdateSchemaHelper();
	boolean update = UpdateSchemaServlet.MODE_DO_UPDATE.equals(mode);
	helper.setModeFlag(update ? UpdateSchemaHelper.MODE_DO_UPDATE : UpdateSchemaHelper.MODE_SHOW_CHANGES);
	helper.setJspWriter(out);
	helper.updateSchema(request, response, (Vector<String>) tab.getValue("entityList"), null);
	if (update) {
		tab.setValue("mode", UpdateSchemaServlet.MODE_UPDATE_COMPLETE);
		%><p>-- Update complete --</p><%
	} else {
		%><p>-- End of changes --</p>
<input type="checkbox" name="<%=UpdateSchemaServlet.VARIABLE_FLAG_SCHEMA_UPDATE%>"> Download the SQL instead
<input type="submit" name="<%=UpdateSchemaServlet.MODE_DO_UPDATE%>" value="Update database"><%
	}
}
%><p><a href="<%=base%>&showChanges=1&entityId=-">Changes for all entities</a></p>
<table border="1"><tr><th>Entity</th><th>Table</th></tr><%
for (Enumeration<DDEntity> e = NorbeLio.getEntitiesInAlphabeticOrder(); e.hasMoreElements();) {
	DDEntity entity = e.nextElement();
	if (!entity.getScopeType().equals("D")) continue;
%><tr><td><a href="<%=base%>&showChanges=1&entityId=<%=java.net.URLEncoder.encode(entity.getId(), "UTF-8")%>"><%=h(entity.getName())%></a></td><td><%=h(entity.getTableName())%></td></tr><%
}
%></table>
