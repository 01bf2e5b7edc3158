package norbelio.reports;

import com.evnoria.ui.UiModuleException;

import phinza.chart_maintenance.ChartUIM;

/**
 * A stand-in for the Jasper report engine, which is not in this source: a dashboard item of type J
 * (DashboardNewUIM) shows here only its linked row of sysJasperReports (input sysJasperReportsLink).
 */
public class DisplayJasperUIM extends ChartUIM {

	private static final long serialVersionUID = 1L;

	public DisplayJasperUIM() throws UiModuleException {
		// ChartUIM's constructor may throw UiModuleException, so whoever creates this module must
		// handle it.
		super("sysJasperReports");
	}
}
