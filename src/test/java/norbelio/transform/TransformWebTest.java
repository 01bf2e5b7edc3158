package norbelio.transform;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static norbelio.testutil.WebappServer.assertHas;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.evnoria.xpc.XpcTestSupport;

import norbelio.testutil.MainRunner;
import norbelio.testutil.WebappServer;

/**
 * TransformUIM through the running webapp; its asset field (a linkEntity field drawn by
 * JspHelper) feeds the search popup (PopupServlet, SearchPopupUIM) and the paged options of
 * JspSelectPageOptionsServlet.
 */
public class TransformWebTest {

	static WebappServer server;

	@BeforeClass
	public static void start() throws Exception {
		// A fresh database fixes the serialized items the search and options expect (SN-100,
		// SN-200).
		XpcTestSupport.resetDatabase();
		// Every test goes through this one signed-in server.
		server = new WebappServer().start().login("adm", "PASSWORD_PLACEHOLDER");
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	static String enterTransform() throws Exception {
		String in = "<in><name>assetLoad</name><instructions>Load the asset sheet</instructions><heading>Asset load</heading>"
				+ "<icon>icons/transform</icon><label>Assets</label></in>";
		return server.testUim(TransformUIM.class.getName(), "in", in);
	}

	/** The transform screen, with its asset field and the field's search popup. */
	@Test
	public void transformScreenAndAssetSearch() throws Exception {
		assertHas(enterTransform(), "200 ", "<h2>Asset load</h2>", "Load the asset sheet",
				"name='section1_skSerializedItemLink'", "jspPopupSearch('section1_skSerializedItemLink')", "clearSearch('section1_skSerializedItemLink')");
		// A later request names the batch, or downloads a file of one of its runs
		String uim = "/servlet/" + TransformUIM.class.getName() + "?section=section0&batchName=assetLoad";
		// The URL ends in batchName=assetLoad, so appending "2" names the batch assetLoad2.
		assertHas(server.get(uim + "2"), "<span id=\"transformName\">assetLoad2</span>");
		// "3-input0.xls" is the input file 0 of version 3, the file the request below asks for
		// with version=3 and fileNo=0.
		java.io.File input = new java.io.File(TransformBatch.batchDir("assetLoad"), "3-input0.xls");
		try {
			java.nio.file.Files.write(input.toPath(), "sheet".getBytes("UTF-8"));
			// The body after the status is the file's bytes, "sheet".
			assertHas(server.get(uim + "&version=3&download=batchInput&fileNo=0&filename=in.xls"), "200 sheet");
		} finally {
			input.delete();
			// Removes the batch directory only if the input file was all it held.
			input.getParentFile().delete();
		}

		String popup = server.get("/servlet/norbelio.search.PopupServlet?fieldName=section1_skSerializedItemLink&module="
				+ TransformUIM.class.getName());
		assertHas(popup, "200 ", "<h2>Search</h2>", "name=\"serialNo\"", "function selectItem(");
		String found = server.post("/servlet/norbelio.search.SearchPopupUIM?section=section1", "op=search&serialNo=200");
		// Searching for "200" finds SN-200 but not SN-100.
		assertHas(found, "200 ", "SN-200", "name=\"hiddenKey_key\"", "selectItem(0)");
		assertFalse(found.contains("SN-100"));
	}

	/** The paged options of the asset field: the first page, and past the end. */
	@Test
	public void selectPageOptions() throws Exception {
		// The options come from the entered screen's section 1, so the screen is entered first.
		enterTransform();
		String options = "/servlet/norbelio.misc.JspSelectPageOptionsServlet?sectionNo=1&fieldName=skSerializedItemLink";
		// One record per page: the first page has the placeholder and SN-100 only.
		assertHas(server.get(options + "&maxRecords=1&firstRecord=0"), "200 ", "__DEF_PAGEINFO_", "/=(Please select one)/&1/=SN-100");
		// A first record past the last gives "(not applicable)" rather than an empty list.
		assertHas(server.get(options + "&maxRecords=1&firstRecord=5"), "/=(not applicable)");
	}

	/** The shipped menu option "transform-phoneList": a run of its batch, whose output the page links to and serves. */
	@Test
	public void menuOptionLinksARunsOutput() throws Exception {
		// The batch is run in this JVM before the page is asked for, so the page lists run 1 as
		// Complete.
		new TransformBatchRun("phoneList", "1").run();
		File dir = new File(TransformBatch.batchDir("phoneList"));
		try {
			server.get("/servlet/norbelio.basic.MenuStartServlet");
			String page = server.get("/servlet/norbelio.basic.MainMenuUIM?menuOption=transform-phoneList");
			assertHas(page, "200 ", "<h2>Phone list</h2>", "<td>1</td><td>Complete</td>", "function jspPopupSearch(");
			// The capture drops the /ttsvr context, which server.get adds itself; the link's '&'
			// are still HTML-escaped.
			Matcher link = Pattern.compile("href=\"/ttsvr(/servlet/[^\"]*download=batchOutput&amp;fileNo=1&amp;[^\"]*)\"").matcher(page);
			assertTrue(page, link.find());
			String sheet = server.get(link.group(1).replace("&amp;", "&"));
			// The sorted rows in the spreadsheet (its texts are UTF-16)
			assertHas(sheet, "200 ");
			// UTF-16 puts a zero byte beside each ASCII character, so everything but letters and
			// digits is stripped before matching.
			assertHas(sheet.replaceAll("[^A-Za-z0-9]", ""), "Ana305Kim214Lee118");
		} finally {
			// Removing the runs lets the next run of this test again be run 1.
			MainRunner.deleteTree(dir);
		}
	}

	/** The search popup's Cancel is a plain submit (only Search runs the search in place): SearchPopupUIM clears its values and jumps back. */
	@Test
	public void searchPopupCancel() throws Exception {
		enterTransform();
		String popup = server.get("/servlet/norbelio.search.PopupServlet?fieldName=section1_skSerializedItemLink");
		assertHas(popup, "<form method=\"post\" action=\"/ttsvr/servlet/norbelio.search.SearchPopupUIM?section=section1\">",
				"onclick=\"return searchButtonPressed(this.form)\">Search</button>", "<button type=\"submit\" name=\"cancel\" value=\"Button\">Cancel</button>");
		String search = "/servlet/norbelio.search.SearchPopupUIM?section=section1";
		// The search finds SN-100 first, so the popup's values are in place before Cancel.
		assertHas(server.post(search, "op=search&serialNo=SN"), "SN-100");
		// Cancel as the browser posts it: back where the popup was entered from (PopupServlet's return URL, the login page)
		assertHas(server.post(search, "serialNo=&cancel=Button"), "200 ", "<h2>Login</h2>");
		// The popup's values are gone: a search has no definition to search with
		assertHas(server.post(search, "op=search&serialNo=SN"), "has no XML named 'sourceInput'");
	}
}
