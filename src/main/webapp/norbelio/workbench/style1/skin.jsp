<%-- Workbench skin (style1): the header, then the tab's content page, inside a form posting back to the tab
     (with the tab's filter field when its servlet asks for one). --%>
<%@page contentType="text/html; charset=UTF-8" import="norbelio.workbench.FsaTab"%><%@include file="/norbelio/workbench/h.jspf"%><%
FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
boolean form = "Y".equals(tab.getString("surroundContentWithForm"));
%><html><head><title>NorbeLio workbench - <%=h(tab.getString(FsaTab.LABEL_VARIABLE))%></title></head><body>
<jsp:include page="menu.jsp"/>
<% if (form) { %><form method="post" action="/ttsvr/servlet/<%=tab.getUim()%>"><input type="hidden" name="<%=FsaTab.REQUEST_ID%>" value="<%=tab.getId()%>"><% } %>
<% if (form && "Y".equals(tab.getString("showFilter"))) { %>Filter <input name="filter" value="<%=h(tab.getString("filter"))%>"> <input type="submit" value="Go"><% } %>
<jsp:include page='<%="/norbelio/workbench/" + tab.getString("contentJsp")%>'/>
<% if (form) { %></form><% } %>
</body></html>
