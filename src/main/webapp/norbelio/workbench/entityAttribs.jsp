<%-- Workbench content: the attributes of an entity - the list of attribute rows, then the selected row's panel
     (properties, allowable values or validators, as the tab's attributeTab says). --%>
<%@page import="norbelio.workbench.FsaTab,norbelio.repository.*"%><%@include file="/norbelio/workbench/h.jspf"%><%
FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
boolean inForm = "Y".equals(tab.getString("surroundContentWithForm"));	// the skin's form posts to the tab
DDEntity entity = NorbeLio.findEntity(tab.getString("scopeType"), tab.getString("scope"), tab.getString("entity"));
int rowNo = -1;
try { rowNo = Integer.parseInt(tab.getString("rowNo")); } catch (Exception e) { }
String attributeTab = tab.getString("attributeTab") == null ? "properties" : tab.getString("attributeTab");
%><%@include file="/norbelio/workbench/entityButtons.jspf"%>
<% if (entity != null) { %><p>Table <b id="table"><%=h(entity.getTableName())%></b>: <%=h(entity.getDescription())%></p><% } %>
<jsp:include page="/norbelio/workbench/entityAttribs-s0-list.jsp"/>
<% if (rowNo >= 0) { %>
<jsp:include page='<%="/norbelio/workbench/entityAttribs-s1-" + (attributeTab.equals("allowableValues") || attributeTab.equals("validators") ? attributeTab : "properties") + ".jsp"%>'/>
<% } %>
<% if (!inForm) { %></form><% } %>
