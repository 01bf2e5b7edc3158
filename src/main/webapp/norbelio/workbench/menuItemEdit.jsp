<%-- Workbench content: one menu option - its label, module, input, flags and the rest as fields; a name field for a new menu option. --%>
<%@page import="norbelio.workbench.FsaTab,norbelio.workbench.MenuItemEditServlet,norbelio.repository.*"%><%@include file="/norbelio/workbench/h.jspf"%><%
FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
boolean inForm = "Y".equals(tab.getString("surroundContentWithForm"));	// the skin's form posts to the tab
DDMenuOption option = NorbeLio.findMenuOption(tab.getString(MenuItemEditServlet.VARIABLE_NAME));
%><h3><%=h(tab.getString("label"))%></h3>
<% if (!inForm) { %><form method="post" action="/ttsvr/servlet/<%=tab.getUim()%>"><input type="hidden" name="tabId" value="<%=tab.getId()%>"><% } %>
<% if (option == null && (tab.getString(MenuItemEditServlet.VARIABLE_NAME) == null || tab.getString(MenuItemEditServlet.VARIABLE_NAME).equals(""))) {
%><p>New menu option name <input name="name"> label <input name="label"> <input type="submit" name="save" value="Create"></p><%
} else if (option == null) { %><p>No menu option <%=h(tab.getString(MenuItemEditServlet.VARIABLE_NAME))%>.</p><% } else {
	String[][] fields = { {"label", option.getLabel()}, {"description", option.getDescription()}, {"uiModule", option.getUiModule()},
		{"moduleInput", option.getModuleInput()}, {"moduleData", option.getModuleData()}, {"imageFile", option.getImageFile()},
		{"device", option.getDevice()}, {"disableFlags", option.getDisableFlags()}, {"emphasis", option.getEmphasis()} };
%><table border="1" id="menuOption"><tr><td>Menu option</td><td id="name"><%=h(option.getName())%></td></tr><%
	for (String[] f : fields) {
%><tr><td><%=f[0]%></td><td><input name="<%=f[0]%>" value="<%=h(f[1])%>" size="60"></td></tr><%
	}
%></table>
<input type="submit" name="save" value="Save">
<% } %>
<input type="submit" name="closeTab" value="Close tab">
<% if (!inForm) { %></form><% } %>
