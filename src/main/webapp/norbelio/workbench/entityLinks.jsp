<%-- Workbench content: the entities this entity links to and those linking to it. --%>
<%@page import="norbelio.workbench.FsaTab,norbelio.repository.*,java.util.*"%><%@include file="/norbelio/workbench/h.jspf"%><%
FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
boolean inForm = "Y".equals(tab.getString("surroundContentWithForm"));	// the skin's form posts to the tab
String base = "/ttsvr/servlet/" + tab.getUim() + "?tabId=" + tab.getId();
String name = tab.getString("entity");
DDEntity entity = name == null || name.equals("") ? null : NorbeLio.findEntity(tab.getString("scopeType"), tab.getString("scope"), name);
%><%@include file="/norbelio/workbench/entityButtons.jspf"%>
<% if (entity != null) {
	Hashtable<?, ?>[] lists = { entity.findLinksFromThisEntity(), entity.findLinksToThisEntity() };
	String[] titles = { "Links from this entity", "Links to this entity" };
	for (int l = 0; l < 2; l++) {
%><h4><%=titles[l]%></h4><table border="1" id="links<%=l%>"><tr><th>Entity</th><th>Via</th></tr><%
		for (Map.Entry<?, ?> e : lists[l].entrySet()) {
			DDEntity other = (DDEntity) e.getKey();
%><tr><td><a href="<%=base%>&showEntityLinks=1&entityId=<%=java.net.URLEncoder.encode(other.getId(), "UTF-8")%>"><%=h(other.getName())%></a></td><td><%=h(e.getValue())%></td></tr><%
		}
%></table><%
	}
} %>
<% if (!inForm) { %></form><% } %>
