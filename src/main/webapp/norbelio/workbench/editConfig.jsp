<%-- Workbench content: one config file of a layer - ask for its name, show it, or edit it (EditConfigServlet's Z_mode). --%>
<%@page import="norbelio.workbench.FsaTab,norbelio.workbench.EditConfigServlet"%><%@include file="/norbelio/workbench/h.jspf"%><%
FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
boolean inForm = "Y".equals(tab.getString("surroundContentWithForm"));	// the skin's form posts to the tab
String mode = tab.getString(EditConfigServlet.VARIABLE_Z_MODE);
String layer = tab.getString(EditConfigServlet.VARIABLE_Z_LAYER);
String filename = tab.getString(EditConfigServlet.VARIABLE_Z_FILENAME);
String msg = tab.getString(EditConfigServlet.VARIABLE_MESSAGE);
tab.removeValue(EditConfigServlet.VARIABLE_MESSAGE);
%><h3><%=h(tab.getString("label"))%></h3>
<% if (!inForm) { %><form method="post" action="/ttsvr/servlet/<%=tab.getUim()%>"><input type="hidden" name="tabId" value="<%=tab.getId()%>"><% } %>
<% if (msg != null) { %><p class="message"><%=h(msg)%></p><% } %>
<% if (mode == null || mode.equals(EditConfigServlet.MODE_GET_FILENAME)) { %>
Layer <input name="layer" value="<%=h(layer)%>"> (empty: any layer) File <input name="relativePath" value="<%=h(filename)%>" size="40"> (e.g. conf/date.conf)
<input type="submit" name="getFile" value="Show">
<% } else { %>
<p>Layer <b id="layer"><%=h(layer)%></b>, file <b id="file"><%=h(filename)%></b></p>
<input type="hidden" name="layer" value="<%=h(layer)%>"><input type="hidden" name="relativePath" value="<%=h(filename)%>">
<% if (mode.equals(EditConfigServlet.MODE_EDIT_FILE)) { %>
<textarea name="fileContents" rows="30" cols="100"><%=h(tab.getString(EditConfigServlet.VARIABLE_FILE_CONTENT))%></textarea><br>
<input type="submit" name="saveFile" value="Save (to the top layer)"> <input type="submit" name="cancelEdit" value="Done">
<% } else { %>
<pre id="fileContent"><%=h(tab.getString(EditConfigServlet.VARIABLE_FILE_CONTENT))%></pre>
<input type="submit" name="editFile" value="Edit">
<% } %>
<% } %>
<input type="submit" name="closeTab" value="Close tab">
<% if (!inForm) { %></form><% } %>
