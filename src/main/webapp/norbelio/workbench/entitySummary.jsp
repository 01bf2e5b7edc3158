<%-- Workbench content: an entity of the data dictionary - its table and attributes - with buttons for the entity's other pages. --%>
<%@page import="norbelio.workbench.FsaTab,norbelio.repository.*,java.util.Enumeration"%><%@include file="/norbelio/workbench/h.jspf"%><%
FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
boolean inForm = "Y".equals(tab.getString("surroundContentWithForm"));	// the skin's form posts to the tab
DDEntity entity = NorbeLio.findEntity(tab.getString("scopeType"), tab.getString("scope"), tab.getString("entity"));
%><%@include file="/norbelio/workbench/entityButtons.jspf"%>
<% if (!inForm) { %></form><% } %>
<% if (entity != null) { %>
<p>Table <b id="table"><%=h(entity.getTableName())%></b>: <%=h(entity.getDescription())%></p>
<table border="1"><tr><th>Attribute</th><th>Column</th><th>Type</th><th>Length</th></tr><%
	for (Enumeration<DDAttribute> e = entity.getAttributes(); e.hasMoreElements();) {
		DDAttribute a = e.nextElement();
%><tr><td><%=h(a.getName())%></td><td><%=h(a.g_DatabaseColumn())%></td><td><%=h(a.g_ColumnType())%></td><td><%=a.g_ColumnLength()%></td></tr><%
	}
%></table>
<% } %>
