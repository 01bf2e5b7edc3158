package norbelio.misc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static norbelio.testutil.WebappServer.assertHas;

import java.net.URLEncoder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.evnoria.xpc.XpcTestSupport;

import norbelio.repository.HomeCopy;
import norbelio.repository.NorbeLio;
import norbelio.testutil.WebappServer;

/**
 * The generic screens through the running webapp, entered from the main menu after logging in.
 */
public class GenericScreensTest {

	static final String MENU = "/servlet/norbelio.basic.MainMenuUIM";
	static final String TABLE = "/servlet/norbelio.misc.GenericTableEditUIM";

	static WebappServer server;

	@BeforeClass
	public static void start() throws Exception {
		XpcTestSupport.resetDatabase();
		server = new WebappServer().start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	static void login() throws Exception {
		server.login("adm", "PASSWORD_PLACEHOLDER");
		assertHas(server.get("/servlet/norbelio.basic.MenuStartServlet"), "<h2>Main</h2>");
	}

	/** Menu option "companies": search, list, edit and save, add, not found, cancel back to the menu. */
	@Test
	public void genericTableSearchListEditAdd() throws Exception {
		login();
		assertHas(server.get(MENU + "?menuOption=companies"), "200 ", "name='section0_name'",
				"name=\"searchButton\"");

		// A like search lists the matching companies only
		String list = server.post(TABLE, "previousMode=&searchButton=Search&section0_name=B%25");
		assertHas(list, "200 ", "Borealis Shipping", "name=\"section0_rowIndex\"");
		assertFalse(list.contains("Acme Trading"));

		// Select the row, change the name and save: back to the list, reloaded
		assertHas(server.post(TABLE, "previousMode=searchResult&section0_rowIndex=0"), "value=\"Borealis Shipping\"");
		assertHas(server.post(TABLE, "previousMode=searchResult&saveButton=Save&section0_companyNo=2&section0_name=Borealis+Lines&section0_status=A"),
				"200 ", "Borealis Lines");
		assertHas(XpcTestSupport.op("<xpc><phinza.D.coCompany method='select'><companyNo>2</companyNo></phinza.D.coCompany></xpc>").getXml(),
				"Borealis Lines");

		// Add a company; adding it again is refused
		assertHas(server.post(TABLE, "previousMode=searchResult&addButton=Add"), "name=\"saveNewButton\"");
		String added = server.post(TABLE, "previousMode=searchResult&saveNewButton=Save&section0_companyNo=9&section0_name=Zeta&section0_status=A");
		assertHas(added, "200 ", "Zeta");
		assertHas(server.post(TABLE, "previousMode=searchResult&saveNewButton=Save&section0_companyNo=9&section0_name=Zeta2"),
				"Record already exists", "value=\"Zeta2\"");

		// Delete (left to a custom action) goes back to the list, not to a row
		assertHas(server.post(TABLE, "previousMode=searchResult&deleteButton=Delete&section0_companyNo=9"), "name=\"section0_rowIndex\"");

		// Nothing found, then Cancel goes back to the previous screen (the list); Cancel on the first screen leaves the module for the main menu
		assertHas(server.post(TABLE, "previousMode=&searchButton=Search&section0_name=Nobody"), "No matching records");
		assertHas(server.post(TABLE, "previousMode=&cancelButton=Cancel"), "name=\"section0_rowIndex\"");
		server.get(MENU + "?menuOption=companies");
		assertHas(server.post(TABLE, "previousMode=&cancelButton=Cancel"), "<h2>Main</h2>");
	}

	static String enter(String uimClass, String xml) throws Exception {
		return server.testUim(uimClass, "in", xml);
	}

	/** A report of the active companies, a page at a time through NorbelioTableUIM. */
	@Test
	public void simpleReportPages() throws Exception {
		login();
		String report = enter(SimpleReportUIM.class.getName(), "<in><reportLink>r1</reportLink><entityName>coCompany</entityName>"
				+ "<heading>Active companies</heading><filter><status>A</status></filter></in>");
		assertHas(report, "200 ", "<h2>Active companies</h2>", "Acme Trading", "Borealis Shipping");
		assertFalse(report.contains("Closed Holdings"));

		String table = "/servlet/norbelio.misc.NorbelioTableUIM?module=norbelio.misc.SimpleReportUIM&definitionName=listDefinition&numRecPerPage=1";
		String page2 = server.get(table + "&currentTablePage=2");
		assertHas(page2, "200 ", "Borealis Shipping", "Page 2 of 2", "currentTablePage=1");
		assertFalse(page2.contains("Acme Trading"));
		// The report shown again keeps the page
		assertHas(server.get("/servlet/norbelio.misc.SimpleReportUIM?numRecPerPage=1"), "<h2>Active companies</h2>", "Page 2 of 2");
		assertHas(server.get(table + "&currentTablePage=1"), "Acme Trading", "Page 1 of 2");
	}

	/** A table's checkbox column posted to NorbelioTableUIM: each checked box to its own row, the others unchecked. */
	@Test
	public void checkboxColumnKeepsItsRows() throws Exception {
		login();
		String roles = "/servlet/norbelio.security.RoleMenuMapMaintUIM?section=section";
		server.get(MENU + "?menuOption=roleMenus");
		server.get(roles + "0&op=select&roleCode=ADMIN");
		server.get(roles + "1&op=showMenuGroups&roleCode=ADMIN");
		server.get(roles + "2&op=showMenuItems&menuName=main");
		String table = "/servlet/norbelio.misc.NorbelioTableUIM?module=norbelio.security.RoleMenuMapMaintUIM"
				+ "&definitionName=section2_showMenuItems_fieldDefinition&numRecPerPage=10&currentPage=1";
		String[] rows = server.post(table, "isSelected=2").split("<tr class=\"row\">");
		assertTrue(rows[3], rows[3].contains("value=\"2\" checked>"));
		assertFalse(rows[1], rows[1].contains("checked>"));
		assertFalse(server.post(table, "").contains("checked>"));
	}

	/** A report column whose heading is copied from an attribute of another entity (no scope given). */
	@Test
	public void reportColumnHeadingFromOtherEntity() throws Exception {
		login();
		assertHas(enter(SimpleReportUIM.class.getName(), "<in><reportLink>r1</reportLink><entityName>coCompany</entityName>"
				+ "<column><name>name</name><entity>coEmployee</entity><attribute>employeeId</attribute></column></in>"),
				"200 ", "Employee id", "Acme Trading");
	}

	/** The AJAX record lookup, and the download of a file of the configuration home. */
	@Test
	public void searchRecordAndDownload() throws Exception {
		login();
		String search = "/servlet/norbelio.misc.SearchRecordServlet?entityName=coCompany&filter=";
		assertHas(server.get(search + URLEncoder.encode("<filter><companyNo>1</companyNo></filter>", "UTF-8")
				+ "&returnEntity=name;shortName"), "200 Acme Trading;ACME");
		assertHas(server.get(search + URLEncoder.encode("<filter><status>C</status></filter>", "UTF-8")
				+ "&returnEntity=@count"), "200 1");
		assertHas(server.get(search + URLEncoder.encode("<filter><name>Nobody</name></filter>", "UTF-8")
				+ "&returnEntity=name"), "200 -empty-");
		// The filter's where clauses are read from the parsed filter: both apply
		String where = "<whereClause><expr op='like' returnType='char'><operand>%s</operand><operand type='literal'>%s</operand></expr></whereClause>";
		assertHas(server.get(search + URLEncoder.encode("<filter>" + String.format(where, "status", "A")
				+ String.format(where, "name", "B%") + "</filter>", "UTF-8") + "&returnEntity=@count"), "200 1");

		HomeCopy home = new HomeCopy();
		try {
			home.write("devel/custom/config/local-data/docs/note 1.txt", "hello");
			NorbeLio.flushCache();
			String download = "/servlet/norbelio.misc.DownloadFileServlet?documentPath=";
			assertHas(server.get(download + "docs%252Fnote%25201.txt"), "200 hello");
			assertHas(server.get(download + "docs%2F..%2F..%2Fconf%2Fnorbelio.conf"), "500 ");
		} finally {
			home.close();
			NorbeLio.flushCache();
		}
	}

	/** An audited change (a role, through the generic table), then its reason in AuditNotesEntryUIM. */
	@Test
	public void auditNotesForAChange() throws Exception {
		login();
		assertHas(server.get(MENU + "?menuOption=roles"), "name='section0_roleCode'");
		assertHas(server.post(TABLE, "previousMode=&searchButton=Search&section0_roleCode=ADMIN"), "Administrator");
		assertHas(server.post(TABLE, "previousMode=searchResult&section0_rowIndex=0"), "value=\"Administrator\"");
		assertHas(server.post(TABLE, "previousMode=searchResult&saveButton=Save&section0_roleCode=ADMIN&section0_name=Admins"), "Admins");

		String audit = "norbelio.audit.AuditNotesEntryUIM";
		assertHas(enter(audit, "<in/>"), "200 ", "Reason for change", "name=\"reasonForChange\"");
		server.post("/servlet/" + audit + "?section=section0", "saveAuditTrail=Save&reasonForChange=Renamed+by+request");
		assertHas(XpcTestSupport.op("<xpc><phinza.D.sysAudit method='select'><extraValue1>Renamed by request</extraValue1></phinza.D.sysAudit></xpc>").getXml(),
				"<newValue>Admins</newValue>");
	}

	/** The page numbers of a company: shown per page control type, then a prefix and length saved. */
	@Test
	public void pageNumbers() throws Exception {
		login();
		String pageno = "/servlet/norbelio.misc.PagenoMaintenanceUIM?section=section1";
		assertHas(enter(PagenoMaintenanceUIM.class.getName(), "<in/>"), "200 ", "<h2>Page numbers</h2>", "name=\"companyNo\"");
		assertHas(server.post(pageno, "op=search&companyNo=0"), "200 ", "sysAudit", "name=\"f1\" value=\"1\"");
		assertHas(server.post(pageno, "op=savePageNumbers&f1=1&f2=sysAudit&f3=INV&f4=6"), "value=\"INV\"", "value=\"6\"", "value=\"reset\"", "value=\"searchMode\"");
		assertHas(server.post(pageno, "op=reset"), "id=\"pagenoReset\"");
		assertHas(server.post(pageno.replace("section1", "section0"), "op=searchMode"), "id=\"pagenoSearch\"");
		// A company without page numbers yet lists every page type, and its numbering is started
		assertHas(server.post(pageno, "op=search&companyNo=2"), "200 ", "sysAudit", "name=\"f1\" value=\"0\"");
		assertHas(server.post(pageno, "op=savePageNumbers&f1=0&f2=sysAudit&f3=BOR&f4=5"), "value=\"BOR\"", "value=\"5\"");
		assertHas(XpcTestSupport.op("<xpc><phinza.D.coPageNumbers method='select'><companyNo>2</companyNo></phinza.D.coPageNumbers></xpc>").getXml(),
				"<pagePrefix>BOR</pagePrefix>");
	}

	/** The test hierarchy: expanded nodes show their children, + and - change a node. */
	@Test
	public void hierarchy() throws Exception {
		login();
		String tree = enter("norbelio.hierarchy.PhinzaHierarchyUIM", "<in/>");
		assertHas(tree, "200 ", "<h2>Hierarchy</h2>", "<b>New Wally</b>", "Bill Bloggs", "Ian Idiot", "Fred Smith");
		assertFalse(tree.contains("Harold Bloggs"));
		String node = "/servlet/norbelio.hierarchy.PhinzaHierarchyUIM?section=section0&op=";
		assertHas(server.get(node + "expandNode&nodeId=fred"), "200 ", "Harold Bloggs", "Gilbert Cilson");
		String mary = server.get(node + "collapseNode&nodeId=mary");
		assertHas(mary, "Mary Jones", "op=expandNode");
		assertFalse(mary.contains("Ian Idiot"));
		assertHas(server.get(node + "selectNode"), "class=\"hierarchy\"", "Harold Bloggs");
	}

	/** The menu option companies: a company's link button lists only the employees of that company (the input's filter); without employees it adds one. */
	@Test
	public void linkButtonFilter() throws Exception {
		XpcTestSupport.op("<xpc><phinza.D.coEmployee method='insert'><companyNo>2</companyNo><employeeId>E002</employeeId>"
				+ "<displayName>Borealis Clerk</displayName></phinza.D.coEmployee></xpc>");
		login();
		server.get(MENU + "?menuOption=companies");
		server.post(TABLE, "previousMode=&searchButton=Search&section0_name=Acme%25");
		assertHas(server.post(TABLE, "previousMode=searchResult&section0_rowIndex=0"), "name=\"section0_linkButton\" value=\"0\">Employees");
		String employees = server.post(TABLE, "previousMode=searchResult&section0_linkButton=0&section0_companyNo=1&section0_name=Acme+Trading");
		assertHas(employees, "200 ", "value=\"Demo Employee\"");
		assertFalse(employees.contains("Borealis Clerk"));

		// A company without employees: its link button opens the add form of an employee
		server.get(MENU + "?menuOption=companies");
		server.post(TABLE, "previousMode=&searchButton=Search&section0_name=Closed%25");
		server.post(TABLE, "previousMode=searchResult&section0_rowIndex=0");
		assertHas(server.post(TABLE, "previousMode=searchResult&section0_linkButton=0&section0_companyNo=3&section0_name=Closed+Holdings"),
				"200 ", "<h2>Employees</h2>", "name='section0_employeeId'", "name=\"saveNewButton\"");
	}

	/** A linked field (preload L) is a drop-down of the linked records. */
	@Test
	public void linkedFields() throws Exception {
		login();
		assertHas(server.get(MENU + "?menuOption=employees"), "200 ", "Demo Employee");
		assertHas(server.post(TABLE, "previousMode=&section0_rowIndex=0"), "<SELECT name='section0_companyNo'",
				"<OPTION value=\"1\" selected>Acme Trading</OPTION>");
	}

	/** A drop-down read from a database entity (preload D) lists all its records, not a page of them. */
	@Test
	public void preloadedFieldListsAllRecords() throws Exception {
		HomeCopy home = new HomeCopy();
		try {
			String entity = "devel/core/config/entities/entity.phinza.D.coEmployee.xml";
			home.write(entity, home.read(entity).replace("<preloadType>L</preloadType>",
					"<preloadType>D</preloadType><preloadEntity>coCompany</preloadEntity><preloadValAttrib>companyNo</preloadValAttrib><preloadDescAttrib>name</preloadDescAttrib>"));
			NorbeLio.flushCache();
			for (int n = 101; n <= 160; n++) {
				XpcTestSupport.update("insert into co_company (company_no, name, status) values (?, ?, ?)", n, "Company " + n, "A");
			}
			login();
			server.get(MENU + "?menuOption=employees");
			assertHas(server.post(TABLE, "previousMode=&section0_rowIndex=0"), "<SELECT name='section0_companyNo'", "Company 160");
		} finally {
			XpcTestSupport.update("delete from co_company where company_no > ?", 100);
			home.close();
			NorbeLio.flushCache();
		}
	}

	/** A date-time field (fieldType DATETIME) has its calendar and clock, whose functions the page defines. */
	@Test
	public void dateFieldScripts() throws Exception {
		HomeCopy home = new HomeCopy();
		try {
			String entity = "devel/core/config/entities/entity.phinza.D.sysAudit.xml";
			home.write(entity, home.read(entity).replace("<columnType>DATETIME</columnType>", "<columnType>DATETIME</columnType><fieldType>DATETIME</fieldType>"));
			NorbeLio.flushCache();
			login();
			assertHas(enter(GenericTableEditUIM.class.getName(), "<in><scopeType>D</scopeType><scope>phinza</scope><entityName>sysAudit</entityName></in>"),
					"200 ", "showCalendar('section0_modifiedDate', '%Y-%m-%d %H:%M:%S', false);", "setCurrentDate('section0_modifiedDate', '%Y-%m-%d %H:%M:%S', true);",
					"function showCalendar(", "function setCurrentDate(");
		} finally {
			home.close();
			NorbeLio.flushCache();
		}
	}

	/** A list sorted through NorbelioTableUIM's sortColumn, with the sort links. */
	@Test
	public void sortColumn() throws Exception {
		login();
		enter(SimpleReportUIM.class.getName(), "<in><reportLink>r1</reportLink><entityName>coCompany</entityName><heading>Companies</heading></in>");
		String table = "/servlet/norbelio.misc.NorbelioTableUIM?module=norbelio.misc.SimpleReportUIM&definitionName=listDefinition";
		String sorted = server.get(table + "&sortColumn=name&sortDirection=D");
		// The link loads the sorted table in place of the page's table
		assertHas(sorted, "200 ", "sortColumn=name&amp;sortDirection=A\" onclick=\"var x = new XMLHttpRequest(); x.open('GET', this.href);",
				"document.getElementById('table_listDefinition').outerHTML = x.response.getElementById('table_listDefinition').outerHTML;");
		assertTrue(sorted, sorted.matches("(?s).*Closed Holdings.*Borealis Shipping.*Acme Trading.*"));
	}
}
