/*
 * Starts a local HTTP server that returns a fixed RSS document with two items, stores its URL as
 * feed 1 in sys_rss_feeds of a freshly reset database, and starts the webapp logged in as
 * administrator. The test runs RssFeedUIM for that feed and checks the page for the feed title,
 * the item links and descriptions, and the absence of an error element. Setup and teardown run
 * once per class, so both servers are shared by the test and stopped together.
 */
package norbelio.rss;

import static org.junit.Assert.assertTrue;

import com.evnoria.xpc.XpcTestSupport;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import norbelio.testutil.WebappServer;

/**
 * RssFeedUIM through the running webapp: a feed of phinza.D.sysRssFeeds, served by a local HTTP
 * server, is shown with its items.
 */
public class RssFeedWebTest {

	private static WebappServer server;
	private static HttpServer feedServer;

	@BeforeClass
	public static void start() throws Exception {
		XpcTestSupport.resetDatabase();
		// Port 0 takes a free port; the port chosen is read back when the feed row is inserted.
		feedServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		feedServer.createContext("/rss.xml", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws java.io.IOException {
				// The description carries &amp;, which the page is expected to show still escaped;
				// the second item has no pubDate.
				byte[] body = ("<rss version=\"2.0\"><channel><title>News</title>"
						+ "<item><title>Release 2.0</title><link>http://example.com/r2</link><description>New &amp; improved</description>"
						+ "<pubDate>Mon, 07 Dec 2026 10:00:00 GMT</pubDate></item>"
						+ "<item><title>Maintenance</title><link>http://example.com/m</link><description>Sunday</description></item>"
						+ "</channel></rss>").getBytes("UTF-8");
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
				ex.close();
			}
		});
		feedServer.start();
		// The values fill rss_feed_link, feed_title and feed_url in that order: link 1 is the
		// number the test passes in, and the title is the heading the page must show.
		XpcTestSupport.update("insert into sys_rss_feeds (rss_feed_link, feed_title, feed_url) values (?, ?, ?)", 1, "Company news",
				"http://127.0.0.1:" + feedServer.getAddress().getPort() + "/rss.xml");
		server = new WebappServer().start().login("administrator", "administrator");
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		// stop(0) shuts the feed server down without waiting for open exchanges.
		feedServer.stop(0);
	}

	@Test
	public void showsTheItemsOfAFeed() throws Exception {
		// The input passes rssFeedLink 1, the link inserted at start-up.
		String page = server.testUim(RssFeedUIM.class.getName(), "test", "<in><rssFeedLink>1</rssFeedLink></in>");
		assertTrue(page, page.contains("<h2>Company news</h2>"));
		assertTrue(page, page.contains("<a href=\"http://example.com/r2\">Release 2.0</a>") && page.contains("New &amp; improved"));
		assertTrue(page, page.contains(">Maintenance</a>") && !page.contains("id=\"error\""));
	}
}
