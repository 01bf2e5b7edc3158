/*
 * Serves the dashboard maintenance screen as an Ajax UI module. It lists a company's dashboards,
 * creates new ones and attaches a menu option that opens DashboardNewUIM, loads one dashboard with
 * its items, saves the viewport layout the browser posts, and hands off to a preview.
 * appServletCode is the entry point for every request. On first entry it runs init to build the
 * page and field definitions, then handler for any preloaded section, then firstTimeHandler to
 * load the lists of item sources. Later requests are routed by their "op" and "section" parameters
 * into handler. Steps share state through values and XML slots held in UimHelper.
 */
package norbelio.dashboard;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.misc.AltLang;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

import norbelio.misc.AjaxUIM;
import norbelio.misc.RPanel;
import norbelio.misc.ServletUiModule;
import norbelio.misc.UimRegister;
import norbelio.misc.XmlSectionDefinition;
import norbelio.repository.DDEntity;
import norbelio.repository.DDItemOnMenu;
import norbelio.repository.DDMenu;
import norbelio.repository.DDMenuOption;
import norbelio.repository.EntityType;
import norbelio.repository.TWebapp;
import norbelio.repository.NorbeLio;

public class DashboardToolUIM extends AjaxUIM
{
	/**
	 * Used only for the debug message in appServletCode, which is written when the server debug
	 * level is above zero.
	 */
	static Logger logger =  LoggerFactory.getLogger(DashboardToolUIM.class);
	
	private static final long serialVersionUID = -118527889403034174L;

	
	/**
	 * Register the variable names and classes for this UIM.
	 */
	private static UimRegister register = new UimRegister();
	/**
	 * Returns the single static register shared by every instance. The panels below are added to
	 * it as the class loads, so the register is filled before any instance can ask for it.
	 */
	@Override
	public UimRegister getRegisteredItems()
	{
		return register;
	}
	
	/**
	 * Set up references to the registered panels
	 */
	private static final RPanel P_list = register.panel("list");
	/**
	 * Shown instead of P_list when the dashboard select in listDboard comes back with a notfound
	 * root.
	 */
	private static final RPanel P_noData = register.panel("noData");
	/**
	 * Every panel except P_blank1 is forwarded to on section 0. P_blank1 is used only by the
	 * section 1 "blank" operation.
	 */
	private static final RPanel P_listDboard = register.panel("listDboard");
	private static final RPanel P_add = register.panel("add");
	private static final RPanel P_blank0 = register.panel("blank0");
	private static final RPanel P_select = register.panel("select");
	private static final RPanel P_blank1 = register.panel("blank1");
	
	/*
	 * The next section to be displayed.
	 */
	private String nextSectionPage = "dashboard/dboardTool-s0-list.jsp";
		
	/**
	 * Maximum number of view ports saved for a dashboard.
	 */
	public static final int MAX_VIEWPORTS = 10;
	/**
	 * Longest description shown in an option built by jspGetOptionList. Text is cut to this many
	 * characters before it is HTML-escaped.
	 */
	public static final int MAX_LENGTH_STRING = 35;
	
	
	/**
	 * Constructor
	 * @throws UiModuleException 
	 */
	public DashboardToolUIM() throws UiModuleException
	{
	}

	/**
	 * Defines the page layout.
	 * 
	 * @param req
	 * @param res
	 * @return
	 * @throws ServletException
	 * @throws IOException
	 * @throws EvnoriaException
	 */
	public String getPageJsp(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException, EvnoriaException
	{
		// Every request gets the same outer page, whatever its parameters.
		return "dashboard/dboardTool.jsp"; 
	}
	
	/**
	 * Get the JSP for the `sectionNo`th section (starting at 0).
	 * 
	 * @param req
	 * @param res
	 * @param sectionNo
	 * @return
	 * @throws ServletException
	 * @throws IOException
	 * @throws EvnoriaException
	 */
	public String getSectionJsp(HttpServletRequest req, HttpServletResponse res, int sectionNo)
			throws ServletException, IOException, EvnoriaException
	{
		// Ignores sectionNo. The shown code never reassigns nextSectionPage after it is
		// initialised, so every section gets the list JSP.
		return nextSectionPage;
	}

	/**
	 * Initialise this module.
	 * 
	 * @param uh
	 * @return
	 * @throws EvnoriaException
	 * @throws ServletException
	 * @throws IOException
	 */
	@Override
	public boolean init(UimHelper uh) throws EvnoriaException, ServletException, IOException
	{	
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();	
		// Supplies the translated column headings used in the field definitions built below.
		AltLang lang = new AltLang(req, res, "phinza");
		
		// Browser-side start-up code. It points section 0 at op=listDboard, so the first Ajax load
		// of that section shows the dashboard list.
		String initFunction = ("function initialisePage()\n"
				+ "{\n"
				+ " appSetCallbacks(0);\n"
				+ "	ttSetSectionUrl(0, \"" + uh.servletUrl() + "?section=section0&op=listDboard\");\n"
				+ "}\n");
		
		// Every appendPageDefinition call must come between startPageDefinition and
		// endPageDefinition. endPageDefinition receives the register so the panels can be tied to
		// the finished definition.
		startPageDefinition();
		appendPageDefinition("<multiPartScreen>");
		
		// Section 0 
		appendPageDefinition("  <section>");
		// Section 0 declares four modes and section 1 declares one. The order of the two section
		// elements matters, because appServletCode numbers sections by their position when it
		// checks for preload.
		appendPageDefinition("    <mode>list</mode>");		// list all dashboards
		appendPageDefinition("    <mode>showTool</mode>");		// show a dashboard
		appendPageDefinition("    <mode>addDboard</mode>");		// add dashboard
		appendPageDefinition("    <mode>blank0</mode>");		// blank0
		appendPageDefinition("  </section>");
		
		// Section 1 
		appendPageDefinition("  <section>");
		appendPageDefinition("    <mode>blank1</mode>");		// blank
		appendPageDefinition("  </section>");
		
		appendPageDefinition("  <initFunction>");
		appendPageDefinition("    <name>initialisePage</name>");
		// The generated script goes through XData.xmlFmt before it is placed in the javascript
		// element, as the request values placed into XML elsewhere in this class do.
		appendPageDefinition("    <javascript>" + XData.xmlFmt(initFunction) + "</javascript>");
		appendPageDefinition("  </initFunction>");
		appendPageDefinition("</multiPartScreen>");

		endPageDefinition(uh, register);
		
		
		/*
		 * Save XML for every section and mode
		 */
		String entityName = "sysDashboard";
		// Initialisation stops with a UiModuleException if the phinza repository has no
		// sysDashboard table. The same name also forms the rowData path of the list table.
		DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, entityName);
		if (entity == null)
			throw new UiModuleException("Unknown entity: " + entityName);
		
		XmlSectionDefinition fd;
		String addToDefn;
		
		/*
		 * ---- Section 0, Mode list
		 */
		fd = new XmlSectionDefinition();
		
		// Add the mode as an attribute on the section element.
		addToDefn = "<mode>\n"
				+ "<name>listMode</name>\n"
				+ "<description>Display list of records</description>\n"
				+ "</mode>\n";
		// The mode element is written first, and the field definitions follow it in the same
		// section XML.
		fd.appendSectionXml(addToDefn);
		
		// Add the fields for this mode.
		addToDefn = "<field>\n"
				+ "	<type>table</type>\n"
				+ "	<name>row</name>\n"
				+ "	<name>attribute</name>\n"
				+ "	<sortableColumns>Y</sortableColumns>\n"
				+ "	<tableData>dboard_data</tableData>\n"
				+ "	<rowDescription>Attribute</rowDescription>\n"
				+ "	<rowData>/*/" + entityName + "</rowData>\n"
				+ "	<column>\n"
				+ "		<name>title</name>\n"
				+ "		<heading>" + lang.getString("Dashboard Name", null, getClass().getName()) + "</heading>\n"
				+ "		<type>label</type>\n"
				+ "		<value>title</value>\n"
				+ "	</column>\n"
				+ "	<column>\n"
				+ "		<name>hiddenKey_sysDashboardLink</name>\n"
				+ "		<type>hiddenKey</type>\n"
				+ "		<value>sysDashboardLink</value>\n"
				+ "	</column>\n"
				+ "	<column>\n"
				+ "		<name>selectButton</name>\n"
				+ "		<heading>" + lang.getString("Design", null, getClass().getName()) + "</heading>\n"
				+ "		<type>button</type>\n"
				+ "		<label>selectButton</label>\n"
				+ "		<callback>" + "selectDboard" + "</callback>\n"
				+ "	</column>\n"
				+ "	<column>\n"
				+ "		<name>previewButton</name>\n"
				+ "		<heading>" + lang.getString("Preview", null, getClass().getName()) + "</heading>\n"
				+ "		<type>button</type>\n"
				+ "		<label>previewButton</label>\n"
				+ "		<callback>" + "previewDboard" + "</callback>\n"
				+ "	</column>\n"
				+ "</field>\n";
		// Builds a sortable table over the sysDashboard records that handler stores in
		// dboard_data. Each row carries sysDashboardLink as a hidden key and has Design and
		// Preview buttons that call selectDboard and previewDboard.
		fd.appendSectionXml(addToDefn);
		// The key is formed as section, mode and "fieldDefinition". The other definitions below
		// follow the same pattern.
		uh.setXml("section0_" + "list" + "_fieldDefinition", fd.getDefinition());
		
		/*
		 * ---- Section 0, Mode dboardDtl
		 */
		fd = new XmlSectionDefinition();
		// The detail mode defines only the dashboard's key, its title and its allowed item count.
		fd.startField("sysDashboardLink", 1);
		fd.startField("title", 1);
		fd.startField("numItemsAllowed", 1);
		uh.setXml("section0_dboardDtl_" + "fieldDefinition", fd.getDefinition());

		
		
		/*
		 * ---- Section 1, Mode listItems
		 */
		fd = new XmlSectionDefinition();
		
		// Add the mode as an attribute on the section element.
		addToDefn = "<mode>\n"
				+ "<name>listMode</name>\n"
				+ "<description>Display list of records</description>\n"
				+ "</mode>\n";
		// The item list reads the sysDashboardItem records that the "select" operation places in
		// dbItemList_data.
		fd.appendSectionXml(addToDefn);
		
		// Add the fields for this mode.
		addToDefn = "<field>\n"
				+ "	<type>table</type>\n"
				+ "	<name>row</name>\n"
				+ "	<name>attribute</name>\n"
				+ "	<tableData>dbItemList_data</tableData>\n"
				+ "	<rowDescription>Attribute</rowDescription>\n"
				+ "	<rowData>/*/" + "sysDashboardItem" + "</rowData>\n"	
				+ "	<column>\n"
				+ "		<name>itemName</name>\n"
				+ "		<heading>" + lang.getString("Dashboard Item", null, getClass().getName()) + "</heading>\n"
				+ "		<type>label</type>\n"
				+ "		<value>itemName</value>\n"
				+ "	</column>\n"
				+ "	<column>\n"
				+ "		<name>width</name>\n"
				+ "		<heading>" + lang.getString("Width", null, getClass().getName()) + "</heading>\n"
				+ "		<type>label</type>\n"
				+ "		<value>width</value>\n"
				+ "	</column>\n"				
				+ "	<column>\n"
				+ "		<name>height</name>\n"
				+ "		<heading>" + lang.getString("Height", null, getClass().getName()) + "</heading>\n"
				+ "		<type>label</type>\n"
				+ "		<value>height</value>\n"
				+ "	</column>\n"	
				+ "	<column>\n"
				+ "		<name>topPos</name>\n"
				+ "		<heading>" + lang.getString("Top", null, getClass().getName()) + "</heading>\n"
				+ "		<type>label</type>\n"
				+ "		<value>topPos</value>\n"
				+ "	</column>\n"	
				+ "	<column>\n"
				+ "		<name>leftPos</name>\n"
				+ "		<heading>" + lang.getString("Left", null, getClass().getName()) + "</heading>\n"
				+ "		<type>label</type>\n"
				+ "		<value>leftPos</value>\n"
				+ "	</column>\n"	
				+ "	<column>\n"
				+ "		<name>numRecords</name>\n"
				+ "		<heading>" + lang.getString("Rows", null, getClass().getName()) + "</heading>\n"
				+ "		<type>label</type>\n"
				+ "		<value>numRecords</value>\n"
				+ "	</column>\n"	
				+ "	<column>\n"
				+ "		<name>numZoomRecords</name>\n"
				+ "		<heading>" + lang.getString("Zoom", null, getClass().getName()) + "</heading>\n"
				+ "		<type>label</type>\n"
				+ "		<value>numZoomRecords</value>\n"
				+ "	</column>\n"
				+ "	<column>\n"
				+ "		<name>hiddenKey_sysDashboardItemLink</name>\n"
				+ "		<type>hiddenKey</type>\n"
				+ "		<value>sysDashboardItemLink</value>\n"
				+ "	</column>\n"
				+ "	<column>\n"
				+ "		<name>selectButton2</name>\n"
				+ "		<heading>" + lang.getString("Select", null, getClass().getName()) + "</heading>\n"
				+ "		<type>button</type>\n"
				+ "		<label>selectButton2</label>\n"
				+ "		<callback>" + "selectDboardItem" + "</callback>\n"
				+ "	</column>\n"
				+ "	<column>\n"
				+ "		<name>deleteButton</name>\n"
				+ "		<heading>" + lang.getString("Delete", null, getClass().getName()) + "</heading>\n"
				+ "		<type>button</type>\n"
				+ "		<label>deleteButton</label>\n"
				+ "		<image>icons/delete</image>\n"
				+ "		<callback>" + "deleteDboardItem" + "</callback>\n"
				+ "	</column>\n"
				+ "</field>\n";
		// Every item column is a read-only label. Items are acted on only through the Select and
		// Delete buttons, which call selectDboardItem and deleteDboardItem with the hidden
		// sysDashboardItemLink of their row.
		fd.appendSectionXml(addToDefn);
		// Stored under section1_listItems_fieldDefinition.
		uh.setXml("section1_listItems_" + "fieldDefinition", fd.getDefinition());
		
		/*
		 * ---- Section 1, Mode editItem
		 */
		fd = new XmlSectionDefinition();

		// In the edit form each field is started, given its functions and then saved under its own
		// name. Changing itemType calls changeItemType, changing sourceLink calls setItemName, and
		// the size and position fields get ttValidateDouble or ttValidateInteger.
		fd.startField("sysDashboardItemLink", 9);
		fd.saveAs("sysDashboardItemLink");
		fd.startField("sysDashboardLink", 9);
		fd.saveAs("sysDashboardLink");
		fd.startField("itemType", 5);
		fd.addFunction("changeItemType", 103, 1, null);
		fd.saveAs("itemType");
		fd.startField("sourceLink", 5);
		fd.addFunction("setItemName", 103, 1, null);
		fd.saveAs("sourceLink");
		fd.startField("itemName", 9);
		fd.saveAs("itemName");
		fd.startField("width", 3);
		fd.addFunction("ttValidateDouble", 100, 1, null);
		fd.saveAs("width");
		fd.startField("height", 3);
		fd.addFunction("ttValidateDouble", 100, 1, null);
		fd.saveAs("height");
		fd.startField("topPos", 3);
		fd.addFunction("ttValidateInteger", 100, 1, null);
		fd.saveAs("topPos");
		fd.startField("leftPos", 3);
		fd.addFunction("ttValidateInteger", 100, 1, null);
		fd.saveAs("leftPos");
		fd.startField("numRecords", 3);
		fd.addFunction("ttValidateInteger", 100, 1, null);
		fd.saveAs("numRecords");
		fd.startField("numZoomRecords", 3);
		fd.addFunction("ttValidateInteger", 100, 1, null);
		fd.saveAs("numZoomRecords");
		addToDefn = "\n"
				+ "<validationFunction>"
				+ "  <name>ttValidateDouble</name>"
				+ "  <type>S</type>"
				+ "  <useUrl>N</useUrl>"
				+ "</validationFunction>";
		// Only ttValidateDouble is declared as a validationFunction entry here. The integer
		// validator is attached to fields but has no entry of its own.
		fd.appendSectionXml(addToDefn);
		uh.setXml("section1_editItem_" + "fieldDefinition", fd.getDefinition());
		
		/*
		 * ---- Section 1, Mode addItem
		 */
		fd = new XmlSectionDefinition();

		// The add form has the same fields as the edit form except sysDashboardItemLink, so a new
		// item has no item key on the form.
		fd.startField("sysDashboardLink", 9);
		fd.saveAs("sysDashboardLink");
		fd.startField("itemType", 5);
		fd.addFunction("changeItemType", 103, 1, null);
		fd.saveAs("itemType");
		fd.startField("sourceLink", 5);
		fd.addFunction("setItemName", 103, 1, null);
		fd.saveAs("sourceLink");
		fd.startField("itemName", 9);
		fd.saveAs("itemName");
		fd.startField("width", 3);
		fd.addFunction("ttValidateDouble", 100, 1, null);
		fd.saveAs("width");
		fd.startField("height", 3);
		fd.addFunction("ttValidateDouble", 100, 1, null);
		fd.saveAs("height");
		fd.startField("topPos", 3);
		fd.addFunction("ttValidateInteger", 100, 1, null);
		fd.saveAs("topPos");
		fd.startField("leftPos", 3);
		fd.addFunction("ttValidateInteger", 100, 1, null);
		fd.saveAs("leftPos");
		fd.startField("numRecords", 3);
		fd.addFunction("ttValidateDouble", 100, 1, null);
		fd.saveAs("numRecords");
		fd.startField("numZoomRecords", 3);
		fd.addFunction("ttValidateDouble", 100, 1, null);
		fd.saveAs("numZoomRecords");
		addToDefn = "\n"
				+ "<validationFunction>"
				+ "  <name>ttValidateDouble</name>"
				+ "  <type>S</type>"
				+ "  <useUrl>N</useUrl>"
				+ "</validationFunction>";
		fd.appendSectionXml(addToDefn);
		uh.setXml("section1_addItem_" + "fieldDefinition", fd.getDefinition());
		
		// Always returns true. appServletCode stops and returns null only if this returns false.
		return true;
	}
	
	/**
	 * Handle events (including button clicks) received from the browser for this page.
	 * 
	 * This returns the destination page to be displayed.
	 * 
	 * @param uh
	 * @param sectionNo
	 * @param loadingInitialData
	 * @return
	 * @throws ServletException
	 * @throws IOException
	 * @throws EvnoriaException
	 */
	@Override
	public UimResult handler(UimHelper uh, int sectionNo, boolean loadingInitialData) throws ServletException, IOException, EvnoriaException
	{
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		// The company number comes from the security object kept in the session. It filters the
		// dashboard list, the new dashboard record, and the report and chart lists loaded in
		// firstTimeHandler.
		XpcSecurity xpcSec = XpcSecurity.getSecurityFromSession(req, res, "phinza");
		String companyNo = xpcSec.getValue("companyNo").toString();
		
		// Section 0 carries every dashboard operation. Any other section number, including -1 when
		// the section parameter is missing, takes the else branch, which only knows "blank".
		if (sectionNo == 0) {
			// Each section 0 request must carry op. Any value not matched below ends in the
			// ServletException at the end of this branch.
			String operation = req.getParameter("op");
			if (operation.equals("listDboard")) {
				String name = "phinza.D." + "sysDashboard";
				String xml = "<xpc>\n"
						+ "  <" + name + " method=\"select\">\n"
						+ "<companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n"
						+ "  </" + name + ">\n"
						+ "</xpc>";
				// The expected-result string allows either a select result or notfound. The root
				// type of the returned XML tells which one came back.
				XData output = xpc(req, res, new XData(xml), "select;notfound", null);
				if (output.getRootType().equals("notfound")) {
					return uh.forwardToPanel(0, P_noData);
				}
				
				uh.setXml("dboard_data", output);
				// Stores the result as dboard_data for the list table and sorts its rows by title
				// before the panel is shown.
				uh.sortXmlTable(0, P_list, "row", "title");
				
				return uh.forwardToPanel(0, P_list);
			}
			// Re-sorts the list that is already stored. A columnNo that is not a number, such as
			// "abc", is ignored, and the list is shown again in its previous order.
			if (operation.equals("sortByColumn")) {
				try {
					String columnNoStr = uh.getRequestValue("columnNo");
					int columnNo = Integer.parseInt(columnNoStr);
					uh.sortXmlTable(0, P_list, "row", columnNo);
				} catch (NumberFormatException e) {
					;//Ignore
				}
				uh.setValue("currentMode", "listDboard");
				return uh.forwardToPanel(0, P_list);
			}
			if (operation.equals("addDboard")) {
				uh.setValue("currentMode", "addDboard");
				return uh.forwardToPanel(0, P_add);
			}
			// Creates a dashboard in four steps: insert the record, read it back to learn its key,
			// create a menu option for it, and put that option on the dashboard menu.
			if (operation.equals("saveDboard")) {//Save dashboard
				String dboardTitle = req.getParameter("title");
				String numItemsAllowed = req.getParameter("numItemsAllowed");
				String name = "phinza.D." + "sysDashboard";
				String xml = "<xpc>\n"
						+ "  <" + name + " method=\"insert\">\n"
						+ "<companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n"
						+ "<title>" + XData.xmlFmt(dboardTitle) + "</title>\n"
						+ "<numItemsAllowed>" + XData.xmlFmt(numItemsAllowed) + "</numItemsAllowed>\n"
						+ "  </" + name + ">\n"
						+ "</xpc>";
				// Expects the "done" result. The insert does not hand back the new key, so the
				// select that follows looks the record up by title.
				XData output = xpc(req, res, new XData(xml), "done", null);
				
				xml = "<xpc>\n"
						+ "  <" + name + " method=\"select\">\n"
						+ "<title>" + XData.xmlFmt(dboardTitle) + "</title>\n"
						+ "  </" + name + ">\n"
						+ "</xpc>";
				output = xpc(req, res, new XData(xml), "select;notfound", null);
				String dashboardLink = output.getText("/*/*/sysDashboardLink");
				
				// Connect the dashboard to the menu.
				AltLang lang = new AltLang(req, res, "phinza");
				// Input XML handed to DashboardNewUIM when the menu option is opened. It is read
				// through the "in" input name set below.
				String moduleData = "<in>"
						+ "	<dashboardLink>" + XData.xmlFmt(dashboardLink) + "</dashboardLink>"
						+ "</in>";
				
				// Create the menu option
				
				String menuOptionName = dboardTitle.trim().toLowerCase();
				TWebapp project = NorbeLio.getCurrentWebapp();
				DDMenuOption menuOption = NorbeLio.addMenuOption(menuOptionName, project.getTopLayer());
				// The title becomes either the alternate-language label or the primary label,
				// depending on the session language.
				if (lang.useAlternateLanguage())
					menuOption.setLabelAltLang(dboardTitle);
				else
					menuOption.setLabel(dboardTitle);
				
				menuOption.setImageFile("icons/dashboard");
				menuOption.setUiModule(DashboardNewUIM.class.getName());
				menuOption.setModuleInput("in");
				menuOption.setModuleData(moduleData);
				// The option is saved before it is added to the menu. The menu stores only its
				// name.
				menuOption.saveToFile();

				// Add the menu option to the dashboards menu.
				DDMenu menu = NorbeLio.findMenu("dashboardMaint");
				Enumeration<DDItemOnMenu> items = menu.getItemsOnMenu();
				boolean alreadyOnMenu = false;
				// Scans the dashboardMaint menu for an entry with the same name, so a repeated
				// title does not add a duplicate entry. The menu file is rewritten only when an
				// entry is added.
				while (items.hasMoreElements()) {
					if (items.nextElement().getName().equals(menuOptionName)) {
						alreadyOnMenu = true;
						break;
					}
				}
				if (!alreadyOnMenu) {
					menu.addMenuOption(menuOptionName);
					menu.saveToFile();
				}
				
				uh.setValue("currentMode", "blank");
				return uh.forwardToPanel(0, P_blank0);
			}
			// Builds input that carries the dashboard key forward to DashboardNewUIM, plus an
			// empty inputBack for the return trip.
			if (operation.equals("preview")) {					
				/*
				 * Preview a dashboard.
				 */
				String dboardLink = req.getParameter("sysDashboardLink");
				if (dboardLink == null)
					throw new EvnoriaException("Expected parameter sysDashboardLink missing!");
				
				// Go to the dashboard preview page
				String xml = "  <inputData>\n"
						+ "     <dashboardLink>" + XData.xmlFmt(dboardLink)
						+ "     </dashboardLink>\n"
						+ "  </inputData>";
				XData inputForward = new XData(xml);
				xml = "  <inputData/>\n";
				XData inputBack = new XData(xml);
				return jumpForwardToModule(req, res, uh, DashboardNewUIM.class.getName(), inputForward, inputBack);
			}
			// Loads one dashboard into dboard_data and records its key in the helper for the later
			// saveDashboard request. It then loads that dashboard's items.
			if (operation.equals("select")) {
				/*
				 * Show an existing dashboard.
				 */
				String dboardLink = req.getParameter("sysDashboardLink");
				if (dboardLink == null)
					throw new EvnoriaException("Expected parameter sysDashboardLink missing!");

				// Fetch the dashboard, display it
				String name = "phinza.D." + "sysDashboard";
				String xml = "<xpc>\n"
						+ "  <" + name + " method=\"select\">\n"
						+ "<sysDashboardLink>" + XData.xmlFmt(dboardLink) + "</sysDashboardLink>\n"
						+ "  </" + name + ">\n"
						+ "</xpc>";
				XData output = xpc(req, res, new XData(xml), "select;notfound", null);
				uh.setXml("dboard_data", output);
				uh.setValue("sysDashboardLink", dboardLink);
				
				name = "phinza.D." + "sysDashboardItem";
				xml = "<xpc>\n"
						+ "  <" + name + " method=\"select\">\n"
						+ "<sysDashboardLink>" + XData.xmlFmt(dboardLink) + "</sysDashboardLink>\n"
						+ "  </" + name + ">\n"
						+ "</xpc>";
				// Passing "dbItemList_data" as the last argument names the XML slot that receives
				// the items, which is the slot the section 1 list table reads. The local output is
				// not used afterwards.
				output = xpc(req, res, new XData(xml), "select;notfound", "dbItemList_data");
				return uh.forwardToPanel(0, P_select);
			}
			// Takes the dashboard key stored by "select" rather than a request parameter. The
			// items are rebuilt as a whole: every existing item is deleted, then one item is
			// inserted for each posted viewport. If an insert fails partway through, this method
			// does not restore the deleted items.
			if (operation.equals("saveDashboard")) {
				/*
				 * Saves dashboard definitions after clicking 'Save' on the dashboard tool
				 */
				
				String dboardLink = uh.getString("sysDashboardLink");
				if (dboardLink == null)
					throw new EvnoriaException("Expected parameter sysDashboardLink missing!");
				
				// Delete existing dashboard items.
				String name = "phinza.D." + "sysDashboardItem";
				String xml = "<xpc>\n"
						+ "  <" + name + " method=\"delete\">\n"
						+ "<sysDashboardLink>" + XData.xmlFmt(dboardLink) + "</sysDashboardLink>\n"
						+ "  </" + name + ">\n"
						+ "</xpc>";
				// Accepts "notFound" so a dashboard with no items yet can still be saved.
				XData output = xpc(req, res, new XData(xml), "done;notFound", null);

				// Add the new dashboard items. We handle upto MAX_VIEWPORTS viewport
				for (int i = 0; i < MAX_VIEWPORTS; i++) {
					// Get the parameters defining the viewport. If there is no more data, exit from the loop.
					String prefixStr = "vp" + i + "_";
					// A missing vpN_l parameter ends the loop. For example, if vp0_l and vp1_l are
					// posted but vp2_l is not, two items are inserted. At most MAX_VIEWPORTS (10)
					// are read, from vp0_ to vp9_.
					String leftVar = prefixStr + "l";
					String left = req.getParameter(leftVar);
					if (left == null)
						break;
					
					// More data found. Fetch the values for the viewport.
					String topVar = prefixStr + "t";
					String widthVar = prefixStr + "w";
					String heigthVar = prefixStr + "h";
					String itemTypeVar = prefixStr + "it";
					String selectedItemVar = prefixStr + "si";
					String selectedDescVar = prefixStr + "sd";
					String top = req.getParameter(topVar);
					String width = req.getParameter(widthVar);
					String height = req.getParameter(heigthVar);
					String itemType = req.getParameter(itemTypeVar);
					String selectedItem = req.getParameter(selectedItemVar);
					String selectedDesc = req.getParameter(selectedDescVar);
					
					// Update the database
					xml = "<xpc>\n"
							+ "  <" + name + " method=\"insert\">\n"
							+ "<sysDashboardLink>" + XData.xmlFmt(dboardLink) + "</sysDashboardLink>\n"
							+ "<itemType>" + XData.xmlFmt(itemType) + "</itemType>\n"
							+ "<sourceLink>" + XData.xmlFmt(selectedItem) + "</sourceLink>\n"
							+ "<itemName>" + XData.xmlFmt(selectedDesc) + "</itemName>\n"
							+ "<width>" + XData.xmlFmt(width) + "</width>\n"
							+ "<height>" + XData.xmlFmt(height) + "</height>\n"
							+ "<topPos>" + XData.xmlFmt(top) + "</topPos>\n"
							+ "<leftPos>" + XData.xmlFmt(left) + "</leftPos>\n"
							+ "  </" + name + ">\n"
							+ "</xpc>";
					output = xpc(req, res, new XData(xml), "done", null);
				}
				uh.setValue("currentMode", "blank");
				return uh.forwardToPanel(0, P_blank0);
			}
			if (operation.equals("blank")) {
				uh.setValue("currentMode", "blank");
				return uh.forwardToPanel(0, P_blank0);
			}
			// Reached only when no operation above matched. The unknown op text is included in the
			// message.
			throw new ServletException("Unknown operation '" + operation + "'");
		} else {
			String operation = req.getParameter("op");
			if (operation.equals("blank")) {
				uh.setValue("currentMode", "blank");
				return uh.forwardToPanel(1, P_blank1);
			}
			
			// No data for this section, just display the list panel.
			uh.setXml("section" + sectionNo + "_data", new XData("<notfound/>"));
			return uh.forwardToPanel(0, P_list);
		}
	} 
	
	/**
	 * Forward to the correct page when first launched.
	 * 
	 * @param uh
	 * @return
	 * @throws ServletException
	 * @throws IOException
	 * @throws EvnoriaException
	 */
	@Override
	public UimResult firstTimeHandler(UimHelper uh) throws ServletException, IOException, EvnoriaException
	{
		// Fills the XML slots that supply the item-source choices. Reports and charts are filtered
		// by company. RSS feeds, Espress reports and Jasper reports are selected without a filter.
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		
		XpcSecurity xpcSec = XpcSecurity.getSecurityFromSession(req, res, "phinza");
		String companyNo = xpcSec.getValue("companyNo").toString();
		
		// --------- sysReport
		String name = "phinza.D." + "sysReport";
		String xml = "<xpc>\n"
				+ "  <" + name + " method=\"select\">\n"
				+ "<companyNo>" +  XData.xmlFmt(companyNo) + "</companyNo>\n"
				+ "  </" + name + ">\n"
				+ "</xpc>";
		XData output = xpc(req, res, new XData(xml), "select;notfound", "sysReport_data");
		
		// --------- grChartMaster
		name = "phinza.D." + "grChartMaster";
		xml = "<xpc>\n"
				+ "  <" + name + " method=\"select\">\n"
				+ "<companyNo>" +  XData.xmlFmt(companyNo) + "</companyNo>\n"
				+ "  </" + name + ">\n"
				+ "</xpc>";
		output = xpc(req, res, new XData(xml), "select;notfound", "grChartMaster_data");
		
		// --------- sysRssFeeds
		name = "phinza.D." + "sysRssFeeds";
		xml = "<xpc>\n"
				+ "  <" + name + " method=\"select\">\n"
				+ "  </" + name + ">\n"
				+ "</xpc>";
		output = xpc(req, res, new XData(xml), "select;notfound", "sysRssFeeds_data");
		
		// --------- sysEspressReport
		name = "phinza.D." + "sysEspressReport";
		xml = "<xpc>\n"
				+ "  <" + name + " method=\"select\">\n"
				+ "  </" + name + ">\n"
				+ "</xpc>";
		output = xpc(req, res, new XData(xml), "select;notfound", "sysEspressReport_data");
		
		// --------- sysJasperReport
		name = "phinza.D." + "sysJasperReports";
		xml = "<xpc>\n"
				+ "  <" + name + " method=\"select\">\n"
				+ "  </" + name + ">\n"
				+ "</xpc>";
		// Passes null so the result is kept here and not stored, because it must be pruned before
		// it is saved under sysJasperReport_data.
		output = xpc(req, res, new XData(xml), "select;notfound", null);
		XNodes record = output.getNodes("/*/sysJasperReports");
		// Only keep the Jasper reports that have no report parameters.
		while (record.next()) {
			String criteria = record.getText("reportParameters");
			if (!criteria.equals("")) {
				Node nd = record.getCurrentNode();
				Node parent = nd.getParentNode();
				parent.removeChild(nd);
			}
		}
		
		// Called after the DOM nodes are removed and before the document is stored.
		output.notifyDocumentChanged();
		uh.setXml("sysJasperReport_data", output);
		
		// Then forward to the prepared page.
        return forwardToPage(req, res);
	}
	
	/**
	 * Build the option list for a combo, for the given item type.
	 * 
	 * @param type
	 * @param value
	 * @param reports
	 * @param charts
	 * @param rssFeeds
	 * @param espressReports
	 * @param jasperReports
	 * @return
	 */
	public static String jspGetOptionList(String type, String value, XNodes reports, XNodes charts, XNodes rssFeeds, XNodes espressReports, XNodes jasperReports)
	{
		// Builds the option elements for one item-type combo. Type "R" uses reports, "C" charts,
		// "E" Espress reports, "X" RSS feeds and "J" Jasper reports. Any other type returns an
		// empty string.
		StringBuffer optionList = new StringBuffer("");
		if (type.equals("R")) {
			/* 
			 * For reports
			 */
			reports.first();
			while (reports.next()) {
				optionList.append("<option value=\"" + ServletUiModule.quotedString(reports.getText("sysReportLink")) + "\" ");
				if (reports.getText("sysReportLink").equals(value))
					optionList.append("selected");
				String desc = reports.getText("reportTitle");
				// The description is cut to MAX_LENGTH_STRING and then escaped. A 50-character
				// title therefore shows its first 35 characters, and an escape sequence such as
				// &amp; is never split.
				optionList.append(">" + htmlText(desc.substring(0, Math.min(MAX_LENGTH_STRING, desc.length()))) + "</option>");
			}
		} else if (type.equals("C")) {
			/* 
			 * For charts
			 */
			charts.first();
			while (charts.next()) {
				optionList.append("<option value=\"" + ServletUiModule.quotedString(charts.getText("grChartMasterLink")) + "\" ");
				if (charts.getText("grChartMasterLink").equals(value))
					optionList.append("selected");
				String desc = charts.getText("chartName");
				optionList.append(">" + htmlText(desc.substring(0, Math.min(MAX_LENGTH_STRING, desc.length()))) + "</option>");
			}
		} else if (type.equals("E")) {
			/* 
			 * For espress report
			 */
			espressReports.first();
			while (espressReports.next()) {
				optionList.append("<option value=\"" + ServletUiModule.quotedString(espressReports.getText("sysEspressReportLink")) + "\" ");
				if (espressReports.getText("sysEspressReportLink").equals(value))
					optionList.append("selected");
				String desc = espressReports.getText("description");
				optionList.append(">" + htmlText(desc.substring(0, Math.min(MAX_LENGTH_STRING, desc.length()))) + "</option>");
			}
		} else if (type.equals("X")) {
			/* 
			 * For rss feeds
			 */
			rssFeeds.first();
			while (rssFeeds.next()) {
				optionList.append("<option value=\"" + ServletUiModule.quotedString(rssFeeds.getText("rssFeedLink")) + "\" ");
				if (rssFeeds.getText("rssFeedLink").equals(value))
					optionList.append("selected");
				String desc = rssFeeds.getText("feedTitle");
				optionList.append(">" + htmlText(desc.substring(0, Math.min(MAX_LENGTH_STRING, desc.length()))) + "</option>");
			}
		} else if (type.equals("J")) {
			/* 
			 * For Jasper reports
			 */
			jasperReports.first();
			while (jasperReports.next()) {
				optionList.append("<option value=\"" + ServletUiModule.quotedString(jasperReports.getText("sysJasperReportsLink")) + "\" ");
				if (jasperReports.getText("sysJasperReportsLink").equals(value))
					optionList.append("selected");
				String desc = jasperReports.getText("reportName");
				optionList.append(">" + htmlText(desc.substring(0, Math.min(MAX_LENGTH_STRING, desc.length()))) + "</option>");
			}
		}
		return optionList.toString();
	}
	
	/**
	 * Replaces the five HTML-special characters with entities. For example, A&B <x> becomes
	 * A&amp;B &lt;x&gt;.
	 */
	private static String htmlText(String s)
	{
		StringBuffer buf = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': buf.append("&amp;"); break;
			case '<': buf.append("&lt;"); break;
			case '>': buf.append("&gt;"); break;
			case '"': buf.append("&quot;"); break;
			case '\'': buf.append("&#39;"); break;
			default: buf.append(c);
			}
		}
		return buf.toString();
	}
	
	
	@Override
	public String getLabel(HttpServletRequest req, HttpServletResponse res, UimHelper uh) throws EvnoriaException
	{
		// The long label and the short label are the same translated text.
		return getShortLabel(req, res, uh);
	}
	@Override
	public String getShortLabel(HttpServletRequest req, HttpServletResponse res, UimHelper uh) throws EvnoriaException
	{
		AltLang lang = new AltLang(req, res, "phinza");
		return lang.getString("Dashboard Maintenance Tool", null, getClass().getName()); 
	}
	
	@Override
	public UimResult appServletCode(HttpServletRequest req, HttpServletResponse res, UimHelper uh)
			throws ServletException, IOException
	{
		// Routes each request in this order: link jumps first, then first-entry set-up, then
		// cancel, then preview, then section handling. Any exception is passed to handleException,
		// and the method returns null.
		try {
			/*
			 * Check if we are being asked to jump to another Ui module.
			 */
			if (checkIfLinkSelected(req, res)) {
				/*
				 * Another Ui module has been selected, so we don't need to process
				 * any further.
				 */
				return null;
			}

			// Make sure the session knows what module it's passing through.
			HttpSession session = req.getSession();
			// Records in the session which module the request passed through.
			session.setAttribute("module", getClass().getName());

			// Check if we are at the beginning of the module.
			if (uh.justEntered()) {
				// The user has just jumped to this Ui module, so initialise the module
				if (!init(uh)) {
					// Cannot initialise the module.
					return null;
				}
				
				// Save some values that can be used in the JSP, so we avoid
				// having to dynamically calculate them in the JSP.
				uh.setValue("contextRoot", contextRoot(req, res));
				uh.setValue("serverUrl", ServletUiModule.serverUrl(req, res));
				uh.setValue("servletUrl", servletUrl(req, res));
				
				// Check if the caller wants to override the debug level.
				String debugLevel = uh.getInput("debugLevel");
				// An empty debugLevel leaves the current level unchanged. A value that is not an
				// integer raises an EvnoriaException, which the outer catch passes to
				// handleException.
				if (debugLevel != null && !debugLevel.equals("")) {
					try {
						setDebugLevel(Integer.parseInt(debugLevel));
						String clientDebugLevel = "" + getClientDebugLevel();
						uh.setValue("debugLevel", clientDebugLevel);
					} catch (NumberFormatException e) {
						throw new EvnoriaException("Invalid value for input parameter 'debugLevel' (" + debugLevel + ")");
					}
				}
				
				// Fetch data for any sections that require data from the start.
				XData pageDef = uh.getXml("pageDefinition", 2);
				XNodes sections = pageDef.getNodes("/*/section");
				int sectionNo = 0;
				while (sections.next()) {
					String preload = sections.getText("preload");
					// A section is loaded on entry when its preload text starts with Y in any
					// case, so "yes" qualifies. Its index comes from its position in the page
					// definition.
					if (preload.toUpperCase().startsWith("Y")) {
						// This section requires data loaded from the start.
						handler(uh, sectionNo, true);	// load data
					}
					++sectionNo;
				}
				
				// Forward to the page used for a first time entry
				return firstTimeHandler(uh);
			}

			// We are not at the beginning of the module, so handle any user actions.
			
			// Check the cancel flag. This works regardless of the currently active form.
			String cancel = uh.getRequestParameter("cancel");
			// Any cancel parameter, even an empty one, clears this module's stored values and XML,
			// then returns to the caller.
			if (cancel != null) {
				uh.clearValuesAndXmls();
				return jumpBack(req, res);
			}
			
			String operation = req.getParameter("op");
			// A preview request jumps to DashboardNewUIM before the section parameter is read, so
			// such a request never reaches handler.
			if (operation.equals("preview")) {					
				/*
				 * Preview a dashboard.
				 */
				String dboardLink = req.getParameter("sysDashboardLink");
				if (dboardLink == null)
					throw new EvnoriaException("Expected parameter sysDashboardLink missing!");
				
				// Go to the dashboard preview page
				String xml = "  <inputData>\n"
						+ "     <dashboardLink>" + XData.xmlFmt(dboardLink)
						+ "     </dashboardLink>\n"
						+ "  </inputData>";
				XData inputForward = new XData(xml);
				xml = "  <inputData/>\n";
				XData inputBack = new XData(xml);
				return jumpForwardToModule(req, res, uh, DashboardNewUIM.class.getName(), inputForward, inputBack);
			}
			
			// Get the section number from the query parameters.
			String section = req.getParameter("section");
			// "section1" has its first seven characters removed to leave "1", and a bare "1" is
			// also accepted. When the parameter is missing the number stays -1, and a non-numeric
			// value raises an EvnoriaException.
			int sectionNo = -1;
			if (section != null) {
				try {
					String numStr = section;
					if (section.startsWith("section"))
						numStr = section.substring(7);
					sectionNo = Integer.parseInt(numStr);
				} catch (NumberFormatException e) {
					throw new EvnoriaException("Invalid value for section parameter ("+ section + ")");
				}
			}
			
			// Save the URL for this ajax call in case it is used by the module
			String url = servletUrl(req, res) + "?" + req.getQueryString();
			// Stored per section, for example under section0_url. When no section parameter is
			// given the key becomes section-1_url.
			uh.setValue("section" + sectionNo + "_url", url);
	
			// Show details that might be useful for debugging
			if (getServerDebugLevel() > 0) {
				logger.debug("Debug: " + getClass().getName() + ".appServletCode: calling handleSection for section " + sectionNo + ".");
			}
			
			// Show the current section/page
			uh.setValue("section", "section" + sectionNo );
			
			// Reset before every handled request. Only some handler operations set currentMode
			// again.
			uh.setValue("currentMode", "--mode not set--");
			return handler(uh, sectionNo, false);
			
		} catch (EvnoriaException e) {
			
			// Errors are reported through handleException, and null is returned in place of a
			// result.
			handleException(req, res, e);
			return null;
		} catch (Exception e) {
			
			handleException(req, res, e);
			return null;
		}
	}
}
