<%-- Properties of a panel using a layout entity: the search type's icon (DDSectionType_searchLayoutEntity reads it back); the list type keeps none. --%>
<%@page import="norbelio.workbench.*,norbelio.repository.*"%><%@include file="/norbelio/workbench/h.jspf"%><%
FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
DDPanel panel = NorbeLio.findUiModule(tab.getString(UimServlet.VARIABLE_UIM_CLASS)).findPanel(tab.getString(UimServlet.VARIABLE_CURRENT_PANEL));
if (panel.getSectionType() instanceof DDSectionType_searchLayoutEntity) {
%><table border="1"><tr><td>icon</td><td><input name="icon" value="<%=h(panel.getTypeSpecificValue("icon"))%>"></td></tr></table><% } %>
