package norbelio.workbench;

import static org.junit.Assert.assertTrue;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import norbelio.testutil.WebappServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * More workbench tabs through the running webapp, signed in as admin: each answers 200 and shows
 * what its servlet computed.
 */
public class WorkbenchPagesTest {

	private static final String MENU = "/servlet/norbelio.workbench.FsaMenuServlet?op=";
	private static WebappServer server;
	private static CookieHandler previous;

	@BeforeClass
	public static void start() throws Exception {
		previous = CookieHandler.getDefault();
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
		server = new WebappServer().start();
		String page = server.get(MENU + "doSignin&developerId=admin&password=admin");
		assertTrue(page, page.startsWith("200 "));
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		CookieHandler.setDefault(previous);
	}

	private static String tabId(String page) {
		Matcher m = Pattern.compile("name=\"tabId\" value=\"(tab\\d+)\"").matcher(page);
		assertTrue(page, m.find());
		return m.group(1);
	}

	private static String ok(String page) {
		assertTrue(page, page.startsWith("200 "));
		return page;
	}

	@Test
	public void entityPagesAndAttributePanels() throws Exception {
		String page = server.get(MENU + "entityList");
		page = server.get("/servlet/norbelio.workbench.EntityListServlet?tabId=" + tabId(page) + "&select=1&entityId="
				+ URLEncoder.encode("D:phinza:coCompany", "UTF-8"));
		String base = "/servlet/norbelio.workbench.EntityServlet?tabId=" + tabId(page);
		page = ok(server.get(base + "&showAttributesButton=1"));
		assertTrue(page, page.contains("<table border=\"1\" id=\"attributes\">") && page.contains("<td>name</td>"));
		page = ok(server.get(base + "&selectAttrib=1&newRowId=1"));
		assertTrue(page, page.contains("<h4>Attribute ") && page.contains("name=\"property1\" value=\""));
		page = ok(server.get(base + "&showAttributeAllowableValues=1"));
		assertTrue(page, page.contains("id=\"allowableValues\"") && page.contains("name=\"defineAv\""));
		page = ok(server.get(base + "&showAttributeValidators=1"));
		assertTrue(page, page.contains("id=\"validators\""));
		page = ok(server.get(base + "&attribList=1"));
		assertTrue(page, page.contains("<html><body><form") && page.contains("<td>shortName</td>"));

		page = ok(server.get(base + "&showDetailsButton=1"));
		assertTrue(page, page.contains("<input name=\"tableName\" value=\"\"></td><td>co_company</td>"));
		page = ok(server.get(base + "&showLinksButton=1"));
		assertTrue(page, page.contains("<h4>Links to this entity</h4>"));
		page = ok(server.get(base + "&showXpcCodeButton=1"));
		assertTrue(page, page.contains("&lt;phinza.D.coCompany method=&quot;select&quot;&gt;"));
		page = ok(server.get(base + "&showErrorsButton=1"));
		assertTrue(page, page.contains("<div id=\"errors\">"));
	}

	@Test
	public void configFilesAndControlPanel() throws Exception {
		String page = ok(server.get(MENU + "configList"));
		String base = "/servlet/norbelio.workbench.ConfigListServlet?tabId=" + tabId(page);
		assertTrue(page, page.contains("&configDir=conf\">conf</a>") && page.contains(">entities</a>"));
		page = ok(server.get(base + "&selectConfigDir=1&configDir=conf"));
		assertTrue(page, page.contains("<td>core</td><td><a href=") && page.contains("path=conf%2Frecord_limits.conf\">record_limits.conf</a>"));
		page = ok(server.get(base + "&select=1&layer=core&path=conf%2Frecord_limits.conf"));
		assertTrue(page, page.contains("file <b id=\"file\">conf/record_limits.conf</b>") && page.contains("<pre id=\"fileContent\">&lt;"));
		String edit = "/servlet/norbelio.workbench.EditConfigServlet?tabId=" + tabId(page);
		page = ok(server.get(edit + "&editFile=1&layer=core&relativePath=conf%2Fnone.conf"));
		assertTrue(page, page.contains("File conf/none.conf not found.") && page.contains("name=\"getFile\""));

		page = ok(server.get(MENU + "displayPanel"));
		assertTrue(page, page.contains("name=\"recordLimits\""));
		page = ok(server.get("/servlet/norbelio.workbench.ControlPanelServlet?tabId=" + tabId(page) + "&recordLimits=1"));
		assertTrue(page, page.contains("Layer <b id=\"layer\">core</b>"));
	}

	@Test
	public void usersAndStrings() throws Exception {
		String page = ok(server.get(MENU + "users"));
		assertTrue(page, page.contains("&select=1&name=admin\">admin</a>"));
		page = ok(server.get("/servlet/norbelio.workbench.UserListServlet?tabId=" + tabId(page) + "&select=1&name=admin"));
		assertTrue(page, page.contains("<td id=\"name\">admin</td>") && page.contains("name=\"administrator\" checked"));

		page = ok(server.get(MENU + "stringList"));
		assertTrue(page, page.contains("<td>Companies</td>"));
		page = ok(server.get("/servlet/norbelio.workbench.StringListServlet?tabId=" + tabId(page) + "&filter=comp&language=ja_JP"));
		assertTrue(page, page.contains("<td>Companies</td>") && !page.contains("<td>Cancel</td>"));
	}
}
