/*
 * Signs in once as admin over HTTP with cookies kept, then opens workbench tabs through the
 * FsaMenuServlet menu and follows their links. Each request sends the tab id taken from the page
 * before it. Checks look at a few fragments of the page each servlet built. The only write, a
 * saved copy of a config file, is deleted in finally; after the server stops, the two working
 * directories the pages create are removed if empty.
 */
package norbelio.workbench;

import static norbelio.testutil.WebappServer.ok;
import static norbelio.testutil.WebappServer.tabId;
import static org.junit.Assert.assertTrue;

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

	@BeforeClass
	public static void start() throws Exception {
		server = new WebappServer().start().keepSession();
		String page = server.get(MENU + "doSignin&developerId=admin&password=admin");
		// The response text starts with the status code, so "200 " means the sign-in request
		// succeeded.
		assertTrue(page, page.startsWith("200 "));
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		// Working directories the pages create (left only if something else put files in them)
		for (String dir : new String[] {"linkCheck", "xpc-snapshot"}) {
			// File.delete leaves a directory that still holds files.
			new java.io.File("home/devel/custom/config/" + dir).delete();
		}
	}

	@Test
	public void entityPagesAndAttributePanels() throws Exception {
		String page = server.get(MENU + "entityList");
		page = server.get("/servlet/norbelio.workbench.EntityListServlet?tabId=" + tabId(page) + "&select=1&entityId="
				+ URLEncoder.encode("D:phinza:coCompany", "UTF-8"));
		// Every panel of this entity goes through one EntityServlet URL with the tab id, one
		// button parameter per panel.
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
		// The table name input is empty while the next cell shows co_company.
		assertTrue(page, page.contains("<input name=\"tableName\" value=\"\"></td><td>co_company</td>"));
		page = ok(server.get(base + "&showLinksButton=1"));
		assertTrue(page, page.contains("<h4>Links to this entity</h4>"));
		page = ok(server.get(base + "&showXpcCodeButton=1"));
		// The XPC code is HTML-escaped, so its tags and quotes show as entities.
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
		// Saving a core file writes a copy into the custom layer at this path.
		java.io.File saved = new java.io.File("home/devel/custom/config/conf/record_limits.conf");
		try {
			page = ok(server.get(edit + "&editFile=1&layer=core&relativePath=conf%2Frecord_limits.conf"));
			assertTrue(page, page.contains("<textarea name=\"fileContents\"") && page.contains("name=\"saveFile\""));
			// The contents <limits/> are sent URL-encoded and come back escaped in the textarea.
			page = ok(server.get(edit + "&saveFile=1&layer=core&relativePath=conf%2Frecord_limits.conf&fileContents=%3Climits%2F%3E"));
			assertTrue(page, page.contains("&lt;limits/&gt;</textarea>") && saved.exists());
		} finally {
			// Removes the copy, then its directory if that is now empty.
			saved.delete();
			saved.getParentFile().delete();
		}
		page = ok(server.get(edit + "&editFile=1&layer=core&relativePath=conf%2Fnone.conf"));
		// A file absent from the layer gives a message and a getFile button instead of the editor.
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
		// Filtering on comp with ja_JP still lists Companies but drops Cancel, which does not
		// contain comp.
		page = ok(server.get("/servlet/norbelio.workbench.StringListServlet?tabId=" + tabId(page) + "&filter=comp&language=ja_JP"));
		assertTrue(page, page.contains("<td>Companies</td>") && !page.contains("<td>Cancel</td>"));
	}

	@Test
	public void xpcSnapshots() throws Exception {
		String page = ok(server.get(MENU + "xpcSnapshotList"));
		assertTrue(page, page.contains("<tr><td>norbelio.echo</td><td>loopback</td><td><a href="));
		page = ok(server.get("/servlet/norbelio.workbench.XpcSnapshotListServlet?tabId=" + tabId(page) + "&filter=echo"));
		assertTrue(page, page.contains("&filter=echo&entity=norbelio.echo&method=loopback&useSnapshot="));
		page = ok(server.get("/servlet/norbelio.workbench.XpcSnapshotListServlet?tabId=" + tabId(page) + "&details=1&entity=norbelio.echo&method=loopback"));
		// No snapshot file exists for loopback, so the details page shows the read error.
		assertTrue(page, page.contains("<span id=\"xpc\">norbelio.echo.loopback</span>") && page.contains("Error reading snapshot file: "));
	}

	@Test
	public void linkCheckReport() throws Exception {
		String page = ok(server.get(MENU + "linkCheck"));
		assertTrue(page, page.contains("<tr><td>coCompany</td>") && page.contains("No check running."));
		page = ok(server.get("/servlet/norbelio.workbench.LinkCheckServlet?tabId=" + tabId(page) + "&showReportButton=1&entityName=coCompany"));
		assertTrue(page, page.contains("<span id=\"reportEntity\">coCompany</span>") && page.contains("No report for this table yet."));
	}

	@Test
	public void menuOptionAndUiModuleEditors() throws Exception {
		String page = ok(server.get(MENU + "menuList"));
		WebappServer.assertHas(page, ">main</a>", ">admin</a>");
		page = ok(server.get("/servlet/norbelio.workbench.MenuListServlet?tabId=" + tabId(page) + "&select=1&name=main"));
		assertTrue(page, page.contains("<td id=\"name\">main</td>") && page.contains("name=\"tabName0\""));
		page = ok(server.get(MENU + "menuOptionList"));
		WebappServer.assertHas(page, ">companies</a>");
		page = ok(server.get("/servlet/norbelio.workbench.MenuItemListServlet?tabId=" + tabId(page) + "&select=1&name=companies"));
		assertTrue(page, page.contains("<td id=\"name\">companies</td>") && page.contains("<input name=\"uiModule\" value=\""));

		page = ok(server.get(MENU + "uimList"));
		WebappServer.assertHas(page, ">norbelio.basic.MainMenuUIM</a>");
		page = ok(server.get("/servlet/norbelio.workbench.UimListServlet?tabId=" + tabId(page) + "&select=1&className=norbelio.audit.AuditNotesEntryUIM"));
		assertTrue(page, page.contains("<td id=\"className\">norbelio.audit.AuditNotesEntryUIM</td>") && page.contains("name=\"moduleType\""));
		String base = "/servlet/norbelio.workbench.UimServlet?tabId=" + tabId(page);
		// The first new-panel link gives the panel name used below.
		Matcher panel = Pattern.compile("&showPanelButton=1&newPanel=(\\w+)\">").matcher(page);
		assertTrue(page, panel.find());
		{
			String mode = ok(server.get(base + "&showPanelButton=1&newPanel=" + panel.group(1)));
			assertTrue(mode, mode.contains("<input name=\"changedPanelName\" value=\"" + panel.group(1) + "\">"));
		}
		// Reuses the same tab id by swapping the servlet name in base.
		String uim = ok(server.get(base.replace("UimServlet", "UimListServlet") + "&select=1&className=norbelio.misc.GenericTableEditUIM"));
		WebappServer.assertHas(uim, "name=\"addSectionMode_\"", "&selectMenuOption=1&name=companies\">companies</a>", "&selectMenu=1&name=admin\">admin</a>");
		page = ok(server.get(base + "&showTestsButton=1"));
		assertTrue(page, page.contains("<input type=\"hidden\" name=\"currentTab\" value=\"tests\">"));
		page = ok(server.get(base + "&runTest=1"));
		assertTrue(page, page.contains("<span id=\"className\">norbelio.audit.AuditNotesEntryUIM</span>")
				&& page.contains("TestUIMServlet?moduleClass=norbelio.audit.AuditNotesEntryUIM&amp;inputType="));
		page = ok(server.get(MENU + "uimsInMemory"));
		// The page reports how many module instances this session holds.
		assertTrue(page, page.contains("id=\"uimsInMemory\"") && page.contains("module instance(s) in this session."));
	}
}
