package norbelio.basic;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.evnoria.xpc.XpcTestSupport;

import norbelio.repository.HomeCopy;
import norbelio.repository.NorbeLio;
import norbelio.testutil.WebappServer;

/**
 * The application's start path through the running webapp, as a user goes:
 * MenuStartServlet, login, main menu, submenu, menu option, logout, timeout.
 */
public class StartPathTest {

	static final String START = "/servlet/norbelio.basic.MenuStartServlet";
	static final String LOGIN = "/servlet/norbelio.basic.LoginDirector?op=login";
	static final String MENU = "/servlet/norbelio.basic.MainMenuUIM";

	static WebappServer server;
	static HomeCopy home;

	@BeforeClass
	public static void start() throws Exception {
		XpcTestSupport.resetDatabase();
		server = new WebappServer().start();
		// The main menu (in the custom layer), with a menu option running a module whose page is
		// in the tree
		home = new HomeCopy();
		home.write("devel/custom/config/dataModel/menu.main.xml", "<menu><isMainMenu>Y</isMainMenu><label>Main</label>"
				+ "<item><menuOption>installTest</menuOption><tab>Master</tab></item>"
				+ "<item><menu>admin</menu><tab>Security</tab></item></menu>");
		home.write("devel/custom/config/dataModel/menuOption.installTest.xml", "<menuOption><label>Install test</label>"
				+ "<uiModule>norbelio.misc.InstallModuleUIM</uiModule><moduleInput>in</moduleInput>"
				+ "<moduleData>&lt;in&gt;&lt;moduleName&gt;Payroll&lt;/moduleName&gt;&lt;/in&gt;</moduleData></menuOption>");
		NorbeLio.flushCache();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		home.close();
		NorbeLio.flushCache();
	}

	static void assertHas(String page, String... texts) {
		for (String text : texts) {
			assertTrue("expected '" + text + "' in: " + page, page.contains(text));
		}
	}

	@Test
	public void loginMenuSubmenuOptionLogout() throws Exception {
		server.keepSession();
		// Not logged in: the main menu module sends the user to the login page
		assertHas(server.get(START), "200 ", "Login", "name=\"password\"");
		String reply = server.post(LOGIN, "userName=adm&password=PASSWORD_PLACEHOLDER");
		assertHas(reply, "302 ", START);

		assertHas(server.get(START), "200 ", "<h2>Main</h2>", "Install test", "menuOption=installTest", "Administration",
				"selectedMenu=admin", "logout=Y");
		assertHas(server.get(MENU + "?section=section1&selectedMenu=admin"), "<h3>Administration</h3>", "menuOption=roles", "Roles");

		// The menu option's module, with the option's input; its Cancel goes back to the menu
		assertHas(server.get(MENU + "?menuOption=installTest"), "Install module", "Payroll");
		assertHas(server.post("/servlet/norbelio.misc.InstallModuleUIM", "cancelButton=Cancel"), "<h2>Main</h2>");
		// A page may also ask for a jump (checkRequestForJump)
		assertHas(server.get(MENU + "?jumpToMenuOption=installTest"), "Install module", "Payroll");
		assertHas(server.post("/servlet/norbelio.misc.InstallModuleUIM", "cancelButton=Cancel"), "<h2>Main</h2>");

		assertHas(server.get(MENU + "?logout=Y"), "200 ", "name=\"password\"");
		// The module's data is still in the session, but the login is not
		assertHas(server.get(MENU), "Your session has timed out");
	}

	@Test
	public void badPasswordShowsBadLoginPage() throws Exception {
		server.keepSession();
		assertHas(server.post(LOGIN, "userName=adm&password=wrong"), "200 ", "Login failed");
		assertHas(server.get(LOGIN + "&jumpTo=Home"), "name=\"jumpTo\" value=\"Home\"");
		assertHas(server.post(LOGIN, "userName=adm&password=PASSWORD_PLACEHOLDER&jumpTo=Home"), "302 ", START + "?jumpTo=Home");
		assertHas(server.get(START + "?jumpTo=Home"), "<h2>Main</h2>");
	}

	@Test
	public void noSessionGoesToTimeoutPage() throws Exception {
		server.keepSession();
		assertHas(server.get(MENU + "?menuOption=companies"), "200 ", "Your session has timed out");
	}

	@Test
	public void jumpToServiceCallUsesTemporaryLogin() throws Exception {
		server.keepSession();
		assertHas(server.get(START + "?jumpTo=serviceCallEdit&serviceNumber=7"), "200 ", "<h2>Main</h2>");
	}
}
