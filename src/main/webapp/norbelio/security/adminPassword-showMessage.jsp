<%@ page contentType="text/html; charset=UTF-8" import="norbelio.misc.*,com.evnoria.data.XData" %><%
	JspHelper jh = JspHelper.getJspHelper(pageContext, "adminPassword-showMessage.jsp");
	String message = jh.getString("message");
%><div class="message"><%= XData.htmlString(message == null ? "" : message) %></div>
