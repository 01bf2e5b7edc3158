/*
 * Drives XpcServlet through XpcTestSupport.servlet against a database that is reset once for the
 * class. The tests check put, insert, update, delete and select on the roles entity, the paging
 * and count attributes of select replies, the error texts for bad requests, and the audit row
 * written when a tracked row changes. The tests share the database and use separate role codes, S1
 * to S3 and A1.
 */
package com.evnoria.xpc;

import static com.evnoria.xpc.XpcTestSupport.request;
import static com.evnoria.xpc.XpcTestSupport.servlet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evnoria.data.XData;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * XpcServlet?xml=... as a user calls it, on the data-dictionary table phinza.D.sysRoles
 * (sys_roles) through the generic plug-ins.
 */
public class XpcServletTest {
	static final String ROLES = "phinza.D.sysRoles";

	@BeforeClass
	public static void freshDatabase() throws Exception {
		XpcTestSupport.resetDatabase();
	}

	/**
	 * The body always holds the role code, plus the name when it is not null.
	 */
	static String role(String method, String code, String name) {
		return request(ROLES, method, null, "<roleCode>" + code + "</roleCode>" + (name == null ? "" : "<name>" + name + "</name>"));
	}

	@Test
	public void selectPutUpdateDeleteThroughTheServlet() throws Exception {
		// put and insert both create rows here; put is used again below on an existing code to
		// change it.
		assertTrue(servlet(role("put", "S1", "First")).contains("<done"));
		assertTrue(servlet(role("put", "S2", "Second")).contains("<done"));
		assertTrue(servlet(role("insert", "S3", "Third")).contains("<done"));

		// filter, order, paging and count
		XData page = new XData(servlet(request(ROLES, "select", "maxRecords=\"2\" firstRecord=\"0\" countRecord=\"Y\"",
				"<roleCode op=\"like\">S%</roleCode><orderClause><roleCode orderType=\"desc\"/></orderClause>")));
		// Trace: with three S rows, maxRecords 2 and firstRecord 0, the reply counts 3, is marked
		// truncated and gives 2 as the next record index. Descending order puts S3 first.
		assertEquals("3", page.getRootElement().getAttribute("totalRecords"));
		assertEquals("truncated", page.getRootElement().getAttribute("status"));
		assertEquals("2", page.getRootElement().getAttribute("nextRecord"));
		// The bracket indexes in these paths are one-based, as in XPath.
		assertEquals("S3", page.getText("/*/sysRoles[1]/roleCode"));
		assertEquals("S2", page.getText("/*/sysRoles[2]/roleCode"));

		// put of an existing row, update, delete
		assertTrue(servlet(role("put", "S1", "First changed")).contains("<done"));
		assertTrue(servlet(role("update", "S2", "Second changed")).contains("<done"));
		assertTrue(servlet(role("delete", "S3", null)).contains("<done"));
		XData rest = new XData(servlet(request(ROLES, "select", null,
				"<roleCode op=\"like\">S%</roleCode><orderClause><roleCode/></orderClause>")));
		assertEquals("First changed", rest.getText("/*/sysRoles[1]/name"));
		assertEquals("Second changed", rest.getText("/*/sysRoles[2]/name"));
		assertEquals(2, rest.getNodes("/*/sysRoles").getNumNodes());

		// After the delete, a select for S3 answers a NOT FOUND text.
		assertTrue(servlet(role("select", "S3", null)).contains("NOT FOUND"));
	}

	@Test
	public void errorsAreShown() throws Exception {
		// Unknown entity types and unknown methods give an Error text that names them, and so does
		// XML that does not parse.
		String unknown = servlet(request("phinza.D.noSuchEntity", "select", null, ""));
		assertTrue(unknown, unknown.startsWith("Error:") && unknown.contains("Unknown entity type 'phinza.D.noSuchEntity'"));
		String unknownMethod = servlet(request(ROLES, "frobnicate", null, ""));
		assertTrue(unknownMethod, unknownMethod.contains("Unknown method 'frobnicate'"));
		assertTrue(servlet("<xpc><broken").startsWith("Error:"));
		assertTrue(servlet("<select/>").contains("Root node of XML passed to Xpc must be named 'xpc'"));
	}

	@Test
	public void changeOfTrackedTableIsAudited() throws Exception {
		// The second put changes only the name, so the audit select finds one Update row for that
		// field holding both values.
		servlet(role("put", "A1", "Before"));
		servlet(role("put", "A1", "After"));
		XData audit = new XData(servlet(request("phinza.D.sysAudit", "select", null,
				"<documentType>sysRoles</documentType><documentLink>A1</documentLink>")));
		assertEquals("Update", audit.getText("/*/sysAudit/operation"));
		assertEquals("name", audit.getText("/*/sysAudit/documentField"));
		assertEquals("Before", audit.getText("/*/sysAudit/originalValue"));
		assertEquals("After", audit.getText("/*/sysAudit/newValue"));
		// The program name recorded is the servlet's class name.
		assertEquals("com.evnoria.util.XpcServlet", audit.getText("/*/sysAudit/programName"));
		assertTrue(audit.getText("/*/sysAudit/recordAuditTrailNo").matches("\\d+"));
	}
}
