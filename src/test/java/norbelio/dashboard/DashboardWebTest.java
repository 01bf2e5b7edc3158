package norbelio.dashboard;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.evnoria.xpc.XpcTestSupport;

import norbelio.testutil.WebappServer;

/**
 * DashboardToolUIM (the dashboards and the sources an item may show) and DashboardNewUIM (a
 * dashboard, whose report item opens SimpleReportUIM) through the running webapp.
 */
public class DashboardWebTest {

	static WebappServer server;

	@BeforeClass
	public static void start() throws Exception {
		XpcTestSupport.resetDatabase();
		server = new WebappServer().start().keepSession();
		assertHas(server.post("/servlet/norbelio.basic.LoginDirector?op=login", "userName=adm&password=PASSWORD_PLACEHOLDER"), "302 ");
		assertHas(server.get("/servlet/norbelio.basic.MenuStartServlet"), "<h2>Main</h2>");
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	static void assertHas(String page, String... texts) {
		for (String text : texts) {
			assertTrue("expected '" + text + "' in: " + page, page.contains(text));
		}
	}

	/** The tool lists the sources and the dashboards; one is opened with its items; a new one is offered. */
	@Test
	public void dashboardTool() throws Exception {
		String page = server.get("/servlet/com.evnoria.util.TestUIMServlet?moduleClass=" + DashboardToolUIM.class.getName()
				+ "&inputType=in&xml=" + URLEncoder.encode("<in/>", "UTF-8"));
		// Reports by title; Jasper reports only those without parameters
		assertHas(page, "200 ", "<h2>Dashboards</h2>", "<option value=\"1\" >Active companies</option>", "Plain list");
		assertFalse(page.contains("By date"));

		String uim = "/servlet/" + DashboardToolUIM.class.getName() + "?section=section0";
		assertHas(server.get(uim + "&op=listDboard"), "<td>Overview</td>", "op=preview&amp;sysDashboardLink=1");
		assertHas(server.get(uim + "&op=select&sysDashboardLink=1"), "<h3 id=\"title\">Overview</h3>",
				"<td>Active companies</td><td>R</td><td>300 x 200</td>");
		assertHas(server.get(uim + "&op=addDboard"), "<h3>New dashboard</h3>", "name=\"numItemsAllowed\"");
		// Preview opens the dashboard; Back returns to the tool
		assertHas(server.get(uim + "&op=preview&sysDashboardLink=1"), "<h2>Overview</h2>", "Active companies</a>");
		assertHas(server.post("/servlet/" + DashboardNewUIM.class.getName(), "cancelButton=Cancel"), "<h2>Dashboards</h2>");
	}

	/** The dashboard menu option shows its report item; selecting it shows the report. */
	@Test
	public void dashboardOpensItsReport() throws Exception {
		String page = server.get("/servlet/norbelio.basic.MainMenuUIM?menuOption=dashboard");
		assertHas(page, "200 ", "<h2>Overview</h2>", "?section=0\">Active companies</a>", "width:304px");
		String report = server.get("/servlet/" + DashboardNewUIM.class.getName() + "?section=0");
		assertHas(report, "200 ", "<h2>Active companies</h2>", "Acme Trading");
		assertFalse(report.contains("Closed Holdings"));
		assertHas(server.get("/servlet/" + DashboardNewUIM.class.getName() + "?section=7"), "Section 7 not in rules");
	}
}
