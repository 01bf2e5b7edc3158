/*
 * Drives the webapp's start path end to end over HTTP against a reset database, with one server
 * and one home copy shared by every test. The class setup writes a custom main menu and an
 * installTest menu option into the home copy, then flushes the repository cache so those files are
 * read. Each test logs in, either by posting the login form or through the server helper, then
 * requests the start servlet, the main menu module or a module servlet and checks the returned
 * text for marker substrings. Users, roles and customer rows are put in through XPC calls before
 * the pages that show them are requested.
 */
package norbelio.basic;

import static org.junit.Assert.assertFalse;
import static norbelio.testutil.WebappServer.assertHas;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.evnoria.xpc.XpcTestSupport;

import norbelio.repository.HomeCopy;
import norbelio.repository.NorbeLio;
import norbelio.search.SearchHelper;
import norbelio.security.UserMaintUIM;
import norbelio.testutil.WebappServer;

/**
 * The application's start path through the running webapp, as a user goes:
 * MenuStartServlet, login, main menu, submenu, menu option, logout, timeout; the main menu's
 * jumpTo, search box, favourites and role filtering; the user screen's customer users.
 */
public class StartPathTest {

	/**
	 * Each test drives these three paths; menu, jump, search and favourite requests add their
	 * query parameters to MENU or START.
	 */
	static final String START = "/servlet/norbelio.basic.MenuStartServlet";
	static final String LOGIN = "/servlet/norbelio.basic.LoginDirector?op=login";
	static final String MENU = "/servlet/norbelio.basic.MainMenuUIM";

	/**
	 * Created in the class setup and shared by every test; the class teardown stops the server and
	 * closes the home copy.
	 */
	static WebappServer server;
	static HomeCopy home;

	@BeforeClass
	public static void start() throws Exception {
		XpcTestSupport.resetDatabase();
		server = new WebappServer().start();
		// The main menu (in the custom layer), with a menu option running a module whose page is
		// in the tree
		home = new HomeCopy();
		// The custom main menu holds the installTest option on the Master tab and the admin
		// submenu on the Security tab, and the tests look for both entries on the main page.
		home.write("devel/custom/config/dataModel/menu.main.xml", "<menu><isMainMenu>Y</isMainMenu><label>Main</label>"
				+ "<item><menuOption>installTest</menuOption><tab>Master</tab></item>"
				+ "<item><menu>admin</menu><tab>Security</tab></item></menu>");
		// moduleData is escaped XML, so the option hands InstallModuleUIM an in document naming
		// Payroll as its "in" input; the module's page then shows "Payroll".
		home.write("devel/custom/config/dataModel/menuOption.installTest.xml", "<menuOption><label>Install test</label>"
				+ "<uiModule>norbelio.misc.InstallModuleUIM</uiModule><moduleInput>in</moduleInput>"
				+ "<moduleData>&lt;in&gt;&lt;moduleName&gt;Payroll&lt;/moduleName&gt;&lt;/in&gt;</moduleData></menuOption>");
		// Flushed after the files are written so that the repository reads the new menus instead
		// of cached ones.
		NorbeLio.flushCache();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		home.close();
		// Flushed again at the end so that cached copies of the test menus do not outlive the
		// class.
		NorbeLio.flushCache();
	}

	@Test
	public void loginMenuSubmenuOptionLogout() throws Exception {
		// Keeps cookies between requests, so the login and the pages that follow it share one
		// session.
		server.keepSession();
		// Not logged in: the main menu module sends the user to the login page
		assertHas(server.get(START), "200 ", "Login", "name=\"password\"");
		String reply = server.post(LOGIN, "userName=adm&password=PASSWORD_PLACEHOLDER");
		// A good login answers with a redirect back to the start servlet rather than with a page.
		assertHas(reply, "302 ", START);

		assertHas(server.get(START), "200 ", "<h2>Main</h2>", "Install test", "menuOption=installTest", "Administration",
				"selectedMenu=admin", "logout=Y");
		assertHas(server.get(MENU + "?section=section1&selectedMenu=admin"), "<h3>Administration</h3>", "menuOption=roles", "Roles",
				"menuOption=groups", "menuOption=userGroups", "menuOption=groupRoles", "menuOption=adminPassword");
		assertHas(server.get(MENU + "?menuOption=groups"), "<h2>User groups</h2>");

		// The menu option's module, with the option's input; its Cancel goes back to the menu
		assertHas(server.get(MENU + "?menuOption=installTest"), "Install module", "Payroll");
		// Cancel on the module returns the main menu, so the option's module runs inside the main
		// menu's session.
		assertHas(server.post("/servlet/norbelio.misc.InstallModuleUIM", "cancelButton=Cancel"), "<h2>Main</h2>");
		// A page may also ask for a jump (checkRequestForJump)
		assertHas(server.get(MENU + "?jumpToMenuOption=installTest"), "Install module", "Payroll");
		assertHas(server.post("/servlet/norbelio.misc.InstallModuleUIM", "cancelButton=Cancel"), "<h2>Main</h2>");

		// Logout shows the login form again, and the next menu request in the same session gets
		// the timeout page.
		assertHas(server.get(MENU + "?logout=Y"), "200 ", "name=\"password\"");
		// The module's data is still in the session, but the login is not
		assertHas(server.get(MENU), "Your session has timed out");
	}

	@Test
	public void badPasswordShowsBadLoginPage() throws Exception {
		server.keepSession();
		assertHas(server.post(LOGIN, "userName=adm&password=wrong"), "200 ", "Login failed");
		// After a failed login, a jumpTo on the login URL is echoed into the form as a hidden
		// field, so the next post carries it.
		assertHas(server.get(LOGIN + "&jumpTo=Home"), "name=\"jumpTo\" value=\"Home\"");
		// With jumpTo in the post, the redirect passes it on to the start servlet, which then
		// shows the main menu.
		assertHas(server.post(LOGIN, "userName=adm&password=PASSWORD_PLACEHOLDER&jumpTo=Home"), "302 ", START + "?jumpTo=Home");
		assertHas(server.get(START + "?jumpTo=Home"), "<h2>Main</h2>");
	}

	@Test
	public void noSessionGoesToTimeoutPage() throws Exception {
		server.keepSession();
		// No login is posted first, so the menu option request is answered with the timeout page,
		// still with status 200.
		assertHas(server.get(MENU + "?menuOption=companies"), "200 ", "Your session has timed out");
	}

	@Test
	public void jumpToServiceCallUsesTemporaryLogin() throws Exception {
		server.keepSession();
		// No login is posted before this request, yet the serviceCallEdit jump with a service
		// number still reaches the main menu.
		assertHas(server.get(START + "?jumpTo=serviceCallEdit&serviceNumber=7"), "200 ", "<h2>Main</h2>");
	}

	@Test
	public void jumpToOpensTheOptionOnce() throws Exception {
		server.login("adm", "PASSWORD_PLACEHOLDER");
		// A jumpTo naming a menu option opens that option's module at once; after Cancel, a plain
		// start request shows the main menu, so the jump is not repeated.
		assertHas(server.get(START + "?jumpTo=installTest"), "Install module", "Payroll");
		assertHas(server.post("/servlet/norbelio.misc.InstallModuleUIM", "cancelButton=Cancel"), "<h2>Main</h2>");
		assertHas(server.get(START), "<h2>Main</h2>");
	}

	@Test
	public void searchBoxListsTheIndexHits() throws Exception {
		// The document is written straight into the search index with a key, an entity name and an
		// unstored content field; a search on a content word must list the stored key and entity
		// name.
		IndexWriter writer = SearchHelper.openIndex();
		Document doc = new Document();
		doc.add(new Field(SearchHelper.TAG_KEY, "K-42", Field.Store.YES, Field.Index.TOKENIZED));
		doc.add(new Field(SearchHelper.TAG_ENTITY_NAME, "skItemMaster", Field.Store.YES, Field.Index.TOKENIZED));
		doc.add(new Field(SearchHelper.TAG_CONTENT, "blue widget", Field.Store.NO, Field.Index.TOKENIZED));
		writer.addDocument(doc);
		// The writer is closed before any search so the added document is committed and visible to
		// the search page.
		SearchHelper.closeIndex(writer);

		server.login("adm", "PASSWORD_PLACEHOLDER");
		assertHas(server.get(START), "name=\"searchInputBox\"", "op=jumpToSearch");
		// Posting the search box to the main menu opens the search page, which echoes the search
		// string and reports one hit for "widget".
		assertHas(server.post(MENU, "searchInputBox=widget"), "<h2>Search</h2>", "skItemMaster", "K-42", "1 found", "name=\"searchString\" value=\"widget\"");
		String search = "/servlet/phinza.search.SearchUIM";
		assertHas(server.post(search, "searchString=nothing"), "0 found");
		// An empty search string gets a prompt instead of a result count.
		assertHas(server.post(search, "searchString="), "Please enter something to search for.");
		assertHas(server.post(search, "cancelButton=Cancel"), "<h2>Main</h2>");
	}

	@Test
	public void favoritesAddedAndRemoved() throws Exception {
		server.login("adm", "PASSWORD_PLACEHOLDER");
		assertHas(server.get(START), "selectedMenu=favorites");
		assertHas(server.get(MENU + "?section=section1&selectedMenu=favorites"), "<h3>Favorites</h3>", "op=toggleEditFavorites");
		// The first toggle turns favourites editing on, which puts an add link beside each option;
		// the toggle at the end of the test turns it off again for the tests that follow.
		server.get(MENU + "?op=toggleEditFavorites");
		assertHas(server.get(MENU), "op=addFavorite&amp;menuOption=installTest");
		assertHas(server.get(MENU + "?op=addFavorite&menuOption=installTest"), "menuOption=installTest\">Install test</a>",
				"op=removeFavorite&amp;menuOption=installTest");
		// Favourites are stored per user in the home copy's custom config, in a file named after
		// the user code.
		assertHas(home.read("devel/custom/config/userFavorites/adm.xml"), "installTest");
		String page = server.get(MENU + "?op=removeFavorite&menuOption=installTest");
		assertHas(page, "<h3>Favorites</h3>");
		assertFalse(page, page.contains("Install test"));
		server.get(MENU + "?op=toggleEditFavorites");
	}

	@Test
	public void menuShowsOnlyTheRolesItems() throws Exception {
		// Saves a non-administrator clerk user whose only role, added next, is allowed just the
		// installTest menu item.
		XpcTestSupport.op("<xpc><phinza.D.sysUserMaster method='put'><companyNo>1</companyNo><userCode>clerk</userCode>"
				+ "<fullname>Clerk</fullname><userType>E</userType><password>c1</password><administrator>N</administrator>"
				+ "<initialMenu>main</initialMenu></phinza.D.sysUserMaster></xpc>");
		XpcTestSupport.op("<xpc><phinza.D.sysUserRoles method='insert'><userCode>clerk</userCode><roleCode>CLERK</roleCode></phinza.D.sysUserRoles></xpc>");
		XpcTestSupport.op("<xpc><phinza.D.sysRoleMenus method='insert'><roleCode>CLERK</roleCode><menuItem>installTest</menuItem></phinza.D.sysRoleMenus></xpc>");

		server.login("clerk", "c1");
		String menu = server.get(START);
		assertHas(menu, "<h2>Main</h2>", "menuOption=installTest");
		// The clerk's menu has installTest but not the admin submenu, while adm's menu still has
		// both.
		assertFalse(menu, menu.contains("selectedMenu=admin"));
		server.login("adm", "PASSWORD_PLACEHOLDER");
		assertHas(server.get(START), "menuOption=installTest", "selectedMenu=admin");
	}

	@Test
	public void editCustomerUser() throws Exception {
		XpcTestSupport.op("<xpc><phinza.D.coCustomerMaster method='insert'><companyNo>1</companyNo><customerNo>C7</customerNo>"
				+ "<customerName>Acme</customerName></phinza.D.coCustomerMaster></xpc>");
		// The customer's generated link is read back by XPath from the select result and becomes
		// the customer user's userLink.
		String link = XpcTestSupport.op("<xpc><phinza.D.coCustomerMaster method='select'><customerNo>C7</customerNo></phinza.D.coCustomerMaster></xpc>")
				.getText("/*/*/coCustomerMasterLink");
		XpcTestSupport.op("<xpc><phinza.D.sysUserMaster method='put'><companyNo>1</companyNo><userCode>acme</userCode>"
				+ "<fullname>Acme buyer</fullname><userType>C</userType><userLink>" + link + "</userLink></phinza.D.sysUserMaster></xpc>");

		server.login("adm", "PASSWORD_PLACEHOLDER");
		String users = "/servlet/" + UserMaintUIM.class.getName() + "?section=section0";
		server.get(START);
		assertHas(server.get(MENU + "?menuOption=users"), "<h2>Users</h2>");
		// Selecting a type C user shows the linked customer row's fields as a header and value
		// table.
		assertHas(server.get(users + "&op=select&userCode=acme"), "value=\"Acme buyer\"", "name=\"userType\" value=\"C\"",
				"<tr><th>customerNo</th><td>C7</td></tr>", "<tr><th>customerName</th><td>Acme</td></tr>");
		// A supplier user after an employee user: no linked row is read for a supplier
		XpcTestSupport.op("<xpc><phinza.D.sysUserMaster method='put'><companyNo>1</companyNo><userCode>emp</userCode><userType>E</userType>"
				+ "<userLink>1</userLink></phinza.D.sysUserMaster><phinza.D.sysUserMaster method='put'><companyNo>1</companyNo>"
				+ "<userCode>sup</userCode><userType>S</userType></phinza.D.sysUserMaster></xpc>");
		// emp's userLink 1 points at an employee row from the seed data, whose displayName the
		// page shows.
		assertHas(server.get(users + "&op=select&userCode=emp"), "<tr><th>displayName</th><td>Demo Employee</td></tr>");
		String page = server.get(users + "&op=select&userCode=sup");
		assertHas(page, "name=\"userType\" value=\"S\"");
		// Even right after the employee page, the supplier page has no userDetails block.
		assertFalse(page, page.contains("class=\"userDetails\""));
	}
}
