package phinza.espress_report;

import com.evnoria.ui.UiModuleException;

import phinza.chart_maintenance.ChartUIM;

/**
 * A stand-in for the Espress report engine, which is not in this source: a dashboard item of type E
 * (DashboardNewUIM) shows here only its linked row of sysEspressReport (input sysEspressReportLink).
 */
public class DisplayEspressUIM extends ChartUIM {

	private static final long serialVersionUID = 1L;

	public DisplayEspressUIM() throws UiModuleException {
		// Selects phinza.D.sysEspressReport by the input sysEspressReportLink.
		super("sysEspressReport");
	}
}
