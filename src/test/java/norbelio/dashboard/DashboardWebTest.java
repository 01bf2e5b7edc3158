package norbelio.dashboard;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static norbelio.testutil.WebappServer.assertHas;

import java.io.File;
import java.nio.file.Files;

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

	/**
	 * One server serves all tests in this class, so they share its session, its login and the
	 * database rows each test leaves behind.
	 */
	static WebappServer server;

	/**
	 * A relative path, so it resolves against the working directory. Saving a new dashboard
	 * changes this menu file, which stop() puts back.
	 */
	static final File MENU = new File("home/devel/custom/config/dataModel/menu.dashboardMaint.xml");
	/**
	 * The menu file as it was before any test ran, written back in stop().
	 */
	static byte[] shippedMenu;

	@BeforeClass
	public static void start() throws Exception {
		// Starts from the seed rows. The tests expect the seeded Overview dashboard (link 1) with
		// its Active companies report item.
		XpcTestSupport.resetDatabase();
		// A chart and an Espress report for the dashboard items (a Jasper report is a seed row)
		XpcTestSupport.update("insert into gr_chart_master (company_no, chart_name) values (?, ?)", 1, "Monthly sales");
		// Each table has only the seed rows at this point, so the chart and the Espress report
		// each get source 1, the value the design post uses.
		XpcTestSupport.update("insert into sys_espress_report (description) values (?)", "Stock levels");
		// Read before the server starts, so no saved dashboard can have changed it yet.
		shippedMenu = Files.readAllBytes(MENU.toPath());
		server = new WebappServer().start().login("adm", "PASSWORD_PLACEHOLDER");
		assertHas(server.get("/servlet/norbelio.basic.MenuStartServlet"), "<h2>Main</h2>");
	}

	@AfterClass
	public static void stop() throws Exception {
		// The new dashboard's menu option and its place on the dashboards menu
		Files.write(MENU.toPath(), shippedMenu);
		// The option file that saving the Sales dashboard writes. delete() only returns false when
		// the file is absent, so stop() also works if newDashboard did not run.
		new File(MENU.getParentFile(), "menuOption.sales.xml").delete();
		// Sent while the server still runs, so the webapp drops what it read from the files just
		// restored.
		server.get("/servlet/norbelio.repository.FlushServlet");
		server.stop();
	}

	/** The tool lists the dashboards; one is opened with its items and the sources they can show; a new one is offered. */
	@Test
	public void dashboardTool() throws Exception {
		// Enters the UIM with "<in/>" as its input document, as a menu option would.
		String page = server.testUim(DashboardToolUIM.class.getName(), "in", "<in/>");
		assertHas(page, "200 ", "<h2>Dashboards</h2>", "value=\"addDboard\"");

		String uim = "/servlet/" + DashboardToolUIM.class.getName() + "?section=section0";
		// A second dashboard, made after Overview: by the hidden key's column (the link) it comes last, by the title's first
		XpcTestSupport.update("insert into sys_dashboard (company_no, title, num_items_allowed) values (?, ?, ?)", 1, "Annual", 2);
		// The preview link carries the dashboard's hidden key, 1 for the seeded Overview.
		assertHas(server.get(uim + "&op=listDboard"), "<td>Overview</td>", "op=preview&amp;sysDashboardLink=1", "name=\"cancel\"");
		// Column 1 is the link: Overview (1) comes before Annual, which was inserted later.
		page = server.get(uim + "&op=sortByColumn&columnNo=1");
		assertTrue(page, page.matches("(?s).*<td>Overview</td>.*<td>Annual</td>.*"));
		// Column 0 is the title: "Annual" sorts before "Overview".
		page = server.get(uim + "&op=sortByColumn&columnNo=0");
		assertTrue(page, page.matches("(?s).*<td>Annual</td>.*<td>Overview</td>.*"));
		// The Design page's sources: reports by title; Jasper reports only those without parameters
		String design = server.get(uim + "&op=select&sysDashboardLink=1");
		// Item 0's description field holds its source's title, and the same report is the selected
		// option among the sources.
		assertHas(design, "<h3 id=\"title\">Overview</h3>", "name=\"vp0_sd\" value=\"Active companies\"></td>",
				"<option value=\"1\" >Active companies</option>", "Plain list");
		assertFalse(design.contains("By date"));
		assertHas(server.get(uim + "&op=addDboard"), "<h3>New dashboard</h3>", "name=\"numItemsAllowed\"");
		// Preview opens the dashboard; Back returns to the tool
		assertHas(server.get(uim + "&op=preview&sysDashboardLink=1"), "<h2>Overview</h2>", "Active companies</a>");
		// Cancel returns to the tool only because this session entered the preview from it just
		// before.
		assertHas(server.post("/servlet/" + DashboardNewUIM.class.getName(), "cancelButton=Cancel"), "<h2>Dashboards</h2>");
	}

	/** The dashboard menu option shows its report item; selecting it shows the report. */
	@Test
	public void dashboardOpensItsReport() throws Exception {
		String page = server.get("/servlet/norbelio.basic.MainMenuUIM?menuOption=dashboard");
		assertHas(page, "200 ", "<h2>Overview</h2>", "?section=0\">Active companies</a>", "width:304px");
		// Each cell shows its item
		assertHas(page, "<iframe src=\"/ttsvr/servlet/" + DashboardNewUIM.class.getName() + "?section=0\"");
		// The section is the item's index on the dashboard, as in the iframe's src.
		String report = server.get("/servlet/" + DashboardNewUIM.class.getName() + "?section=0");
		assertHas(report, "200 ", "<h2>Active companies</h2>", "Acme Trading");
		// The report lists active companies only.
		assertFalse(report.contains("Closed Holdings"));
		// An index past the dashboard's items gets a message, not an error page.
		assertHas(server.get("/servlet/" + DashboardNewUIM.class.getName() + "?section=7"), "Section 7 not in rules");
	}

	/** The admin menu offers the tool; a new dashboard goes on the dashboards menu and opens from it. */
	@Test
	public void newDashboard() throws Exception {
		assertHas(server.get("/servlet/norbelio.basic.MainMenuUIM?section=section1&selectedMenu=admin"),
				"menuOption=dashboard\"", "menuOption=dashboardTool\"", "selectedMenu=dashboardMaint");
		assertHas(server.get("/servlet/norbelio.basic.MainMenuUIM?menuOption=dashboardTool"), "<h2>Dashboards</h2>");
		String uim = "/servlet/" + DashboardToolUIM.class.getName() + "?section=section0";
		// After the save the tool's page shows again
		assertHas(server.post(uim, "op=saveDboard&title=Sales&numItemsAllowed=3"), "200 ", "<h2>Dashboards</h2>", "value=\"addDboard\"");
		// Saving the dashboard titled Sales put option sales on the dashboardMaint menu. stop()
		// deletes its file again.
		assertHas(server.get("/servlet/norbelio.basic.MainMenuUIM?section=section1&selectedMenu=dashboardMaint"), "menuOption=sales\"");
		assertHas(server.get("/servlet/norbelio.basic.MainMenuUIM?menuOption=sales"), "<h2>Sales</h2>");
	}

	/** The Design page saves the items; a chart, an Espress and a Jasper report item each show their row. */
	@Test
	public void designedItemsShowTheirRows() throws Exception {
		// Enters the tool through its menu option, so the session's module is the tool before its
		// section URLs are used.
		server.get("/servlet/norbelio.basic.MainMenuUIM?menuOption=dashboardTool");
		String uim = "/servlet/" + DashboardToolUIM.class.getName() + "?section=section0";
		// The seeded report item shows as type R with width 300. The template for an added item
		// (vpN) starts with top 0 and height 200.
		assertHas(server.get(uim + "&op=select&sysDashboardLink=1"), "name=\"vp0_it\"", "<option value=\"R\" selected>",
				"name=\"vp0_sd\" value=\"Active companies\"", "name=\"vp0_w\" value=\"300\"", "function addItem(",
				// an added item starts placed and sized (an empty height would be saved as 0)
				"name=\"vpN_t\" value=\"0\"", "name=\"vpN_h\" value=\"200\"");
		// The report item stays first; a chart, an Espress and a Jasper report are added
		server.post(uim, "op=saveDashboard&vp0_it=R&vp0_si=1&vp0_sd=Active+companies&vp0_l=&vp0_t=&vp0_w=300&vp0_h=200"
				+ "&vp1_it=C&vp1_si=1&vp1_sd=Monthly+sales&vp1_l=&vp1_t=&vp1_w=300&vp1_h=200"
				+ "&vp2_it=E&vp2_si=1&vp2_sd=Stock+levels&vp2_l=&vp2_t=&vp2_w=300&vp2_h=200"
				+ "&vp3_it=J&vp3_si=1&vp3_sd=Plain+list&vp3_l=&vp3_t=&vp3_w=300&vp3_h=200");
		// Items are saved in the posted order, so the Jasper report is item 3.
		assertHas(server.get(uim + "&op=select&sysDashboardLink=1"), "name=\"vp3_sd\" value=\"Plain list\"");

		assertHas(server.get("/servlet/norbelio.basic.MainMenuUIM?menuOption=dashboard"), "?section=3\">Plain list</a>");
		String board = "/servlet/" + DashboardNewUIM.class.getName() + "?section=";
		// Each index shows the row of the source posted at that position: 1 chart, 2 Espress, 3
		// Jasper.
		assertHas(server.get(board + "1"), "<h2>Monthly sales</h2>", "<td>Monthly sales</td>");
		assertHas(server.get(board + "2"), "<h2>Stock levels</h2>", "<td>Stock levels</td>");
		assertHas(server.get(board + "3"), "<h2>Plain list</h2>", "<td>Plain list</td>");
	}

	/** A report with a select button: a row's select (the fields selectItem posts) opens the module of the button with the row's key. */
	@Test
	public void reportSelectJumps() throws Exception {
		// Report 2 lists the charts with their key as a hidden column. Its select button fills the
		// key into %1 of the button's input data.
		XpcTestSupport.update("insert into sys_report (sys_report_link, company_no, report_title, definition) values (?, ?, ?, ?)", 2, 1, "Charts",
				"<in><entityName>grChartMaster</entityName><column><name>grChartMasterLink</name><type>hiddenKey</type></column>"
				+ "<column><name>chartName</name></column><selectButton><uim>phinza.chart_maintenance.ChartUIM</uim>"
				+ "<inputData><mode>render</mode><grChartMasterLink>%1</grChartMasterLink></inputData></selectButton></in>");
		// A one-item dashboard, so that item is section 0 once it is previewed.
		XpcTestSupport.update("insert into sys_dashboard (sys_dashboard_link, company_no, title, num_items_allowed) values (?, ?, ?, ?)", 20, 1, "Charts board", 1);
		// The item's source_link is the report's key as text, and the item type is R.
		XpcTestSupport.update("insert into sys_dashboard_item (sys_dashboard_link, item_type, source_link, item_name, width, height) "
				+ "values (?, ?, ?, ?, ?, ?)", 20, "R", "2", "Charts", "300", 200);
		server.get("/servlet/norbelio.basic.MainMenuUIM?menuOption=dashboardTool");
		// The preview makes dashboard 20 the one DashboardNewUIM shows next.
		assertHas(server.get("/servlet/" + DashboardToolUIM.class.getName() + "?section=section0&op=preview&sysDashboardLink=20"), "<h2>Charts board</h2>");
		String report = server.get("/servlet/" + DashboardNewUIM.class.getName() + "?section=0");
		// Row 0's hidden key is 1, the chart inserted in start(), and the select form posts to
		// SimpleReportUIM with report 2.
		assertHas(report, "<td>Monthly sales</td>", "onclick=\"selectItem(0); return false;\"", "function selectItem(row)",
				"<input type=\"hidden\" name=\"paramKey_0\" value=\"1\">", "getElementsByName(\"paramKey_0\")[row].value", "<form name=\"selectForm\" method=\"post\" action=\"/ttsvr/servlet/norbelio.misc.SimpleReportUIM\">",
				"name=\"reportLink\" value=\"2\"");
		// Posts what selectItem(0) sends. The answer shows the key filled in as grChartMasterLink
		// 1.
		assertHas(server.post("/servlet/norbelio.misc.SimpleReportUIM", "select=Y&params=1&reportLink=2"), "200 ",
				"<tr><th>grChartMasterLink</th><td>1</td></tr>", "<td>Monthly sales</td>");
	}
}
