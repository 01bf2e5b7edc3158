<%-- Entity attributes, allowable values panel: the selected attribute's values, with their descriptions
     editable (avDesc<id>), and links/fields to define, hide, unhide or delete a value (avValue). --%>
<%@page contentType="text/html; charset=UTF-8" import="norbelio.workbench.*,norbelio.repository.*,java.util.Enumeration,java.net.URLEncoder"%><%@include file="/norbelio/workbench/h.jspf"%><%
FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
boolean alone = request.getAttribute("javax.servlet.include.request_uri") == null;
EntityEditor editor = (EntityEditor) tab.getValue("editor");
String rowNo = tab.getString(EntityServlet.VARIABLE_ROW_NO);
String base = "/ttsvr/servlet/" + tab.getUim() + "?tabId=" + tab.getId() + "&rowNo=" + rowNo;
DDAttribute a = null;
try { a = editor.getAttribute(Integer.parseInt(rowNo), 0); } catch (Exception e) { }
%><%@include file="/norbelio/workbench/attributeButtons.jspf"%>
<% if (a == null) { %><p>This row has no attribute on the top layer.</p><% } else { %>
<input type="hidden" name="rowNo" value="<%=h(rowNo)%>">
<table border="1" id="allowableValues"><tr><th>Value</th><th>Description</th><th>Hidden</th><th></th></tr><%
	for (Enumeration<DDAllowableValue> e = a.getAllowableValues(true); e.hasMoreElements();) {
		DDAllowableValue av = e.nextElement();
		String v = URLEncoder.encode(av.getValue(), "UTF-8");
		%><tr><td><%=h(av.getValue())%></td><td><input name="avDesc<%=av.getId()%>" value="<%=h(av.getDescription())%>"></td><td><%=av.getHidden() ? "Y" : ""%></td>
		<td><a href="<%=base%>&deleteAv=1&avValue=<%=v%>">delete</a> <a href="<%=base%>&<%=av.getHidden() ? "unhideAv" : "hideAv"%>=1&avValue=<%=v%>"><%=av.getHidden() ? "unhide" : "hide"%></a></td></tr><%
	}
%></table>
Value <input name="avValue"> Description <input name="avDescription"> <input type="submit" name="defineAv" value="Define value">
<% } %>
<% if (alone) { %></form></body></html><% } %>
