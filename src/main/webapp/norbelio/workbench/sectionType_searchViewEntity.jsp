<%-- Properties of a search panel on a database view: its icon (DDSectionType_searchViewEntity reads it back). --%>
<%@page import="norbelio.workbench.*,norbelio.repository.*"%><%@include file="/norbelio/workbench/h.jspf"%><%
FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
DDPanel panel = NorbeLio.findUiModule(tab.getString(UimServlet.VARIABLE_UIM_CLASS)).findPanel(tab.getString(UimServlet.VARIABLE_CURRENT_PANEL));
%><table border="1"><tr><td>icon</td><td><input name="icon" value="<%=h(panel.getTypeSpecificValue("icon"))%>"></td></tr></table>
