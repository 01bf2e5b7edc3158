/*
 * Drives two servlets in this JVM through dynamic proxies that answer the few container calls they
 * make, and drives UpdateSchemaServlet through a webapp server started once for the class. Request
 * and session share one attribute map, the response writes into one StringWriter, and a forward
 * only records its path, so each test reads the servlet's result from those fields. JUnit makes a
 * new instance per test, so the map, the writer and the forward path start empty each time.
 */
package norbelio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evnoria.data.XData;
import com.evnoria.util.EntityListServlet;
import com.evnoria.xpc.XpcTestSupport;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import norbelio.testutil.WebappServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The two XPC service pages: the list of entity types (EntityListServlet, forwarded to
 * /evnoria/entityList.jsp) and the speed test of norbelio.echo; and update schema
 * (UpdateSchemaServlet) in the running webapp.
 */
public class XpcPagesTest {
	final Map<String, Object> session = new HashMap<String, Object>();
	final StringWriter text = new StringWriter();
	String forwardedTo;

	/**
	 * Shared by all tests; started after the database reset and stopped once after the last test.
	 */
	static WebappServer server;

	@BeforeClass
	public static void freshDatabase() throws Exception {
		XpcTestSupport.resetDatabase();
		server = new WebappServer().start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	/** A stand-in for the container: session attributes, forwards and the written text. */
	Object fake(Class<?> cls) {
		// Every interface goes through the same handler, chosen by method name, so request and
		// session both keep attributes in the one map; any other call returns null, which for a
		// primitive return type ends in a NullPointerException.
		return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {cls}, new InvocationHandler() {
			@Override
			public Object invoke(Object p, Method m, Object[] a) throws Throwable {
				String name = m.getName();
				if (name.equals("getSession")) {
					// Each call makes a new session proxy, yet all of them write to the same map.
					return fake(HttpSession.class);
				} else if (name.equals("setAttribute")) {
					session.put((String) a[0], a[1]);
				} else if (name.equals("getAttribute")) {
					return session.get(a[0]);
				} else if (name.equals("getWriter")) {
					return new PrintWriter(text, true);
				} else if (name.equals("getServletContext")) {
					return fake(ServletContext.class);
				} else if (name.equals("getMethod")) {
					// HttpServlet.service dispatches on this value, so doGet runs.
					return "GET";
				} else if (name.equals("getRequestDispatcher")) {
					// The dispatcher returned here answers forward with null and does nothing, so
					// no JSP is rendered and text stays empty.
					forwardedTo = (String) a[0];
					return fake(RequestDispatcher.class);
				}
				return null;
			}
		});
	}

	void get(HttpServlet servlet) throws Exception {
		// init must come first: GenericServlet keeps the config, and getServletContext goes
		// through it to the fake context.
		servlet.init((ServletConfig) fake(ServletConfig.class));
		servlet.service((HttpServletRequest) fake(HttpServletRequest.class), (HttpServletResponse) fake(HttpServletResponse.class));
	}

	@Test
	public void entityListShowsTypesAndMethods() throws Exception {
		get(new EntityListServlet());
		assertEquals("", text.toString());
		assertEquals("/evnoria/entityList.jsp", forwardedTo);
		// The servlet's result exists only as this session attribute, since the JSP never ran.
		XData list = (XData) session.get("com.evnoria.util.entityList");
		assertEquals("norbelio.xpc.GenericSqlPluggin",
				list.getText("/select/entity[type='phinza.V.GenericSql']/method[name='nonquery']/class"));
		// method[2] is the entity's second method, counted from one.
		assertEquals("fullDetails", list.getText("/select/entity[type='phinza.V.userMaster']/method[2]/name"));
		assertEquals("loopback", list.getText("/select/entity[type='norbelio.echo']/method/name"));
	}

	@Test
	public void speedTestReportsCallsPerSecond() throws Exception {
		get(new XpcSpeedTestServlet());
		String page = text.toString();
		// Only the shape is fixed: the test count, milliseconds and a rate with one decimal vary
		// between runs.
		assertTrue(page, page.matches("(?s)<HTML>\\s*\\d+ tests in \\d+ms \\(\\d+\\.\\d calls per second\\)<br>.*per month\\)<br>\\s*</HTML>\\s*"));
	}

	@Test
	public void updateSchemaOnAFreshDatabaseListsNoChange() throws Exception {
		String page = server.get("/servlet/norbelio.util.UpdateSchemaServlet");
		assertTrue(page, page.contains("-- End of Changes --"));
		// A fresh database matches the schema, so the page ends without any per-entity changes.
		assertFalse(page, page.contains("Changes for entity"));
	}

	@Test
	public void updateSchemaGoBackPicksAnEntity() throws Exception {
		String servlet = "/servlet/norbelio.util.UpdateSchemaServlet";
		String page = server.post(servlet, "entity=sysAudit&selectEntity=Go+Back");
		// The form action carries the webapp's /ttsvr context path before the servlet path.
		assertTrue(page, page.contains("<form action=\"/ttsvr" + servlet + "\" method=\"post\">"));
		// The empty value for all entities comes first in the list.
		assertTrue(page, page.contains("<select name=\"entity\"><option value=\"\">(all entities)</option><option value=\"coAttributes\">"));
		assertTrue(page, page.contains("<option value=\"sysAudit\" selected>sysAudit</option>"));
	}
}
