<%@ page contentType="text/html; charset=UTF-8" import="com.evnoria.data.XData, norbelio.misc.*, norbelio.repository.EntityType, norbelio.transform.TransformUIM" %><%
	// TransformUIM: the transform batch with its heading and instructions; section 1 assigns an
	// asset (smAssetLink.skSerializedItemLink, a linkEntity field with its search popup).
	request.setAttribute(AjaxUIM.REQUEST_VARIABLE_SECTION, "section1");
	JspHelper jh = JspHelper.getJspHelper(pageContext, TransformUIM.class, "transform.jsp");
	String url = request.getContextPath() + "/servlet/" + TransformUIM.class.getName();
%><html>
<head><title><%= XData.htmlString(jh.getString(TransformUIM.VARIABLE_HEADING)) %></title></head>
<body>
<h2><%= XData.htmlString(jh.getString(TransformUIM.VARIABLE_HEADING)) %></h2>
<p id="instructions"><%= XData.htmlString(jh.getString(TransformUIM.VARIABLE_INSTRUCTIONS)) %></p>
<p>Batch <span id="transformName"><%= XData.htmlString(jh.getString(TransformUIM.VARIABLE_TRANSFORM_NAME)) %></span></p>
<form method="post" action="<%= url %>?section=section1">
<div>Asset <% jh.jspField("phinza", EntityType.TABLE, "smAssetLink", "skSerializedItemLink", "skSerializedItemLink", null, "", FieldMode.ADD); %></div>
<button type="submit" name="cancel" value="Button">Cancel</button>
</form>
</body>
</html>
