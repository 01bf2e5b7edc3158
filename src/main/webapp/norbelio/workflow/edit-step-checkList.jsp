<%-- Workflow designer: the editor of a selected step-checkList node (see edit-node.jsp). --%>
<jsp:include page="/norbelio/workflow/edit-node.jsp"/>
