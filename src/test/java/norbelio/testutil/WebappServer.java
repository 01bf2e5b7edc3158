package norbelio.testutil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.FragmentConfiguration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.MetaInfConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;

/**
 * The webapp as mvn jetty:run serves it (src/main/webapp at /ttsvr, web.xml with its JNDI
 * env-entry, JSPs), on a free port of 127.0.0.1, for tests that go through the running webapp.
 */
public class WebappServer {

	private final Server server = new Server();
	private int port;

	public WebappServer start() throws Exception {
		ServerConnector connector = new ServerConnector(server);
		// No port is set, so the connector takes a free one. The real port is read only after
		// start.
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/ttsvr");
		// Classes from the test class path win over WEB-INF/lib. The webapp and the tests then
		// share the same classes and their static state.
		webapp.setParentLoaderPriority(true);
		// Only JSTL and taglibs jars on the container class path are scanned for tag libraries.
		webapp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/[^/]*jstl.*\\.jar$|.*/[^/]*taglibs.*\\.jar$");
		// EnvConfiguration and PlusConfiguration bind web.xml's env-entry in JNDI. Without them
		// the lookup fails at startup.
		webapp.setConfigurations(new Configuration[] { new WebInfConfiguration(), new WebXmlConfiguration(),
				new MetaInfConfiguration(), new FragmentConfiguration(), new EnvConfiguration(), new PlusConfiguration(),
				new AnnotationConfiguration(), new JettyWebXmlConfiguration() });
		server.setHandler(webapp);
		server.start();
		port = connector.getLocalPort();
		return this;
	}

	public void stop() throws Exception {
		server.stop();
	}

	/** Each of texts is in the page. */
	public static void assertHas(String page, String... texts) {
		for (String text : texts) {
			org.junit.Assert.assertTrue("expected '" + text + "' in: " + page, page.contains(text));
		}
	}

	/** A page answered 200 and is no error page; the page. */
	public static String ok(String page) {
		org.junit.Assert.assertTrue(page, page.startsWith("200 ") && !page.contains("<h2>Error</h2>"));
		return page;
	}

	/** The id of the tab a workbench page shows (its form's hidden tabId field). */
	public static String tabId(String page) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"tabId\" value=\"(tab\\d+)\"").matcher(page);
		org.junit.Assert.assertTrue(page, m.find());
		return m.group(1);
	}

	/** The URL of a path under the context root, e.g. "/servlet/norbelio.repository.FlushServlet". */
	public String url(String path) {
		return "http://127.0.0.1:" + port + "/ttsvr" + path;
	}

	/** GET a page; the status code is prepended as "NNN " to the body. */
	public String get(String path) throws Exception {
		return request(path, null, null);
	}

	/**
	 * POST a form (name=value&amp;..., URL-encoded) to a path; like get. A redirect gives
	 * "NNN Location".
	 */
	public String post(String path, String form) throws Exception {
		return request(path, "application/x-www-form-urlencoded; charset=UTF-8", form.getBytes(StandardCharsets.UTF_8));
	}

	/** GET a module through TestUIMServlet, its input the xml. */
	public String testUim(String moduleClass, String inputType, String xml) throws Exception {
		return get("/servlet/com.evnoria.util.TestUIMServlet?moduleClass=" + moduleClass + "&inputType=" + inputType
				+ "&xml=" + URLEncoder.encode(xml, "UTF-8"));
	}

	/** Keep the session and log in (LoginDirector answers with a redirect). */
	public WebappServer login(String user, String password) throws Exception {
		keepSession();
		// The assertion requires a redirect, which is how LoginDirector answers a login.
		assertHas(post("/servlet/norbelio.basic.LoginDirector?op=login", "userName=" + user + "&password=" + password), "302 ");
		return this;
	}

	/** POST a body of this content type (e.g. a multipart form); like post. */
	public String post(String path, String contentType, byte[] body) throws Exception {
		return request(path, contentType, body);
	}

	/**
	 * Kept by name, so a later Set-Cookie for the same name replaces the value. Insertion order is
	 * the order they are sent in.
	 */
	private final java.util.Map<String, String> cookies = new java.util.LinkedHashMap<>();	// name -> "name=value"
	private boolean keepSession;

	/**
	 * From now on keep every cookie the webapp sets (one with an empty value or Max-Age=0 is
	 * removed) and send them back, as a browser does.
	 */
	public WebappServer keepSession() {
		keepSession = true;
		cookies.clear();
		return this;
	}

	/** Forget one kept cookie, e.g. JSESSIONID as after a restart. */
	public void forgetCookie(String name) {
		cookies.remove(name);
	}

	private String request(String path, String contentType, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url(path)).openConnection();
		// Redirects are not followed, so callers see the 302 and its Location.
		c.setInstanceFollowRedirects(false);
		if (keepSession && !cookies.isEmpty()) {
			c.setRequestProperty("Cookie", String.join("; ", cookies.values()));
		}
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			c.getOutputStream().write(body);
		}
		// Sends the request and reads the status. Headers and body are only available after this.
		int status = c.getResponseCode();
		if (keepSession && c.getHeaderFields().get("Set-Cookie") != null) {
			for (String setCookie : c.getHeaderFields().get("Set-Cookie")) {
				// Keeps only name=value and drops attributes. "JSESSIONID=x1; Path=/ttsvr" is kept
				// as JSESSIONID -> "JSESSIONID=x1".
				String nameValue = setCookie.split(";")[0], name = nameValue.split("=")[0].trim();
				// An empty value, or Max-Age=0 in any case and any attribute position, removes the
				// cookie, as a browser would.
				if (nameValue.substring(nameValue.indexOf('=') + 1).trim().isEmpty() || setCookie.matches("(?i).*;\\s*Max-Age=0(;.*)?")) {
					cookies.remove(name);
				} else {
					cookies.put(name, nameValue.trim());
				}
			}
		}
		if (status >= 300 && status < 400 && c.getHeaderField("Location") != null) {
			return status + " " + c.getHeaderField("Location");
		}
		// For 400 and above getInputStream throws, so the error stream is read. It can be null
		// when there is no body.
		InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buf = new byte[4096];
			// read returns -1 at end of stream. Its bytes are decoded as UTF-8 below.
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
		}
		return status + " " + new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
