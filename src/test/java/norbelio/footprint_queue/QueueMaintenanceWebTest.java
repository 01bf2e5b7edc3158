package norbelio.footprint_queue;

import static org.junit.Assert.assertTrue;

import com.evnoria.xpc.XpcTestSupport;

import java.net.URLEncoder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import norbelio.testutil.WebappServer;

/**
 * QueueMaintenanceUIM and QueueSwitchMaintenanceUIM through the running webapp: add a queue
 * (switch), find it, select it and see its tabs; add a mode to a switch.
 */
public class QueueMaintenanceWebTest {

	private static WebappServer server;

	@BeforeClass
	public static void start() throws Exception {
		XpcTestSupport.resetDatabase();
		server = new WebappServer().start().keepSession();
		server.post("/servlet/norbelio.basic.LoginDirector", "op=login&userName=administrator&password=administrator");
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Test
	public void addFindAndOpenAQueue() throws Exception {
		String page = server.get("/servlet/com.evnoria.util.TestUIMServlet?moduleClass=" + QueueMaintenanceUIM.class.getName()
				+ "&inputType=test&xml=" + URLEncoder.encode("<in/>", "UTF-8"));
		assertTrue(page, page.contains("<h2>Queues</h2>"));
		String uim = "/servlet/" + QueueMaintenanceUIM.class.getName();
		page = server.post(uim + "?section=section0", "op=add");
		assertTrue(page, page.contains("<h2>New queue</h2>"));
		page = server.post(uim + "?section=section0", "op=save&queueName=HELPDESK&description=Help+desk&queueSwitchName=");
		assertTrue(page, page.contains("<span id=\"queueName\">HELPDESK</span>"));

		page = server.post(uim + "?section=section1", "op=search&queueName=&description=&queueSwitchName=");
		assertTrue(page, page.contains("<td>HELPDESK</td>") && page.contains("<td>Help desk</td>"));
		page = server.post(uim + "?section=section0", "op=select&queueName=HELPDESK");
		assertTrue(page, page.contains("<span id=\"queueName\">HELPDESK</span>"));
		page = server.post(uim + "?section=section0", "op=general");
		assertTrue(page, page.contains("value=\"Help desk\""));
		page = server.post(uim + "?section=section0", "op=mapping");
		assertTrue(page, page.contains("<h2>Queue mapping</h2>"));
	}

	@Test
	public void addASwitchAndItsModes() throws Exception {
		String page = server.get("/servlet/com.evnoria.util.TestUIMServlet?moduleClass=" + QueueSwitchMaintenanceUIM.class.getName()
				+ "&inputType=test&xml=" + URLEncoder.encode("<in/>", "UTF-8"));
		assertTrue(page, page.contains("<h2>Queue switches</h2>"));
		String uim = "/servlet/" + QueueSwitchMaintenanceUIM.class.getName();
		page = server.post(uim + "?section=section0", "op=add");
		assertTrue(page, page.contains("<h2>New queue switch</h2>"));
		page = server.post(uim + "?section=section0", "op=save&queueSwitchName=SHIFT&description=Shifts");
		assertTrue(page, page.contains("<span id=\"queueSwitchName\">SHIFT</span>"));
		page = server.post(uim + "?section=section1", "op=saveSwitchMode&switchMode=night");
		assertTrue(page, page.contains("<h2>Queue switch modes</h2>"));

		page = server.post(uim + "?section=section1", "op=search&queueSwitchName=&description=");
		assertTrue(page, page.contains("<td>SHIFT</td>") && page.contains("<td>Shifts</td>"));
		page = server.post(uim + "?section=section0", "op=select&queueSwitchName=SHIFT");
		page = server.post(uim + "?section=section0", "op=general");
		assertTrue(page, page.contains("<span id=\"description\">Shifts</span>"));
		page = server.post(uim + "?section=section0", "op=switchModes");
		assertTrue(page, page.contains("<td>night</td>"));
	}
}
