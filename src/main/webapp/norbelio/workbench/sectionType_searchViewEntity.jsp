<%-- Properties of a search panel on a view: its icon (DDSectionType_searchViewEntity reads it back), the same field as the table type. --%>
<%@include file="/norbelio/workbench/sectionType_searchTableEntity.jsp"%>
