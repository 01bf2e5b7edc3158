/*
 * Runs a three-section AJAX screen where a user finds a security role and chooses which menu items
 * that role may use. init publishes the page layout and the table definitions as XML. handler
 * dispatches on the section number and the "op" request parameter, and runs XPC selects, inserts
 * and deletes against the role and role-menu entities. getMenuOptions builds a menus-with-items
 * document that marks each item selected or not for one role; handler keeps it as
 * "menuoptions_list", edits it on saveMenuItems, shows one menu from it on showMenuItems and
 * writes the differences back on confirmSave.
 */
package norbelio.security;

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
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.misc.AjaxUIM;
import norbelio.misc.RPanel;
import norbelio.misc.NorbelioUtils;
import norbelio.misc.UimRegister;
import norbelio.misc.XmlSectionDefinition;
import norbelio.repository.DDItemOnMenu;
import norbelio.repository.DDMenu;
import norbelio.repository.DDMenuOption;
import norbelio.repository.NorbeLio;

public class RoleMenuMapMaintUIM extends AjaxUIM {

	static Logger logger = LoggerFactory.getLogger(RoleMenuMapMaintUIM.class);

	@Override
	public UimRegister getRegisteredItems() {
		// Returns the static register shared by all instances; the panels below are added to it
		// when the class is first loaded.
		return register;
	}

	static final private long serialVersionUID = -1923261957928995852L;


	/*
	 * Register all panels, ports, etc. used by this module.
	 */
	static private UimRegister register = new UimRegister();
	
	/**
	 * Each name here except noData also appears as a mode in the page definition built in init,
	 * which ties these panels to their sections.
	 */
	static final private RPanel P_noData = register.panel("noData");
	static final private RPanel P_select = register.panel("select");
	static final private RPanel P_search = register.panel("search");
	static final private RPanel P_showMenuOptions = register.panel("showMenuOptions");
	static final private RPanel P_list = register.panel("list");
	static final private RPanel P_blank1 = register.panel("blank1");
	static final private RPanel P_showMenuItems = register.panel("showMenuItems");
	static final private RPanel P_blank2 = register.panel("blank2");


	/**
	 * Starts at the general multi-part section page; the section-0 search op switches it to the
	 * search JSP. Nothing shown sets it back, so after that every section this instance forwards
	 * to uses the search page.
	 */
	private String nextSectionPage = "norbelio/security/multiPartSection.jsp";


	/**
	 * Holds no setup; the page and field definitions are published per helper in init.
	 */
	public RoleMenuMapMaintUIM() throws UiModuleException
	{
	}
	
	public String getPageJsp(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException, EvnoriaException
	{
		// The same page JSP is used whatever the request.
		return "norbelio/security/RoleMenuMap.jsp";
	}
		
	public String getSectionJsp(HttpServletRequest req, HttpServletResponse res, int sectionNo)
		throws ServletException, IOException, EvnoriaException
	{
		// sectionNo is ignored; the result depends only on the instance field above.
		return nextSectionPage;
	}
	
	
	@Override
	public boolean init(UimHelper uh)
		throws EvnoriaException, ServletException, IOException
	{
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		// The "phinza" language object translates the column headings below, keyed by this class
		// name.
		AltLang lang = new AltLang(req,res,"phinza");
		
		//-----------------------------------------------------------
		//  Define the pages in the module
		//-----------------------------------------------------------
		String initFunction = ""
			+ "function initialisePage()\n"
			+ "{\n"
			+ " appSetCallbacks(0);\n"
			+ "}\n"
			;
		// Declares three sections whose positions 0, 1 and 2 are the sectionNo values handler
		// switches on; section 0 opens in search mode. The init script is escaped with xmlFmt so
		// its braces and newlines sit safely inside the javascript element.
		String xml =
			"<multiPartScreen>\n"
		
			+ "  <section>\n"
			+ "    <mode>search</mode>\n"
			+ "    <mode>select</mode>\n"
			+ "    <initialMode>search</initialMode>\n"
			+ "  </section>\n"
			
			+ "  <section>\n"
			+ "    <mode>list</mode>\n"
			+ "	   <mode>blank1</mode>\n"
			+ "    <mode>showMenuOptions</mode>\n"
			+ "  </section>\n"
			
			+ "  <section>\n"
			+ "    <mode>showMenuItems</mode>\n"
			+ "	   <mode>blank2</mode>\n"
			+ "  </section>\n"
			
			+ "  <initFunction>\n"
			+ "    <name>initialisePage</name>\n"
			+ "    <javascript>" + XData.xmlFmt(initFunction) + "</javascript>\n"
			+ "  </initFunction>\n"
			
			+ "</multiPartScreen>\n"
			;
		// Stored under "pageDefinition" for the page JSP to read.
		uh.setXml("pageDefinition", new XData(xml));

		
		
		//-----------------------------------------------------------
		//  Define the fields on section 0, used for searching for 
		//  a role to associate with a set of Phinza menus.
		//-----------------------------------------------------------
		XmlSectionDefinition definition = new XmlSectionDefinition();

		// Section 0 search fields: role code, name and a button bound to searchForRoles.
		definition.startField("roleCode", 1);

		definition.startField("name", 1);

		definition.startField("searchButton", 1);
			definition.addFunction("searchForRoles", 101, 1, null);

			// Add this definition to the page
			uh.setXml("section0_search_fieldDefinition", definition.getDefinition());
		
		
		
		//---------------------------------------------------
		//  List of roles (after a search)
		//---------------------------------------------------
			definition = new XmlSectionDefinition();

		// A listMode mode is appended before the table field; the same pattern repeats for the
		// other two tables.
		String addToDefn = "<mode>\n"
				+ "<name>listMode</name>\n"
				+ "<description>Display list of records</description>\n"
				+ "</mode>\n"
				;
		definition.appendSectionXml(addToDefn);
		
		// The role table reads sysRoles rows from "section1_data", which is the output name the
		// section-1 search op gives its XPC select. Each row carries roleCode as a hidden key, and
		// its button fires selectRole.
		addToDefn = "<field>\n"
				+ "	<type>table</type>\n"
				+ "	<name>row</name>\n"
				+ "	<name>attribute</name>\n"
				+ "	<tableData>section1_data</tableData>\n"
				+ " <sortableColumns>Y</sortableColumns>\n"
				+ "	<rowDescription>Attribute</rowDescription>\n"
				+ "	<rowData>/*/sysRoles</rowData>\n"
				+ "	<column>\n"
				+ "		<name>roleCode</name>\n"
				+ "		<heading>" + lang.getString("Role Code", null, this.getClass().getName()) + "</heading>\n"
				+ "		<type>label</type>\n"
				+ "		<value>roleCode</value>\n"
				+ "	</column>\n"
				+ "	<column>\n"
				+ "		<name>name</name>\n"
				+ "		<heading>" + lang.getString("Name", null, this.getClass().getName()) + "</heading>\n"
				+ "		<type>label</type>\n"
				+ "		<value>name</value>\n"
				+ "	</column>\n"
				+ "	<column>\n"
				+ "		<name>hiddenKey_roleCode</name>\n"
				+ "		<type>hiddenKey</type>\n"
				+ "		<value>roleCode</value>\n"
				+ "	</column>\n"
				+ "	<column>\n"
				+ "		<name>selectButton</name>\n"
				+ "		<heading></heading>\n"
				+ "		<type>button</type>\n"
				+ "		<label>selectButton</label>\n"
				+ "		<callback>selectRole</callback>\n"
				+ "	</column>\n"
				+ "</field>\n";
		definition.appendSectionXml(addToDefn);
		
		// The key names the section, mode and purpose, matching the section-1 list mode.
		uh.setXml("section1_list_fieldDefinition", definition.getDefinition());
		
		
		//---------------------------------------------------
		//  List of menu options for a role
		//---------------------------------------------------
			definition = new XmlSectionDefinition();

		addToDefn = "<mode>\n"
				+ "<name>listMode</name>\n"
				+ "<description>Display list of records</description>\n"
				+ "</mode>\n"
				;
		definition.appendSectionXml(addToDefn);
		
		// The menu-group table reads the menu elements built by getMenuOptions from
		// "menuoptions_list"; totalItems and totalSelectedItems are the counts written there. It
		// is addressed as "rowMenu" when handler sorts it, and its button fires selectMenuGroup.
		addToDefn = "<field>\n"
				+ "	<type>table</type>\n"
				+ "	<name>rowMenu</name>\n"
				+ "	<name>attribute</name>\n"
				+ " <sortableColumns>Y</sortableColumns>\n"
				+ "	<tableData>menuoptions_list</tableData>\n"
				+ "	<rowDescription>Attribute</rowDescription>\n"
				+ "	<rowData>/*/menu</rowData>\n"
				+ "	<sortFlag>N</sortFlag>\n"
				+ "	<column>\n"
				+ "		<name>description</name>\n"
				+ "		<heading>" + lang.getString("Menu Group", null, this.getClass().getName()) + "</heading>\n"
				+ "		<type>label</type>\n"
				+ "		<value>description</value>\n"
				+ "	</column>\n"
				+ "	<column>\n"
				+ "		<name>totalItems</name>\n"
				+ "		<heading>" + lang.getString("# menu items", null, this.getClass().getName()) + "</heading>\n"
				+ "		<type>label</type>\n"
				+ "		<value>totalItems</value>\n"
				+ "	</column>\n"
				+ "	<column>\n"
				+ "		<name>totalSelectedItems</name>\n"
				+ "		<heading>" + lang.getString("# selected items", null, this.getClass().getName()) + "</heading>\n"
				+ "		<type>label</type>\n"
				+ "		<value>totalSelectedItems</value>\n"
				+ "	</column>\n"
				+ "	<column>\n"
				+ "		<name>hiddenKey_name</name>\n"
				+ "		<type>hiddenKey</type>\n"
				+ "		<value>name</value>\n"
				+ "	</column>\n"
				+ "	<column>\n"
				+ "		<name>selectButton</name>\n"
				+ "		<heading></heading>\n"
				+ "		<type>button</type>\n"
				+ "		<label>selectButton</label>\n"
				+ "		<callback>selectMenuGroup</callback>\n"
				+ "	</column>\n"
				+ "</field>\n"
				;
		definition.appendSectionXml(addToDefn);
		
		// Published for the showMenuOptions mode of section 1.
		uh.setXml("section1_showMenuOptions_fieldDefinition", definition.getDefinition());

		
		//---------------------------------------------------
		//  List of menu items for the selected menu group
		//---------------------------------------------------
			definition = new XmlSectionDefinition();

		addToDefn = "<mode>\n"
				+ "<name>listMode</name>\n"
				+ "<description>Display list of records</description>\n"
				+ "</mode>\n"
				;
		definition.appendSectionXml(addToDefn);
		
		// The item table reads "selectedMenu_data", which showMenuItems fills with a single menu
		// element, so its rows are that menu's items with a checkbox for isSelected and itemName
		// as hidden key.
		addToDefn = "<field>\n"
				+ "	<type>table</type>\n"
				+ "	<name>row</name>\n"
				+ "	<name>attribute</name>\n"
				+ "	<tableData>selectedMenu_data</tableData>\n"
				+ "	<rowDescription>Attribute</rowDescription>\n"
				+ "	<rowData>/*/menuItem</rowData>\n"
				+ "	<sortFlag>N</sortFlag>\n"
				+ "	<column>\n"
				+ "		<name>label</name>\n"
				+ "		<heading>" + lang.getString("Menu Item", null, this.getClass().getName()) + "</heading>\n"
				+ "		<type>label</type>\n"
				+ "		<value>label</value>\n"
				+ "	</column>\n"
				+ "	<column>\n"
				+ "		<name>isSelected</name>\n"
				+ "		<heading>" + lang.getString("Selected", null, this.getClass().getName()) + "</heading>\n"
				+ "		<type>checkbox</type>\n"
				+ "		<value>isSelected</value>\n"
				+ "	</column>\n"
				+ "	<column>\n"
				+ "		<name>hiddenKey_itemName</name>\n"
				+ "		<type>hiddenKey</type>\n"
				+ "		<value>itemName</value>\n"
				+ "	</column>\n"
				+ "</field>\n"
				;
		definition.appendSectionXml(addToDefn);
		
		// Published for the showMenuItems mode of section 2.
		uh.setXml("section2_showMenuItems_fieldDefinition", definition.getDefinition());



		
		// Returning true accepts the definitions published above.
		return true;
	}


	@Override
	public UimResult handler(UimHelper uh, int sectionNo, boolean loadingInitialData)
		throws ServletException, IOException, EvnoriaException
	{
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();

		/*
		 * Access the security object, so we can find out what company we're in
		 */
		XpcSecurity xpcSec = XpcSecurity.getSecurityFromSession(req,res,"phinza");
		// companyNo scopes only the sysRoles selects; the sysRoleMenus select, insert and delete
		// calls in this class do not carry it.
		String companyNo = xpcSec.getValue("companyNo").toString();

		
		//---------------------------------------------------
		//  Handle operations in the first section
		//---------------------------------------------------
		if (sectionNo == 0) {
			String operation = req.getParameter("op");
			
			// Looks up one role by company and code. The expected result types are "select" or
			// "notfound", and the output is kept as "sysRoles_data".
			if (operation.equals("select"))
			{
				String key = req.getParameter("roleCode");
				if (key == null)
					throw new EvnoriaException("Expected parameter 'roleCode'");

				String name = "phinza.D.sysRoles";
				String xml = "<xpc>\n"
					+ "  <" + name + " method=\"select\">\n"
					+ "<companyNo>" + XData.xmlFmt(companyNo)
					+ "</companyNo>\n"
					+ "<roleCode>" + XData.xmlFmt(key) + "</roleCode>"
					+ "  </" + name + ">\n"
					+ "</xpc>"
					;
				XData output = xpc(req,res,new XData(xml), "select;notfound", "sysRoles_data");
				
				// A "notfound" root sends the user to the noData panel instead of the record.
				if (output.getRootType().equals("notfound"))
					return uh.forwardToPanel(0, P_noData);
				else {
					
					// Found the requested record, so show it
					uh.setValue("sysRoles_data", output);
					// roleCode is remembered in the helper because confirmSave later reads it with
					// getString rather than from the request.
					uh.setValue("roleCode", key);
					return uh.forwardToPanel(0, P_select);
				}
				

			}
			else if (operation.equals("search"))
			{
				/*
				 * Display the search panel on section 0 (not a normal part
				 * of the module flow).
				 */
				nextSectionPage = "norbelio/security/RoleMenuMap-s0-search.jsp";
				// Shows the search panel, after pointing section forwards at the dedicated search
				// JSP.
				return uh.forwardToPanel(0, P_search);
			}
			else if (operation.equals("confirmSave"))
			{
				// Compares the edited menu list with the stored rows. An item that has no link (0)
				// and is now "Y" is inserted. An item that has a link and is now "N" is deleted by
				// that link. Any other item is left alone. Example: item A ticked with link 0 is
				// inserted, item B unticked with link 57 deletes row 57, and item C ticked with
				// link 57 is unchanged.
				XData output = uh.getXml("menuoptions_list", 2);
				XNodes menuGroup = output.getNodes("/*/menu");

				String name = "phinza.D.sysRoleMenus";
				String xml = "";
				String roleCode = uh.getString("roleCode");

				while (menuGroup.next()) {

					XNodes menuItem = menuGroup.getNodes("menuItem");
					
					while(menuItem.next()) {
						String isSelected = menuItem.getText("isSelected");
						String itemName = menuItem.getText("itemName");
						
						// getMenuOptions writes sysRoleMenusLink only for items already granted,
						// so a non-zero link marks an existing row.
						long sysRoleMenusLink = NorbelioUtils.parseLong(menuItem.getText("sysRoleMenusLink"));

						if (sysRoleMenusLink == 0 && isSelected.equals("Y")) {
							xml = "<xpc>\n"
									+ "  <" + name + " method=\"insert\">\n"
									+ "    <roleCode>" + XData.xmlFmt(roleCode) + "</roleCode>\n"
									+ "    <menuItem>" + XData.xmlFmt(itemName) + "</menuItem>\n"
									+ "  </" + name + ">\n"
									+ "</xpc>"
									;
							xpc(req,res,new XData(xml), "done;notfound", null);
						}
						else if (sysRoleMenusLink > 0 && isSelected.equals("N")) {
							xml = "<xpc>\n"
									+ "  <" + name + " method=\"delete\">\n"
									+ "    <sysRoleMenusLink>" + XData.xmlFmt(sysRoleMenusLink) + "</sysRoleMenusLink>\n"
									+ "  </" + name + ">\n"
									+ "</xpc>"
									;
							xpc(req,res,new XData(xml), "done;notfound", null);
						}
					}
				}
				// Rebuilds the list from the database so newly inserted items pick up their links
				// and deleted ones lose theirs; without this, a second save would repeat the same
				// inserts.
				uh.setXml("menuoptions_list", getMenuOptions(req, res, roleCode));
				return uh.forwardToPanel(0, P_search);
			}
			
			// Any other op in section 0 is rejected outright.
			throw new ServletException("Unknown operation '" + operation + "'");
		}

		
		//---------------------------------------------------
		//  Handle operations in the second section
		//---------------------------------------------------
		if (sectionNo == 1) {
			String operation = req.getParameter("op");
			
			// Loads the menu list for the chosen role and sorts it by menu group description
			// before showing it.
			if (operation.equals("showMenuGroups"))
			{
				String key = req.getParameter("roleCode");
				if (key == null)
					throw new EvnoriaException("Expected parameter 'roleCode'");
				
				XData output = getMenuOptions(req,res, key);
				uh.setXml("menuoptions_list", output);

				uh.sortXmlTable(1, P_showMenuOptions, "rowMenu", "description");

				// Show the menu groups for the selected role
				return uh.forwardToPanel(1, P_showMenuOptions);

			}
			else if (operation.equals("sortByColumnMenu"))
			{
				// A missing or non-numeric columnNo skips the sort, and the panel is redisplayed
				// in its current order.
				try {
					String columnNoStr = uh.getRequestValue("columnNo");
					int columnNo = Integer.parseInt(columnNoStr);
					
					uh.sortXmlTable(1, P_showMenuOptions, "rowMenu", columnNo);
				}
				catch (NumberFormatException e) {
				}

				// Show panel 
				return uh.forwardToPanel(1, P_showMenuOptions);

			}
			else if (operation.equals("saveMenuItems"))
			{
				// Changes only the session copy of the list; nothing reaches the database until
				// confirmSave in section 0.
				String menuName = req.getParameter("menuName");
				if (menuName == null)
					throw new EvnoriaException("Expected parameter 'menuName'");
				
				// The isSelected values are matched by position to the menu's items in document
				// order, so the request must carry one value per item of that menu. Example: three
				// items with values Y, N, Y set those flags and a totalSelectedItems of 2.
				String status[] = req.getParameterValues("isSelected");
				XData xmlData = uh.getXml("menuoptions_list", 2);
				XData output = new XData(xmlData.getRootElement());

			
				// Locate the selected menu
				XNodes menuGroup = output.getNodes("/*/menu");
				// Stops at the first menu whose name matches; if none matches, the request is
				// rejected below.
				boolean found = false;
				while (menuGroup.next()) {
					// Reset for each menu, but it is only written for the matched one.
					int itemSelectCnt = 0;
					String menu = menuGroup.getText("name");
					if (menu.equals(menuName)) {

						XNodes menuItem = menuGroup.getNodes("menuItem");
						int itemCnt = 0;
						while (menuItem.next()) {
							output.replace(menuItem.getCurrentNode(),
									"isSelected", status[itemCnt]);
							
							if (status[itemCnt].equals("Y"))
								itemSelectCnt++;
							itemCnt++;
						}
						output.replace(menuGroup.getCurrentNode(), "totalSelectedItems", "" + itemSelectCnt);
						found = true;
						break;
					}
				}
				if (!found)
					throw new ServletException("Selected menu cannot be found");
				
				// Called once after all replace calls, before the document is stored back.
				output.notifyDocumentChanged();


				// Update the existing data
				uh.setXml("menuoptions_list", output);
				return uh.forwardToPanel(1, P_showMenuOptions);

			}
			else if (operation.equals("search"))
			{
				
				// Builds a company-scoped select with maxRecords set to -1. Each non-empty filter
				// becomes a like match wrapped in %, so "AD" matches any role code containing AD.
				// With both filters empty, every role of the company is returned.
				String key = req.getParameter("roleCode");
				String name = req.getParameter("name");
				// Construct an XPC call to execute the search.
				String entityName = "phinza.D.sysRoles";
				String xml = "<xpc>\n"
						+ "  <" + entityName + " method=\"select\" maxRecords='-1'>\n"
						+ "<companyNo>" + XData.xmlFmt(companyNo)
						+"</companyNo>\n"
						;
				
				if (key != null && !key.equals("")) {
					xml += " <roleCode op=\"like\">%" + XData.xmlFmt(key)
						+ "%</roleCode>"
						;
				}
				if (name != null && !name.equals("")) {
					xml += " <name op=\"like\">%" + XData.xmlFmt(name)
						+ "%</name>"
						;
				}
				
				xml += "  </" + entityName + ">\n"
						+ "</xpc>";
				
				XData input = new XData(xml);
				
				// The output name resolves to "section1_data", which is the tableData of the role
				// list table.
				xpc(req,res,input, "select;notfound", "section" + sectionNo + "_data");
				
				// Show the list of matching roles
				uh.sortXmlTable(1, P_list, "row", "roleCode");
				// Sorted by roleCode by default before display.
				return uh.forwardToPanel(1, P_list);
				
			}
			else if (operation.equals("searchResult"))
			{
				/*
				 * We're coming back to the list, after viewing a record.
				 * Just show the search result panel again.
				 */
				return uh.forwardToPanel(1, P_list);
			}
			else if (operation.equals("sortByColumn"))
			{
				/*
				 * Set the order of the results in the list, and
				 * keep showing the list.
				 */
				try {
					// As with the menu table, an unparsable column number leaves the order
					// unchanged.
					String columnNoStr = uh.getRequestValue("columnNo");
					int columnNo = Integer.parseInt(columnNoStr);
					
					uh.sortXmlTable(1, P_list, "row", columnNo);
				}
				catch (NumberFormatException e) {
				}
				return uh.forwardToPanel(1, P_list);
			}
			else if (operation.equals("blank"))
			{
				// A section-1 op not matched above skips these branches and reaches the
				// section-page forward at the end.
				return uh.forwardToPanel(1, P_blank1);
			}
			
		} else {
			
	
			//---------------------------------------------------
			//  Handle operations in the third section
			//---------------------------------------------------
			String operation = req.getParameter("op");
			
			// Reached for every sectionNo other than 0 and 1.
			if (operation.equals("showMenuItems"))
			{
				String menuName = req.getParameter("menuName");
				if (menuName == null)
					throw new EvnoriaException("Expected parameter 'menuName'");
				
				// Reads the same menu list that section 1 edits, so unsaved ticks show here too.
				XData output = uh.getXml("menuoptions_list", 2);

			
				// Locate the selected menu
				XNodes menuGroup = output.getNodes("/*/menu");
				boolean found = false;
				while (menuGroup.next()) {
					String menu = menuGroup.getText("name");
					if (menu.equals(menuName)) {
		
						found = true;
						break;
					}
				}
				if (!found)
					throw new ServletException("Selected menu cannot be found");
				
				// The loop breaks on the match, so menuGroup's current node is that menu; the
				// found check guarantees it is not left past the last node.
				XData selectedMenu = new XData(menuGroup.getCurrentNode());

				
				uh.setXml("selectedMenu_data", selectedMenu);
				// menuName and currentMode are kept in the helper alongside the single-menu data
				// for the section JSP.
				uh.setValue("menuName", menuName);
				uh.setValue("currentMode", "showMenuItems");
				return uh.forwardToPanel(2, P_showMenuItems);
			}
			else if (operation.equals("blank"))
			{
				return uh.forwardToPanel(2, P_blank2);
			}

			// Unknown operations
			uh.setXml("section" + sectionNo + "_data", new XData("<notfound/>"));
		}


		// Show the section page
		return forward_internal(req, res, getSectionJsp(req,res,sectionNo));
	}
	
	
	@Override
	public UimResult firstTimeHandler(UimHelper uh)
		throws ServletException, IOException, EvnoriaException
	{
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		// The first request renders the whole page rather than a single section.
		return forwardToPage(req,res);
	}
	
	/**
	 * Works in three passes: it seeds every known menu option as unselected, marks the options the
	 * role already holds, then walks each menu to emit its known items and their counts.
	 */
	private XData getMenuOptions(HttpServletRequest req, HttpServletResponse res, String roleCode)
		throws ServletException, IOException, EvnoriaException
	{
		AltLang lang = new AltLang(req,res,"phinza");

		// itemName -> [label, isSelected, sysRoleMenusLink]
		Hashtable<String,Vector<String>> menuItems = new Hashtable<>();
		
		// Each item maps to its label, "N" and "0". Items keyed by name are shared, so an item
		// that appears on two menus shows the same state on both.
		Enumeration<?> e = NorbeLio.getMenuOptionsInAlphabeticOrder();
		while (e.hasMoreElements()) {
			DDMenuOption menuOption = (DDMenuOption) e.nextElement();
			String itemName = menuOption.getName();
			String label = menuOption.getLabel(lang);
			
			Vector<String> details = new Vector<String>();
			details.addElement(label);
			details.addElement("N");
			details.addElement("0");
			menuItems.put(itemName, details);
		}
		
		
		// Now get the existing options for the role
		String name = "phinza.D.sysRoleMenus";
		// Fetches all existing role-menu rows for the role code; no company is included.
		String xml = "<xpc>\n"
			+ "  <" + name + " method=\"select\">\n"
			+ "  <roleCode>" + XData.xmlFmt(roleCode) + "</roleCode>"
			+ "  </" + name + ">\n"
			+ "</xpc>"
			;
		XData output = xpc(req,res,new XData(xml), "select;notfound", "roleMenu_data");

		XNodes selectItems = output.getNodes("/*/sysRoleMenus");
		while (selectItems.next()) {
			String menuItem = selectItems.getText("menuItem");

			Vector<String> details = menuItems.get(menuItem);
			// Rows whose menuItem is no longer a known option are ignored, so they never appear on
			// screen and confirmSave never deletes them.
			if (details == null) {
				/*
				 * Item is no longer a known menu option
				 */
				continue;
			}
			// Marks the item granted and keeps the row's link for later deletes.
			details.setElementAt("Y", 1);
			String sysRoleMenusLink = selectItems.getText("sysRoleMenusLink");
			details.setElementAt(sysRoleMenusLink, 2);
			menuItems.put(menuItem, details);
		}
		

		
		StringBuffer xmlBuf = new StringBuffer("<select>\n");
		e = NorbeLio.getMenusInAlphabeticOrder();
		while (e.hasMoreElements()) {
			DDMenu menu = (DDMenu) e.nextElement();
			Enumeration<DDItemOnMenu> itemsOnMenu = menu.getItemsOnMenu();

			/*
			 * Skip the top level menu, usually
			 */
			if (menu.getName().equals("Config"))
				continue;
			
			int itemCnt = 0;
			int itemSelectCnt = 0;
			while (itemsOnMenu.hasMoreElements()) {
				DDItemOnMenu item = itemsOnMenu.nextElement();
				String itemName = item.getName();

				Vector<String> details = menuItems.get(itemName);
				// Items on a menu that are not known options are skipped and do not count toward
				// totalItems.
				if (details == null) {
					/*
					 * The item on this menu is not a known menu option,
					 * so don't display it.
					 */
					continue;
				}
				
				String label = details.elementAt(0);
				// The menu element is opened at the first kept item and closed only when itemCnt
				// is above zero, so a menu with no known items produces no element at all.
				if (itemCnt == 0) {
					//  Only create the menu entry if there is at least one item
					xmlBuf.append("  <menu>\n");
					xmlBuf.append("    <name>" + XData.xmlFmt(menu.getName()) + "</name>\n");
					xmlBuf.append("    <description>" + XData.xmlFmt(menu.getLabel()) + "</description>\n");
				}


				xmlBuf.append("      <menuItem>\n");
				xmlBuf.append("        <itemName>" + XData.xmlFmt(itemName) + "</itemName>\n");
				xmlBuf.append("        <label>" + XData.xmlFmt(label) + "</label>\n");
				String isSelect = details.elementAt(1);
				xmlBuf.append("        <isSelected>" + XData.xmlFmt(isSelect) + "</isSelected>\n");
				// The link is written only for granted items, which is what confirmSave uses to
				// tell existing rows from new ones.
				if (isSelect.equals("Y")) {
					String sysRoleMenusLink = details.elementAt(2);
					xmlBuf.append("        <sysRoleMenusLink>" + XData.xmlFmt(sysRoleMenusLink) + "</sysRoleMenusLink>\n");
					itemSelectCnt++;
				}
				xmlBuf.append("      </menuItem>\n");
				itemCnt++;
			}
			// Example: a menu with four known items, one of them granted, gets totalItems 4 and
			// totalSelectedItems 1.
			if (itemCnt > 0) {
				xmlBuf.append("    <totalItems>" + XData.xmlFmt(itemCnt) + "</totalItems>\n");
				xmlBuf.append("    <totalSelectedItems>" + XData.xmlFmt(itemSelectCnt) + "</totalSelectedItems>\n");
				xmlBuf.append("  </menu>\n");
			}
		}
		xmlBuf.append("</select>\n");

		return new XData(xmlBuf.toString());
	}

}
