<%@ page contentType="text/html; charset=UTF-8" import="com.evnoria.data.*, norbelio.misc.JspHelper, norbelio.search.SearchPopupUIM" %><%
	// SearchPopupUIM: a search field per description of the linked entity (section 0); the
	// matches are listed in section 1 (op=search), each with a select button (selectItem).
	JspHelper jh = JspHelper.getJspHelper(pageContext, SearchPopupUIM.class, "searchPopup.jsp");
	String url = request.getContextPath() + "/servlet/" + SearchPopupUIM.class.getName();
	java.util.Vector<java.util.Vector<String>> descs = (java.util.Vector<java.util.Vector<String>>) jh.getValue("descriptionInfo");
%><html>
<head><title>Search</title>
<script type="text/javascript">
// The search lists its matches in section 1; a match's select button puts its key and descriptions
// into the field of the page that opened the popup (fieldName and fieldName_searchDescription).
function searchButtonPressed(form) {
	var xhr = new XMLHttpRequest();
	xhr.open("POST", "<%= url %>?section=section1");
	xhr.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
	xhr.onload = function() { document.getElementById("section1").innerHTML = xhr.responseText; };
	var params = "op=search";
	for (var i = 0; i < form.elements.length; i++) {
		if (form.elements[i].type == "text") params += "&" + form.elements[i].name + "=" + encodeURIComponent(form.elements[i].value);
	}
	xhr.send(params);
	return false;
}
function selectItem(row) {
	var fieldName = "<%= XData.quotedString(jh.getString("fieldName")) %>";
	var description = "";
	for (var n = 1; n <= <%= descs.size() %>; n++) {
		var descs = document.getElementsByName("hiddenKey_description" + n);
		if (descs.length > row) description += (n > 1 ? " " : "") + descs[row].value;
	}
	var fields = window.opener.document.getElementsByName(fieldName);
	if (fields.length > 0) fields[0].value = document.getElementsByName("hiddenKey_key")[row].value;
	fields = window.opener.document.getElementsByName(fieldName + "_searchDescription");
	if (fields.length > 0) fields[0].value = description;
	window.close();
	return false;
}
</script></head>
<body onload="searchButtonPressed(document.forms[0])">
<h2>Search</h2>
<form method="post" action="<%= url %>?section=section1">
<% for (java.util.Vector<String> d : descs) { %><div><%= XData.htmlString(d.elementAt(1)) %> <input type="text" name="<%= XData.quotedString(d.elementAt(0)) %>"></div>
<% } %><button type="submit" name="op" value="search" onclick="return searchButtonPressed(this.form)">Search</button>
<button type="submit" name="cancel" value="Button">Cancel</button>
</form>
<div id="section1"></div>
</body>
</html>
