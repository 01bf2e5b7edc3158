/*
 * Calls XPC entity types through XpcServlet on rows that data() inserts and checks the XML each
 * reply returns. It then drives the GenericSql and sequence plug-ins for their empty and bad-input
 * cases. call maps a NOT FOUND reply to null, while sql and op hand back a notfound root as XData.
 * The rows use company 5 and names starting with t5 and are shared by the tests, so the sequence
 * test depends on t5seq still being at 41.
 */
package norbelio.xpc;

import static com.evnoria.xpc.XpcTestSupport.op;
import static com.evnoria.xpc.XpcTestSupport.request;
import static com.evnoria.xpc.XpcTestSupport.servlet;
import static com.evnoria.xpc.XpcTestSupport.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.xpc.XpcTestSupport;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The static entity types of conf-xpc/services.xpc and the data-dictionary view type, each
 * called through XpcServlet on rows made here; then the branches of their plug-ins.
 */
public class XpcServicesTest {

	@BeforeClass
	public static void data() throws Exception {
		XpcTestSupport.resetDatabase();
		System.setProperty("itasm.local", System.getProperty("NORBELIO_HOME"));
		// t5seq starts at 41; sequenceGivesNextNumber reads 41 and then 42.
		update("insert into sequence (name, sequence) values (?, ?)", "t5seq", 41);
		// Employee 50 of company 5; the user below points to it through user_link 50, which is
		// where groupUser's displayName, Tess Five, comes from.
		update("insert into co_employee (co_employee_link, company_no, employee_id, display_name, position)"
				+ " values (?, ?, ?, ?, ?)", 50, 5, "E50", "Tess Five", "Buyer");
		update("insert into sys_user_master (company_no, user_code, fullname, user_type, user_link)"
				+ " values (?, ?, ?, ?, ?)", 5, "t5user", "Tess", "E", 50);
		update("insert into sys_user_group (company_no, group_code, name) values (?, ?, ?)", 5, "T5G", "Buyers");
		update("insert into sys_group_map (group_code, user_code) values (?, ?)", "T5G", "t5user");
		update("insert into rp_page_control (page_control_type, description) values (?, ?)", "t5page", "Orders");
		update("insert into co_page_numbers (company_no, page_control_type, page_prefix, next_page_no)"
				+ " values (?, ?, ?, ?)", 5, "t5page", "PO", 7);
		// Workflow 500 is top level (parent 0) and 501 is its child.
		update("insert into wf_workflow (workflow_id, type, status, parent_workflow_id) values (?, ?, ?, ?),"
				+ " (?, ?, ?, ?)", 500, "order", "OP", 0, 501, "check", "OK", 500);
		// Document K5 belongs to 500 and K5c to 501.
		update("insert into wf_document (workflow_id, document_type, document_key) values (?, ?, ?),"
				+ " (?, ?, ?)", 500, "order", "K5", 501, "order", "K5c");
		// Role checker on the child workflow 501, assigned to t5user.
		update("insert into wf_workflow_role (workflow_id, role, assignee_key) values (?, ?, ?)", 501, "checker", "t5user");
	}

	/** Send a request through XpcServlet; its reply, or null for NOT FOUND. */
	static XData call(String type, String method, String body) throws Exception {
		// NOT FOUND replies are not XML, hence the early null.
		String out = servlet(request(type, method, null, body));
		if (out.contains("NOT FOUND")) {
			return null;
		}
		// Any other reply must be XML before XData parses it.
		assertTrue(out, out.trim().startsWith("<"));
		return new XData(out);
	}

	@Test
	public void sequenceGivesNextNumber() throws Exception {
		// Both type names read t5seq, and each select takes the next number, so the second call
		// gets 42.
		assertEquals("41", call("norbelio.sequence", "select", "<sequenceName>t5seq</sequenceName>").getText("/select/sequence/next"));
		assertEquals("42", call("phinza.sequence", "select", "<sequenceName>t5seq</sequenceName>").getText("/select/sequence/next"));
	}

	@Test
	public void genericSqlQuery() throws Exception {
		XData r = call("phinza.V.GenericSql", "query", "<sql>select user_code, fullname from sys_user_master where company_no=5</sql>");
		assertEquals("t5user", r.getText("/select/record/user_code"));
		assertEquals("Tess", r.getText("/select/record/fullname"));
	}

	@Test
	public void userMaster() throws Exception {
		XData r = call("phinza.V.userMaster", "select", "<userCode>t5user</userCode>");
		assertEquals("Tess", r.getText("/*/sysUserMaster/fullname"));
		// select leaves displayName out.
		assertEquals(0, r.getNodes("/*/sysUserMaster/displayName").getNumNodes());
	}

	@Test
	public void userMasterLeavesOutThePassword() throws Exception {
		XData r = call("phinza.V.userMaster", "fullDetails", "<userCode>adm</userCode>");
		assertEquals("Administrator (phinza)", r.getText("/*/sysUserMaster/fullname"));
		// Even fullDetails must not return the password.
		assertEquals(0, r.getNodes("/*/sysUserMaster/password").getNumNodes());
	}

	@Test
	public void groupUser() throws Exception {
		XData r = call("phinza.V.groupUser", "select", "<groupCode>T5G</groupCode>");
		assertEquals("t5user", r.getText("/*/groupUser/userCode"));
		assertEquals("Buyers", r.getText("/*/groupUser/groupName"));
		assertEquals("Tess Five", r.getText("/*/groupUser/displayName"));
	}

	@Test
	public void pageNumbers() throws Exception {
		XData r = call("phinza.V.pageNumbers", "select", "<pageControlType>t5page</pageControlType>");
		assertEquals("Orders", r.getText("/*/rpPageControl/description"));
		// select returns the page control without its coPageNumbers children.
		assertEquals(0, r.getNodes("/*/rpPageControl/coPageNumbers").getNumNodes());
	}

	@Test
	public void wfDetails() throws Exception {
		// the plug-in sets parentWorkflowId to 0, so only top-level workflows are found
		XData r = call("phinza.V.wfDetails", "fullDetails", "<documentKey>K5</documentKey><parentWorkflowId>500</parentWorkflowId>");
		assertEquals("500", r.getText("/*/wfWorkflow/workflowId"));
		assertEquals("order", r.getText("/*/wfWorkflow/documentType"));
		// The child workflow is nested as childWfWorkflow, with its own document key.
		assertEquals("501", r.getText("/*/wfWorkflow/childWfWorkflow/workflowId"));
		assertEquals("K5c", r.getText("/*/wfWorkflow/childWfWorkflow/documentKey"));
	}

	@Test
	public void wfRoleDetails() throws Exception {
		XData r = call("phinza.V.wfRoleDetails", "fullDetails", "<documentKey>K5</documentKey>");
		assertEquals("501", r.getText("/*/wfWorkflow/workflowId"));
		assertEquals("checker", r.getText("/*/wfWorkflow/wfWorkflowRole/role"));
	}

	@Test
	public void dataDictionaryView() throws Exception {
		XData r = call("phinza.V.roleList", "select", "<roleCode>ADMIN</roleCode>");
		assertEquals("Administrator", r.getText("/*/roleList/name"));
	}

	@Test
	public void xmlFileDatabase() throws Exception {
		// A key lookup returns one contact at /contact; a lookup by city returns /select with one
		// element per match.
		XData r = call("evnoria.xmlDb.contact", "select", "<contactId>c2</contactId>");
		assertEquals("Bo Tan", r.getText("/contact/name"));
		r = call("evnoria.xmlDb.contact", "select", "<city>Oslo</city>");
		assertEquals(2, r.getNodes("/select/contact").getNumNodes());
		// No match, by key or by city, comes back NOT FOUND, which call turns into null.
		assertEquals(null, call("evnoria.xmlDb.contact", "select", "<contactId>nobody</contactId>"));
		assertEquals(null, call("evnoria.xmlDb.contact", "select", "<city>Rome</city>"));
	}

	// The plug-ins' own branches
	/////////////////////////////

	static XData sql(String method, String sql) throws Exception {
		// The SQL goes through XData.xmlFmt before it is placed inside the sql element; op returns
		// the reply as XData, notfound included.
		return op(request("phinza.V.GenericSql", method, null, "<sql>" + XData.xmlFmt(sql) + "</sql>"));
	}

	@Test
	public void genericSqlMethods() throws Exception {
		// nonquery returns done; the scalar read after it sees the 100 it set.
		assertEquals("done", sql("nonquery", "update sequence set sequence=100 where name='demo'").getRootType());
		// executescalar returns the first column, sequence, under value rather than under its
		// column name.
		assertEquals("100", sql("executescalar", "select sequence, name from sequence where name='demo'").getText("/select/record/value"));
		// With a single name column, the reply still has no name element.
		assertEquals(0, sql("executescalar", "select name from sequence where name='demo'").getNodes("/select/record/name").getNumNodes());
	}

	@Test
	public void emptyResults() throws Exception {
		// Empty results give a notfound root for each SQL method, and for the sequence and
		// userMaster types as well.
		assertEquals("notfound", sql("query", "select name from sequence where name='none'").getRootType());
		assertEquals("notfound", sql("executescalar", "select name from sequence where name='none'").getRootType());
		assertEquals("notfound", sql("nonquery", "delete from sequence where name='none'").getRootType());
		assertEquals("notfound", op(request("norbelio.sequence", "select", null, "<sequenceName>none</sequenceName>")).getRootType());
		assertEquals("notfound", op(request("phinza.V.userMaster", "select", null, "<userCode>none</userCode>")).getRootType());
	}

	@Test
	public void badRequests() throws Exception {
		// In order: no sql, an extra element, an unknown method, bad SQL for each of the three
		// methods, and a sequence request with no name.
		String[] bad = {
			"<phinza.V.GenericSql method='query'/>",
			"<phinza.V.GenericSql method='query'><sql>select 1</sql><other/></phinza.V.GenericSql>",
			"<phinza.V.GenericSql method='frobnicate'><sql>select 1</sql></phinza.V.GenericSql>",
			"<phinza.V.GenericSql method='query'><sql>select nothing from nowhere</sql></phinza.V.GenericSql>",
			"<phinza.V.GenericSql method='executescalar'><sql>select nothing from nowhere</sql></phinza.V.GenericSql>",
			"<phinza.V.GenericSql method='nonquery'><sql>delete from nowhere</sql></phinza.V.GenericSql>",
			"<norbelio.sequence method='select'/>",
		};
		for (String xml : bad) {
			try {
				Element elem = new XData(xml).getRootElement();
				// Routes by the root's prefix to the plug-in under test, called directly with the
				// admin user.
				if (xml.startsWith("<norbelio")) {
					new SequencePluggin().runMethod(XpcTestSupport.admin(), elem);
				} else {
					new GenericSqlPluggin().runMethod(XpcTestSupport.admin(), elem);
				}
				// fail throws an AssertionError, which the catch below does not take, so a request
				// that does not throw fails the test.
				fail(xml);
			} catch (EvnoriaException e) {
				// expected
			}
		}
	}
}
