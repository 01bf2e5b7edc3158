<%@page contentType="text/html; charset=UTF-8"%><%@include file="/norbelio/generic/section-inc.jspf"%><%
	JspHelper jh = JspHelper.getJspHelper(pageContext, "genericSectionList2.jsp");
	String section = AjaxUIM.jspSection(request);
	String mode = AjaxUIM.jspMode(request);
%><div id="<%=qs(section)%>"><% sectionFields(pageContext, out, jh, (String) request.getAttribute("AjaxUIM.uimClass"), section, mode); %></div>
