<%@ page contentType="text/html; charset=UTF-8" import="norbelio.workflow.WorkflowMaintUIM" %><%
	// The search form of WorkflowMaintUIM; the result is section 1.
	String url = request.getContextPath() + "/servlet/" + WorkflowMaintUIM.class.getName();
%><form id="workflowSearch" method="post" action="<%= url %>?section=section1">
<div>Workflow <input type="text" name="workflowId"></div>
<div>Type <input type="text" name="type"></div>
<div>Description <input type="text" name="description"></div>
<button type="submit" name="op" value="search">Search</button>
</form>
