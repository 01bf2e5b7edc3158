<%-- Workflow designer: the editor of a selected control-image node (see edit-node.jsp). --%>
<jsp:include page="/norbelio/workflow/edit-node.jsp"/>
