package norbelio.crawlAndImport;

import static norbelio.testutil.MainRunner.read;
import static norbelio.testutil.MainRunner.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import norbelio.testutil.MainRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpServer;

/**
 * The crawl-and-import tools, run through their mains. The crawlers fetch a small site served
 * here on 127.0.0.1 (passed with -Dcrawl.domain) and write under the tools' fixed /norbelio paths,
 * which the test creates and removes again.
 */
public class CrawlAndImportTest {

	/**
	 * An absolute path, so the tools' output lands outside the temporary folder and must be
	 * cleaned up by hand.
	 */
	private static final String CONFIG = "/norbelio/norbelio_mactel_core_m1.0/devel/aia/config";
	private static final File LIB = new File(CONFIG + "/libraries");
	private static final File NAV = new File(CONFIG + "/navpoints");
	/**
	 * A widget whose single rich text child holds the %%CODEGEN%% marker; tests write it as the
	 * codegen template before running a processor.
	 */
	private static final String TEMPLATE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<widget>\n  <children>\n"
			+ "                    <widget>\n"
			+ "                      <widgetClass>norbelio.wbd.RichTextWidget</widgetClass>\n"
			+ "                      <idWithinRootWidget>10</idWithinRootWidget>\n"
			+ "                      <linkedWidget>toolbox.richText</linkedWidget>\n"
			+ "                      <text>%%CODEGEN%%</text>\n"
			+ "                    </widget>\n  </children>\n</widget>\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Taken from MainRunner.firstMissing(NAV) before setUp creates any folders, and deleted in
	 * tearDown after the registered outputs.
	 */
	private File createdTop;
	private List<File> outputs = new ArrayList<File>();
	private HttpServer site;
	private Map<String, String> pages = new HashMap<String, String>();
	/**
	 * Synchronized because the server's handler thread adds paths while the test thread reads the
	 * list after the run.
	 */
	private List<String> requested = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void setUp() throws Exception {
		createdTop = MainRunner.firstMissing(NAV);
		NAV.mkdirs();
		LIB.mkdirs();
		// Port 0 makes the system pick a free port; crawl and the assertions read it back through
		// site.getAddress().
		site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			requested.add(path);
			String html = pages.get(path);
			// A path missing from pages gets a 404 with a short body, but it is still recorded in
			// requested first.
			byte[] body = (html == null ? "not found" : html).getBytes("UTF-8");
			ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			// The length passed must be the byte count of the UTF-8 body, not the string's
			// character count.
			ex.sendResponseHeaders(html == null ? 404 : 200, body.length);
			OutputStream os = ex.getResponseBody();
			os.write(body);
			os.close();
		});
		site.start();
	}

	@After
	public void tearDown() {
		// stop(0) closes the server at once, without waiting for open exchanges.
		site.stop(0);
		for (File f : outputs) {
			MainRunner.deleteTree(f);
		}
		MainRunner.deleteTree(createdTop);
	}

	/** Outputs of an earlier run would change what the tools do, so they are removed first. */
	private void output(File f) {
		MainRunner.deleteTree(f);
		// Registered here so that tearDown deletes the output again after the test.
		outputs.add(f);
	}

	private MainRunner crawl(String mainClass) throws Exception {
		String domain = "127.0.0.1:" + site.getAddress().getPort();
		return MainRunner.run(tmp.getRoot(), null, new String[] {"-Dcrawl.domain=" + domain}, mainClass);
	}

	private static Document xml(File f) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
	}

	private static String xpath(Document doc, String expr) throws Exception {
		return XPathFactory.newInstance().newXPath().evaluate(expr, doc);
	}

	/** All rich text of a generated widget, one piece per line. */
	private static String widgetText(File conf) throws Exception {
		// Only the text elements are read, in document order, so the widget nesting and the other
		// fields do not affect the result.
		NodeList texts = xml(conf).getElementsByTagName("text");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < texts.getLength(); i++) {
			sb.append(texts.item(i).getTextContent()).append('\n');
		}
		return sb.toString();
	}

	@Test
	public void aiahkCrawlWritesWidgetsAndNavpoints() throws Exception {
		output(new File(LIB, "aia-pages"));
		output(new File(LIB, "aiahk-eng-pages"));
		output(new File(LIB, "aiahk-eng-product"));
		output(new File(LIB, "aiahk-eng-daily"));
		File navpoints = new File(NAV, "navpoints.aiahk_new.xml");
		output(navpoints);
		// Both codegen templates live under aia-pages, which is itself registered as an output, so
		// they are written fresh for every run.
		write(new File(LIB, "aia-pages/codegen_eng_misc/conf.xml"), TEMPLATE);
		write(new File(LIB, "aia-pages/codegen_eng_yourNeeds/conf.xml"), TEMPLATE);
		// index.html links only to default.html, and its anchor text "English" becomes default's
		// navpoint label.
		pages.put("/index.html", "<html><body><a href=\"default.html\">English</a></body></html>");
		pages.put("/default.html", "<html><head><title>Acme Home</title></head><body>\n"
				+ "<p>Welcome to <b>Acme</b> insurance.</p>\n"
				+ "<p>Plans for you <!-- c -->and your family.</p>\n"
				+ "<a href=\"product/4_1sav.html\">Savings plans</a>\n"
				+ "<script>var x = \"hidden script\";</script>\n"
				+ "<select name=\"menu1\" onChange=\"MM_jumpMenu('parent',this,0)\"><option>Quick menu</option></select>\n"
				+ "<img src=\"img/logo.gif\" width=\"10\">\n<p><img src=\"product/img/bu_point.gif\">Point one</p>\n</body></html>");
		pages.put("/product/4_1sav.html", "<html><body><h1>Savings</h1><a href=\"print2.html\">Printable</a></body></html>");
		pages.put("/daily/6_1xrate.jsp", "<html><body>Rates</body></html>");

		MainRunner r = crawl("norbelio.crawlAndImport.Aiahk_PageProcessor");

		// Exceptions that the tool prints instead of throwing still fail the test through this
		// check of its error output.
		assertFalse(r.err, r.err.contains("Exception"));
		String base = "http://127.0.0.1:" + site.getAddress().getPort() + "/";
		assertTrue(r.out, r.out.contains("  - installed widget: aiahk-eng-pages.default\n"));
		assertTrue(r.out, r.out.contains("  - installed widget: aiahk-eng-product.4_1sav\n"));
		// The .jsp page gets no widget, so its library folder never appears; it shows up only as
		// an external navpoint.
		assertTrue(r.out, r.out.contains(" - skipping widget creation (JSP)"));
		assertFalse(new File(LIB, "aiahk-eng-daily").exists());
		// Links ending "2.html" are ignored by this site's processor, so never fetched.
		assertFalse(requested.toString(), requested.contains("/product/print2.html"));

		String text = widgetText(new File(LIB, "aiahk-eng-pages/default/conf.xml"));
		// product/4_1sav.html is on the processor's ignored links: the page is crawled, the link dropped.
		assertTrue(text, text.contains("Welcome to <b>Acme</b> insurance.Plans for you and your family.\n") && !text.contains("Savings plans"));
		// A link back to the original page is added, using the absolute base URL and opening in a
		// new window.
		assertTrue(text, text.contains("<a href=\"" + base + "default.html\" target=\"_blank\""));
		// Script content and the jump menu's option text are both dropped from the widget text.
		assertFalse(text, text.contains("hidden script"));
		assertFalse(text, text.contains("Quick menu"));
		// A relative image source is made absolute against the crawled site's base URL.
		assertTrue(read(new File(LIB, "aiahk-eng-pages/default/conf.xml")).contains("<imageFile>" + base + "img/logo.gif</imageFile>"));
		// The processor's rule keys follow crawl.domain: its bullet image is swapped for the local one.
		assertTrue(read(new File(LIB, "aiahk-eng-pages/default/conf.xml")).contains("<imageFile>/ttsvr/aia/images/bu_point.gif</imageFile>"));
		// The product page's heading and link text run together, and nothing of the print2 link
		// remains.
		text = widgetText(new File(LIB, "aiahk-eng-product/4_1sav/conf.xml"));
		assertTrue(text, text.contains("SavingsPrintable") && !text.contains("print2"));

		Document nav = xml(navpoints);
		// Navpoint ids are page paths without .html, with '/' written as '-', so
		// product/4_1sav.html becomes product-4_1sav.
		assertEquals("index", xpath(nav, "/navpoint/id"));
		assertEquals("English", xpath(nav, "/navpoint/navpoint[id='default']/label"));
		assertEquals("aiahk-eng-pages.default", xpath(nav, "/navpoint/navpoint[id='default']/pageWidget"));
		// The page moved under default.html, the shallowest page linking to it.
		assertEquals("Savings", xpath(nav, "/navpoint/navpoint[id='default']/navpoint[id='product-4_1sav']/label"));
		// No page is served for this navpoint, yet it is expected with this fixed label.
		assertEquals("\u8207\u6211\u5011\u806f\u7d61", xpath(nav, "//navpoint[id='contact_c-index']/label"));
		// The JSP page stays a navpoint of type external that points at its absolute URL.
		assertEquals("external", xpath(nav, "//navpoint[id='daily-6_1xrate']/type"));
		assertEquals(base + "daily/6_1xrate.jsp", xpath(nav, "//navpoint[id='daily-6_1xrate']/url"));
	}

	@Test
	public void aiahkPageEndingInABulletListKeepsItsIntro() throws Exception {
		output(new File(LIB, "aia-pages"));
		output(new File(LIB, "aiahk-eng-pages"));
		output(new File(NAV, "navpoints.aiahk_new.xml"));
		write(new File(LIB, "aia-pages/codegen_eng_misc/conf.xml"), TEMPLATE);
		pages.put("/index.html", "<html><body><a href=\"default.html\">English</a></body></html>");
		// Each table row starts a section; a row that starts with a bullet image is a list item.
		pages.put("/default.html", "<html><body><p>Intro before the list.</p><table>"
				+ "<tr><td><img src=\"product/img/bu_point.gif\"></td><td>Point one</td></tr>"
				+ "<tr><td><img src=\"product/img/bu_point.gif\"></td><td>Point two</td></tr></table></body></html>");

		MainRunner r = crawl("norbelio.crawlAndImport.Aiahk_PageProcessor");

		assertFalse(r.err, r.err.contains("Exception"));
		String text = widgetText(new File(LIB, "aiahk-eng-pages/default/conf.xml"));
		// All three pieces of text survive even though the page ends with the bullet list.
		assertTrue(text, text.contains("Intro before the list.") && text.contains("Point one") && text.contains("Point two"));
		// The closing link goes into the root grid, beside the intro, not into the bullets' grid.
		Document conf = xml(new File(LIB, "aiahk-eng-pages/default/conf.xml"));
		// Counting widget ancestors compares nesting depth: equal counts place the closing link at
		// the intro's level and not inside the list's grid.
		assertEquals(xpath(conf, "count(//text[.='Intro before the list.']/ancestor::widget)"),
				xpath(conf, "count(//text[contains(., 'Link to original page')]/ancestor::widget)"));
	}

	@Test
	public void businessRoadmapCrawlStopsAtTenPages() throws Exception {
		File brm = new File(LIB, "brm");
		output(brm);
		File navpoints = new File(NAV, "navpoints.brm_new.xml");
		output(navpoints);
		write(new File(brm, "codegen_template/conf.xml"), TEMPLATE);
		StringBuilder index = new StringBuilder("<html><body><p>Road map</p><a href=\"services.html\">Our services</a>");
		// Page names avoid a final "2", as "...2.html" pages get no widget (printable versions).
		for (char c = 'a'; c <= 'l'; c++) {
			index.append("<a href=\"p" + c + ".html\">Page " + c + "</a>");
			pages.put("/p" + c + ".html", "<html><body>Text of page " + c + "</body></html>");
		}
		pages.put("/index.html", index + "</body></html>");
		pages.put("/services.html", "<html><body><table><tr><td>Consulting</td></tr><tr><td>Audit</td></tr></table></body></html>");

		MainRunner r = crawl("norbelio.crawlAndImport.BusinessRoadmap_PageProcessor");

		assertFalse(r.err, r.err.contains("Exception"));
		// Splitting on a marker gives one more piece than it has matches, hence the -1; exactly
		// ten widgets and ten loaded-page lines are expected.
		assertEquals(r.out, 10, r.out.split("  - installed widget: ").length - 1);
		assertEquals(r.out, 10, r.out.split("\n->   ").length - 1);
		assertTrue(r.out, r.out.contains("->   index.html - loaded\n"));
		String text = widgetText(new File(brm, "services/conf.xml"));
		assertTrue(text, text.contains("Consulting\n") && text.contains("Audit\n"));
		// services.html is an ignored link: its anchor is dropped from the page's text.
		text = widgetText(new File(brm, "index/conf.xml"));
		// The index text starts with its paragraph and then the absolute link back, and the
		// services anchor is gone.
		assertTrue(text, text.startsWith("Road map<a href=\"http://") && !text.contains("Our services"));

		Document nav = xml(navpoints);
		assertEquals("Home", xpath(nav, "/navpoint/label"));
		assertEquals("brm.index", xpath(nav, "/navpoint/pageWidget"));
		assertEquals("Training", xpath(nav, "/navpoint/navpoint[id='training']/label"));
		assertEquals("Page g", xpath(nav, "/navpoint/navpoint[id='pg']/label"));
		// Seventeen navpoints sit directly under the root, among them training, for which no page
		// is served.
		assertEquals("17", xpath(nav, "count(/navpoint/navpoint)"));
	}

	@Test
	public void createNavpointsFromWidgetsListsTheLibrary() throws Exception {
		File lib = new File(LIB, "aia-product-pages");
		output(lib);
		File navpoints = new File(NAV, "navpoints.aiaHkProducts.xml");
		output(navpoints);
		// Five widget folders with a bare conf.xml; orphan1 is the one expected under the other
		// group.
		for (String w : new String[] {"4_1sav", "p_tsp", "p_qs", "p_sghr", "orphan1"}) {
			write(new File(lib, w + "/conf.xml"), "<widget/>");
		}
		// A folder without conf.xml must not get a navpoint.
		new File(lib, "noConf").mkdirs();

		// No system properties are passed here; this tool reads only the library folders.
		MainRunner r = MainRunner.run(tmp.getRoot(), null, null, "norbelio.crawlAndImport.CreateNavpointsFromWidgets");

		assertEquals(r.err, 0, r.exitCode);
		assertEquals("all finished ok\n", r.out);
		Document nav = xml(navpoints);
		XPath xp = XPathFactory.newInstance().newXPath();
		assertEquals("aiaHkProducts", xpath(nav, "/navpoint/id"));
		// Thirteen group navpoints are expected, although the library holds only five widgets.
		assertEquals(13, ((NodeList) xp.evaluate("/navpoint/navpoint[type='group']", nav, XPathConstants.NODESET)).getLength());
		assertEquals("aia-product-pages.4_1sav", xpath(nav, "/navpoint/navpoint[id='savings']/pageWidget"));
		assertEquals("Target Saver Plus,Quick Saver Whole Life", xpath(nav, "/navpoint/navpoint[id='savings']/navpoint[1]/label")
				+ "," + xpath(nav, "/navpoint/navpoint[id='savings']/navpoint[2]/label"));
		// The newId values of the two savings children are checked in document order.
		assertEquals("2,3", xpath(nav, "/navpoint/navpoint[id='savings']/navpoint[1]/newId")
				+ "," + xpath(nav, "/navpoint/navpoint[id='savings']/navpoint[2]/newId"));
		assertEquals("Super Good Health Hospital & Surgical Rider", xpath(nav, "//navpoint[id='medical']/navpoint[id='p_sghr']/label"));
		assertEquals("2", xpath(nav, "count(//navpoint[id='senior']/navpoint)"));
		// A widget that no group takes is listed under other and labelled with its library and
		// folder name.
		assertEquals("aia-product-pages/orphan1", xpath(nav, "//navpoint[id='other']/navpoint/label"));
		assertEquals("0", xpath(nav, "count(//navpoint[id='noConf'])"));

		// An existing navpoints file is never overwritten.
		r = MainRunner.run(tmp.getRoot(), null, null, "norbelio.crawlAndImport.CreateNavpointsFromWidgets");
		// The second run's error names the full path of the file it found.
		assertTrue(r.err, r.err.startsWith("Error: navpoint file already exists: " + navpoints.getPath()));
	}

	@Test
	public void unquotedLinkAndTrailingTextAreKept() {
		// The unquoted href value is read up to '>', and the text after the closing tag becomes
		// the root's second child.
		RootNode root = Parser.parse("<a href=product/4_1sav.html>Savings</a> and more");
		ElementNode a = (ElementNode) root.getChild(0);
		assertEquals("product/4_1sav.html", a.getAttribute("href"));
		assertEquals("Savings", ((DefaultStringNode) a.getChild(0)).getValue());
		assertEquals(" and more", ((DefaultStringNode) root.getChild(1)).getValue());
	}

	@Test
	public void compressStringsMergesNeighbouringStrings() {
		RootNode root = Parser.parse("<p>one <!-- x -->two<b>bold</b>three <!-- y -->four</p>");
		// filterHierarchy changes the parsed tree in place, merging the strings on each side of a
		// comment.
		new StdFilter_compressStrings().filterHierarchy(null, null, root);

		ElementNode p = (ElementNode) root.getChild(0);
		List<String> kept = new ArrayList<String>();
		for (Node child : p.getChildren()) {
			// Nodes flagged as ignored stay in the child list, so they are skipped here; this
			// leaves one string on each side of the b element.
			if (!child.getIgnoreNode()) {
				kept.add(child instanceof DefaultStringNode ? ((DefaultStringNode) child).getValue() : "<" + ((ElementNode) child).getTag() + ">");
			}
		}
		assertEquals("[one two, <b>, three four]", kept.toString());
		// The string inside the b element is left as it was by the merge.
		assertEquals("bold", ((DefaultStringNode) ((ElementNode) p.getChild(2)).getChild(0)).getValue());
	}
}
