<%-- Workbench content: the XPC calls that reach this entity (its object type with a select by primary key). --%>
<%@page import="norbelio.workbench.FsaTab,norbelio.repository.*,java.util.*"%><%@include file="/norbelio/workbench/h.jspf"%><%
FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
boolean inForm = "Y".equals(tab.getString("surroundContentWithForm"));	// the skin's form posts to the tab
String name = tab.getString("entity");
DDEntity entity = name == null || name.equals("") ? null : NorbeLio.findEntity(tab.getString("scopeType"), tab.getString("scope"), name);
%><%@include file="/norbelio/workbench/entityButtons.jspf"%>
<% if (entity != null) {
	StringBuilder xml = new StringBuilder();
	String type = entity.getScope() + "." + entity.getScopeType() + "." + entity.getName();
	for (String method : new String[] { "select", "insert", "update", "delete" }) {
		xml.append("<xpc>\n  <" + type + " method=\"" + method + "\">\n");
		Enumeration<DDAttribute> e = method.equals("insert") || method.equals("update") ? entity.getAttributes() : entity.getPrimaryKeyAttributes();
		while (e.hasMoreElements()) {
			String a = e.nextElement().getName();
			xml.append("    <" + a + ">...</" + a + ">\n");
		}
		xml.append("  </" + type + ">\n</xpc>\n\n");
	}
%><pre id="xpcCode"><%=h(xml)%></pre><%
} %>
<% if (!inForm) { %></form><% } %>
