/*
 * Runs UI modules in a WebappServer that is started once for the class, and also by direct calls
 * with fake sessions. Three small modules drive the server scenarios. Caller jumps forward to
 * Callee, which jumps straight back, so Caller is entered again with the return input it supplied
 * and then exits. Failing passes its exception to handleException. HalfRequest starts an xpcInput
 * and never sends it. The session tests use a fake HttpSession backed by a map, so module
 * instances can be created and found without a server.
 */
package com.evnoria.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.xpc.XpcTestSupport;

import norbelio.misc.ServletUiModule;
import norbelio.repository.HomeCopy;
import norbelio.testutil.WebappServer;

/**
 * The module framework: TestUIMServlet running a module, jumpForward/jumpBack, handleException,
 * the session data of module instances, and the expected roots of xpc.
 */
public class UiFrameworkTest {

	/**
	 * Shared by all tests; it is started before the first test and stopped after the last.
	 */
	static WebappServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = new WebappServer().start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/**
	 * Runs the module by its class name with the XML as the input named in, and returns the text
	 * the server sends back.
	 */
	static String testUim(Class<?> module, String xml) throws Exception {
		return server.testUim(module.getName(), "in", xml);
	}

	/** Jumps forward to Callee (which returns at once), then exits with what it found. */
	public static class Caller extends ServletUiModule {
		private static final long serialVersionUID = 1L;

		@Override
		public UimResult appServletCode(HttpServletRequest req, HttpServletResponse res, UimHelper uh)
				throws ServletException, IOException, UiModuleException {
			try {
				// On the first entry the step is start. The return input given to
				// jumpForwardToModule carries step back, so the second entry takes the exit
				// branch.
				if (uh.getInput("step").equals("start")) {
					return jumpForwardToModule(req, res, uh, Callee.class.getName(), new XData("<in/>"), new XData("<in><step>back</step></in>"));
				}
				UimDataStoredInSession data = getDataStoredInSession(req);
				// The exit reports the step, the instance id and whether a caller is still
				// recorded, so the test can see that the stack was popped.
				exitModule(req, res, "done", new XData("<out><step>" + uh.getInput("step") + "</step><uimid>" + data.getUimid()
						+ "</uimid><caller>" + (data.getCaller() != null) + "</caller></out>"));
				return null;
			} catch (EvnoriaException e) {
				// EvnoriaException is rewrapped as the exception type that appServletCode
				// declares.
				throw new UiModuleException(e.toString());
			}
		}
	}

	public static class Callee extends ServletUiModule {
		private static final long serialVersionUID = 1L;

		@Override
		public UimResult appServletCode(HttpServletRequest req, HttpServletResponse res, UimHelper uh)
				throws ServletException, IOException, UiModuleException {
			try {
				// Returns at once, so Caller resumes with the return input it supplied.
				return jumpBack(req, res);
			} catch (EvnoriaException e) {
				throw new UiModuleException(e.toString());
			}
		}
	}

	public static class Failing extends ServletUiModule {
		private static final long serialVersionUID = 1L;

		@Override
		public UimResult appServletCode(HttpServletRequest req, HttpServletResponse res, UimHelper uh)
				throws ServletException, IOException, UiModuleException {
			// Whatever handleException produces is returned as the module's result.
			return handleException(req, res, new UiModuleException("boom in module"));
		}
	}

	/** Starts an XPC request with xpcInput and fails before sending it. */
	public static class HalfRequest extends ServletUiModule {
		private static final long serialVersionUID = 1L;

		@Override
		public UimResult appServletCode(HttpServletRequest req, HttpServletResponse res, UimHelper uh) {
			// The request is started and the exception is thrown before any xpc call sends it.
			xpcInput("<xpc><unfinished>");
			throw new IllegalStateException("failed half way");
		}
	}

	@Test
	public void testUimServletRunsModuleAndPrintsItsExit() throws Exception {
		// Called before testUim, as in each server test here, so that the cancel post below
		// continues the module run that the first request started.
		server.keepSession();
		String page = testUim(norbelio.misc.InstallModuleUIM.class, "<in><moduleName>Payroll</moduleName></in>");
		assertTrue(page, page.contains("Payroll"));
		// Cancel jumps back; with no module to go back to, it exits "jump" to the parent
		String exit = server.post("/servlet/norbelio.misc.InstallModuleUIM", "cancelButton=Cancel");
		assertTrue(exit, exit.contains("<module>norbelio.misc.InstallModuleUIM</module>"));
		assertTrue(exit, exit.contains("<exit>jump</exit>"));
	}

	@Test
	public void jumpBackReentersCallerWithReturnInputAndPopsTheStack() throws Exception {
		server.keepSession();
		String exit = testUim(Caller.class, "<in><step>start</step></in>");
		assertTrue(exit, exit.contains("<exit>done</exit>"));
		assertTrue(exit, exit.contains("<step>back</step>"));
		// Caller (1), Callee (2), Caller again (3), which has no caller left
		assertTrue(exit, exit.contains("<uimid>3</uimid>"));
		assertTrue(exit, exit.contains("<caller>false</caller>"));
	}

	@Test
	public void handleExceptionForwardsToErrorPage() throws Exception {
		server.keepSession();
		String page = testUim(Failing.class, "<in/>");
		// The error page is served with status 200 and includes the exception's message.
		assertTrue(page, page.startsWith("200 ") && page.contains("An error has occurred") && page.contains("boom in module"));
	}

	/**
	 * getAttribute and setAttribute read and write one map, so what create stores is visible to
	 * findUimDataStoredInSession.
	 */
	static HttpSession session() {
		final Map<String, Object> attributes = new HashMap<String, Object>();
		Map<String, Object> answers = new HashMap<String, Object>();
		answers.put("getAttribute", (InvocationHandler) (p, m, a) -> attributes.get(a[0]));
		answers.put("setAttribute", (InvocationHandler) (p, m, a) -> attributes.put((String) a[0], a[1]));
		return HomeCopy.fake(HttpSession.class, answers);
	}

	/**
	 * A request whose only answer is getSession, returning the given session.
	 */
	static HttpServletRequest request(HttpSession session) {
		Map<String, Object> answers = new HashMap<String, Object>();
		answers.put("getSession", session);
		return HomeCopy.fake(HttpServletRequest.class, answers);
	}

	@Test
	public void sessionDataPerModuleInstance() throws Exception {
		HttpSession session = session();
		UimDataStoredInSession first = UimDataStoredInSession.create(session, "a.Module", "in", new XData("<in><x>1</x></in>"), null, "/r", null);
		UimDataStoredInSession second = UimDataStoredInSession.create(session, "a.Module", "in", new XData("<in/>"), null, "/r", null);
		// Two instances of one module in a session: index 0 finds the newer one and index 1 the
		// older one.
		assertSame(second, UimDataStoredInSession.findUimDataStoredInSession(session, "a.Module", 0));
		assertSame(first, UimDataStoredInSession.findUimDataStoredInSession(session, "a.Module", 1));
		try {
			// A module never created in the session throws UiModuleException instead of returning
			// null.
			UimDataStoredInSession.findUimDataStoredInSession(session, "b.Other", 0);
			fail();
		} catch (UiModuleException e) {
			// never entered
		}
	}

	/** A module that failed after xpcInput leaves nothing in the thread's request for the next one. */
	@Test
	public void xpcInputOfAFailedRequestIsDropped() throws Exception {
		HttpSession session = session();
		// HalfRequest's session data is created with an admin login before doPost runs the module.
		UimDataStoredInSession.create(session, HalfRequest.class.getName(), "in", new XData("<in/>"), null, null, XpcTestSupport.admin());
		HalfRequest module = new HalfRequest();
		try {
			module.doPost(request(session), null);
			fail();
		} catch (IllegalStateException e) {
			// failed half way
		}
		module.xpcInput(XpcTestSupport.request("phinza.D.sysRoles", "select", null, "<roleCode>NONE</roleCode>"));
		// The third argument lists the roots the reply may have. The select for a role code with
		// no row answers notfound, which shows that the second request ran on its own.
		assertEquals("notfound", module.xpc(request(session), null, "select;notfound", null).getRootType());
	}
}
