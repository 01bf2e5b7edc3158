package norbelio.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;
import javax.servlet.ServletConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import norbelio.repository.HomeCopy;
import norbelio.repository.NorbeLio;
import norbelio.repository.TWebapp;

/**
 * The start-up load: LoadConfigsServlet takes NORBELIO_HOME from the web.xml env-entry (JNDI),
 * or else from the system property, and loads the configuration.
 */
public class LoadConfigsServletTest {

	private HomeCopy home;
	private String shippedHome;

	/** A JNDI provider with java:comp/env/NORBELIO_HOME, as web.xml gives it. */
	public static class WebXmlEnv implements InitialContextFactory {
		static String norbelioHome;

		public Context getInitialContext(Hashtable<?, ?> environment) {
			Map<String, Object> env = new HashMap<String, Object>();
			env.put("lookup", new InvocationHandler() {
				public Object invoke(Object proxy, Method m, Object[] args) {
					return "NORBELIO_HOME".equals(args[0]) ? norbelioHome : null;
				}
			});
			final Context envContext = HomeCopy.fake(Context.class, env);
			Map<String, Object> root = new HashMap<String, Object>();
			root.put("lookup", new InvocationHandler() {
				public Object invoke(Object proxy, Method m, Object[] args) {
					return "java:comp/env".equals(args[0]) ? envContext : null;
				}
			});
			return HomeCopy.fake(Context.class, root);
		}
	}

	@Before
	public void setUp() throws Exception {
		shippedHome = System.getProperty(NorbeLio.NORBELIO_HOME);
		home = new HomeCopy();
		// Mark the copy, to tell which home was loaded
		home.write("conf/norbelio.conf", home.read("conf/norbelio.conf").replace("<dbname>phinza</dbname>", "<dbname>phinzaCopy</dbname>"));
	}

	@After
	public void tearDown() throws Exception {
		System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
		home.close();
	}

	private static void startUp() throws Exception {
		new LoadConfigsServlet().init(HomeCopy.fake(ServletConfig.class, new HashMap<String, Object>()));
	}

	@Test
	public void startUpLoadsTheHomeOfTheEnvEntry() throws Exception {
		System.setProperty(NorbeLio.NORBELIO_HOME, shippedHome);
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, WebXmlEnv.class.getName());
		WebXmlEnv.norbelioHome = home.dir.getPath();

		startUp();

		assertEquals(home.dir.getPath(), System.getProperty(NorbeLio.NORBELIO_HOME));
		TWebapp webapp = NorbeLio.getCurrentWebapp();
		assertEquals("phinza", webapp.getName());
		assertEquals("jdbc:mariadb://127.0.0.1:3306/phinzaCopy", webapp.getDbUrl());
		assertEquals("[core, custom]", webapp.getProjectLayers().toString());
		assertNotNull(NorbeLio.findMenu("main"));
		assertNotNull(NorbeLio.findUser("admin"));
	}

	@Test
	public void startUpWithoutEnvEntryUsesTheSystemProperty() throws Exception {
		startUp();

		assertEquals(home.dir.getPath(), System.getProperty(NorbeLio.NORBELIO_HOME));
		assertEquals("phinzaCopy", NorbeLio.getCurrentWebapp().getDbname());
		assertEquals(home.file("devel").getAbsolutePath(), NorbeLio.getDevelDir());
	}
}
