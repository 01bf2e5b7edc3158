<%-- Workbench content: a page of a UI module (the older name of a panel) - shown as the panel editor. --%>
<jsp:include page="/norbelio/workbench/uimMode.jsp"/>
