<%-- Workbench content: what the data-dictionary cache holds, and a button to flush it (and reload the XPC and UI configuration). --%>
<%@page import="norbelio.workbench.FsaTab,norbelio.repository.*,com.evnoria.xpc.XpcConfig,com.evnoria.data.XData,java.util.Enumeration"%><%@include file="/norbelio/workbench/h.jspf"%><%!
static int count(Enumeration<?> e) { int n = 0; for (; e.hasMoreElements(); e.nextElement()) n++; return n; }
%><%
FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
%><h3><%=h(tab.getString("label"))%></h3>
<table border="1">
<tr><td>Current webapp</td><td id="webapp"><%=h(NorbeLio.getCurrentWebapp().getName())%></td></tr>
<tr><td>Entities</td><td id="entities"><%=count(NorbeLio.getEntitiesInAlphabeticOrder())%></td></tr>
<tr><td>Menus</td><td id="menus"><%=count(NorbeLio.getMenusInAlphabeticOrder())%></td></tr>
<tr><td>Menu options</td><td id="menuOptions"><%=count(NorbeLio.getMenuOptionsInAlphabeticOrder())%></td></tr>
<tr><td>UI modules</td><td id="uims"><%=count(NorbeLio.getUiModulesInAlphabeticOrder())%></td></tr>
<tr><td>XPC object types</td><td id="xpcTypes"><%=count(XpcConfig.getXpcObjectTypes())%></td></tr>
</table>
<input type="submit" name="flush" value="Flush the cache">
