<%@page contentType="text/html; charset=UTF-8"%><%@include file="section-inc.jspf"%><%
	JspHelper jh = JspHelper.getJspHelper(pageContext, "section-list-entity-inSearchList.jsp");
	String section = AjaxUIM.jspSection(request);
	String mode = AjaxUIM.jspMode(request);
%><div id="<%=qs(section)%>"><% sectionFields(pageContext, out, jh, (String) request.getAttribute("AjaxUIM.uimClass"), section, mode); %></div>
