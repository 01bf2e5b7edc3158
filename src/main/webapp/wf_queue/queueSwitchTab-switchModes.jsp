<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/norbelio/generic/section-inc.jspf" %><%
	// The modes of a queue switch (the tab's list), and a form to add one (section 1, saveSwitchMode).
	String module = norbelio.footprint_queue.QueueSwitchMaintenanceUIM.class.getName();
	JspHelper jh = JspHelper.getJspHelper(pageContext, module, "queueSwitchTab-switchModes.jsp");
	// The list is shown by the tab (section 0); section 1 only adds modes.
	boolean tab = "section0".equals(request.getAttribute("AjaxUIM.currentSection"));
%><html>
<head><title>Queue switch modes</title></head>
<body>
<h2>Queue switch modes</h2>
<% if (tab) { sectionFields(pageContext, out, jh, module, "section0", "switchModes"); } %>
<form id="switchModeAdd" method="post" action="<%= jh.getServletUrl() %>?section=section1">
<div>Mode <input type="text" name="switchMode"></div>
<button type="submit" name="op" value="saveSwitchMode">Save mode</button>
</form>
</body>
</html>
