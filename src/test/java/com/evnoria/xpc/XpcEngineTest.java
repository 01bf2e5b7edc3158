package com.evnoria.xpc;

import static com.evnoria.xpc.XpcTestSupport.admin;
import static com.evnoria.xpc.XpcTestSupport.op;
import static com.evnoria.xpc.XpcTestSupport.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evnoria.data.XData;
import com.evnoria.misc.SelectLimitsConfig;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import norbelio.basic.AuthConfigSingleton;
import norbelio.misc.StringEncrypter;
import norbelio.security.PhinzaSecurityPluggin;

/**
 * The rules the XPC jobs rest on: login per user type, the expectedRoots check, paging limits,
 * and the SQL plug-ins' where-clause and put branches.
 */
public class XpcEngineTest {
	static final String ROLES = "phinza.D.sysRoles";

	@BeforeClass
	public static void data() throws Exception {
		XpcTestSupport.resetDatabase();
		for (String[] r : new String[][] {{"E1", "Alpha"}, {"E2", "Beta"}, {"E3", "Gamma"}}) {
			op(request(ROLES, "put", null, "<roleCode>" + r[0] + "</roleCode><name>" + r[1] + "</name>"));
		}
	}

	static String codes(XData reply) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= reply.getNodes("/*/sysRoles").getNumNodes(); i++) {
			sb.append(reply.getText("/*/sysRoles[" + i + "]/roleCode")).append(' ');
		}
		return sb.toString().trim();
	}

	static XData select(String attrs, String body) throws Exception {
		return op(request(ROLES, "select", attrs, body + "<roleCode op=\"like\">E%</roleCode><orderClause><roleCode/></orderClause>"));
	}

	@Test
	public void echoLoopback() throws Exception {
		XData reply = op(request("norbelio.echo", "loopback", null, ""));
		assertEquals("output", reply.getRootType());
		assertEquals("All is well", reply.getText("/output"));
	}

	@Test
	public void phinzaLoginChecksSysUserMaster() throws Exception {
		XpcSecurity ok = XpcLogin.login("phinza", "adm", "PASSWORD_PLACEHOLDER");
		assertEquals("Y", ok.getString("loginOK"));
		assertEquals("adm", ok.getUserName());
		assertEquals("1", ok.getValue("companyNo"));
		assertEquals("Y", ok.getValue("isAdministrator"));
		assertTrue(((List<?>) ok.getValue("usersPrivileges")).contains("ADMIN"));
		assertEquals("en", ok.getUserPreference("language"));
		assertEquals("done", new Xpc(ok).op(new XData(request(ROLES, "put", null, "<roleCode>L9</roleCode>"))).getRootType());

		for (String[] bad : new String[][] {{"adm", "wrong"}, {"nobody", "PASSWORD_PLACEHOLDER"}}) {
			XpcSecurity refused = XpcLogin.login("phinza", bad[0], bad[1]);
			assertEquals("N", refused.getString("loginOK"));
			assertNull(refused.getUserName());
			try {
				new Xpc(refused).op(new XData(request("norbelio.echo", "loopback", null, "")));
				fail("request run for a refused login");
			} catch (XpcSecurityException e) {
				assertTrue(e.toString().contains("login refused"));
			}
		}
		try {
			XpcLogin.login("no.such.type", "adm", "x");
			fail("unknown user type accepted");
		} catch (XpcConfigException e) {
			assertTrue(e.toString().contains("Unknown user type"));
		}
	}

	@Test
	public void plainAndEncryptedPasswords() throws Exception {
		assertTrue(PhinzaSecurityPluggin.passwordMatches("secret", "secret", false));
		assertFalse(PhinzaSecurityPluggin.passwordMatches("secret", "Secret", false));
		assertFalse(PhinzaSecurityPluggin.passwordMatches(null, "", false));

		Field key = AuthConfigSingleton.class.getDeclaredField("encryptionKey");
		key.setAccessible(true);
		Object before = key.get(AuthConfigSingleton.getInstance());
		key.set(AuthConfigSingleton.getInstance(), "test pass phrase");
		try {
			String stored = new StringEncrypter().encrypt("secret");
			assertFalse(stored.contains("secret"));
			assertEquals("secret", new StringEncrypter().decrypt(stored));
			assertTrue(PhinzaSecurityPluggin.passwordMatches(stored, "secret", true));
			assertFalse(PhinzaSecurityPluggin.passwordMatches(stored, "other", true));
			assertFalse(PhinzaSecurityPluggin.passwordMatches("secret", "secret", true));
		} finally {
			key.set(AuthConfigSingleton.getInstance(), before);
		}
	}

	@Test
	public void expectedRootsAreCheckedIgnoringCase() throws Exception {
		Xpc xpc = new Xpc(admin());
		String none = request(ROLES, "select", null, "<roleCode>none</roleCode>");
		assertEquals("notfound", xpc.op(new XData(none), "select;notFound").getRootType());
		assertEquals("select", xpc.op(new XData(request(ROLES, "select", null, "<roleCode>E1</roleCode>")), "done;select").getRootType());
		try {
			xpc.op(new XData(none), "select;done");
			fail("unexpected root accepted");
		} catch (XpcException e) {
			assertTrue(e.toString().contains("unexpected root (notfound)"));
		}
	}

	@Test
	public void pagingLimits() throws Exception {
		assertEquals(SelectLimitsConfig.getPageSize(-1), 50);
		assertEquals(SelectLimitsConfig.getPageSize(7), 7);
		XData all = select("maxRecords=\"-1\"", "");
		assertEquals("50", all.getRootElement().getAttribute("maxRecords"));
		assertEquals("all", all.getRootElement().getAttribute("status"));
		assertEquals("E1 E2 E3", codes(all));
		XData second = select("maxRecords=\"1\" firstRecord=\"1\"", "");
		assertEquals("E2", codes(second));
		assertEquals("2", second.getRootElement().getAttribute("nextRecord"));
		assertEquals("E3", codes(select("maxRecords=\"5\" firstRecord=\"2\"", "")));
		assertEquals("E1 E2 E3", codes(select("", "")));
	}

	@Test
	public void whereClauses() throws Exception {
		assertEquals("E1 E3", codes(select("", "<roleCode op=\"ne\">E2</roleCode>")));
		assertEquals("E1 E3", codes(select("", "<whereClause><expr op=\"or\">"
				+ "<expr op=\"eq\" returnType=\"char\"><operand>name</operand><operand type=\"literal\">Alpha</operand></expr>"
				+ "<expr op=\"like\" returnType=\"char\"><operand>name</operand><operand type=\"literal\">%mm%</operand></expr>"
				+ "</expr></whereClause>")));
		assertEquals("notfound", select("", "<whereClause><expr op=\"isnull\"><operand>name</operand></expr></whereClause>").getRootType());
	}

	@Test
	public void putBranches() throws Exception {
		try {
			op(request(ROLES, "insert", null, "<roleCode>E1</roleCode><name>Again</name>"));
			fail("insert of an existing key accepted");
		} catch (XpcException e) {
			assertTrue(e.toString().contains("Could not select/update records"));
		}
		try {
			op(request(ROLES, "update", null, "<roleCode>E404</roleCode><name>x</name>"));
			fail("update of a missing row accepted");
		} catch (XpcException e) {
			assertTrue(e.toString().contains("Update failed - record not in the database"));
		}
		assertEquals("notfound", op(request(ROLES, "update", null, "<roleCode>E404</roleCode><name>x</name><whereClause><expr op=\"eq\" returnType=\"char\">"
				+ "<operand>roleCode</operand><operand type=\"literal\">E404</operand></expr></whereClause>")).getRootType());
		assertEquals("done", op(request(ROLES, "update", null, "<roleCode>E2</roleCode><name>Beta 2</name><whereClause><expr op=\"eq\" returnType=\"char\">"
				+ "<operand>roleCode</operand><operand type=\"literal\">E2</operand></expr></whereClause>")).getRootType());
		assertEquals("Beta 2", select("", "<roleCode>E2</roleCode>").getText("/*/sysRoles/name"));
		assertEquals("notFound", op(request(ROLES, "delete", null, "<roleCode>E404</roleCode>")).getRootType());
		try {
			op(request(ROLES, "delete", null, ""));
			fail("delete without criteria accepted");
		} catch (XpcException e) {
			// the where clause is left empty, so the SQL is refused
		}
	}
}
