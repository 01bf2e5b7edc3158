<%-- Workbench content: one panel (page or section mode) of a UI module, posted back with currentTab=mode;
     the section type's own property page is included when it has one. --%>
<%@page import="norbelio.workbench.FsaTab,norbelio.workbench.UimServlet,norbelio.repository.*,java.net.URLEncoder"%><%@include file="/norbelio/workbench/h.jspf"%><%
FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
boolean inForm = "Y".equals(tab.getString("surroundContentWithForm"));	// the skin's form posts to the tab
String base = "/ttsvr/servlet/" + tab.getUim() + "?tabId=" + tab.getId();
DDUiModule uim = NorbeLio.findUiModule(tab.getString(UimServlet.VARIABLE_UIM_CLASS));
%><%@include file="/norbelio/workbench/uimButtons.jspf"%>
<%
String panelName = tab.getString(UimServlet.VARIABLE_CURRENT_PANEL);
DDPanel panel = uim == null ? null : uim.findPanel(panelName);
%><% if (panel == null) { %><p>No panel <%=h(panelName)%>.</p><% } else { %>
<input type="hidden" name="currentTab" value="mode"><input type="hidden" name="currentPanel" value="<%=h(panel.getName())%>">
<input type="hidden" name="currentlyEditingMode" value="<%=h(panel.getName())%>">
<table border="1" id="panel"><tr><td>Panel</td><td><input name="changedPanelName" value="<%=h(panel.getName())%>"></td></tr>
<tr><td>sectionType</td><td><input name="sectionType" value="<%=h(panel.getType())%>"></td></tr>
<tr><td>jspFile</td><td><input name="jspFile" value="<%=h(panel.getJspFile())%>" size="60"></td></tr><%
	if (panel instanceof DDPage) {
		String[][] texts = { {"heading", panel.getHeading()}, {"javascript", panel.getJavascript()}, {"addButtonCallback", panel.getAddButtonCallback()},
			{"deleteButtonCallback", panel.getDeleteButtonCallback()}, {"searchButtonCallback", panel.getSearchButtonCallback()},
			{"saveButtonCallback", panel.getSaveButtonCallback()}, {"cancelButtonCallback", panel.getCancelButtonCallback()},
			{"numSectionsDefinedBySkin", String.valueOf(panel.getNumSectionsDefinedBySkin())} };
		for (String[] f : texts) {
%><tr><td><%=f[0]%></td><td><input name="<%=f[0]%>" value="<%=h(f[1])%>"></td></tr><%
		}
		Object[][] flags = { {"useSkin", panel.getUseSkin()}, {"addButtonVisible", panel.getAddButtonVisible()}, {"deleteButtonVisible", panel.getDeleteButtonVisible()},
			{"searchButtonVisible", panel.getSearchButtonVisible()}, {"saveButtonVisible", panel.getSaveButtonVisible()}, {"cancelButtonVisible", panel.getCancelButtonVisible()},
			{"serverAccess", panel.getServerAccess()}, {"fieldControl", panel.getFieldControl()}, {"usesPopups", panel.getUsesPopups()},
			{"skinPartButtons", panel.getSkinPartButtons()}, {"skinPartHead", panel.getSkinPartHead()}, {"skinPartBefore", panel.getSkinPartBefore()},
			{"skinPartContent", panel.getSkinPartContent()}, {"skinPartAfter", panel.getSkinPartAfter()}, {"skinContentInsideForm", panel.getSkinContentInsideForm()} };
		for (Object[] f : flags) {
%><tr><td><%=f[0]%></td><td><input type="checkbox" name="<%=f[0]%>"<%=Boolean.TRUE.equals(f[1]) ? " checked" : ""%>></td></tr><%
		}
		for (String header : panel.getJspHeaders()) {
%><tr><td>JSP header</td><td><input type="checkbox" name="<%=UimServlet.REQUEST_JSP_HEADER_PREFIX + h(header)%>" checked> <%=h(header)%></td></tr><%
		}
	} else {
		String[][] texts = { {"entityId", panel.getEntityName() == null || panel.getEntityName().equals("") ? "" : panel.getEntityId()}, {"dataVariable", panel.getDataVariable()}, {"recordXpath", panel.getRecordXpath()} };
		for (String[] f : texts) {
%><tr><td><%=f[0]%></td><td><input name="<%=f[0]%>" value="<%=h(f[1])%>"><% if (f[0].equals("entityId")) { %> <input type="submit" name="showEntity" value="Show entity"><% } %></td></tr><%
		}
	}
%></table><%
	DDSectionType st = panel.getSectionType();
	String propertyJsp = st == null ? null : st.getPropertyEditJsp(panel);
	if (propertyJsp != null && !propertyJsp.equals("") && application.getResource(propertyJsp) != null) {
		%><jsp:include page="<%=propertyJsp%>"/><%
	}
%>
<input type="submit" name="refresh" value="Save">
<% } %>
<% if (!inForm) { %></form><% } %>
