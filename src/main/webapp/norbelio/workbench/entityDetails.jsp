<%-- Workbench content: the properties of an entity as fields (EntityServlet saves all eight on each post from this page); a name field for a new entity. --%>
<%@page import="norbelio.workbench.FsaTab,norbelio.repository.*,java.util.*"%><%@include file="/norbelio/workbench/h.jspf"%><%
FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
boolean inForm = "Y".equals(tab.getString("surroundContentWithForm"));	// the skin's form posts to the tab
String name = tab.getString("entity");
DDEntity entity = name == null || name.equals("") ? null : NorbeLio.findEntity(tab.getString("scopeType"), tab.getString("scope"), name);
%><%@include file="/norbelio/workbench/entityButtons.jspf"%>
<% if (entity == null) { %><p>New entity name <input name="name"> <input type="submit" value="Create"></p><% } else {
String[][] fields = { {"tableName", "Table name"}, {"description", "Description"}, {"heading", "Heading"}, {"longName", "Long name"},
	{"keySequence", "Key sequence"}, {"cache", "Cache"}, {"auditEnabled", "Audit enabled"}, {"archetype", "Archetype"} };
int[] props = { DDEntity.PROPERTY_TABLE_NAME, DDEntity.PROPERTY_DESCRIPTION, DDEntity.PROPERTY_HEADING, DDEntity.PROPERTY_LONG_NAME,
	DDEntity.PROPERTY_KEY_SEQUENCE, DDEntity.PROPERTY_CACHE, DDEntity.PROPERTY_AUDIT_ENABLED, DDEntity.PROPERTY_ARCHETYPE };
Object[] inherited = { entity.getTableName(), entity.getDescription(), entity.getHeading(), entity.getLongName(),
	entity.getKeySequence(), entity.getCache(), entity.getAuditEnabled(), entity.getArchtype() };
%><table border="1" id="details"><tr><th>Entity</th><th><%=h(entity.getId())%></th><th>In effect</th></tr><%
	for (int i = 0; i < fields.length; i++) {
%><tr><td><%=fields[i][1]%></td><td><input name="<%=fields[i][0]%>" value="<%=h(entity.getProperty(props[i]))%>"></td><td><%=h(inherited[i])%></td></tr><%
	}
%></table>
<input type="submit" name="showDetailsButton" value="Save"> <input type="submit" name="updateSchema" value="Update schema">
<% } %>
<% if (!inForm) { %></form><% } %>
