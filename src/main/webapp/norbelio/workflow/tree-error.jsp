<%-- Workflow designer: a error node in the tree (see tree-node.jsp). --%>
<jsp:include page="/norbelio/workflow/tree-node.jsp"/>
