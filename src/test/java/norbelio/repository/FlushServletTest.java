/*
 * Drives FlushServlet with proxy-made servlet objects over a HomeCopy. A GET after a file change
 * must reload the dictionary and forward to the confirmation page. A POST with a broken
 * norbelio.conf must forward to the error page, put a RepositoryException in the session under
 * exception, and keep the loaded dictionary. The dispatcher handler stores the forward path in
 * forwardedTo and the session handler stores attributes in sessionAttributes, and the tests read
 * the outcome from these fields.
 */
package norbelio.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * FlushServlet reloads the data dictionary from the files of the home, and shows the
 * confirmation page (or the error page).
 */
public class FlushServletTest {

	private HomeCopy home;
	private FlushServlet servlet;
	private String forwardedTo;
	private Map<String, Object> sessionAttributes;
	private HttpServletRequest req;

	@Before
	public void setUp() throws Exception {
		home = new HomeCopy();
		Map<String, Object> context = new HashMap<String, Object>();
		// The handler records the path argument and returns a dispatcher whose methods all answer
		// from an empty table, so forward does nothing.
		context.put("getRequestDispatcher", new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) {
				forwardedTo = (String) args[0];
				return HomeCopy.fake(RequestDispatcher.class, new HashMap<String, Object>());
			}
		});
		Map<String, Object> config = new HashMap<String, Object>();
		config.put("getServletContext", HomeCopy.fake(ServletContext.class, context));
		servlet = new FlushServlet();
		// init gets a config whose getServletContext returns the context above, so the servlet's
		// dispatcher calls reach the recording handler.
		servlet.init(HomeCopy.fake(ServletConfig.class, config));

		sessionAttributes = new HashMap<String, Object>();
		Map<String, Object> session = new HashMap<String, Object>();
		session.put("setAttribute", new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) {
				// Returns the previous value the way Map.put does; the servlet sees this as the
				// setAttribute result, and setAttribute returns void anyway.
				return sessionAttributes.put((String) args[0], args[1]);
			}
		});
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("getSession", HomeCopy.fake(HttpSession.class, session));
		req = HomeCopy.fake(HttpServletRequest.class, request);
	}

	@After
	public void tearDown() throws Exception {
		home.close();
	}

	@Test
	public void flushReloadsChangedFiles() throws Exception {
		assertEquals("Roles", NorbeLio.findMenuOption("roles").getLabel());
		String file = "devel/core/config/dataModel/menuOption.roles.xml";
		home.write(file, home.read(file).replace("<label>Roles</label>", "<label>Role list</label>"));
		// The file changed on disk, but the cached dictionary keeps the old label until a flush.
		assertEquals("Roles", NorbeLio.findMenuOption("roles").getLabel());

		servlet.doGet(req, HomeCopy.fake(HttpServletResponse.class, new HashMap<String, Object>()));

		assertEquals("/ls/misc/cacheFlushed.html", forwardedTo);
		assertEquals("Role list", NorbeLio.findMenuOption("roles").getLabel());
	}

	@Test
	public void failedFlushShowsTheErrorPageAndKeepsTheDictionary() throws Exception {
		assertEquals("Roles", NorbeLio.findMenuOption("roles").getLabel());
		// An unclosed document, so reading the configuration fails during the flush.
		home.write("conf/norbelio.conf", "<norbelio><project>");

		servlet.doPost(req, HomeCopy.fake(HttpServletResponse.class, new HashMap<String, Object>()));

		assertEquals("/norbelio/basic/error.jsp", forwardedTo);
		assertTrue(sessionAttributes.get("exception") instanceof RepositoryException);
		// The old label is still found, so the failed reload did not replace the cached
		// dictionary.
		assertEquals("Roles", NorbeLio.findMenuOption("roles").getLabel());
	}
}
