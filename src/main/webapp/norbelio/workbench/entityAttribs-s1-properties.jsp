<%-- Entity attributes, properties panel: every property of the selected attribute row as a field
     property<n> (EntityServlet.saveAttribute reads them back, with rowNo). --%>
<%@page contentType="text/html; charset=UTF-8" import="norbelio.workbench.*,norbelio.repository.*,java.lang.reflect.*"%><%@include file="/norbelio/workbench/h.jspf"%><%
FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
boolean alone = request.getAttribute("javax.servlet.include.request_uri") == null;
EntityEditor editor = (EntityEditor) tab.getValue("editor");
String rowNo = tab.getString(EntityServlet.VARIABLE_ROW_NO);
DDAttribute a = null;
try { a = editor.getAttribute(Integer.parseInt(rowNo), 0); } catch (Exception e) { }
String[] labels = new String[DDAttribute.getNumProperties()];
for (Field f : DDAttribute.class.getFields()) {
	if (f.getName().startsWith("PROPERTY_") && f.getType() == int.class && Modifier.isStatic(f.getModifiers())) {
		int i = f.getInt(null);
		if (i >= 0 && i < labels.length) labels[i] = f.getName().substring(9).toLowerCase();
	}
}
%><%@include file="/norbelio/workbench/attributeButtons.jspf"%>
<% if (a == null) { %><p>This row has no attribute on the top layer.</p><% } else { %>
<input type="hidden" name="rowNo" value="<%=h(rowNo)%>">
<table border="1" id="properties"><%
	for (int i = 0; i < labels.length; i++) {
		%><tr><td><%=h(labels[i])%></td><td><input name="property<%=i%>" value="<%=h(a.getProperty(i))%>"></td></tr><%
	}
%></table>
<input type="submit" name="section1_saveAttribute" value="Save">
<% } %>
<% if (alone) { %></form></body></html><% } %>
