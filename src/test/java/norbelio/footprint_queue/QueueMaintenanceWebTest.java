/*
 * Drives the queue and queue-switch maintenance screens over HTTP, against one webapp that is
 * started on a freshly reset database and logged in once for the whole class. Each test first
 * requests the menu start servlet and a main menu option, then posts op values to the screen's
 * sections and checks fragments of the returned HTML. The screen remembers the selected queue or
 * switch and its open tab between requests, so the order of posts matters: a select must come
 * before any tab op that carries no key. All tests share one database, so rows added by one test
 * are visible to the others.
 */
package norbelio.footprint_queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evnoria.xpc.XpcTestSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import norbelio.testutil.WebappServer;

/**
 * QueueMaintenanceUIM and QueueSwitchMaintenanceUIM through the running webapp: add a queue
 * (switch), find it, select it and see its tabs; add a mode to a switch.
 */
public class QueueMaintenanceWebTest {

	/**
	 * One server and one login serve every test, so the screens' remembered state carries from
	 * request to request.
	 */
	private static WebappServer server;

	@BeforeClass
	public static void start() throws Exception {
		// Resetting before the server starts means names added here such as BILLING, ROTA, PAGED10
		// and SORT1 do not already exist.
		XpcTestSupport.resetDatabase();
		server = new WebappServer().start().login("administrator", "administrator");
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/** From the menu: a queue chosen from the list, its general tab saved, a mapping added, edited and deleted. */
	@Test
	public void saveAQueueAndItsMappings() throws Exception {
		// The servlet path is built from the class name, so renaming the class moves the URL with
		// it.
		String uim = "/servlet/" + QueueMaintenanceUIM.class.getName();
		// Opening the menu start and then the queues option puts the screen where the menu would,
		// before any op is posted to it.
		server.get("/servlet/norbelio.basic.MenuStartServlet");
		assertTrue(server.get("/servlet/norbelio.basic.MainMenuUIM?menuOption=queues").contains("<h2>Queues</h2>"));
		assertTrue(server.post(uim + "?section=section0", "op=add").contains("<h2>New queue</h2>"));
		server.post(uim + "?section=section0", "op=save&queueName=BILLING&description=Billing&queueSwitchName=");
		// With every filter empty the search lists all queues, and each row carries its name as a
		// hidden key that selectQueue reads.
		String page = server.post(uim + "?section=section1", "op=search&queueName=&description=&queueSwitchName=");
		assertTrue(page, page.contains("function selectQueue(row)") && page.contains("name=\"hiddenKey_queueName\" value=\"BILLING\""));
		// The select makes BILLING the current queue; the later ops carry no queue name and act on
		// it.
		server.post(uim + "?section=section0", "op=select&queueName=BILLING");
		page = server.post(uim + "?section=section0", "op=general");
		// The general tab writes save=Y and currentMode=general as hidden fields, which the next
		// post sends back to say it comes from that tab.
		assertTrue(page, page.contains("<input type=\"hidden\" name=\"save\" value=\"Y\"><input type=\"hidden\" name=\"currentMode\" value=\"general\">"));
		// Search again leaves the tab without saving it
		assertTrue(server.post(uim + "?section=section0", "save=Y&currentMode=general&queueName=BILLING&description=Lost&queueSwitchName=&op=searchMode").contains("id=\"queueSearch\""));
		// The description is still Billing, which shows the Lost value posted with searchMode was
		// dropped.
		page = server.post(uim + "?section=section0", "op=general");
		assertTrue(page, page.contains("name=\"description\" value=\"Billing\"") && page.contains("value=\"searchMode\">Search again</button>"));
		// The same hidden fields posted with op=general do save the new description, and the tab
		// is shown again with it.
		page = server.post(uim + "?section=section0", "save=Y&currentMode=general&queueName=BILLING&description=Accounts&queueSwitchName=&op=general");
		assertTrue(page, page.contains("name=\"description\" value=\"Accounts\""));

		page = server.post(uim + "?section=section0", "op=mapping");
		assertTrue(page, page.contains("function selectMapping(row)") && page.contains("function deleteQueueMapping(row)"));
		// An empty wfQueueMappingLink asks for a new mapping, and the server assigns it a numeric
		// key.
		server.post(uim + "?section=section1", "op=saveMapping&wfQueueMappingLink=&switchMode=night&assigneeType=G&assigneeKey=NIGHTDESK&enabled=Y");
		// The key is read back from the mapping list; the queue has only this one mapping, so the
		// first match is the new one.
		Matcher key = Pattern.compile("name=\"hiddenKey_wfQueueMappingLink\" value=\"(\\d+)\"").matcher(server.post(uim + "?section=section0", "op=mapping"));
		assertTrue(key.find());
		page = server.post(uim + "?section=section1", "op=selectMapping&wfQueueMappingLink=" + key.group(1));
		assertTrue(page, page.contains("name=\"assigneeKey\" value=\"NIGHTDESK\""));
		// Posting with the key filled in updates the same mapping, changing the assignee type from
		// G to U and the key to adm.
		server.post(uim + "?section=section1", "op=saveMapping&wfQueueMappingLink=" + key.group(1) + "&switchMode=night&assigneeType=U&assigneeKey=adm&enabled=Y");
		assertTrue(server.post(uim + "?section=section0", "op=mapping").contains("<td>night</td><td>U</td><td>adm</td>"));
		// The tab=mapping parameter makes the response the mapping tab again, so its heading is
		// still present while the deleted row is gone.
		page = server.post(uim + "?section=section0", "tab=mapping&op=deleteQueueMapping&wfQueueMappingLink=" + key.group(1));
		assertTrue(page, page.contains("<th>Switch mode</th>") && !page.contains("<td>night</td>"));
	}

	/** The general tab opens first (it sets the current mode); then a mode is made current and opened for editing, and another deleted. */
	@Test
	public void switchModesAfterGeneral() throws Exception {
		String uim = "/servlet/" + QueueSwitchMaintenanceUIM.class.getName();
		server.get("/servlet/norbelio.basic.MenuStartServlet");
		assertTrue(server.get("/servlet/norbelio.basic.MainMenuUIM?menuOption=queueSwitches").contains("<h2>Queue switches</h2>"));
		assertTrue(server.post(uim + "?section=section0", "op=add").contains("<h2>New queue switch</h2>"));
		server.post(uim + "?section=section0", "op=save&queueSwitchName=ROTA&description=Rota");
		String page = server.post(uim + "?section=section1", "op=search&queueSwitchName=&description=");
		assertTrue(page, page.contains("function selectSwitch(row)") && page.contains("name=\"hiddenKey_queueSwitchName\" value=\"ROTA\""));
		page = server.post(uim + "?section=section0", "op=select&queueSwitchName=ROTA");
		// Right after select the switch name is shown, but no Modes button is offered yet.
		assertTrue(page, page.contains("<span id=\"queueSwitchName\">ROTA</span>") && !page.contains("value=\"switchModes\""));
		page = server.post(uim + "?section=section0", "op=general");
		assertTrue(page, page.contains("value=\"switchModes\">Modes</button>"));
		// Both modes are saved against ROTA, the switch chosen by the select; there are two so
		// that one can be made current and the other deleted.
		server.post(uim + "?section=section1", "op=saveSwitchMode&switchMode=early&description=Early");
		server.post(uim + "?section=section1", "op=saveSwitchMode&switchMode=late&description=Late");

		// Posting the general tab's hidden fields with op=switchModes moves to the modes tab,
		// whose rows carry their mode as a hidden key.
		page = server.post(uim + "?section=section0", "save=Y&currentMode=general&queueSwitchName=ROTA&description=Rota&op=switchModes");
		assertTrue(page, page.contains("function setCurrentSwitchMode(row)") && page.contains("name=\"hiddenKey_switchMode\" value=\"late\""));
		// The tick image marks the current row, and it appears just before late's hidden key.
		page = server.post(uim + "?section=section0", "tab=switchModes&op=setCurrentSwitchMode&switchMode=late");
		assertTrue(page, page.contains("<td>late</td><td>Late</td>") && page.contains("<img src=\"/ttsvr/images/a/icons/tick.gif\" alt=\"/ttsvr/images/a/icons/tick.gif\"></td><input type=\"hidden\" name=\"hiddenKey_switchMode\" value=\"late\">"));
		// The mode of this switch, not another switch's mode of the same name
		XpcTestSupport.update("insert into wf_q_switch_mode values (?, ?, ?)", "AAROTA", "late", "Other late");
		page = server.post(uim + "?section=section1", "op=selectSwitchMode&switchMode=late");
		// The description Late, not Other late, shows the mode was looked up under ROTA.
		assertTrue(page, page.contains("name=\"description\" value=\"Late\""));
		page = server.post(uim + "?section=section0", "tab=switchModes&op=deleteSwitchMode&switchMode=early");
		assertTrue(page, page.contains("<td>late</td>") && !page.contains("<td>early</td>"));
		// After early is deleted, the general tab still shows late as the current mode.
		assertTrue(server.post(uim + "?section=section0", "op=general").contains("<span id=\"currentSwitchMode\">late</span>"));
	}

	/** Page 2 of the list: a row's select button passes its index on the page, which picks that row's hidden key. */
	@Test
	public void selectARowOnPageTwo() throws Exception {
		String uim = "/servlet/" + QueueMaintenanceUIM.class.getName();
		// Twelve queues, PAGED10 to PAGED21, are inserted directly so that the list has a second
		// page.
		for (int n = 10; n < 22; n++) {
			XpcTestSupport.update("insert into wf_queue (queue_name, description) values (?, ?)", "PAGED" + n, "Paged");
		}
		server.get("/servlet/norbelio.basic.MenuStartServlet");
		server.get("/servlet/norbelio.basic.MainMenuUIM?menuOption=queues");
		// The link's href begins with the /ttsvr context path, which the group leaves out so that
		// server.get can take the servlet path.
		Matcher link = Pattern.compile("<a class=\"page\" href=\"/ttsvr(/servlet/[^\"]*currentTablePage=2)\"").matcher(
				server.post(uim + "?section=section1", "op=search&queueName=&description=&queueSwitchName="));
		assertTrue(link.find());
		String page = server.get(link.group(1).replace("&amp;", "&"));
		// selectQueue(row) reads the row-th hiddenKey_queueName of the page
		List<String> keys = new ArrayList<>();
		// The hidden keys are collected in page order, the order selectQueue indexes them by.
		for (Matcher key = Pattern.compile("name=\"hiddenKey_queueName\" value=\"([^\"]*)\"").matcher(page); key.find();) {
			keys.add(key.group(1));
		}
		// Each match pairs a row's first cell with its own selectQueue index; the lazy .*? stops
		// at that row's button.
		Matcher row = Pattern.compile("<tr class=\"row\"><td>([^<]*)</td>.*?selectQueue\\((\\d+)\\)").matcher(page);
		String key = null;
		// Row n must pass n and must show the n-th key as its name; for example, the third row
		// passes 2 and its name equals keys.get(2).
		for (int n = 0; row.find(); n++) {
			assertEquals(page, n, Integer.parseInt(row.group(2)));
			key = keys.get(n);
			assertEquals(row.group(1), key);
		}
		// The key left over is the last row's; the search sorts by name, so on page two that is
		// PAGED21.
		page = server.post(uim + "?section=section0", "op=select&queueName=" + key);
		assertTrue(page, page.contains("<span id=\"queueName\">PAGED21</span>"));
	}

	/** The list's Description heading sorts the queues by description, not by name as the search does. */
	@Test
	public void sortTheListByAHeading() throws Exception {
		String uim = "/servlet/" + QueueMaintenanceUIM.class.getName();
		// Names and descriptions are in opposite orders, and both rows share the switch SORTED, so
		// filtering on it lists just these two.
		XpcTestSupport.update("insert into wf_queue (queue_name, description, queue_switch_name) values (?, ?, ?), (?, ?, ?)",
				"SORT1", "Zulu", "SORTED", "SORT2", "Alpha", "SORTED");
		server.get("/servlet/norbelio.basic.MenuStartServlet");
		server.get("/servlet/norbelio.basic.MainMenuUIM?menuOption=queues");
		String page = server.post(uim + "?section=section1", "op=search&queueName=&description=&queueSwitchName=SORTED");
		// The (?s) flag lets .* cross line breaks; by name, SORT1 comes before SORT2.
		assertTrue(page, page.matches("(?s).*<td>SORT1</td>.*<td>SORT2</td>.*"));
		Matcher link = Pattern.compile("<a class=\"sort\" href=\"/ttsvr(/servlet/[^\"]*)\"[^>]*>Description</a>").matcher(page);
		assertTrue(page, link.find());
		page = server.get(link.group(1).replace("&amp;", "&"));
		// Sorted by description, Alpha (SORT2) now comes before Zulu (SORT1).
		assertTrue(page, page.matches("(?s).*<td>SORT2</td>.*<td>SORT1</td>.*"));
	}
}
