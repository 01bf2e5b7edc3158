/*
 * Exercises the workbench tabs with GET requests against a webapp started once for the class and
 * signed in as admin in start. The reply text begins with the status, as the startsWith("200 ")
 * checks show, and is otherwise checked with contains. Each test follows a tab from the menu,
 * passing tabId(page) from one reply into the next request. Some tests also change the database or
 * files directly, through the MariaDB JDBC driver or java.io, and undo that in a finally. The
 * sign-in test signs out and must end signed in again, since the other tests share the same
 * session.
 */
package norbelio.workbench;

import static norbelio.testutil.WebappServer.tabId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evnoria.xpc.XpcTestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import norbelio.testutil.WebappServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The workbench through the running webapp: sign-in with a norbelio.conf user, then its tabs.
 * The cookies are kept, as a browser would.
 */
public class WorkbenchTest {

	private static final String MENU = "/servlet/norbelio.workbench.FsaMenuServlet?op=";
	private static WebappServer server;

	@BeforeClass
	public static void start() throws Exception {
		XpcTestSupport.resetDatabase();
		// Cookies are kept, so the sign-in below holds for every test.
		server = new WebappServer().start().keepSession();
		String page = server.get(MENU + "doSignin&developerId=admin&password=admin");
		assertTrue(page, page.startsWith("200 ") && page.contains("<h2>Getting started</h2>"));
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/**
	 * URL-encodes a query value in UTF-8, so entity ids such as D:phinza:coCompany and whole XML
	 * requests survive the query string.
	 */
	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	@Test
	public void signInNeedsAKnownUserAndPassword() throws Exception {
		String page = server.get(MENU + "doSignout");
		assertTrue(page, page.contains("<h2>Signed out</h2>"));
		// Signed out, the identity set's Save changes no table
		page = server.get(MENU + "identityset&actionType=SAVE&co_attributes%7Cattr_link=50");
		// Reads the table status straight from the database; try-with-resources closes the
		// connection.
		try (Connection db = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/phinza", "root", "")) {
			ResultSet rs = db.createStatement().executeQuery("SHOW TABLE STATUS LIKE 'co_attributes'");
			assertTrue(page, page.contains("<h2>Sign in</h2>") && rs.next() && rs.getLong("Auto_increment") != 50);
		}
		// Asking for a tab while signed out shows the sign-in page, with no failure message.
		page = server.get(MENU + "menuList");
		assertTrue(page, page.contains("<h2>Sign in</h2>") && !page.contains("Login failed"));
		page = server.get(MENU + "doSignin&developerId=admin&password=wrong");
		assertTrue(page, page.contains("Login failed"));
		page = server.get(MENU + "doSignin&developerId=nobody&password=admin");
		assertTrue(page, page.contains("Login failed"));
		// Signed in again, the tab asked for before the sign-in page is shown
		page = server.get(MENU + "doSignin&developerId=admin&password=admin");
		// Menus is the menuList tab asked for before signing in.
		assertTrue(page, page.contains("<h3>Menus</h3>"));
	}

	@Test
	public void entities() throws Exception {
		String page = server.get(MENU + "entityList");
		assertTrue(page, page.contains(">coCompany</a>") && page.contains(">coAttributes</a>"));
		assertTrue(page, page.contains("[<a href=\"/ttsvr/servlet/norbelio.workbench.EntityListServlet?tabId="));
		// filter=attr keeps coAttributes and drops coCompany.
		String filtered = server.get("/servlet/norbelio.workbench.EntityListServlet?tabId=" + tabId(page) + "&filter=attr");
		assertTrue(filtered, filtered.contains(">coAttributes</a>") && !filtered.contains(">coCompany</a>"));
		// The entity id is encoded because of its colons.
		page = server.get("/servlet/norbelio.workbench.EntityListServlet?tabId=" + tabId(page) + "&select=1&entityId=" + enc("D:phinza:coCompany"));
		assertTrue(page, page.contains("<b id=\"table\">co_company</b>") && page.contains("<td>name</td><td>name</td><td>VARCHAR</td><td>80</td>"));
	}

	@Test
	public void xpcListAndTestHarness() throws Exception {
		String page = server.get(MENU + "xpcList");
		assertTrue(page, page.contains("<td>norbelio.echo</td>"));
		page = server.get(MENU + "xpcTest");
		// The harness shows its sample request escaped as HTML.
		assertTrue(page, page.contains("&lt;norbelio.echo method=&quot;loopback&quot;&gt;"));
		// Selects the ADMIN row of sysRoles; the reply is shown escaped inside the xpcOutput
		// block.
		page = server.get("/servlet/norbelio.workbench.XpcTestServlet?tabId=" + tabId(page) + "&runTest=Test&xml="
				+ enc("<xpc><phinza.D.sysRoles method=\"select\"><roleCode>ADMIN</roleCode></phinza.D.sysRoles></xpc>"));
		assertTrue(page, page.contains("<pre id=\"xpcOutput\">") && page.contains("&lt;roleCode&gt;ADMIN&lt;/roleCode&gt;"));
		// An unclosed <xpc> must give an error in the output block, not a failed page.
		page = server.get("/servlet/norbelio.workbench.XpcTestServlet?tabId=" + tabId(page) + "&runTest=Test&xml=" + enc("<xpc>"));
		assertTrue(page, page.contains("<pre id=\"xpcOutput\">Error:"));
		page = server.get(MENU + "xpcFlex");
		page = server.get("/servlet/norbelio.workbench.XpcFlexServlet?tabId=" + tabId(page) + "&runTest=Test&xml="
				+ enc("<xpc><phinza.D.sysRoles method=\"select\"><roleCode>ADMIN</roleCode></phinza.D.sysRoles></xpc>"));
		assertTrue(page, page.contains("Object phinza.D.sysRoles, method select, entity sysRoles: fields [roleCode"));
	}

	@Test
	public void cacheAndSystemInfo() throws Exception {
		String page = server.get(MENU + "systemInfo");
		// The system page shows this JVM's java.version, since the webapp runs in the same JVM as
		// the test.
		assertTrue(page, page.contains("<td id=\"java\">" + System.getProperty("java.version")));
		page = server.get(MENU + "cacheInfo");
		assertTrue(page, page.contains("<td id=\"webapp\">phinza</td>"));
		// Captures the cached entity count, which must be at least 3, so the page after flush=1
		// can be checked for the same number.
		Matcher m = Pattern.compile("<td id=\"entities\">(\\d+)</td>").matcher(page);
		assertTrue(page, m.find() && Integer.parseInt(m.group(1)) >= 3);
		page = server.get("/servlet/norbelio.workbench.CacheInfoServlet?tabId=" + tabId(page) + "&flush=1");
		assertTrue(page, page.contains("<td id=\"entities\">" + m.group(1) + "</td>"));
	}

	@Test
	public void updateSchemaShowsAndMakesTheChanges() throws Exception {
		Connection db = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/phinza", "root", "");
		Statement st = db.createStatement();
		// Makes co_attributes differ from its definition in three ways: options missing, an extra
		// fax column, and item_key narrowed to VARCHAR(40).
		st.execute("ALTER TABLE co_attributes DROP COLUMN options, ADD COLUMN fax VARCHAR(20), MODIFY item_key VARCHAR(40)");
		try {
			String page = server.get(MENU + "updateSchema");
			assertTrue(page, page.contains(">coAttributes</a>"));
			String base = "/servlet/norbelio.workbench.UpdateSchemaServlet?tabId=" + tabId(page);
			page = server.get(base + "&showChanges=1&entityId=" + enc("D:phinza:coAttributes"));
			// Each difference gets a checkbox: add_ for a missing column, update_ for a changed
			// type, delete_ for an extra one.
			assertTrue(page, page.contains("<INPUT type='checkbox' name='add_options'>"));
			assertTrue(page, page.contains("<INPUT type='checkbox' name='update_item_key'>"));
			assertTrue(page, page.contains("<INPUT type='checkbox' name='delete_fax'>"));

			// flagShowSchema=on returns the SQL for all three changes; options comes back as
			// VARCHAR(255) and item_key as VARCHAR(80).
			String sql = server.get(base + "&doUpdate=1&flagShowSchema=on");
			assertTrue(sql, sql.contains("ALTER TABLE co_attributes ADD options VARCHAR(255);\n"));
			assertTrue(sql, sql.contains("ALTER TABLE co_attributes MODIFY item_key VARCHAR(80);\n"));
			assertTrue(sql, sql.contains("ALTER TABLE co_attributes DROP fax;\n"));

			// Only add_options and delete_fax are ticked, so item_key must be reported as skipped.
			page = server.get(base + "&doUpdate=1&add_options=on&delete_fax=on");
			assertTrue(page, page.contains("-- Update complete --"));
			assertTrue(page, page.contains("Update item_key") && page.contains("skipped"));
			// Expects one of the two names: with options added and fax dropped, only options is
			// left.
			ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM information_schema.columns WHERE table_schema='phinza'"
					+ " AND table_name='co_attributes' AND column_name IN ('options','fax')");
			rs.next();
			assertEquals(1, rs.getInt(1));
		} finally {
			db.close();
			// Resets the database even after a failure, undoing the ALTER for later tests.
			XpcTestSupport.resetDatabase();
		}
	}

	@Test
	public void databaseSettingsAndWorkflowList() throws Exception {
		String page = server.get(MENU + "dbConfig");
		assertTrue(page, page.contains("<input name=\"dbname\" value=\"phinza\">") && page.contains("<option value=\"1\" selected>mysql</option>"));
		page = server.get(MENU + "workflowList");
		WebappServer.assertHas(page, ">simpleApproval</a></td><td>core</td>", "Filter <input name=\"filter\" value=\"\">", "&add=1\">New workflow</a>");
		// filter=zz must hide simpleApproval while the filter box keeps zz.
		page = server.get("/servlet/norbelio.workbench.WorkflowListServlet?tabId=" + tabId(page) + "&filter=zz");
		assertTrue(page, page.contains("Filter <input name=\"filter\" value=\"zz\">") && !page.contains(">simpleApproval</a>"));
	}

	@Test
	public void importListsAndDeletesPluginArchives() throws Exception {
		File dir = new File("home/devel/custom/config/plugins");
		dir.mkdirs();
		File parc = new File(dir, "demo.parc");
		// The plugin archive is a zip, holding here a single XPC definition.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(parc));
		zip.putNextEntry(new ZipEntry("config/conf-xpc/demo.xpc"));
		zip.write("<xpcConfig/>".getBytes("UTF-8"));
		zip.closeEntry();
		zip.close();
		try {
			String page = server.get(MENU + "import");
			assertTrue(page, page.contains("<h4>demo.parc") && page.contains("<td>config/conf-xpc/demo.xpc</td><td>XPC definition</td><td>ok</td>"));
			// Deleting through the list removes the file, and the list then shows None.
			page = server.get("/servlet/norbelio.workbench.PluginListServlet?tabId=" + tabId(page) + "&deleteArchive=demo.parc");
			assertTrue(page, page.contains("Deleted demo.parc") && page.contains("<p>None.</p>"));
			assertTrue(!parc.exists());
		} finally {
			parc.delete();
			// dir.delete succeeds only when the directory is empty, so other plugin files stay.
			dir.delete();
		}
	}

	@Test
	public void reportServlets() throws Exception {
		String page = server.get("/servlet/norbelio.util.CodeStatusReport");
		assertTrue(page, page.startsWith("200 ") && page.contains("UiModule Development Status:") && page.contains("norbelio.basic.MainMenuUIM"));
		page = server.get("/servlet/norbelio.util.PanelStatusReport");
		assertTrue(page, page.contains("Panel Development Status:"));
		page = server.get("/servlet/norbelio.search.SearchTestServlet");
		assertTrue(page, page.contains("<INPUT name='search'"));
	}

	@Test
	public void translationDownloads() throws Exception {
		String page = server.get("/servlet/norbelio.repository.GetTranslationServlet");
		assertTrue(page, page.startsWith("200 "));
		for (String text : new String[] {"Cancel", "Name", "Main menu", "Companies", "Maintain the companies", "Menu"}) {
			// Each text stands on its own line, or is the first line right after the status
			// prefix.
			assertTrue(text + " in " + page, page.contains("\n" + text + "\n") || page.startsWith("200 " + text + "\n"));
		}
		// Texts that must not be in the download.
		assertTrue(page, !page.contains("Save") && !page.contains("Company\n") && !page.contains("Primitive"));

		// Read from the URL rather than through server.get, so the body can be decoded as UTF-16;
		// the \A delimiter makes Scanner return the whole stream as one token.
		java.io.InputStream in = new java.net.URL(server.url("/servlet/norbelio.repository.GetAllTranslationServlet")).openStream();
		String all = new java.util.Scanner(in, "UTF-16").useDelimiter("\\A").next();
		in.close();
		// Entries are name=value lines; Cancel and Companies have null.
		assertTrue(all, all.startsWith("Cancel=null\nCompanies=null\nCompany=Kaisha\n"));
		assertTrue(all, all.contains("\nSave=Hozon\n") && !all.contains("Primitive"));
	}

	@Test
	public void translationDownloadsAtOnceAreWhole() throws Exception {
		// For each servlet, 24 downloads run on 8 threads at once, and every body must equal the
		// first.
		for (String name : new String[] {"GetTranslationServlet", "GetAllTranslationServlet"}) {
			final String url = server.url("/servlet/norbelio.repository." + name);
			java.util.List<java.util.concurrent.Future<String>> pages = new java.util.ArrayList<>();
			java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newFixedThreadPool(8);
			for (int i = 0; i < 24; i++) {
				// ISO-8859-1 maps each byte to one char, so bodies in any encoding, UTF-16
				// included, compare byte for byte.
				pages.add(pool.submit(() -> new java.util.Scanner(new java.net.URL(url).openStream(), "ISO-8859-1").useDelimiter("\\A").next()));
			}
			for (java.util.concurrent.Future<String> page : pages) {
				// Future.get waits for each download and rethrows its failure.
				assertEquals(name, pages.get(0).get(), page.get());
			}
			pool.shutdown();
			// Requiring more than 20 chars keeps the test from passing on replies that are equal
			// only because each one is empty or cut short.
			assertTrue(pages.get(0).get(), pages.get(0).get().length() > 20);
		}
	}
}
