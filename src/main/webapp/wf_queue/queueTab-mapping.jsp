<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/norbelio/generic/section-inc.jspf" %><%
	// The mapping tab of a queue: its wfQueueMapping records (mappingTab_data), each edited
	// (selectMapping, section 1) or deleted (the tab's op deleteQueueMapping); and the form of one
	// mapping (section 1: the selected one, mapping_data, when editRecord is T), saved by saveMapping.
	String module = norbelio.footprint_queue.QueueMaintenanceUIM.class.getName();
	JspHelper jh = JspHelper.getJspHelper(pageContext, module, "queueTab-mapping.jsp");
	boolean tab = "section0".equals(request.getAttribute("AjaxUIM.currentSection"));
	XData mapping = "T".equals(jh.getString("editRecord")) ? jh.getXml("mapping_data", -1) : null;
%><%!
	static String field(XData mapping, String name) throws Exception {
		return (mapping == null) ? "" : qs(mapping.getText("/*/*/" + name));
	}
%><html>
<head><title>Queue mapping</title>
<script type="text/javascript">
function mappingAction(section, op, row) { return postRowKey("mappingAction", section, op, "wfQueueMappingLink", row); }
function selectMapping(row) { return mappingAction("section1", "selectMapping", row); }
function deleteQueueMapping(row) { return mappingAction("section0", "deleteQueueMapping", row); }
</script></head>
<body>
<h2>Queue mapping</h2>
<% if (tab) { sectionFields(pageContext, out, jh, module, "section0", "mapping"); %>
<form id="mappingAction" method="post" action="<%= jh.getServletUrl() %>?section=section0">
<input type="hidden" name="tab" value="mapping"><input type="hidden" name="op"><input type="hidden" name="wfQueueMappingLink">
</form>
<form method="post" action="<%= jh.getServletUrl() %>?section=section1"><button type="submit" name="op" value="mapping">New mapping</button></form>
<% } else { %>
<form id="mappingEdit" method="post" action="<%= jh.getServletUrl() %>?section=section1">
<input type="hidden" name="wfQueueMappingLink" value="<%= field(mapping, "wfQueueMappingLink") %>">
<div>Switch mode <input type="text" name="switchMode" value="<%= field(mapping, "switchMode") %>"></div>
<div>Assignee type <input type="text" name="assigneeType" value="<%= field(mapping, "assigneeType") %>"></div>
<div>Assignee <input type="text" name="assigneeKey" value="<%= field(mapping, "assigneeKey") %>"></div>
<div>Enabled <select name="enabled"><option>Y</option><option<%= field(mapping, "enabled").equals("N") ? " selected" : "" %>>N</option></select></div>
<button type="submit" name="op" value="saveMapping">Save mapping</button>
</form>
<form method="post" action="<%= jh.getServletUrl() %>?section=section0"><button type="submit" name="op" value="mapping">Mappings</button></form>
<% } %>
</body>
</html>
