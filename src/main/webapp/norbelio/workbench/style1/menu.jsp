<%-- Workbench header (style1): the open tabs, the main menu and the current tab's sub menu. --%>
<%@page import="norbelio.workbench.FsaTab,com.evnoria.data.XData,java.util.Enumeration"%><%@include file="/norbelio/workbench/h.jspf"%><%
FsaTab current = FsaTab.jspGetCurrentTab(pageContext);
String[] ops = { "menuList=Menus", "menuOptionList=Menu options", "uimList=UI modules", "entityList=Entities",
	"updateSchema=Update schema", "identityset=Identity set", "linkCheck=Link check", "dbConfig=Database",
	"configList=Config files", "displayPanel=Control panel", "xpcList=XPC", "workflowList=Workflows",
	"transformList=Transforms", "stringList=Strings", "users=Users", "import=Import", "export=Export",
	"cacheInfo=Cache", "systemInfo=System", "jarList=Jars", "doSignout=Sign out" };
%><div class="tabs">Tabs:<%
for (Enumeration<FsaTab> e = FsaTab.jspGetTabs(pageContext); e.hasMoreElements();) {
	FsaTab t = e.nextElement();
	String label = h(t.getString(FsaTab.LABEL_VARIABLE));
	%> [<a href="/ttsvr/servlet/<%=t.getUim()%>?tabId=<%=t.getId()%>"><%= t == current ? "<b>" + label + "</b>" : label %></a>]<%
}
%></div>
<div class="menu">Menu:<% for (String op : ops) { int p = op.indexOf('='); %> <a href="/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=<%=op.substring(0, p)%>"><%=op.substring(p + 1)%></a><% } %></div>
<div class="submenu"><%
String subMenuList = current == null ? null : current.getString("subMenuList");
String subMenu = current == null ? null : current.getString("subMenu");
if (subMenuList != null) {
	for (String item : subMenuList.split(";")) {
		int p = item.indexOf('=');
		if (p < 0) continue;
		String name = item.substring(0, p);
		%> <a href="<%=item.substring(p + 1)%>"><%= name.equals(subMenu) ? "<b>" + name + "</b>" : name %></a><%
	}
}
%></div>
<% if (current != null && current.getString("error") != null) { %><div class="error"><%=h(current.getString("error"))%></div><% } %>
<hr>
