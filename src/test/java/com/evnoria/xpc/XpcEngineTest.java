/*
 * Drives the XPC engine against a reset test database, with three roles put once for the whole
 * class. Requests are built by XpcTestSupport.request, run through op or an Xpc instance, and
 * checked by the reply's root type, its rows or the text of the exception thrown. The login tests
 * check the fields of the XpcSecurity that XpcLogin returns, and that a refused one blocks every
 * request. Rows persist between tests, so select filters roleCode like E% to keep rows put by
 * other tests, such as L9 and T1, out of its lists.
 */
package com.evnoria.xpc;

import static com.evnoria.xpc.XpcTestSupport.admin;
import static com.evnoria.xpc.XpcTestSupport.op;
import static com.evnoria.xpc.XpcTestSupport.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evnoria.data.XData;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import norbelio.basic.AuthConfigSingleton;
import norbelio.misc.StringEncrypter;
import norbelio.repository.HomeCopy;
import norbelio.repository.NorbeLio;

/**
 * The rules the XPC jobs rest on: login per user type, the expectedRoots check, paging limits,
 * and the SQL plug-ins' where-clause and put branches.
 */
public class XpcEngineTest {
	/**
	 * Entity that every role request here targets, so data(), select() and the tests all read and
	 * write the same rows.
	 */
	static final String ROLES = "phinza.D.sysRoles";

	/**
	 * Runs once before any test, so E1, E2 and E3 exist for every test and keep any change a test
	 * makes.
	 */
	@BeforeClass
	public static void data() throws Exception {
		XpcTestSupport.resetDatabase();
		for (String[] r : new String[][] {{"E1", "Alpha"}, {"E2", "Beta"}, {"E3", "Gamma"}}) {
			// Each pair is roleCode then name, so E1 is Alpha, E2 Beta and E3 Gamma; the
			// where-clause tests depend on these names.
			op(request(ROLES, "put", null, "<roleCode>" + r[0] + "</roleCode><name>" + r[1] + "</name>"));
		}
	}

	/**
	 * Joins the roleCode of each sysRoles element under the reply root with single spaces. XPath
	 * indices start at 1, so the loop runs up to and including the node count; three rows give "E1
	 * E2 E3" and no rows give an empty string.
	 */
	static String codes(XData reply) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= reply.getNodes("/*/sysRoles").getNumNodes(); i++) {
			sb.append(reply.getText("/*/sysRoles[" + i + "]/roleCode")).append(' ');
		}
		return sb.toString().trim();
	}

	/**
	 * attrs goes to request() as attribute text, as pagingLimits does with maxRecords. The
	 * appended filter and orderClause restrict the result to E rows and order it by roleCode.
	 */
	static XData select(String attrs, String body) throws Exception {
		return op(request(ROLES, "select", attrs, body + "<roleCode op=\"like\">E%</roleCode><orderClause><roleCode/></orderClause>"));
	}

	@Test
	public void phinzaLoginChecksSysUserMaster() throws Exception {
		// The security object returned here is used directly below, so a successful login alone is
		// enough to run a put.
		XpcSecurity ok = XpcLogin.login("phinza", "adm", "PASSWORD_PLACEHOLDER");
		assertEquals("Y", ok.getString("loginOK"));
		assertEquals("adm", ok.getUserName());
		assertEquals("1", ok.getValue("companyNo"));
		assertEquals("Y", ok.getValue("isAdministrator"));
		assertTrue(((List<?>) ok.getValue("usersPrivileges")).contains("ADMIN"));
		assertEquals("en", ok.getUserPreference("language"));
		assertEquals("done", new Xpc(ok).op(new XData(request(ROLES, "put", null, "<roleCode>L9</roleCode>"))).getRootType());

		// A user with no password element, so the third refused pair tries an empty password
		// against it.
		op(request("phinza.D.sysUserMaster", "put", null, "<companyNo>1</companyNo><userCode>nopw</userCode>"));
		// Wrong password, unknown user and a user with no stored password must each give loginOK N
		// and a null user name.
		for (String[] bad : new String[][] {{"adm", "wrong"}, {"nobody", "PASSWORD_PLACEHOLDER"}, {"nopw", ""}}) {
			XpcSecurity refused = XpcLogin.login("phinza", bad[0], bad[1]);
			assertEquals("N", refused.getString("loginOK"));
			assertNull(refused.getUserName());
			try {
				// Even an echo loopback is refused, so a refused login is checked before any
				// request runs.
				new Xpc(refused).op(new XData(request("norbelio.echo", "loopback", null, "")));
				fail("request run for a refused login");
			} catch (XpcSecurityException e) {
				assertTrue(e.toString().contains("login refused"));
			}
		}
		try {
			// An unknown user type throws a configuration exception rather than returning a
			// refused login.
			XpcLogin.login("no.such.type", "adm", "x");
			fail("unknown user type accepted");
		} catch (XpcConfigException e) {
			assertTrue(e.toString().contains("Unknown user type"));
		}
	}

	@Test
	public void encryptedPasswordsLogIn() throws Exception {
		HomeCopy home = new HomeCopy();
		// AuthConfigSingleton's static instance is nulled through reflection, together with the
		// cache flush, so the next access reads the auth.conf written here; finally repeats both
		// after closing the copy.
		Field instance = AuthConfigSingleton.class.getDeclaredField("instance");
		instance.setAccessible(true);
		try {
			home.write("devel/core/config/conf/auth.conf", "<authConfig><encryptPasswords>Y</encryptPasswords><encryptionKey>test pass phrase</encryptionKey></authConfig>");
			NorbeLio.flushCache();
			instance.set(null, null);
			// The stored value comes from StringEncrypter under the new settings, and login must
			// accept the plain "secret" against it.
			String stored = new StringEncrypter().encrypt("secret");
			op(request("phinza.D.sysUserMaster", "put", null, "<companyNo>1</companyNo><userCode>enc1</userCode><password>" + stored + "</password>"));
			assertEquals("Y", XpcLogin.login("phinza", "enc1", "secret").getString("loginOK"));
			// A plain stored password does not decrypt
			assertEquals("N", XpcLogin.login("phinza", "adm", "PASSWORD_PLACEHOLDER").getString("loginOK"));
		} finally {
			home.close();
			NorbeLio.flushCache();
			instance.set(null, null);
		}
	}

	@Test
	public void expectedRootsAreCheckedIgnoringCase() throws Exception {
		// op's second argument lists the accepted root types, separated by ';'.
		Xpc xpc = new Xpc(admin());
		String none = request(ROLES, "select", null, "<roleCode>none</roleCode>");
		// The reply root notfound passes for notFound, so the comparison ignores case.
		assertEquals("notfound", xpc.op(new XData(none), "select;notFound").getRootType());
		// select is accepted though listed second, so a root may match any entry in the list.
		assertEquals("select", xpc.op(new XData(request(ROLES, "select", null, "<roleCode>E1</roleCode>")), "done;select").getRootType());
		try {
			// A root outside the list throws XpcException naming the root actually returned.
			xpc.op(new XData(none), "select;done");
			fail("unexpected root accepted");
		} catch (XpcException e) {
			assertTrue(e.toString().contains("unexpected root (notfound)"));
		}
	}

	@Test
	public void pagingLimits() throws Exception {
		// maxRecords -1 still gives a reply whose maxRecords reads 50; status all comes with all
		// three E rows.
		XData all = select("maxRecords=\"-1\"", "");
		assertEquals("50", all.getRootElement().getAttribute("maxRecords"));
		assertEquals("all", all.getRootElement().getAttribute("status"));
		assertEquals("E1 E2 E3", codes(all));
	}

	@Test
	public void whereClauses() throws Exception {
		// op ne on roleCode drops E2, leaving E1 and E3.
		assertEquals("E1 E3", codes(select("", "<roleCode op=\"ne\">E2</roleCode>")));
		// An or of name = Alpha and name like %mm% matches Alpha (E1) and Gamma (E3).
		assertEquals("E1 E3", codes(select("", "<whereClause><expr op=\"or\">"
				+ "<expr op=\"eq\" returnType=\"char\"><operand>name</operand><operand type=\"literal\">Alpha</operand></expr>"
				+ "<expr op=\"like\" returnType=\"char\"><operand>name</operand><operand type=\"literal\">%mm%</operand></expr>"
				+ "</expr></whereClause>")));
		// The E% filter leaves only seeded rows, which all have a name, so isnull matches none.
		assertEquals("notfound", select("", "<whereClause><expr op=\"isnull\"><operand>name</operand></expr></whereClause>").getRootType());
		// A clause that cannot be evaluated is refused: without returnType="char" the literal is taken as a number
		try {
			select("", "<whereClause><expr op=\"eq\"><operand>name</operand><operand type=\"literal\">Alpha</operand></expr></whereClause>");
			fail("filter ignored: all rows returned");
		} catch (XpcException e) {
			assertTrue(e.toString().contains("invalid number"));
		}
	}

	@Test
	public void timeLiteralsAreNormalised() throws Exception {
		// The name column holds the text 09:05:00; the literal 9:5:0 with returnType time must
		// still match it.
		op(request(ROLES, "put", null, "<roleCode>T1</roleCode><name>09:05:00</name>"));
		String where = "<whereClause><expr op=\"eq\" returnType=\"time\"><operand>name</operand><operand type=\"literal\">9:5:0</operand></expr></whereClause>";
		assertEquals("T1", op(request(ROLES, "select", null, where)).getText("/*/sysRoles/roleCode"));
		// The same where clause also selects the row for an update, which replies done.
		assertEquals("done", op(request(ROLES, "update", null, "<roleCode>T1</roleCode><name>Noon</name>" + where)).getRootType());
	}

	@Test
	public void putBranches() throws Exception {
		try {
			// Inserting the existing key E1 throws instead of replacing the row.
			op(request(ROLES, "insert", null, "<roleCode>E1</roleCode><name>Again</name>"));
			fail("insert of an existing key accepted");
		} catch (XpcException e) {
			assertTrue(e.toString().contains("Could not select/update records"));
		}
		try {
			// Without a whereClause the update looks the row up by roleCode and throws when none
			// has it.
			op(request(ROLES, "update", null, "<roleCode>E404</roleCode><name>x</name>"));
			fail("update of a missing row accepted");
		} catch (XpcException e) {
			assertTrue(e.toString().contains("Update failed - record not in the database"));
		}
		// The same update with an explicit whereClause gives root notfound instead of throwing.
		assertEquals("notfound", op(request(ROLES, "update", null, "<roleCode>E404</roleCode><name>x</name><whereClause><expr op=\"eq\" returnType=\"char\">"
				+ "<operand>roleCode</operand><operand type=\"literal\">E404</operand></expr></whereClause>")).getRootType());
		// A matching whereClause updates E2, and its new name reads back through select below.
		assertEquals("done", op(request(ROLES, "update", null, "<roleCode>E2</roleCode><name>Beta 2</name><whereClause><expr op=\"eq\" returnType=\"char\">"
				+ "<operand>roleCode</operand><operand type=\"literal\">E2</operand></expr></whereClause>")).getRootType());
		assertEquals("Beta 2", select("", "<roleCode>E2</roleCode>").getText("/*/sysRoles/name"));
		// Deleting a missing key replies notFound with a capital F, unlike the notfound of update.
		assertEquals("notFound", op(request(ROLES, "delete", null, "<roleCode>E404</roleCode>")).getRootType());
		try {
			op(request(ROLES, "delete", null, ""));
			fail("delete without criteria accepted");
		} catch (XpcException e) {
			// the where clause is left empty, so the SQL is refused
		}
	}
}
