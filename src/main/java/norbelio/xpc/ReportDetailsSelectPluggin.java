package norbelio.xpc;

import com.evnoria.data.XData;
import com.evnoria.sql.DatabaseContext;
import com.evnoria.sql.SelectPluggin;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcSecurity;

import norbelio.misc.MiscInternal;

/**
 * Select plugin for phinza.V.reportDtls: the stored reports (table sys_report) as sysReport
 * records; the definition holds the input of norbelio.misc.SimpleReportUIM. Callers
 * (DashboardNewUIM, SimpleReportUIM) ask for fullDetails.
 */
public class ReportDetailsSelectPluggin extends SelectPluggin
{
	@Override
	public DatabaseContext getContext(XpcSecurity securityDetails) throws XpcException
	{
		// The context comes from the caller's security details.
		return MiscInternal.getContextFromSecurity(securityDetails);
	}

	@Override
	public void initialize(XpcSecurity securityDetails, XData inputData) throws XpcException
	{
		// Maps entity phinza.V.reportDtls onto a single level, sysReport, read from table
		// sys_report.
		mapEntity("phinza.V.reportDtls");
		addLevel("sysReport");
		mapTable("sys_report", "sysReport", null);
		mapColumn("sys_report_link", "sysReportLink", "sysReportLink", true, true);
		mapColumn("company_no", "companyNo", "companyNo", false, true);
		mapColumn("report_title", "reportTitle", "reportTitle", false, true);
		mapColumn("definition", "definition", "definition", false, true);
	}
}
