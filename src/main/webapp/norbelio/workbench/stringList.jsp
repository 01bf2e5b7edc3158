<%-- Workbench content: the translatable strings with their translation in the chosen language, as fields s<id>
     (StringListServlet saves the changed ones when the form, with its filter field, is posted). --%>
<%@page import="norbelio.workbench.FsaTab,norbelio.repository.*,java.util.Enumeration"%><%@include file="/norbelio/workbench/h.jspf"%><%
FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
boolean inForm = "Y".equals(tab.getString("surroundContentWithForm"));	// the skin's form posts to the tab (and draws the filter field)
String filter = tab.getString("filter") == null ? "" : tab.getString("filter");
String language = tab.getString("language");
%><h3><%=h(tab.getString("label"))%></h3>
<% if (!inForm) { %><form method="post" action="/ttsvr/servlet/<%=tab.getUim()%>"><input type="hidden" name="tabId" value="<%=tab.getId()%>">Filter <input name="filter" value="<%=h(filter)%>"><% } %>
Language <select name="language"><%
for (Enumeration<String> e = NorbeLio.getLanguages(); e != null && e.hasMoreElements();) {
	String l = e.nextElement();
	%><option<%=l.equals(language) ? " selected" : ""%>><%=h(l)%></option><%
}
%></select> <input type="submit" value="Save / show">
<table border="1" id="strings"><tr><th>String</th><th><%=h(language)%></th><th>Set</th></tr><%
for (Enumeration<DDString> e = NorbeLio.getStringsInAlphabeticOrder(); e.hasMoreElements();) {
	DDString s = e.nextElement();
	if (!filter.equals("") && s.getString().toLowerCase().indexOf(filter.toLowerCase()) < 0) continue;
%><tr><td><%=h(s.getString())%></td><td><input name="s<%=s.getId()%>" value="<%=language == null ? "" : h(s.getAlternate(language))%>" size="40"></td><td><%=h(s.getStringSet())%></td></tr><%
}
%></table>
<input type="submit" name="closeTab" value="Close tab">
<% if (!inForm) { %></form><% } %>
