<%-- Workbench content: the problems the data dictionary finds in this entity (DDEntity.validate). --%>
<%@page import="norbelio.workbench.FsaTab,norbelio.repository.*,java.util.*"%><%@include file="/norbelio/workbench/h.jspf"%><%
FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
boolean inForm = "Y".equals(tab.getString("surroundContentWithForm"));	// the skin's form posts to the tab
String name = tab.getString("entity");
DDEntity entity = name == null || name.equals("") ? null : NorbeLio.findEntity(tab.getString("scopeType"), tab.getString("scope"), name);
%><%@include file="/norbelio/workbench/entityButtons.jspf"%>
<% if (entity != null) {
	String errors = entity.validate();
%><div id="errors"><%= errors == null || errors.trim().equals("") ? "No errors." : errors %></div><%
} %>
<% if (!inForm) { %></form><% } %>
