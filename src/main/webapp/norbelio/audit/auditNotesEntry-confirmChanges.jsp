<%@ page contentType="text/html; charset=UTF-8" import="norbelio.misc.*" %><%
	// Panel confirmChanges of AuditNotesEntryUIM: saveAuditTrail writes the audit trail with the reason.
	JspHelper jh = JspHelper.getJspHelper(pageContext, "auditNotesEntry-confirmChanges.jsp");
%><form id="confirmChanges" method="post" action="<%= jh.getServletUrl() %>?section=section0">
<div>Please enter the reason for the change</div>
<textarea name="reasonForChange" rows="4" cols="60"></textarea>
<div><button type="submit" name="saveAuditTrail" value="Save">Save</button></div>
</form>
