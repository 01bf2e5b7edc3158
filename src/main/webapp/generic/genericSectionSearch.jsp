<%@include file="/norbelio/generic/section-page.jspf"%>
