package phinza.espress_report;

import com.evnoria.data.XData;
import com.evnoria.ui.UiModuleApplicationUrls;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.misc.ServletUiModule;
import norbelio.misc.TtConfig;

/**
 * A stand-in for the Espress report engine, which is not in this source: a dashboard item of type E
 * (DashboardNewUIM) shows here only its linked row of sysEspressReport (input sysEspressReportLink).
 */
public class DisplayEspressUIM extends ServletUiModule {

	private static final long serialVersionUID = 1L;

	public DisplayEspressUIM() throws UiModuleException {
	}

	@Override
	public UiModuleApplicationUrls getApplicationUrls() {
		return new TtConfig();
	}

	@Override
	public UimResult appServletCode(HttpServletRequest req, HttpServletResponse res, UimHelper uh)
			throws ServletException, IOException {
		try {
			if (uh.justEntered()) {
				String xml = "<xpc><phinza.D.sysEspressReport method=\"select\"><sysEspressReportLink>"
						+ XData.xmlFmt(getMandatoryInput(req, "sysEspressReportLink")) + "</sysEspressReportLink></phinza.D.sysEspressReport></xpc>";
				xpc(req, res, new XData(xml), "select;notfound", "row");
			}
			return uh.forward_internal("dashboard/standInItem.jsp");
		} catch (Exception e) {
			handleException(req, res, e);
			return null;
		}
	}
}
