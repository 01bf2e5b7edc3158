/*
 * Checks that validateUIM on a ServletUiModule answers -1 while no uim definition exists for the
 * module's class, 0 once every registered panel is in that definition, and -1 again when a panel
 * is registered that the definition lacks. The definition is copied into the custom layer of a
 * HomeCopy, and the cache is flushed before the check.
 */
package norbelio.misc;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import norbelio.repository.HomeCopy;
import norbelio.repository.NorbeLio;

/**
 * validateUIM: the panels a module registers must be defined in its uim.&lt;class&gt;.xml.
 */
public class ServletUiModuleTest {

	private HomeCopy home;

	/** A module registering the two panels of the shipped AuditNotesEntryUIM definition. */
	public static class Module extends ServletUiModule {
		private static final long serialVersionUID = 1L;
		/**
		 * Static, so the static block registers page and confirmChanges once per class load, and
		 * the panel the test adds later stays registered for every Module instance in the same
		 * JVM.
		 */
		static UimRegister register = new UimRegister();
		static {
			register.panel("page");
			register.panel("confirmChanges");
		}

		@Override
		public UimRegister getRegisteredItems() {
			return register;
		}

		@Override
		public com.evnoria.ui.UimResult appServletCode(javax.servlet.http.HttpServletRequest req,
				javax.servlet.http.HttpServletResponse res, com.evnoria.ui.UimHelper uh) {
			return null;
		}
	}

	@Before
	public void setUp() throws Exception {
		home = new HomeCopy();
	}

	@After
	public void tearDown() throws Exception {
		home.close();
	}

	@Test
	public void registeredPanelsMustBeDefined() throws Exception {
		// No definition for the module yet
		assertEquals(-1, new Module().validateUIM());

		String dataModel = "devel/custom/config/dataModel/";
		// The file name is uim. followed by the module's full class name, which is the file
		// validateUIM looks for; the content is the shipped AuditNotesEntryUIM definition, which
		// defines both registered panels.
		home.write(dataModel + "uim." + Module.class.getName() + ".xml", home.read("devel/core/config/dataModel/uim.norbelio.audit.AuditNotesEntryUIM.xml"));
		// Flushed so that validateUIM reads the file written just above, not the earlier lookup
		// that found nothing.
		NorbeLio.flushCache();
		assertEquals(0, new Module().validateUIM());

		Module.register.panel("undefined");
		assertEquals(-1, new Module().validateUIM());
	}
}
