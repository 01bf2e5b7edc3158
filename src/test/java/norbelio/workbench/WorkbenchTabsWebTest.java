/*
 * Drives the workbench's tabs over HTTP against a webapp started once for the class and signed in
 * as admin, with cookies kept so every request shares that session. start writes the fixtures the
 * tests read: an entity whose table is absent, a transform named zzUpload and a one-entry jar.
 * stop removes them again, files before their directories. Each test walks a tab as a browser
 * would, passing tabId(page) from the previous reply into the next request, and checks the HTML or
 * the files the webapp writes. The UI-module tests go through inUim, which puts the module's XML
 * back and flushes NorbeLio's cache whatever the steps do.
 */
package norbelio.workbench;

import static norbelio.testutil.WebappServer.ok;
import static norbelio.testutil.WebappServer.tabId;
import static org.junit.Assert.assertTrue;

import com.evnoria.xpc.XpcTestSupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import norbelio.repository.NorbeLio;
import norbelio.testutil.MainRunner;
import norbelio.testutil.WebappServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Workbench tabs through the running webapp, signed in as admin, each used as a user would:
 * UI module save, identity set, link check of all tables, schema update, transform upload and
 * run, jar list, JSP preload.
 */
public class WorkbenchTabsWebTest {

	/**
	 * Callers append the op name, e.g. MENU + "jarList".
	 */
	private static final String MENU = "/servlet/norbelio.workbench.FsaMenuServlet?op=";
	/**
	 * Relative to the working directory; the entity, transform, transform-run and linkCheck paths
	 * used here all sit under it.
	 */
	private static final String CONFIG = "home/devel/custom/config/";
	/**
	 * Entity definition written by start; updateSchemaReportsAMissingTableAndGoesOn expects its
	 * table, aa_no_table, to be reported missing.
	 */
	private static final File NO_TABLE = new File(CONFIG + "entities/entity.phinza.D.aaNoTable.xml");
	/**
	 * Definition behind the batch named zzUpload, which transformUploadAndRun selects; its run
	 * files land in transform-run/zzUpload.
	 */
	private static final File TRANSFORM = new File(CONFIG + "transform/zzUpload.transform");
	private static final File JAR = new File("C:/tmp/zzDemo.jar");	// JarListServlet's directory, in the working directory here
	private static WebappServer server;

	@BeforeClass
	public static void start() throws Exception {
		XpcTestSupport.resetDatabase();
		// One INTEGER attribute, aaNo, mapped to column aa_no on table aa_no_table.
		MainRunner.write(NO_TABLE, "<entity><tableName>aa_no_table</tableName><attribute><name>aaNo</name><columnType>INTEGER</columnType>"
				+ "<databaseColumn>aa_no</databaseColumn></attribute></entity>");
		// One input, people, sorted on its age column by the single step; the output takes its
		// source from sorted.1, and transformUploadAndRun uploads a sheet with name and age
		// columns to feed it.
		MainRunner.write(TRANSFORM, "<transform><input><name>people</name></input>"
				+ "<step><name>sorted</name><type>sort</type><input>input.people</input><column>age</column><output>sorted</output></step>"
				+ "<output><source>sorted.1</source></output></transform>");
		// Creates the jar's directory first, because FileOutputStream cannot create a missing
		// parent.
		JAR.getParentFile().mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(JAR));
		// One entry whose content is the five UTF-8 bytes of "entry", the size 5 that
		// jarListFromTheMenu expects in the listing.
		zip.putNextEntry(new ZipEntry("demo/Entry.txt"));
		zip.write("entry".getBytes("UTF-8"));
		// close ends the entry and writes the zip's central directory; without it the jar cannot
		// be listed.
		zip.close();
		// keepSession keeps the cookies, so the sign-in below holds for every test in the class.
		server = new WebappServer().start().keepSession();
		// Signs in once; aLongTabIsBackInANewSession drops the session and signs in again itself.
		ok(server.get(MENU + "doSignin&developerId=admin&password=admin"));
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		// Files go first and directories after: File.delete removes a directory only when it is
		// empty, so each directory delete below succeeds only once its contents are gone, and a
		// directory still holding other files is left.
		NO_TABLE.delete();
		TRANSFORM.delete();
		TRANSFORM.getParentFile().delete();
		// Removes the run files transformUploadAndRun left, then the transform-run directory if
		// nothing else is in it.
		MainRunner.deleteTree(new File(CONFIG + "transform-run/zzUpload"));
		new File(CONFIG + "transform-run").delete();
		MainRunner.deleteTree(new File(CONFIG + "linkCheck"));	// the link check's status files
		JAR.delete();
		JAR.getParentFile().delete();
		// Walks up from the jar: its directory, then that directory's parent, each removed only if
		// empty.
		JAR.getParentFile().getParentFile().delete();
		// Flushes the cache once the entity file is gone, as inUim and the identity-set test do
		// after their own file changes.
		NorbeLio.flushCache();
	}

	@Test
	public void uiModuleSaveAddPageAndPanelSave() throws Exception {
		// Edits the UIM tab of AuditNotesEntryUIM; inUim restores its XML afterwards.
		inUim("norbelio.audit.AuditNotesEntryUIM", (page, file) -> {
			String uim = "/servlet/norbelio.workbench.UimServlet";
			// Every field of the UIM tab as the form posts them; the tabId is read once from the
			// module's page and reused by both posts that send form.
			String form = "tabId=" + tabId(page) + "&currentTab=uim&label=Saved+label&labelAltLang=&shortLabel=Reason&shortLabelAltLang=&imageFile="
					+ "&temporaryUsertype=&temporaryUsername=&temporaryPassword=&moduleType=menuOption&disposalMode=onExit&credentialsMode=login";
			// Saved+label decodes to "Saved label", which must then appear in the module's XML.
			ok(server.post(uim, form + "&saveUim=Save"));
			assertTrue(MainRunner.read(file).contains("<label>Saved label</label>"));

			// Add page on the same form opens a new panel, which the reply names page1.
			page = ok(server.post(uim, form + "&addPage=Add+page"));
			assertTrue(page, page.contains("<input name=\"changedPanelName\" value=\"page1\">"));
			// Saves page1 from the mode tab; norbelio%2Faudit%2Fpage1.jsp decodes to
			// norbelio/audit/page1.jsp, the value checked in the saved XML below.
			page = ok(server.post(uim, "tabId=" + tabId(page) + "&currentTab=mode&currentPanel=page1&currentlyEditingMode=page1&changedPanelName=page1"
					+ "&sectionType=norbelio.repository.DDPanelType_page&jspFile=norbelio%2Faudit%2Fpage1.jsp&heading=Page+one&javascript="
					+ "&addButtonCallback=&deleteButtonCallback=&searchButtonCallback=&saveButtonCallback=&cancelButtonCallback=&numSectionsDefinedBySkin=0&refresh=Save"));
			String saved = MainRunner.read(file);
			assertTrue(saved, saved.contains("<name>page1</name>") && saved.contains("<jspFile>norbelio/audit/page1.jsp</jspFile>")
					&& saved.contains("<heading>Page one</heading>"));
		});
	}

	@Test
	public void aLongTabIsBackInANewSession() throws Exception {
		// Opens ChangePasswordUIM directly rather than through inUim, since nothing here is saved.
		String page = ok(server.get(MENU + "uimList"));
		page = ok(server.get("/servlet/norbelio.workbench.UimListServlet?tabId=" + tabId(page) + "&select=1&className=norbelio.security.ChangePasswordUIM"));
		// A restart: the session is gone and the tab ids start again; the sign-in and tab cookies stay
		server.forgetCookie("JSESSIONID");
		// setLong takes null because nextId is static; the change reaches the webapp's FsaTab
		// because the webapp runs in this JVM.
		Field nextId = FsaTab.class.getDeclaredField("nextId");
		nextId.setAccessible(true);
		nextId.setLong(null, 0);
		// The sign-in cookie alone does not sign in; after the sign-in the tab asked for is back
		WebappServer.assertHas(ok(server.get("/servlet/norbelio.workbench.UimServlet?tabId=" + tabId(page))), "<h2>Sign in</h2>");
		WebappServer.assertHas(ok(server.get(MENU + "doSignin&developerId=admin&password=admin")), "<b>UIM (ChangePasswordUIM)</b></a>]");
	}

	@Test
	public void sectionPanelWithoutAnEntitySaves() throws Exception {
		// Works on a panel named select, which the first request creates through showPanelButton
		// with newPanel=select.
		inUim("norbelio.security.ChangePasswordUIM", (page, file) -> {
			String uim = "/servlet/norbelio.workbench.UimServlet";
			page = ok(server.get(uim + "?tabId=" + tabId(page) + "&showPanelButton=1&newPanel=select"));
			WebappServer.assertHas(page, "<input name=\"changedPanelName\" value=\"select\">", "<input name=\"entityId\" value=\"\"> <input type=\"submit\" name=\"showEntity\"");
			// Renames select to zzRenamed and makes it a custom-JSP section while entityId stays
			// empty, the case this test covers.
			page = ok(server.post(uim, "tabId=" + tabId(page) + "&currentTab=mode&currentPanel=select&currentlyEditingMode=select&changedPanelName=zzRenamed"
					+ "&sectionType=norbelio.repository.DDSectionType_customJsp&jspFile=norbelio%2Fsecurity%2FzzSelect.jsp&entityId=&dataVariable=&recordXpath=&refresh=Save"));
			// The renamed panel stays shown under its new name
			WebappServer.assertHas(page, "<input name=\"changedPanelName\" value=\"zzRenamed\">",
					"<input name=\"jspFile\" value=\"norbelio/security/zzSelect.jsp\"", "<input name=\"entityId\" value=\"\">");
			// Only the JSP path is checked in the saved XML.
			String saved = MainRunner.read(file);
			WebappServer.assertHas(saved, "<jspFile>norbelio/security/zzSelect.jsp</jspFile>");
		});
	}

	@Test
	public void searchPanelIconSavedAndKeptOnASecondSave() throws Exception {
		inUim("norbelio.security.ChangePasswordUIM", (page, file) -> {
			String uim = "/servlet/norbelio.workbench.UimServlet";
			// Mode-tab fields shared by the three posts; the string ends with jspFile= so each
			// post appends its JSP name, and an icon parameter, when sent, comes after it.
			String form = "&currentTab=mode&currentPanel=select&currentlyEditingMode=select&changedPanelName=select"
					+ "&sectionType=norbelio.repository.DDSectionType_searchTableEntity&entityId=&dataVariable=&recordXpath=&refresh=Save&jspFile=";
			page = ok(server.get(uim + "?tabId=" + tabId(page) + "&showPanelButton=1&newPanel=select"));
			page = ok(server.post(uim, "tabId=" + tabId(page) + form + "zzA.jsp"));	// the panel becomes a search panel
			// zz%3C.gif decodes to zz<.gif; the page must show it escaped as zz&lt;.gif in the
			// icon input.
			page = ok(server.post(uim, "tabId=" + tabId(page) + form + "zzB.jsp&icon=zz%3C.gif"));
			WebappServer.assertHas(page, "<input name=\"icon\" value=\"zz&lt;.gif\">");
			// The second Save posts the icon as the page shows it
			ok(server.post(uim, "tabId=" + tabId(page) + form + "zzC.jsp&icon=zz%3C.gif"));
			// The saved XML must hold the last JSP, zzC.jsp, and the icon escaped for XML.
			WebappServer.assertHas(MainRunner.read(file), "<jspFile>zzC.jsp</jspFile>", "<icon>zz&lt;.gif</icon>");
		});
	}

	/** Opens a UI module in the workbench and runs the steps on its page, putting the module's file back afterwards. */
	private static void inUim(String className, UimSteps steps) throws Exception {
		// Each UI module is one XML file under core/config/dataModel named after its class, e.g.
		// uim.norbelio.security.ChangePasswordUIM.xml.
		File file = new File("home/devel/core/config/dataModel/uim." + className + ".xml");
		// The bytes are read before any step runs, so the finally can write them back exactly.
		byte[] original = Files.readAllBytes(file.toPath());
		try {
			String page = ok(server.get(MENU + "uimList"));
			// Selecting the class in the UIM list opens its page; the steps get that page and the
			// file they can read to check a save.
			steps.run(ok(server.get("/servlet/norbelio.workbench.UimListServlet?tabId=" + tabId(page) + "&select=1&className=" + className)), file);
		} finally {
			// The restore and the flush run even when a step's assertion fails, so a later test
			// sees the module as it was.
			Files.write(file.toPath(), original);
			NorbeLio.flushCache();
		}
	}

	/**
	 * Like a BiConsumer, but able to throw the checked exceptions the web calls in each lambda can
	 * raise.
	 */
	private interface UimSteps { void run(String page, File file) throws Exception; }

	@Test
	public void identitySetListsIdentityColumnsAndShowsAnError() throws Exception {
		String page = ok(server.get(MENU + "identityset"));
		assertTrue(page, page.contains("<tr><td>co_company</td><td>company_no</td><td>4</td>"));

		// An attribute whose type cannot be found stops the list with an error the page shows
		File bad = new File(CONFIG + "entities/entity.phinza.D.aaBadType.xml");
		MainRunner.write(bad, "<entity><tableName>aa_bad_type</tableName><attribute><name>aaNo</name><typeScopeType>P</typeScopeType>"
				+ "<typeAttribute>none</typeAttribute></attribute></entity>");
		try {
			// Flushes so the identity set reads the new entity file; the finally flushes again
			// after deleting it.
			NorbeLio.flushCache();
			page = ok(server.get(MENU + "identityset"));
			assertTrue(page, page.contains("<div class=\"error\">Error : Cannot find entity "));
		} finally {
			bad.delete();
			NorbeLio.flushCache();
		}
	}

	@Test
	public void linkCheckOfAllTables() throws Exception {
		// The page's hidden entityName is empty, and the post below sends it empty as well.
		String page = ok(server.get(MENU + "linkCheck"));
		String tab = tabId(page);
		assertTrue(page, page.contains("<input type=\"hidden\" name=\"entityName\" value=\"\">"));
		// The form as the "Check all tables" button posts it
		page = ok(server.post("/servlet/norbelio.workbench.LinkCheckServlet", "tabId=" + tab + "&entityName=&startCheck=Check+all+tables"));
		// Polls up to 100 times, 200 ms apart (about 20 seconds), until the page says no check is
		// running and shows a wfWorkflow row whose next cell starts with 20; the assertion after
		// the loop fails if that never comes.
		for (int i = 0; i < 100 && !(page.contains("No check running.") && page.contains("<tr><td>wfWorkflow</td><td nowrap>20")); i++) {
			Thread.sleep(200);
			page = ok(server.post("/servlet/norbelio.workbench.LinkCheckServlet", "tabId=" + tab + "&entityName=&refreshButton=Refresh"));
		}
		// coAttributes must have such a row too.
		assertTrue(page, page.contains("<tr><td>coAttributes</td><td nowrap>20") && page.contains("<tr><td>wfWorkflow</td><td nowrap>20"));
	}

	@Test
	public void updateSchemaReportsAMissingTableAndGoesOn() throws Exception {
		String page = ok(server.get(MENU + "updateSchema"));
		// The reply must name aaNoTable's missing table and still reach the end marker, so one
		// failing entity does not stop the others.
		page = ok(server.get("/servlet/norbelio.workbench.UpdateSchemaServlet?tabId=" + tabId(page) + "&showChanges=1&entityId=-"));
		assertTrue(page, page.contains("Error: aaNoTable: ") && page.contains("Table 'phinza.aa_no_table' doesn't exist")
				&& page.contains("-- End of changes --"));
	}

	@Test
	public void transformUploadAndRun() throws Exception {
		String page = ok(server.get(MENU + "transformList"));
		// batchName zzUpload selects the transform that start wrote.
		page = ok(server.get("/servlet/norbelio.workbench.TransformListServlet?tabId=" + tabId(page) + "&select=1&batchName=zzUpload"));
		// New run opens version 1, waiting for its input file.
		page = ok(server.get("/servlet/norbelio.workbench.TransformVersionsServlet?tabId=" + tabId(page) + "&new=New+run"));
		String run = "/servlet/norbelio.workbench.TransformRunServlet?tabId=" + tabId(page);
		assertTrue(page, page.contains("<span id=\"status\">Waiting for Files</span>") && page.contains("&upload=batchInput&fileNo=1\">"));
		page = ok(server.get(run + "&upload=batchInput&fileNo=1"));
		assertTrue(page, page.contains("<input type=\"hidden\" name=\"version\" value=\"1\">"));

		// The workbook is built in memory with jxl, and its bytes go straight into the upload.
		ByteArrayOutputStream sheet = new ByteArrayOutputStream();
		WritableWorkbook book = Workbook.createWorkbook(sheet);
		WritableSheet s = book.createSheet("people", 0);
		// Rows as written: a title row, people, then a header row, name and age, then two data
		// rows; every cell is a text Label, so 41 and 25 are strings.
		String[][] cells = { {"people"}, {"name", "age"}, {"Carol", "41"}, {"Bob", "25"} };
		for (int r = 0; r < cells.length; r++) {
			for (int c = 0; c < cells[r].length; c++) {
				// jxl's Label takes the column first, then the row.
				s.addCell(new Label(c, r, cells[r][c]));
			}
		}
		// write then close finish the workbook in the stream; its bytes before these calls would
		// not make a valid file.
		book.write();
		book.close();
		// Uploads as input file 1 of version 1; the run stores it as 1-input1.xls.
		page = ok(upload("/servlet/norbelio.workbench.TransformRunServlet", "zzUpload", "1", "people.xls", sheet.toByteArray()));
		assertTrue(page, page.contains("<span id=\"status\">Ready to Run</span>"));
		assertTrue(new File(CONFIG + "transform-run/zzUpload/1-input1.xls").isFile());

		// The reply to run=1 must already say Complete, with the output written as 1-output1.xls.
		page = ok(server.get(run + "&run=1"));
		assertTrue(page, page.contains("<span id=\"status\">Complete</span>"));
		assertTrue(new File(CONFIG + "transform-run/zzUpload/1-output1.xls").isFile());
		String download = "&download=batchOutput&batchName=zzUpload&version=1&stepNo=0&fileNo=1&filename=zzUpload-1-output1.xls";
		WebappServer.assertHas(page, "&download=batchInput&batchName=zzUpload&version=1&stepNo=0&fileNo=1&filename=zzUpload-1-input1.xls\">", download + "\">");
		// The download link returns the file itself, so the body holds no HTML page.
		page = ok(server.get(run + download));
		assertTrue(page, !page.contains("<html>"));
	}

	/** The upload form as a browser posts it (multipart, with the session cookie). */
	private static String upload(String path, String batchName, String version, String filename, byte[] data) throws Exception {
		// The boundary must not occur in the data; each part starts with two dashes and the
		// boundary, and the body ends with the boundary between two pairs of dashes.
		String boundary = "----zzBoundary";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Three parts, batchName, version and the file; the file part's headers end with a blank
		// line, so the raw bytes follow directly.
		String fields = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"batchName\"\r\n\r\n" + batchName + "\r\n"
				+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"version\"\r\n\r\n" + version + "\r\n"
				+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + filename + "\"\r\n"
				+ "Content-Type: application/vnd.ms-excel\r\n\r\n";
		out.write(fields.getBytes("UTF-8"));
		out.write(data);
		// The CRLF before the closing boundary ends the file data and is not part of it.
		out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		// The content type names the boundary without its leading dashes.
		return server.post(path, "multipart/form-data; boundary=" + boundary, out.toByteArray());
	}

	@Test
	public void jarListFromTheMenu() throws Exception {
		String page = ok(server.get(MENU + "jarList"));
		// Both the menu link for Jars and the jar that start wrote must show.
		assertTrue(page, page.contains("op=jarList\">Jars</a>") && page.contains("&select=1&jar=zzDemo.jar\">zzDemo.jar</a>"));
		page = ok(server.get("/servlet/norbelio.workbench.JarListServlet?tabId=" + tabId(page) + "&select=1&jar=zzDemo.jar"));
		// demo/Entry.txt with size 5, the bytes of "entry".
		assertTrue(page, page.contains("<tr><td>demo/Entry.txt</td><td>5</td></tr>"));
	}

	@Test
	public void preloadCallsEachJspOfThisWebapp() throws Exception {
		// A JSP that tells the test it was called
		File probe = new File("src/main/webapp/zzPreloadProbe.jsp");
		// The JSP stores its request URI in a system property, which this test can read because
		// the webapp shares this JVM.
		MainRunner.write(probe, "<% System.setProperty(\"zzPreloadProbe\", request.getRequestURI()); %>probe");
		try {
			String page = ok(server.get("/servlet/norbelio.workbench.PreloadJspServlet?timeout=120"));
			assertTrue(page, page.contains("zzPreloadProbe.jsp...loaded<br>") && page.contains("There were 0 errors."));
			// /ttsvr is the webapp's context path, as the links checked in WorkbenchTest also
			// show.
			assertTrue(System.getProperty("zzPreloadProbe"), "/ttsvr/zzPreloadProbe.jsp".equals(System.getProperty("zzPreloadProbe")));
		} finally {
			probe.delete();
			// Clears the property so a later run cannot pass on a stale value.
			System.clearProperty("zzPreloadProbe");
		}
	}
}
