<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/norbelio/generic/section-inc.jspf" %><%
	// The modes of a queue switch (the tab's list), each edited (selectSwitchMode, section 1),
	// deleted or made the current one (the tab's ops deleteSwitchMode, setCurrentSwitchMode); and a
	// form to add or change one (section 1, saveSwitchMode; the selected one, switchModes_data, when
	// editRecord is T).
	String module = norbelio.footprint_queue.QueueSwitchMaintenanceUIM.class.getName();
	JspHelper jh = JspHelper.getJspHelper(pageContext, module, "queueSwitchTab-switchModes.jsp");
	// The list is shown by the tab (section 0); section 1 shows the form only.
	boolean tab = "section0".equals(request.getAttribute("AjaxUIM.currentSection"));
	XData mode = (!tab && "T".equals(jh.getString("editRecord"))) ? jh.getXml("switchModes_data", -1) : null;
%><html>
<head><title>Queue switch modes</title>
<script type="text/javascript">
function switchModeAction(section, op, row) { return postRowKey("switchModeAction", section, op, "switchMode", row); }
function selectSwitchMode(row) { return switchModeAction("section1", "selectSwitchMode", row); }
function deleteSwitchMode(row) { return switchModeAction("section0", "deleteSwitchMode", row); }
function setCurrentSwitchMode(row) { return switchModeAction("section0", "setCurrentSwitchMode", row); }
</script></head>
<body>
<h2>Queue switch modes</h2>
<% if (tab) { sectionFields(pageContext, out, jh, module, "section0", "switchModes"); %>
<form id="switchModeAction" method="post" action="<%= jh.getServletUrl() %>?section=section0">
<input type="hidden" name="tab" value="switchModes"><input type="hidden" name="op"><input type="hidden" name="switchMode">
</form>
<% } %>
<form id="switchModeAdd" method="post" action="<%= jh.getServletUrl() %>?section=section1">
<div>Mode <input type="text" name="switchMode" value="<%= mode == null ? "" : qs(mode.getText("/*/*/switchMode")) %>"></div>
<div>Description <input type="text" name="description" value="<%= mode == null ? "" : qs(mode.getText("/*/*/description")) %>"></div>
<button type="submit" name="op" value="saveSwitchMode">Save mode</button>
</form>
<% if (!tab) { %><form method="post" action="<%= jh.getServletUrl() %>?section=section0"><button type="submit" name="op" value="switchModes">Modes</button></form><% } %>
</body>
</html>
