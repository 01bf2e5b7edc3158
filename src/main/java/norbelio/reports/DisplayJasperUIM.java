package norbelio.reports;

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
 * A stand-in for the Jasper report engine, which is not in this source: a dashboard item of type J
 * (DashboardNewUIM) shows here only its linked row of sysJasperReports (input sysJasperReportsLink).
 */
public class DisplayJasperUIM extends ServletUiModule {

	private static final long serialVersionUID = 1L;

	public DisplayJasperUIM() throws UiModuleException {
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
				String xml = "<xpc><phinza.D.sysJasperReports method=\"select\"><sysJasperReportsLink>"
						+ XData.xmlFmt(getMandatoryInput(req, "sysJasperReportsLink")) + "</sysJasperReportsLink></phinza.D.sysJasperReports></xpc>";
				xpc(req, res, new XData(xml), "select;notfound", "row");
			}
			return uh.forward_internal("dashboard/standInItem.jsp");
		} catch (Exception e) {
			handleException(req, res, e);
			return null;
		}
	}
}
