package phinza.chart_maintenance;

import com.evnoria.data.XData;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.misc.ServletUiModule;

/**
 * A stand-in for the chart engine, which is not in this source: a dashboard item of type C
 * (DashboardNewUIM) shows here only its linked row of grChartMaster (input grChartMasterLink).
 * The report stand-ins show their entity's row the same way.
 */
public class ChartUIM extends ServletUiModule {

	private static final long serialVersionUID = 1L;

	private final String entity;

	public ChartUIM() throws UiModuleException {
		this("grChartMaster");
	}

	/**
	 * entity sets both the entity selected, phinza.D.entity, and the input read, entityLink.
	 */
	protected ChartUIM(String entity) throws UiModuleException {
		this.entity = entity;
	}

	@Override
	public UimResult appServletCode(HttpServletRequest req, HttpServletResponse res, UimHelper uh)
			throws ServletException, IOException {
		try {
			// The select runs only on entering the module. Later requests only forward to the page
			// again.
			if (uh.justEntered()) {
				// For grChartMaster this gives &lt;phinza.D.grChartMaster
				// method="select"&gt;&lt;grChartMasterLink&gt;…, with the link value escaped.
				String xml = "<xpc><phinza.D." + entity + " method=\"select\"><" + entity + "Link>"
						+ XData.xmlFmt(getMandatoryInput(req, entity + "Link")) + "</" + entity + "Link></phinza.D." + entity + "></xpc>";
				xpc(req, res, new XData(xml), "select;notfound", "row");
			}
			return uh.forward_internal("dashboard/standInItem.jsp");
		} catch (Exception e) {
			handleException(req, res, e);
			return null;
		}
	}
}
