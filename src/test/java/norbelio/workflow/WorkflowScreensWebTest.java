/*
 * Runs the workflow screens over HTTP against a webapp server started once for the class on a
 * freshly reset database. The session is kept between requests, so each post continues from the
 * page the previous request left. Every test logs in as administrator first; one then logs in as
 * another user. Responses come back as a string starting with the HTTP status, and query returns
 * the selected columns of the stored rows joined by commas. withWorkflow writes a throwaway
 * .workflow definition, opens it in add mode and hands the resulting page to a lambda, deleting
 * the file afterwards even when an assertion fails.
 */
package norbelio.workflow;

import static com.evnoria.xpc.XpcTestSupport.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evnoria.xpc.XpcTestSupport;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import norbelio.testutil.MainRunner;
import norbelio.testutil.WebappServer;

/**
 * The workflow screens through the running webapp: a user logs in, starts a simpleApproval
 * workflow from the admin menu (WorkflowTabUIM in add mode) and submits its request, finds it in My tasks
 * (WorkflowListUIM), edits a workflow record (WorkflowMaintUIM) and links a document to a workflow
 * (AssignDocumentUIM).
 */
public class WorkflowScreensWebTest {

	/**
	 * Started once for the whole class and shared by every test; it keeps one session across
	 * requests.
	 */
	private static WebappServer server;

	@BeforeClass
	public static void start() throws Exception {
		XpcTestSupport.resetDatabase();
		server = new WebappServer().start().keepSession();
	}

	@Before
	public void login() throws Exception {
		// Runs before every test, so a test that logs in as another user does not leave that login
		// for the next one.
		server.login("administrator", "administrator");
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		// The Bluetooth messages of the status changes (conf/bluetooth.conf)
		MainRunner.deleteTree(new java.io.File(norbelio.misc.TtConfig.cfgLocalDirectory("bluetooth")));
	}

	/**
	 * Returns the text from the end of the workflowId span's opening tag up to the next '<'. For
	 * example, "<span id=\"workflowId\">17</span>" gives "17".
	 */
	private static String workflowId(String page) {
		int pos = page.indexOf("<span id=\"workflowId\">") + "<span id=\"workflowId\">".length();
		return page.substring(pos, page.indexOf('<', pos));
	}

	/**
	 * Like a Consumer of the page, but the body may throw checked exceptions.
	 */
	private interface Steps {
		void run(String page) throws Exception;
	}

	/** Writes type.workflow to the top layer, enters it in add mode, runs the steps, removes the file. */
	private static void withWorkflow(String type, String xml, Steps steps) throws Exception {
		// The file goes into the top, writable configuration layer, where the definition lookup
		// finds it by type name.
		java.io.File file = MainRunner.write(new java.io.File(norbelio.misc.TtConfig.cfgFilenameForWriting(WfDefinition.CONFIG_DIRECTORY, type + ".workflow")), xml);
		try {
			steps.run(server.testUim(WorkflowTabUIM.class.getName(), "test", "<in><mode>add</mode><workflowType>" + type + "</workflowType></in>"));
		} finally {
			file.delete();
			// The directory is removed only if nothing else is left in it.
			file.getParentFile().delete();
		}
	}

	@Test
	public void startAndSubmitAnApproval() throws Exception {
		// The menu option workflowAdd-simpleApproval enters WorkflowTabUIM in add mode
		server.get("/servlet/norbelio.basic.MenuStartServlet");
		String menu = server.get("/servlet/norbelio.basic.MainMenuUIM?section=section1&selectedMenu=admin");
		assertTrue(menu, menu.contains("menuOption=workflowAdd-simpleApproval") && menu.contains("New approval"));
		// The menu option must appear on the admin menu page fetched just before; the option
		// itself then opens the add-mode tab.
		String page = server.get("/servlet/norbelio.basic.MainMenuUIM?menuOption=workflowAdd-simpleApproval");
		assertTrue(page, page.startsWith("200") && page.contains("<h2>Simple approval</h2>"));
		// Only the first step's button is drawn while the status is "-"
		assertTrue(page, page.contains("name='control_request_submit' value=\"Submit\""));
		assertTrue(page, !page.contains("control_approve_ok"));
		String id = workflowId(page);
		// Entering add mode already stores the workflow: status and value "-" and active "N"
		// before anything is submitted.
		assertEquals("simpleApproval,-,-,N", query("select type, status, value, active from wf_workflow where workflow_id=?", id));
		// The creator is recorded in the owner role as a system user with edit mode A.
		assertEquals("owner,sysUserMaster,administrator,A,N",
				query("select role, assignee_type, assignee_key, edit_mode, priority from wf_workflow_role where workflow_id=?", id));

		// The post names no workflow id; the module acts on the workflow the session's current
		// page holds.
		page = server.post("/servlet/" + WorkflowTabUIM.class.getName(), "step=request&control=submit&value=done");
		assertTrue(page, page.startsWith("200") && page.contains("<span id=\"workflowStatus\">approving</span>"));
		assertTrue(page, page.contains("control_approve_ok") && page.contains("control_approve_reject"));
		// Submitting moves the status to approving and marks the workflow active.
		assertEquals("approving,A", query("select status, active from wf_workflow where workflow_id=?", id));
		assertEquals("request,done", query("select step_name, value from wf_step_value where workflow_id=?", id));

		// My tasks lists it (the owner's role needs action), and opens it in the workflow tab
		page = server.get("/servlet/norbelio.basic.MainMenuUIM?menuOption=myTasks");
		assertTrue(page, page.contains("<h2>My tasks</h2>"));
		// Searching with no criteria must list the new workflow's id and type among the user's
		// tasks.
		page = server.get("/servlet/" + WorkflowListUIM.class.getName() + "?section=section0&op=search");
		assertTrue(page, page.contains(">" + id + "<") && page.contains("simpleApproval"));
		page = server.get("/servlet/" + WorkflowListUIM.class.getName() + "?show=Y&workflowId=" + id);
		assertTrue(page, page.contains("<span id=\"workflowStatus\">approving</span>"));

		// The tab servlet enters the module with an empty input, which names no workflow
		page = server.get("/servlet/norbelio.workflow.WorkflowTabServlet");
		assertTrue(page, page.contains("missing mandatory input 'workflowId'"));
	}

	@Test
	public void addModeStartsAtTheInitialStatusAndValue() throws Exception {
		// initialStatus and initialValue replace the "-" that add mode otherwise stores for both.
		String page = server.testUim(WorkflowTabUIM.class.getName(), "test", "<in><mode>add</mode><workflowType>simpleApproval</workflowType>"
				+ "<initialStatus>approving</initialStatus><initialValue>urgent</initialValue></in>");
		assertEquals("approving,urgent", query("select status, value from wf_workflow where workflow_id=?", workflowId(page)));
	}

	@Test
	public void theDemoWorkflowIsInItsApproversTasks() throws Exception {
		// Logs in as a user other than administrator; the @Before login restores administrator for
		// the next test.
		server.login("adm", "PASSWORD_PLACEHOLDER");
		server.get("/servlet/norbelio.basic.MenuStartServlet");
		server.get("/servlet/norbelio.basic.MainMenuUIM?menuOption=myTasks");
		String page = server.get("/servlet/" + WorkflowListUIM.class.getName() + "?section=section0&op=search");
		// ">1<" matches a cell holding exactly id 1, the demo workflow that the reset database
		// provides.
		assertTrue(page, page.contains(">1<") && page.contains("Demo approval") && page.contains("approver") && page.contains("<td>Active</td>"));
		// It opens at its approval step
		page = server.get("/servlet/" + WorkflowListUIM.class.getName() + "?show=Y&workflowId=1");
		assertTrue(page, page.contains("control_approve_ok"));
	}

	@Test
	public void maintainAWorkflowRecord() throws Exception {
		server.get("/servlet/norbelio.basic.MenuStartServlet");
		String page = server.get("/servlet/norbelio.basic.MainMenuUIM?menuOption=workflowMaint");
		assertTrue(page, page.contains("<h2>Maintain workflows</h2>"));
		String uim = "/servlet/" + WorkflowMaintUIM.class.getName();
		// All criteria empty lists every workflow; selectWf(0) is the select link of the first
		// row.
		page = server.post(uim + "?section=section1", "op=search&workflowId=&type=&description=");
		assertTrue(page, page.contains("<td>1</td>") && page.contains("Demo approval") && page.contains("selectWf(0)"));
		// The search fields are criteria
		page = server.post(uim + "?section=section1", "op=search&workflowId=2&type=&description=");
		assertTrue(page, page.contains("Demo review step") && !page.contains("Demo approval"));
		assertTrue(server.post(uim + "?section=section1", "op=search&workflowId=999&type=&description=").contains("No data found."));
		// Selecting workflow 1 fills the detail section with its fields.
		page = server.get(uim + "?section=section0&op=select&workflowId=1");
		assertTrue(page, page.contains("value=\"Demo approval\""));
		// Saving changes only the description; the stored row confirms it.
		page = server.post(uim + "?section=section0", "op=save&workflowId=1&description=Renamed");
		assertTrue(page, page.contains("value=\"Renamed\""));
		assertEquals("Renamed", query("select description from wf_workflow where workflow_id=1"));
	}

	@Test
	public void assignADocumentToAWorkflow() throws Exception {
		// The documentType and the workflow_ prefixed fields tie the screen to workflow 2 and the
		// order document type.
		String input = "<in><documentType>order</documentType><workflow_documentType>order</workflow_documentType>"
				+ "<workflow_workflowId>2</workflow_workflowId></in>";
		String page = server.testUim("norbelio.workflowPlugins.AssignDocumentUIM", "test", input);
		assertTrue(page, page.contains("<h2>Assign document</h2>"));
		String uim = "/servlet/norbelio.workflowPlugins.AssignDocumentUIM";
		page = server.post(uim, "documentKey=&okButton=OK");
		// An empty key is answered with the prompt message.
		assertTrue(page, page.contains("Please Enter Reference Number"));
		server.post(uim, "documentKey=PO-7&okButton=OK");
		// A document linked from this screen is named mainDocument, and the key also becomes the
		// workflow's description.
		assertEquals("order,PO-7,mainDocument", query("select document_type, document_key, name from wf_document where workflow_id=2 and document_type='order'"));
		assertEquals("PO-7", query("select description from wf_workflow where workflow_id=2"));
	}

	@Test
	public void stepToolTipAndSelection() throws Exception {
		// The first option is plain text and the second has value and description elements, which
		// the next assertions distinguish.
		withWorkflow("zzSelect", "<workflow><label>Select</label><jsp>workflow/workflowZZZZ.jsp</jsp><autoConfig>stepToolTips</autoConfig>"
				+ "<step><name>pick</name><label>Pick</label><status>-</status><left>10</left><top>10</top>"
				+ "<control><name>size</name><type>selection</type><left>5</left><top>30</top>"
				+ "<option>small<description>Under 1000</description></option><option><value>big</value><description>Over 1000</description></option>"
				+ "<action><type>setStepValue</type></action></control></step></workflow>", page -> {
			// The step without a description gets its tool tip; an option's value is its own text
			assertTrue(page, page.contains("overButton(event, \"<B>Pick</B><BR>\")") && page.contains("function overButton("));
			// The plain option's text serves as both value and label; the structured one shows its
			// description.
			assertTrue(page, page.contains("<OPTION value=\"small\" >small</OPTION>") && page.contains("<OPTION value=\"big\" >Over 1000</OPTION>"));
			assertTrue(page, page.contains("onchange=\"return selectOption('control_pick_size','pick','size');\"") && page.contains("function selectOption("));
			// Choosing "big" posts the option's value as the control value, which is stored as the
			// pick step's value.
			page = server.post("/servlet/" + WorkflowTabUIM.class.getName(), "step=pick&control=size&value=big");
			assertEquals("big", query("select value from wf_step_value where workflow_id=? and step_name=?", workflowId(page), "pick"));
		});
	}

	@Test
	public void linkADocumentFromAStep() throws Exception {
		withWorkflow("zzLink", "<workflow><label>Link</label><jsp>workflow/workflowZZZZ.jsp</jsp>"
				+ "<step><name>s</name><status>-</status><left>10</left><top>10</top>"
				+ "<control><name>link</name><type>button</type><label>Order</label><left>5</left><top>30</top>"
				+ "<action><type>linkDocument</type><documentType>order</documentType><uim>norbelio.workflowPlugins.AssignDocumentUIM</uim>"
				+ "<inputData><documentType>order</documentType></inputData></action></control></step></workflow>", start -> {
			String id = workflowId(start);
			// The linkDocument action answers with the assign screen given in its uim element, fed
			// the step's inputData.
			String page = server.post("/servlet/" + WorkflowTabUIM.class.getName(), "step=s&control=link&value=done");
			assertTrue(page, page.contains("<h2>Assign document</h2>"));
			// This post goes straight to the assign screen within the same session, without
			// passing through the tab again.
			server.post("/servlet/norbelio.workflowPlugins.AssignDocumentUIM", "documentKey=PO-9&okButton=OK");
			// The link carries the name the step gave it
			assertEquals("PO-9,key", query("select document_key, name from wf_document where workflow_id=?", id));
		});
	}

	@Test
	public void buttonImages() throws Exception {
		// The image itself, where the designer uploads it: local-data/workflow-pics of the top layer
		java.io.File pic = MainRunner.write(new java.io.File(norbelio.misc.TtConfig.cfgFilenameForWriting("local-data/workflow-pics", "go.png")), "zzGo");
		try {
			// Two buttons: one has only a menu option, and the other has an image path relative to
			// local-data.
			withWorkflow("zzStar", "<workflow><label>Star</label><jsp>workflow/workflowZZZZ.jsp</jsp><step><name>s</name><status>-</status><left>10</left><top>10</top>"
					+ "<control><name>roles</name><type>button</type><menuOption>roles</menuOption><left>5</left><top>30</top><action>next</action></control>"
					+ "<control><name>pic</name><type>button</type><image>workflow-pics/go.png</image><left>60</left><top>30</top><action>next</action></control></step></workflow>", page -> {
				// A menu option without an image of its own shows the star
				assertTrue(page, page.contains("<IMG src=\"/ttsvr/images/a/star.gif\""));
				// A .png image is drawn from its own address
				assertTrue(page, page.contains("<IMG src=\"/ttsvr/servlet/norbelio.util.ShowImageServlet?imagePath=workflow-pics/go.png\""));
				String image = "/servlet/norbelio.util.ShowImageServlet?imagePath=workflow-pics/go.png";
				assertEquals("200 zzGo", server.get(image));
				assertEquals("image/png", new java.net.URL(server.url(image)).openConnection().getContentType());
				// An empty path names the local-data folder itself: not a file
				assertTrue(server.get("/servlet/norbelio.util.ShowImageServlet?imagePath=").startsWith("404 "));
			});
		} finally {
			// Removes go.png and then its two parent folders, each only if empty.
			pic.delete();
			pic.getParentFile().delete();
			pic.getParentFile().getParentFile().delete();
		}
	}

	@Test
	public void workflowDetails() throws Exception {
		withWorkflow("zzDetails", "<workflow><label>Details</label><jsp>workflow/workflowZZZZ.jsp</jsp>"
				+ "<step><name>s</name><status>-</status><left>10</left><top>10</top>"
				+ "<control><name>go</name><type>button</type><label>Go</label><left>5</left><top>30</top><action>next</action></control></step>"
				+ "<step><name>t</name><status>open</status><dependency>s</dependency><left>10</left><top>130</top>"
				+ "<control><name>details</name><type>button</type><label>Details</label><left>5</left><top>30</top><action>workflowDetails</action></control></step></workflow>", start -> {
			String id = workflowId(start);
			// Escalations are those itasmInternal wrote
			XpcTestSupport.update("insert into fsa_history (usercode, description, value1, created) values (?, ?, ?, ?), (?, ?, ?, null)",
					"itasmInternal", "Escalation to manager", id, "2026-01-02 03:04:05", "someoneElse", "Escalation by hand", id);
			// Posting go on step s first makes step t, which depends on s, set status "open"
			// before the details button is used.
			String uim = "/servlet/" + WorkflowTabUIM.class.getName();
			server.post(uim, "step=s&control=go&value=done");
			String page = server.post(uim, "step=t&control=details&value=done");
			// "<td>20" matches the year at the start of the status change's timestamp, written
			// right after the user column.
			assertTrue(page, page.startsWith("200") && page.contains("<h3>Status history</h3>") && page.contains("<td>administrator</td><td>20") && page.contains("<td>open</td>"));
			assertTrue(page, page.contains("<h3>Roles</h3>") && page.contains("<td>owner</td><td>sysUserMaster</td><td>administrator</td>") && page.contains("<h3>Escalation history</h3>"));
			// Only the escalation written by itasmInternal is listed; the one by another user is
			// left out.
			assertTrue(page, page.contains("<td>itasmInternal</td><td>2026-01-02") && !page.contains("Escalation by hand"));
			// refresh=Y leaves the details view and redraws the workflow tab at its current
			// status.
			page = server.post(uim, "refresh=Y");
			assertTrue(page, page.contains("<span id=\"workflowStatus\">open</span>"));
		});
	}

	@Test
	public void imageLayoutDrawsControlsOverTheImage() throws Exception {
		withWorkflow("zzImage", "<workflow><label>Image</label><jsp>workflow/workflowShowImage.jsp</jsp><image>/ttsvr/images/flow.gif</image>"
				+ "<step><name>s</name><status>-</status><left>100</left><top>50</top>"
				+ "<control><name>go</name><type>button</type><label>Go</label><left>5</left><top>7</top><action>next</action></control></step></workflow>", page -> {
			assertTrue(page, page.contains("<img src=\"/ttsvr/images/flow.gif\""));
			// A control is placed at its step's position plus its own offset: left 100+5=105 and
			// top 50+7=57.
			assertTrue(page, page.contains("left:105px; top:57px;\"><INPUT type='submit' name='control_s_go' value=\"Go\""));
		});
	}
}
