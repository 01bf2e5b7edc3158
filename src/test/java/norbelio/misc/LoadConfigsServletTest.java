package norbelio.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.HashMap;

import javax.servlet.ServletConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import norbelio.repository.HomeCopy;
import norbelio.repository.NorbeLio;
import norbelio.repository.TWebapp;
import norbelio.testutil.WebappServer;

/**
 * The start-up load: LoadConfigsServlet takes NORBELIO_HOME from the web.xml env-entry (JNDI),
 * or else from the system property, and loads the configuration.
 */
public class LoadConfigsServletTest {

	private HomeCopy home;
	private String shippedHome;

	@Before
	public void setUp() throws Exception {
		// This is read before HomeCopy points NORBELIO_HOME at the copy, so it holds the shipped
		// home.
		shippedHome = System.getProperty(NorbeLio.NORBELIO_HOME);
		home = new HomeCopy();
		// Mark the copy, to tell which home was loaded
		home.write("conf/norbelio.conf", home.read("conf/norbelio.conf").replace("<dbname>phinza</dbname>", "<dbname>phinzaCopy</dbname>"));
	}

	@After
	public void tearDown() throws Exception {
		home.close();
	}

	private static void startUp() throws Exception {
		// The fake config answers nothing, and outside the webapp there is no env-entry to find,
		// so the servlet falls back to the system property that HomeCopy set.
		new LoadConfigsServlet().init(HomeCopy.fake(ServletConfig.class, new HashMap<String, Object>()));
	}

	@Test
	public void theWebappStartsWithTheHomeOfItsEnvEntry() throws Exception {
		// Starting the webapp reads web.xml, and its env-entry changes NORBELIO_HOME.
		WebappServer webapp = new WebappServer().start();
		try {
			// web.xml's env-entry "home" is the shipped home, relative to the project root
			assertEquals("home", System.getProperty(NorbeLio.NORBELIO_HOME));
			TWebapp current = NorbeLio.getCurrentWebapp();
			assertEquals("phinza", current.getName());
			assertEquals("jdbc:mariadb://127.0.0.1:3306/phinza", current.getDbUrl());
			assertEquals("[core, custom]", current.getProjectLayers().toString());
			assertNotNull(NorbeLio.findMenu("main"));
			assertNotNull(NorbeLio.findUser("admin"));
		} finally {
			webapp.stop();
			// This undoes the webapp's change before tearDown closes the copy.
			System.setProperty(NorbeLio.NORBELIO_HOME, shippedHome);
		}
	}

	@Test
	public void startUpWithoutEnvEntryUsesTheSystemProperty() throws Exception {
		startUp();

		assertEquals(home.dir.getPath(), System.getProperty(NorbeLio.NORBELIO_HOME));
		// "phinzaCopy" exists only in the copy, so this shows the copy was loaded and not the
		// shipped home.
		assertEquals("phinzaCopy", NorbeLio.getCurrentWebapp().getDbname());
		assertEquals(home.file("devel").getAbsolutePath(), NorbeLio.getDevelDir());
	}
}
