/*
 * Drives the security maintenance screens through an embedded webapp over HTTP, after one database
 * reset for the whole class. Each test logs in as adm, opens a screen through the test harness,
 * then GETs or POSTs the screen's servlet with a section and an op. It checks the returned markup
 * with assertHas and reads the stored rows back through XpcTestSupport.op. All tests share one
 * server and one database, so the password test ends with adm's password set back for the other
 * tests' logins.
 */
package norbelio.security;

import static org.junit.Assert.assertTrue;
import static norbelio.testutil.WebappServer.assertHas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.evnoria.xpc.XpcTestSupport;

import norbelio.testutil.WebappServer;

/**
 * The security screens through the running webapp, entered through the module test harness after
 * logging in.
 */
public class SecurityScreensTest {

	/**
	 * Shared by every test; created in start and stopped in stop.
	 */
	static WebappServer server;

	@BeforeClass
	public static void start() throws Exception {
		// Reset before the server starts, so the seeded users, groups and passwords the assertions
		// name are in place when the first test runs.
		XpcTestSupport.resetDatabase();
		server = new WebappServer().start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/**
	 * Always logs in as adm. WebappServer.login clears the kept cookies first, so each call starts
	 * a new session and expects a 302 redirect.
	 */
	static void login(String password) throws Exception {
		server.login("adm", password);
	}

	/**
	 * Opens a module through TestUIMServlet with input type "in" and an empty document. The page
	 * comes back prefixed with its status, hence the "200 " checks.
	 */
	static String enter(String uimClass) throws Exception {
		return server.testUim(uimClass, "in", "<in/>");
	}

	/**
	 * Reads adm's sysUserMaster row directly, so assertions see what was stored rather than what a
	 * page shows.
	 */
	static String user() throws Exception {
		return XpcTestSupport.op("<xpc><phinza.D.sysUserMaster method='select'><userCode>adm</userCode></phinza.D.sysUserMaster></xpc>").getXml();
	}

	/** The user's own password and preferences, then an administrator setting it back. */
	@Test
	public void changeOwnPasswordThenAdministerIt() throws Exception {
		login("PASSWORD_PLACEHOLDER");
		String change = "/servlet/" + ChangePasswordUIM.class.getName() + "?section=section0";
		assertHas(enter(ChangePasswordUIM.class.getName()), "200 ", "Administrator (phinza)", "name=\"newPassword1\"");
		// A wrong current password is rejected even though both new passwords agree.
		assertHas(server.post(change, "op=save&oldPassword=wrong&newPassword1=a&newPassword2=a&language=en"), "Current Password incorrect");
		// The right current password but two different new ones fails on the mismatch.
		assertHas(server.post(change, "op=save&oldPassword=PASSWORD_PLACEHOLDER&newPassword1=a&newPassword2=b&language=en"), "don't match");
		// The current password with no new one: the password is not changed to blank
		assertHas(server.post(change, "op=save&oldPassword=PASSWORD_PLACEHOLDER&newPassword1=&newPassword2=&language=en"), "cannot be blank");
		// After the three failed saves the stored password is still the original.
		assertHas(user(), "<password>PASSWORD_PLACEHOLDER</password>");
		// One save changes the password and the preferences together. The page then shows the
		// chosen language fr.
		assertHas(server.post(change, "op=save&oldPassword=PASSWORD_PLACEHOLDER&newPassword1=n3w&newPassword2=n3w&language=fr&lineSpeed=fast&appearance=&initialMenuOption="),
				"Updated preferences", "value=\"fr\"");
		assertHas(user(), "<password>n3w</password>", "<language>fr</language>", "<lineSpeed>fast</lineSpeed>");

		// Logging in with the new password shows the change took effect; the admin screen is used
		// from this session.
		login("n3w");
		String admin = "/servlet/" + AdminPasswordUIM.class.getName() + "?section=section0";
		assertHas(enter(AdminPasswordUIM.class.getName()), "200 ", "Administer passwords", "name=\"userCode\"");
		// The admin screen refuses a blank new password on its own check.
		assertHas(server.post(admin, "op=save&userCode=adm&newPassword1=&newPassword2="), "Password cannot be empty");
		assertHas(server.post(admin, "op=save&userCode=adm&newPassword1=PASSWORD_PLACEHOLDER&newPassword2=PASSWORD_PLACEHOLDER"), "Updated password");
		assertHas(user(), "<password>PASSWORD_PLACEHOLDER</password>");
		// Logs in with the restored password, confirming it works for the tests that follow.
		login("PASSWORD_PLACEHOLDER");
	}

	/** Find a group, show its roles, give it another role. */
	@Test
	public void groupRoles() throws Exception {
		login("PASSWORD_PLACEHOLDER");
		// Puts a CLERK role, so the role list has a second role that is not yet granted.
		XpcTestSupport.op("<xpc><phinza.D.sysRoles method='put'><roleCode>CLERK</roleCode><name>Clerk</name></phinza.D.sysRoles></xpc>");
		String map = "/servlet/" + GroupRoleMapMaintUIM.class.getName() + "?section=section1";
		assertHas(enter(GroupRoleMapMaintUIM.class.getName()), "200 ", "<h2>Group roles</h2>", "name=\"groupCode\"");
		// A search on the code prefix ADM finds the ADMINS group, shown with its name, a sort link
		// and a select link.
		assertHas(server.post(map, "op=search&groupCode=ADM&name="), "Administrators", "op=sortByColumn&amp;columnNo=1", "section=section0&amp;op=select&amp;groupCode=ADMINS");
		assertHas(server.get("/servlet/" + GroupRoleMapMaintUIM.class.getName() + "?section=section0&op=select&groupCode=ADMINS"), "op=showMap&amp;groupCode=ADMINS");
		String roles = server.get(map + "&op=showMap&groupCode=ADMINS");
		// ADMIN is granted (checked) and CLERK is not; the space before ">" marks the unchecked
		// box.
		assertHas(roles, "value=\"ADMIN\" checked", "value=\"CLERK\" >");
		// numGroupRoles says how many roleN fields follow. Posting both ADMIN and CLERK keeps
		// ADMIN and adds CLERK.
		assertHas(server.post(map, "op=saveMap&groupCode=ADMINS&numGroupRoles=2&role1=ADMIN&role2=CLERK"), "value=\"CLERK\" checked");
		assertHas(XpcTestSupport.op("<xpc><phinza.V.groupRoles method='select'><groupCode>ADMINS</groupCode></phinza.V.groupRoles></xpc>").getXml(),
				"<roleCode>CLERK</roleCode>", "<roleCode>ADMIN</roleCode>");
	}

	/** Find a user, select it, give it a role. */
	@Test
	public void userRoles() throws Exception {
		login("PASSWORD_PLACEHOLDER");
		// Puts CLERK here as well, so this test does not depend on another test having created it.
		XpcTestSupport.op("<xpc><phinza.D.sysRoles method='put'><roleCode>CLERK</roleCode><name>Clerk</name></phinza.D.sysRoles></xpc>");
		String map = "/servlet/" + UserRoleMapMaintUIM.class.getName();
		assertHas(enter(UserRoleMapMaintUIM.class.getName()), "200 ", "<h2>User roles</h2>", "name=\"fullname\"");
		assertHas(server.post(map + "?section=section1", "op=search&userCode=ad&fullname="), "Administrator (phinza)", "op=select&amp;userCode=adm");
		assertHas(server.get(map + "?section=section0&op=select&userCode=adm"), "op=showMap&amp;userCode=adm", "op=viewRole&amp;userCode=adm");
		assertHas(server.get(map + "?section=section1&op=showMap&userCode=adm"), "Roles of user adm", "value=\"ADMIN\" checked", "value=\"CLERK\" >");
		// Only CLERK is posted, so afterwards ADMIN shows unchecked: the saved map replaces the
		// user's roles rather than adding to them.
		assertHas(server.post(map + "?section=section1", "op=saveMap&userCode=adm&numUserRoles=1&role1=CLERK"), "value=\"CLERK\" checked", "value=\"ADMIN\" >");
		assertHas(XpcTestSupport.op("<xpc><phinza.V.userRoles method='select'><userCode>adm</userCode></phinza.V.userRoles></xpc>").getXml(),
				"<roleCode>CLERK</roleCode>");
		// The user's page leads on to the roles' menu items
		assertHas(server.get(map + "?section=section0&op=viewRole&userCode=adm"), "<h2>Role menu items</h2>");
	}

	/** Add a group, find it, change it, see a group's members, delete it. */
	@Test
	public void groupMaster() throws Exception {
		login("PASSWORD_PLACEHOLDER");
		String groups = "/servlet/" + GroupMasterMaintUIM.class.getName();
		assertHas(enter(GroupMasterMaintUIM.class.getName()), "200 ", "<h2>User groups</h2>", "value=\"add\"");
		// op=add gives an empty form, shown here by the blank emailAddress value.
		assertHas(server.post(groups + "?section=section0", "op=add"), "name=\"emailAddress\" value=\"\"");
		// The save itself is not checked; the search below shows the new group.
		server.post(groups + "?section=section0", "op=save&groupCode=CLERKS&name=Accounts&description=Front+office&administrator=N");
		// %25 is the URL encoding of %, sent for both the code and the name.
		assertHas(server.post(groups + "?section=section1", "op=search&groupCode=%25&name=%25"), "Accounts", "groupCodeDelete=CLERKS");
		String byName = server.get(groups + "?section=section1&op=sortByColumn&columnNo=1");
		// Sorting by column 1 puts Accounts ahead of Administrators.
		assertTrue(byName, byName.matches("(?s).*<td>Accounts</td>.*<td>Administrators</td>.*"));
		assertHas(server.get(groups + "?section=section0&op=select&groupCode=CLERKS"), "value=\"Front office\"", "value=\"searchMode\"");
		// Only the name is posted, yet the description stays "Front office": fields left out of
		// the post keep their stored values.
		assertHas(server.post(groups + "?section=section0", "op=save&groupCode=CLERKS&name=Counter+clerks"), "value=\"Counter clerks\"", "value=\"Front office\"");
		// The member list of ADMINS shows the user administrator and has its own sort link.
		assertHas(server.get(groups + "?section=section1&op=userList&groupCode=ADMINS"), "<td>administrator</td>", "op=sortByColumnUser&amp;columnNo=0");
		// The groups list is still there after the members
		String byCode = server.get(groups + "?section=section1&op=sortByColumn&columnNo=0");
		assertTrue(byCode, byCode.matches("(?s).*<td>ADMINS</td>.*<td>CLERKS</td>.*"));
		assertHas(server.post(groups + "?section=section0", "op=searchMode"), "id=\"groupSearch\"");
		// Deleting from the list page returns the remaining groups. The renamed group is gone and
		// ADMINS is still there.
		String left = server.get(groups + "?section=section1&op=delete&groupCodeDelete=CLERKS");
		assertHas(left, "Administrators");
		assertTrue(!left.contains("Counter clerks"));
	}

	/** Find a user, put it in a group. */
	@Test
	public void userGroups() throws Exception {
		login("PASSWORD_PLACEHOLDER");
		String map = "/servlet/" + UserGroupMapMaintUIM.class.getName();
		assertHas(enter(UserGroupMapMaintUIM.class.getName()), "200 ", "name=\"fullname\"");
		assertHas(server.post(map + "?section=section1", "op=search&userCode=ad&fullname="), "op=select&amp;userCode=adm");
		assertHas(server.get(map + "?section=section0&op=select&userCode=adm"), "op=showMap&amp;userCode=adm");
		// adm is not yet in ADMINS, so that box is unchecked.
		assertHas(server.get(map + "?section=section1&op=showMap&userCode=adm"), "Groups of user adm", "value=\"ADMINS\" >");
		// numUserGroup=1 with group1=ADMINS puts adm in that one group.
		assertHas(server.post(map + "?section=section1", "op=saveMap&userCode=adm&numUserGroup=1&group1=ADMINS"), "value=\"ADMINS\" checked");
		assertHas(XpcTestSupport.op("<xpc><phinza.V.groupMap method='select'><userCode>adm</userCode></phinza.V.groupMap></xpc>").getXml(),
				"<groupCode>ADMINS</groupCode>");
	}

	/** A role's menu items: chosen per menu, then saved. */
	@Test
	public void roleMenuItems() throws Exception {
		login("PASSWORD_PLACEHOLDER");
		// Puts CLERK, the role whose menu items are chosen below.
		XpcTestSupport.op("<xpc><phinza.D.sysRoles method='put'><roleCode>CLERK</roleCode><name>Clerk</name></phinza.D.sysRoles></xpc>");
		// Ends in "section=section", so appending 0, 1 or 2 selects the section.
		String map = "/servlet/" + RoleMenuMapMaintUIM.class.getName() + "?section=section";
		assertHas(enter(RoleMenuMapMaintUIM.class.getName()), "200 ", "<h2>Role menu items</h2>");
		// The search on the role code prefix CL finds the Clerk role and a link to select it.
		assertHas(server.post(map + "1", "op=search&roleCode=CL&name="), "Clerk", "op=select&amp;roleCode=CLERK");
		assertHas(server.get(map + "0&op=select&roleCode=CLERK"), "op=showMenuGroups&amp;roleCode=CLERK");
		assertHas(server.get(map + "1&op=showMenuGroups&roleCode=CLERK"), "menuName=main", "Administration", "op=sortByColumnMenu&amp;columnNo=2");
		// By the number of items (as text: 1, 17, 4), then back by name
		String byItems = server.get(map + "1&op=sortByColumnMenu&columnNo=1");
		assertTrue(byItems, byItems.matches("(?s).*>Dashboards<.*>Administration<.*"));
		String byName = server.get(map + "1&op=sortByColumnMenu&columnNo=0");
		assertTrue(byName, byName.matches("(?s).*>Administration<.*>Dashboards<.*"));
		String items = server.get(map + "2&op=showMenuItems&menuName=main");
		assertHas(items, "Company list", "Roles", "name=\"menuName\" value=\"main\"");
		// Main lists companies, employees, roles and the password change (alphabetically by menu, in menu order): keep companies only
		assertHas(server.post(map + "1", "op=saveMenuItems&menuName=main&isSelected=Y&isSelected=N&isSelected=N&isSelected=N"), "<td>4</td><td>1</td>");
		server.post(map + "0", "op=confirmSave");
		// Saved a second time, each item is still written once
		server.post(map + "0", "op=confirmSave");
		String rows = XpcTestSupport.op("<xpc><phinza.D.sysRoleMenus method='select'><roleCode>CLERK</roleCode></phinza.D.sysRoleMenus></xpc>").getXml();
		// The split gives two pieces when companies appears exactly once inside the returned XML.
		assertTrue(rows, rows.split("<menuItem>companies</menuItem>").length == 2);
	}

	/** Find a user, change it, add one, give it a password, delete it. */
	@Test
	public void users() throws Exception {
		login("PASSWORD_PLACEHOLDER");
		String users = "/servlet/" + UserMaintUIM.class.getName() + "?section=section";
		assertHas(enter(UserMaintUIM.class.getName()), "200 ", "<h2>Users</h2>", "name=\"employeeStatus\"");
		// ttPseudoDelete=N is sent with each search here; this one finds adm by its full name.
		assertHas(server.post(users + "1", "op=search&userCode=&fullname=phinza&userType=&ttPseudoDelete=N"), "Administrator (phinza)", "op=select&amp;userCode=adm");
		// The seed employee is no user's link: no employee has status A
		assertHas(server.post(users + "1", "op=search&userCode=&fullname=&userType=E&employeeStatus=A&ttPseudoDelete=N"), "No users found");
		assertHas(server.post(users + "1", "op=search&userCode=adm&fullname=&userType=&ttPseudoDelete=N"), "op=sortByColumn&amp;columnNo=1");
		String byName = server.get(users + "1&op=sortByColumn&columnNo=1");
		// Column 1 puts administrator ahead of adm, the reverse of their order by user code.
		assertTrue(byName, byName.matches("(?s).*<td>administrator</td>.*<td>adm</td>.*"));
		assertHas(server.get(users + "0&op=select&userCode=administrator"), "value=\"Administrator\"", "name=\"administrator\" checked", "value=\"searchMode\"");
		assertHas(server.post(users + "0", "op=save&currentMode=edit&companyNo=1&userCode=administrator&fullname=Second+admin&administrator=on&language=en"),
				"value=\"Second admin\"");
		assertHas(server.post(users + "0", "op=add"), "name=\"pwd1\"");
		assertHas(server.post(users + "0", "op=save&currentMode=add&companyNo=1&userCode=clerk1&fullname=First+clerk&userType=E&pwd1=c1"),
				"value=\"First clerk\"");
		assertHas(server.get(users + "1&op=changePwd&companyNo=1&userCode=clerk1"), "New password for clerk1");
		// The reply is not checked; the select below shows the stored password is now c2.
		server.post(users + "1", "op=saveNewPwd&companyNo=1&userCode=clerk1&pwd1=c2");
		assertHas(XpcTestSupport.op("<xpc><phinza.D.sysUserMaster method='select'><userCode>clerk1</userCode></phinza.D.sysUserMaster></xpc>").getXml(),
				"<password>c2</password>");
		// The search result carries the delete link for clerk1 that the next request follows.
		assertHas(server.post(users + "1", "op=search&userCode=clerk&fullname=&userType=&ttPseudoDelete=N"), "op=delete&amp;ttPseudoDelete=N&amp;userCodeDelete=clerk1");
		// Deleting returns the remaining users. The edited administrator is still listed and
		// clerk1 is gone.
		String left = server.get(users + "1&op=delete&ttPseudoDelete=N&userCodeDelete=clerk1");
		assertHas(left, "Second admin");
		assertTrue(!left.contains("First clerk"));
	}
}
