<%-- Workbench content: the problems the data dictionary finds in this entity (DDEntity.validate). --%>
<%@page import="norbelio.workbench.FsaTab,norbelio.repository.*,java.util.*"%><%@include file="/norbelio/workbench/h.jspf"%><%
FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
boolean inForm = "Y".equals(tab.getString("surroundContentWithForm"));	// the skin's form posts to the tab
String name = tab.getString("entity");
DDEntity entity = name == null || name.equals("") ? null : NorbeLio.findEntity(tab.getString("scopeType"), tab.getString("scope"), name);
%><h3><%=h(tab.getString("label"))%></h3>
<% if (!inForm) { %><form method="post" action="/ttsvr/servlet/<%=tab.getUim()%>"><input type="hidden" name="tabId" value="<%=tab.getId()%>"><% } %>
<input type="submit" name="showSummaryButton" value="Summary"> <input type="submit" name="showDetailsButton" value="Details">
<input type="submit" name="showAttributesButton" value="Attributes"> <input type="submit" name="showLinksButton" value="Links">
<input type="submit" name="showXpcCodeButton" value="XPC code"> <input type="submit" name="showErrorsButton" value="Errors">
<input type="submit" name="closeTab" value="Close tab">
<% if (entity != null) {
	String errors = entity.validate();
%><div id="errors"><%= errors == null || errors.trim().equals("") ? "No errors." : errors %></div><%
} %>
<% if (!inForm) { %></form><% } %>
