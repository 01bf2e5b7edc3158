<%-- Workbench content: a UI module - its labels, image, modes and test login, posted back with currentTab=uim. --%>
<%@page import="norbelio.workbench.FsaTab,norbelio.workbench.UimServlet,norbelio.repository.*,java.net.URLEncoder,java.util.Enumeration"%><%@include file="/norbelio/workbench/h.jspf"%><%
FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
boolean inForm = "Y".equals(tab.getString("surroundContentWithForm"));	// the skin's form posts to the tab
String base = "/ttsvr/servlet/" + tab.getUim() + "?tabId=" + tab.getId();
DDUiModule uim = NorbeLio.findUiModule(tab.getString(UimServlet.VARIABLE_UIM_CLASS));
%><%@include file="/norbelio/workbench/uimButtons.jspf"%>
<% if (uim != null) { %>
<p>Menu options:<% for (Enumeration<DDMenuOption> e = NorbeLio.getMenuOptionsInAlphabeticOrder(); e.hasMoreElements();) { DDMenuOption mo = e.nextElement(); if (uim.getClassName().equals(mo.getUiModule())) { %> <a href="<%=base%>&selectMenuOption=1&name=<%=URLEncoder.encode(mo.getName(), "UTF-8")%>"><%=h(mo.getName())%></a><% } } %></p>
<p>On menus:<% for (Enumeration<DDMenu> e = NorbeLio.getMenusInAlphabeticOrder(); e.hasMoreElements();) { DDMenu menu = e.nextElement(); for (DDItemOnMenu item : menu.itemsOnMenu()) { DDMenuOption mo = item.getMenuOption(); if (mo != null && uim.getClassName().equals(mo.getUiModule())) { %> <a href="<%=base%>&selectMenu=1&name=<%=URLEncoder.encode(menu.getName(), "UTF-8")%>"><%=h(menu.getName())%></a><% break; } } } %></p>
<input type="hidden" name="currentTab" value="uim">
<table border="1" id="uim"><tr><td>Class</td><td id="className"><%=h(uim.getClassName())%></td></tr><%
	String[][] fields = { {"label", uim.getLabel()}, {"labelAltLang", uim.getLabelAltLang()}, {"shortLabel", uim.getShortLabel()},
		{"shortLabelAltLang", uim.getShortLabelAltLang()}, {"imageFile", uim.getImageFile()}, {"temporaryUsertype", uim.getTemporaryUsertype()},
		{"temporaryUsername", uim.getTemporaryUsername()}, {"temporaryPassword", uim.getTemporaryPassword()} };
	for (String[] f : fields) {
%><tr><td><%=f[0]%></td><td><input name="<%=f[0]%>" value="<%=h(f[1])%>"></td></tr><%
	}
%><tr><td>moduleType</td><td><select name="moduleType"><% for (DDUiModule.UiModuleMode m : DDUiModule.UiModuleMode.values()) { %><option value="<%=h(m.getCode())%>"<%=m == uim.getModuleMode() ? " selected" : ""%>><%=h(m)%></option><% } %></select></td></tr>
<tr><td>disposalMode</td><td><select name="disposalMode"><% for (DDUiModule.DisposalMode m : DDUiModule.DisposalMode.values()) { %><option value="<%=h(m.getCode())%>"<%=m == uim.getDisposalMode() ? " selected" : ""%>><%=h(m)%></option><% } %></select></td></tr>
<tr><td>credentialsMode</td><td><select name="credentialsMode"><% for (DDUiModule.CredentialsMode m : DDUiModule.CredentialsMode.values()) { %><option value="<%=h(m.getCode())%>"<%=m == uim.getCredentialsMode() ? " selected" : ""%>><%=h(m)%></option><% } %></select></td></tr>
<tr><td>initProgramatic</td><td><input type="checkbox" name="initProgramatic"<%=uim.getAllowGetOperation() ? " checked" : ""%>></td></tr>
</table>
<input type="submit" name="saveUim" value="Save">
<% } %>
<% if (!inForm) { %></form><% } %>
