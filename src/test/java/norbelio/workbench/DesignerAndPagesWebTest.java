/*
 * Walks the workbench pages over HTTP with one signed-in session kept for the whole class, passing
 * each page's tab id into the next request. Many steps both post the fields of the node shown
 * before and choose the next action, because the designer takes edits from the following request.
 * The tests change files under the devel config directories; each restores or deletes them in
 * finally or After blocks. The class ends by flushing the webapp's configuration and stopping the
 * server.
 */
package norbelio.workbench;

import static norbelio.testutil.WebappServer.ok;
import static norbelio.testutil.WebappServer.tabId;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import norbelio.repository.NorbeLio;
import norbelio.testutil.MainRunner;
import norbelio.testutil.WebappServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The workflow designer and the workbench's new-item pages through the running webapp, signed in
 * as admin (the cookies kept); each request sends the fields the page
 * offers, as a browser would.
 */
public class DesignerAndPagesWebTest {

	/**
	 * Each menu op is appended to this prefix and opens the tab it names.
	 */
	private static final String MENU = "/servlet/norbelio.workbench.FsaMenuServlet?op=";
	private static final File CUSTOM = new File("home/devel/custom/config");
	/** Where the designer saves simpleApproval */
	private static final File SAVED = new File(CUSTOM, "conf-workflow/simpleApproval.workflow");
	/**
	 * Keeps its cookies, so the admin sign-in made once carries over to every test.
	 */
	private static WebappServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = new WebappServer().start().keepSession();
		ok(server.get(MENU + "doSignin&developerId=admin&password=admin"));
	}

	@After
	public void removeSaved() {
		// Runs after each test; the parent is deleted only when empty, since File.delete leaves a
		// directory that still holds files.
		SAVED.delete();
		SAVED.getParentFile().delete();
	}

	@AfterClass
	public static void stop() throws Exception {
		// The items made here are gone from the files; reload the configuration without them
		ok(server.get("/servlet/norbelio.repository.FlushServlet"));
		server.stop();
	}

	/** The id of the tree node with this name. */
	private static String node(String page, String name) {
		// Matches the nodeId input with its value, then an optional one-character bracket marker,
		// an optional bold tag and the exact name before the cell ends; the name goes into the
		// pattern unescaped, so it must hold no regex characters.
		Matcher m = Pattern.compile("name=\"nodeId\" value=\"(\\d+)\"[^>]*>\\s*(\\[.\\])? ?(<b>)?" + name + "(</b>)?</td>").matcher(page);
		assertTrue(page, m.find());
		// The first match wins, so a name shown twice gives the earlier node.
		return m.group(1);
	}

	private static String designer() throws Exception {
		String page = ok(server.get(MENU + "workflowList"));
		page = ok(server.get("/servlet/norbelio.workbench.WorkflowListServlet?tabId=" + tabId(page) + "&select=1&workflow=simpleApproval"));
		// Callers append the mode and its parameters, as in select&nodeId=1.
		return "/servlet/norbelio.workbench.WorkflowServlet?tabId=" + tabId(page) + "&modeType=";
	}

	@Test
	public void designerAddsPluginsAndSaveKeepsSettings() throws Exception {
		String w = designer();
		// Node 1 is the root; the page it returns lists the step done.
		String page = ok(server.get(w + "select&nodeId=1"));
		String done = node(page, "done");
		// Expanding done reveals its children, among them close.
		page = ok(server.get(w + "expandCollapse&nodeId=" + done));
		String close = node(page, "close");
		page = ok(server.get(w + "select&nodeId=" + close));
		assertTrue(page, page.contains("name=\"node" + close + "_extraXML\""));
		// The control's fields are posted with the next request
		String request = node(page, "request");
		// Leaving close posts its name and empty extra XML, as a browser would submit the open
		// form.
		page = ok(server.get(w + "select&nodeId=" + request + "&node" + close + "_name=close&node" + close + "_extraXML="));
		// The new control becomes the checked node, so its id is read from that input.
		page = ok(server.get(w + "addControl&nodeId=" + request + "&node" + request + "_extraXML=&controlType_" + request + "=button"));
		Matcher selected = Pattern.compile("name=\"nodeId\" value=\"(\\d+)\" checked").matcher(page);
		assertTrue(page, selected.find() && page.contains("<h4 id=\"editNode\">M_Control_button "));
		String c = selected.group(1);
		String fields = "&node" + c + "_name=newButton&node" + c + "_extraXML=";
		page = ok(server.get(w + "addAction&nodeId=" + c + fields + "&actionType_" + c + "=next"));
		assertTrue(page, page.contains("<h4 id=\"editNode\">M_Action_next "));
		// After addAction the action is the selected node, so the control is selected again before
		// the enabled rule is added.
		page = ok(server.get(w + "select&nodeId=" + c));
		page = ok(server.get(w + "addEnabled&nodeId=" + c + fields + "&enabledType_" + c + "=always"));
		assertTrue(page, page.contains("<h4 id=\"editNode\">EnabledPluggin_always "));
		selected = Pattern.compile("name=\"nodeId\" value=\"(\\d+)\" checked").matcher(page);
		assertTrue(page, selected.find());
		// Posts the enabled rule's form while moving back to done.
		ok(server.get(w + "select&nodeId=" + done + "&node" + selected.group(1) + "_extraXML="));
		// The step's dependency: the toggle shows a checkbox per step
		page = ok(server.get(w + "select&nodeId=" + done + "&node" + done + "_extraXML=&node" + done + "_toggleDependencies=on"));
		assertTrue(page, page.contains("name=\"node" + done + "_dependency_approve\" checked>"));
		// Both dependencies are posted, so approve stays and request is added.
		ok(server.get(w + "saveConfig&nodeId=" + done + "&node" + done + "_extraXML=&node" + done + "_dependency_approve=on&node" + done + "_dependency_request=on"));

		// Read with Java's "Unicode" charset, UTF-16 led by a byte-order mark, which has to match
		// how the file was written.
		String xml = new String(Files.readAllBytes(SAVED.toPath()), "Unicode");
		// Settings the test never touched come through the save unchanged.
		assertTrue(xml, xml.contains("<recipient>phone1</recipient>") && xml.contains("<message>Workflow %W% waits for approval</message>"));
		assertTrue(xml, xml.contains("<value>complete</value>"));
		// The new button's elements must appear in this order: name, type, action, enabled.
		assertTrue(xml, xml.matches("(?s).*<name>newButton</name>\\s*<type>button</type>\\s*<action>next</action>\\s*<enabled>always</enabled>.*"));
		assertTrue(xml, xml.contains("<dependency>approve</dependency>\n        <dependency>request</dependency>"));
	}

	@Test
	public void designerAddsToTheWorkflowMenuAndShowsTheTest() throws Exception {
		File menu = new File("home/devel/core/config/dataModel/menu.workflow.xml");
		// The shipped core file is kept as bytes and written back in finally, whatever the
		// outcome.
		byte[] shipped = Files.readAllBytes(menu.toPath());
		try {
			String w = designer();
			ok(server.get(w + "addToPhinzaWfMenu&nodeId=1"));
			String xml = MainRunner.read(menu);
			assertTrue(xml, xml.contains("<menuOption>workflowAdd-simpleApproval</menuOption>"));
			String page = ok(server.get(w + "testWorkflow&nodeId=1"));
			// The input XML is URL-encoded as UTF-8, and the ampersands between the link's
			// parameters are HTML-escaped.
			assertTrue(page, page.contains("<a id=\"runWorkflow\" href=\"/ttsvr/servlet/com.evnoria.util.TestUIMServlet?moduleClass=norbelio.workflow.WorkflowTabUIM&amp;inputType=in&amp;xml="
					+ URLEncoder.encode("<in>\n\t<mode>add</mode>\n\t<workflowType>simpleApproval</workflowType>\n</in>", "UTF-8") + "\">"));
		} finally {
			Files.write(menu.toPath(), shipped);
		}
	}

	@Test
	public void exportListsEntityFilesAsOk() throws Exception {
		String previous = NorbeLio.getCurrentParcProject();	// the webapp runs in this JVM
		// Choosing a project changes this process-wide value, so it is put back in finally.
		try {
			String page = ok(server.get(MENU + "export"));
			String parc = "/servlet/norbelio.workbench.ParcProjectServlet?tabId=" + tabId(page);
			// custom has no project skeleton yet: choosing it makes one and says the files changed
			page = ok(server.get(parc + "&setParcProject=1&parcProject=custom"));
			// The refresh message lists custom, and the skeleton's README now sits beside the
			// config directory.
			assertTrue(page, page.contains("<ul id=\"refreshProjects\"><li>custom</li></ul>") && new File(CUSTOM, "../README.txt").isFile());
			page = ok(server.get(parc + "&backFromRefreshMessage=1"));
			// Each directory has a header row across four columns, and each file row ends with the
			// status ok; the second cell is left unchecked.
			assertTrue(page, page.matches("(?s).*<th colspan=\"4\" align=\"left\">\\.</th></tr><tr><td>README\\.txt</td>\\s*<td>[^\\n]*</td>\\s*<td></td>\\s*<td>ok</td>.*"));
			assertTrue(page, page.matches("(?s).*<th colspan=\"4\" align=\"left\">config/entities</th></tr><tr><td>entity\\.phinza\\.D\\.coCompany\\.xml</td>\\s*<td>[^\\n]*</td>\\s*<td></td>\\s*<td>ok</td>.*"));
		} finally {
			NorbeLio.setCurrentParcProject(previous);
			new File(CUSTOM, "../README.txt").delete();
			// Children come before their parents, as WebContent/custom before WebContent, because
			// File.delete removes only empty directories.
			for (String dir : new String[] {"WebContent/custom", "WebContent", "src/itasm/custom", "src/itasm", "src", "config/conf",
					"config/conf-xpc", "config/setup", "config/conf-exportDb", "config/uimTests", "config/conf-ui"}) {
				new File(CUSTOM, "../" + dir).delete();	// the skeleton's directories, if still empty
			}
		}
	}

	@Test
	public void newMenuMenuOptionAndEntityTakeAName() throws Exception {
		File menu = new File(CUSTOM, "dataModel/menu.webTestMenu.xml");
		File option = new File(CUSTOM, "dataModel/menuOption.webTestOption.xml");
		try {
			String page = ok(server.get(MENU + "menuList"));
			page = ok(server.get("/servlet/norbelio.workbench.MenuListServlet?tabId=" + tabId(page) + "&newMenu=1"));
			assertTrue(page, page.contains("New menu name <input name=\"name\">"));
			// Create writes the menu file into the custom layer, which the next check confirms.
			page = ok(server.get("/servlet/norbelio.workbench.MenuEditServlet?tabId=" + tabId(page) + "&name=webTestMenu&label=Web+test&save=Create"));
			assertTrue(page, page.contains("<td id=\"name\">webTestMenu</td>") && menu.isFile());

			page = ok(server.get(MENU + "menuOptionList"));
			assertTrue(page, page.contains("&newMenuItem=1\">New menu option</a>"));
			page = ok(server.get("/servlet/norbelio.workbench.MenuItemListServlet?tabId=" + tabId(page) + "&newMenuItem=1"));
			assertTrue(page, page.contains("New menu option name <input name=\"name\">"));
			page = ok(server.get("/servlet/norbelio.workbench.MenuItemEditServlet?tabId=" + tabId(page) + "&name=webTestOption&label=Web+test&save=Create"));
			assertTrue(page, page.contains("<td id=\"name\">webTestOption</td>") && option.isFile());

			page = ok(server.get(MENU + "entityList"));
			page = ok(server.get("/servlet/norbelio.workbench.EntityListServlet?tabId=" + tabId(page) + "&newEntity=1"));
			assertTrue(page, page.contains("New entity name <input name=\"name\">"));
			String entity = "/servlet/norbelio.workbench.EntityServlet?tabId=" + tabId(page);
			// Naming the new entity opens its page on the details panel.
			page = ok(server.get(entity + "&name=webTestEntity"));
			assertTrue(page, page.contains("<h3>webTestEntity</h3>") && page.contains("id=\"details\""));
			page = ok(server.get(entity + "&showSummaryButton=1"));
			assertTrue(page, page.contains("name=\"showDetailsButton\"") && page.contains("name=\"showLinksButton\"")
					&& page.contains("name=\"showXpcCodeButton\"") && page.contains("name=\"showErrorsButton\""));
		} finally {
			menu.delete();
			option.delete();
			// Deleted even though never checked; File.delete just returns false when the file is
			// absent.
			new File(CUSTOM, "entities/entity.phinza.D.webTestEntity.xml").delete();
		}
	}
}
