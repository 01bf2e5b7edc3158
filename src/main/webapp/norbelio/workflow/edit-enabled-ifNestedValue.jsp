<%-- Workflow designer: the editor of a selected enabled-ifNestedValue node (see edit-node.jsp). --%>
<jsp:include page="/norbelio/workflow/edit-node.jsp"/>
