/*
 * Drives the workflow classes directly against a freshly reset database, using one administrator
 * login that every test shares. setUp writes two throwaway definitions into the workflow config
 * directory. zzBroken holds a control of an unknown type. zzPlugins exercises a layout helper, an
 * auto-config, the "!stepValue" enabler and a multipleDependency monitor. Most tests create a
 * simpleApproval instance, act on it through a control's performAction with a UimHelper backed by
 * a fake session, then check the instance or query the wf_ tables directly.
 */
package norbelio.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evnoria.data.XData;
import com.evnoria.ui.UimDataStoredInSession;
import com.evnoria.ui.UimHelper;
import com.evnoria.xpc.XpcLogin;
import com.evnoria.xpc.XpcSecurity;
import com.evnoria.xpc.XpcTestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import norbelio.misc.TtConfig;
import norbelio.testutil.MainRunner;
import norbelio.workflowPlugins.M_Action_next;
import norbelio.workflowPlugins.M_StatusChecker_bluetoothMessage;

/**
 * The workflow engine on conf-workflow/simpleApproval.workflow and the phinza database: an
 * instance is created, advanced by its controls' actions, and its status, step values and
 * history are in the database; then the rules (definition errors, enablers, status checkers).
 */
public class WorkflowEngineTest {

	/**
	 * Created by the login in setUp and passed to every engine call, so all actions and database
	 * rows are attributed to administrator.
	 */
	private static XpcSecurity sec;
	/**
	 * Folder the status checker writes its messages into; statusCheckerOnlyFiresForItsStatus
	 * empties it first and tearDown removes it.
	 */
	private static File bluetoothDir;
	private static File brokenFile;
	private static File pluginsFile;

	@BeforeClass
	public static void setUp() throws Exception {
		// No test resets again, so instances created by earlier tests stay in the tables for the
		// later ones.
		XpcTestSupport.resetDatabase();
		sec = XpcLogin.login("phinza", "administrator", "administrator");
		bluetoothDir = new File(TtConfig.cfgLocalDirectory("bluetooth"));
		brokenFile = new File(TtConfig.cfgFilenameForWriting(WfDefinition.CONFIG_DIRECTORY, "zzBroken.workflow"));
		// The control type names no registered plug-in, which the definition-error test expects to
		// surface as a WfError node instead of an exception.
		OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(brokenFile), "UTF-8");
		w.write("<workflow><label>Broken</label><jsp>workflow/workflowZZZZ.jsp</jsp>"
				+ "<step><name>a</name><status>-</status>"
				+ "<control><name>c</name><type>noSuchControl</type></control></step></workflow>");
		w.close();
		// Layout helper, auto-config, enabler and monitor plug-ins
		pluginsFile = new File(TtConfig.cfgFilenameForWriting(WfDefinition.CONFIG_DIRECTORY, "zzPlugins.workflow"));
		w = new OutputStreamWriter(new FileOutputStream(pluginsFile), "UTF-8");
		// Step a's left is "!boxRight" instead of a number, resolved by grid1, and its action uses
		// the nested type form. Step b's action uses the short text form and its button carries
		// the "!stepValue" enabler. The join step depends on both, and its monitor in mode "all"
		// sets the workflow value to "joined".
		w.write("<workflow><label>Plugins</label><jsp>workflow/workflowZZZZ.jsp</jsp>"
				+ "<layoutHelper>grid1</layoutHelper><autoConfig>currentStep</autoConfig>"
				+ "<step><name>a</name><left>!boxRight</left><top>0</top>"
				+ "<control><name>go</name><type>button</type><action><type>setStepValue</type></action></control></step>"
				+ "<step><name>b</name><left>0</left><top>0</top>"
				+ "<control><name>go</name><type>button</type><enabled>!stepValue</enabled><action>setStepValue</action></control></step>"
				+ "<step><name>join</name><dependency>a</dependency><dependency>b</dependency>"
				+ "<monitor><type>multipleDependency</type><mode>all</mode>"
				+ "<action><type>setValue</type><value>joined</value></action></monitor></step></workflow>");
		w.close();
	}

	@AfterClass
	public static void tearDown() {
		brokenFile.delete();
		pluginsFile.delete();
		// Deleting a directory succeeds only when it is empty, so any other definitions in that
		// folder keep it in place.
		brokenFile.getParentFile().delete();
		MainRunner.deleteTree(bluetoothDir);
	}

	/** A UimHelper for the actions (they read the login and language from it). */
	private static UimHelper helper() {
		// The session is a dynamic proxy that handles only getAttribute and setAttribute, backed
		// by this map; every other HttpSession method returns null.
		final Map<String, Object> attributes = new HashMap<String, Object>();
		HttpSession session = (HttpSession) Proxy.newProxyInstance(WorkflowEngineTest.class.getClassLoader(),
				new Class<?>[] { HttpSession.class }, new InvocationHandler() {
					@Override
					public Object invoke(Object p, Method m, Object[] a) throws Throwable {
						if (m.getName().equals("getAttribute")) {
							return attributes.get(a[0]);
						}
						if (m.getName().equals("setAttribute")) {
							attributes.put((String) a[0], a[1]);
						}
						return null;
					}
				});
		// Each call builds a new session and data object, so nothing stored by one performAction
		// is seen by the next.
		UimDataStoredInSession data = UimDataStoredInSession.create(session, WorkflowTabUIM.class.getName(), "test",
				new XData("<in/>"), null, null, sec);
		return new UimHelper(null, null, null, data);
	}

	/**
	 * The add call returns the new workflow id as a string; the instance is then loaded from the
	 * database by that id.
	 */
	private static WfInstance newApproval() throws Exception {
		String id = WfInstance.addWorkflowToDatabase_USERCODE_OWNER(sec, "simpleApproval", null, null, null, null, null, "Buy a chair");
		return new WfInstance(sec, Long.parseLong(id));
	}

	@Test
	public void rejectGoesBackAndTheHistoryListsTheStatusChanges() throws Exception {
		WfInstance wf = newApproval();
		long id = wf.getId();
		// Submitted (WorkflowScreensWebTest.startAndSubmitAnApproval checks the submit)
		wf.getWorkflow().findStep("request").findControl("submit").performAction(helper(), wf, "done");

		// Reject goes back: request cleared, status of the request step
		WfInstance again = new WfInstance(sec, id);
		assertEquals("done", again.getStepValue("request"));
		again.getWorkflow().findStep("approve").findControl("reject").performAction(helper(), again, "done");
		// query joins the selected columns with commas, so "-," is status "-" followed by an empty
		// step value: reject sent the workflow back and cleared the request.
		assertEquals("-,", XpcTestSupport.query("select w.status, s.value from wf_workflow w join wf_step_value s on s.workflow_id=w.workflow_id where w.workflow_id=?", id));

		// The history view lists the status changes, latest first
		XData history = XpcTestSupport.op(XpcTestSupport.request("norbelio.V.workflowStatusHistory", "select", null,
				"<workflowId>" + id + "</workflowId><recentFirst/>"));
		// With recentFirst, entry 1 is the newest status (after the reject) and entry 2 the one
		// before it.
		assertEquals("-", history.getText("/*/statusHistory[1]/status"));
		assertEquals("approving", history.getText("/*/statusHistory[2]/status"));
	}

	@Test
	public void definitionErrorsAreReportedNotThrownWhileEditing() throws Exception {
		WfDefinition def = new WfDefinition(sec, "zzBroken");
		WfStep step = def.findStep("a");
		// The first child of step a is the node built for control c; an unknown type yields a
		// WfError in its place.
		WfNode child = step.getChildren().nextElement();
		assertTrue(child instanceof WfError);
		assertTrue(child.getErrorMessage().contains("Unknown control type: noSuchControl"));
		// The error level of the child is inherited up to the definition itself.
		assertEquals(WfNode.ERROR_LEVEL_INVALID, def.getInheritedErrorLevel());
	}

	@Test
	public void controlsFollowStatusAndEnablers() throws Exception {
		WfInstance wf = newApproval();
		WfDefinition def = wf.getWorkflow();
		// The close control of the last step needs status "done"
		WfControl close = def.findStep("done").findControl("close");
		assertFalse(close.isEnabled(sec, wf));
		wf.setStatus(sec, "done", null);
		assertTrue(close.isEnabled(sec, wf));
		// The request step is not enabled once the status has moved on to "done".
		assertFalse(def.findStep("request").isEnabled(sec, wf));

		// Plug-in types are registered from conf-workflow and created by reflection
		PluginType next = def.getActionPlugin("next");
		assertTrue(next.getInstance(WfNode.class, def, def) instanceof M_Action_next);
		// A plug-in type whose class cannot be loaded: getInstance returns null and keeps the
		// class name in its error message.
		PluginType bad = new PluginType("x", "no.such.Class", "x", "x", "", "test");
		assertEquals(null, bad.getInstance(WfNode.class, def, def));
		assertTrue(bad.getErrorMessage().contains("no.such.Class"));
	}

	@Test
	public void statusCheckerOnlyFiresForItsStatus() throws Exception {
		// Other tests change statuses too, so the folder is cleared to make the file count below
		// this test's alone.
		MainRunner.deleteTree(bluetoothDir);
		WfInstance wf = newApproval();
		WfNode checker = null;
		// Keeps the last status checker among the definition's direct children.
		for (java.util.Enumeration<WfNode> e = wf.getWorkflow().getChildren(); e.hasMoreElements();) {
			WfNode n = e.nextElement();
			if (n instanceof WfStatusChecker) {
				checker = n;
			}
		}
		assertTrue(checker instanceof M_StatusChecker_bluetoothMessage);
		assertEquals("approving", checker.getValue("to"));

		// "done" is not the checker's "to" status, so no message and not even the folder is
		// written.
		wf.setStatus(sec, "done", null);
		assertFalse(bluetoothDir.exists());
		wf.setStatus(sec, "approving", null);
		File[] messages = bluetoothDir.listFiles();
		assertEquals(1, messages.length);
		assertTrue(messages[0].getName().endsWith("_phone1.txt"));
		String text = MainRunner.read(messages[0]);
		assertEquals("Workflow " + wf.getId() + " waits for approval", text);
	}

	@Test
	public void pluginsLayOutEnableAndMonitor() throws Exception {
		// zzPlugins is added with an empty description.
		String id = WfInstance.addWorkflowToDatabase_USERCODE_OWNER(sec, "zzPlugins", null, null, null, null, null, "");
		WfInstance wf = new WfInstance(sec, Long.parseLong(id));
		WfDefinition def = wf.getWorkflow();
		WfStep a = def.findStep("a");
		WfStep b = def.findStep("b");
		// The grid1 layout helper gives !boxRight; the currentStep auto-config adds an image control first
		assertEquals(200, a.getLeft());
		// The image control comes before the declared go control.
		assertEquals("image", ((WfControl) a.getChildren().nextElement()).getType());

		// "!stepValue": b's button only until b is done
		WfControl goB = b.findControl("go");
		assertTrue(goB.isEnabled(sec, wf));
		goB.performAction(helper(), wf, "done");
		assertEquals("done", wf.getStepValue("b"));
		assertFalse(goB.isEnabled(sec, wf));
		// The workflow value stays "-" because the join monitor needs both a and b to have values.
		assertEquals("-", wf.getValue());

		// The join step's monitor fires once all its dependencies have a value
		a.findControl("go").performAction(helper(), wf, "done");
		// Once a also has a value, the monitor sets the workflow value, and it is persisted, as
		// the query shows.
		assertEquals("joined", wf.getValue());
		assertEquals("joined", XpcTestSupport.query("select value from wf_workflow where workflow_id=?", id));
	}

	@Test
	public void currentUserRoleNeedsTheAssignedEmployee() throws Exception {
		// The role is the demo employee E001's; administrator is not that employee
		WfInstance wf = newApproval();
		// Assigns the checker role to employee E001 on this instance.
		WfInstance.assign(sec, "" + wf.getId(), "checker", WfInstance.ASSIGNEE_TYPE_EMPLOYEE, "E001", "A", null, "N");
		WfEnabled enabler = (WfEnabled) wf.getWorkflow().getNodeDependingUponType(wf.getWorkflow(),
				new XData("<enabled><type>ifCurrentUserRole</type><role>checker</role></enabled>"), "enabled");
		// The enabler is built from inline XML under the definition; administrator is not E001, so
		// it reports disabled.
		assertFalse(enabler.isEnabled(sec, wf, null, null, null));
	}
}
