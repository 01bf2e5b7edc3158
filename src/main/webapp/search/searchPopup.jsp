<%@ page contentType="text/html; charset=UTF-8" import="com.evnoria.data.*, norbelio.misc.JspHelper, norbelio.search.SearchPopupUIM" %><%
	// SearchPopupUIM: a search field per description of the linked entity (section 0); the
	// matches are listed in section 1 (op=search), each with a select button.
	JspHelper jh = JspHelper.getJspHelper(pageContext, SearchPopupUIM.class, "searchPopup.jsp");
	String url = request.getContextPath() + "/servlet/" + SearchPopupUIM.class.getName();
	java.util.Vector<java.util.Vector<String>> descs = (java.util.Vector<java.util.Vector<String>>) jh.getValue("descriptionInfo");
%><html>
<head><title>Search</title></head>
<body>
<h2>Search</h2>
<form method="post" action="<%= url %>?section=section1">
<% for (java.util.Vector<String> d : descs) { %><div><%= XData.htmlString(d.elementAt(1)) %> <input type="text" name="<%= XData.quotedString(d.elementAt(0)) %>"></div>
<% } %><button type="submit" name="op" value="search">Search</button>
<button type="submit" name="cancel" value="Button">Cancel</button>
</form>
<div id="section1"></div>
</body>
</html>
