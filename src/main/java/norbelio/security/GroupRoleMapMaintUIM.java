/*
 * Drives a two-section maintenance screen that links user groups to roles, using XML requests sent
 * through xpc. init builds the page layout, the search fields, the group list table and the map
 * buttons, and stores them in the helper. handler routes on the request's "op" value. In section 0
 * it selects one group or shows the search panel. In section 1 it searches and sorts groups, loads
 * a group's roles, and saves a new role set. showMap stores a count of the group's current roles,
 * and saveMap reads it back, so a map must be shown before it is saved.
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

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.misc.AjaxUIM;
import norbelio.misc.RPanel;
import norbelio.misc.UimRegister;
import norbelio.misc.XmlSectionDefinition;

public class GroupRoleMapMaintUIM extends AjaxUIM {

	private static final long serialVersionUID = 1451511982249910974L;

	static Logger logger = LoggerFactory.getLogger(GroupRoleMapMaintUIM.class);

	/**
	 * One static register shared by all instances; the panel constants below are added to it when
	 * the class loads, and getRegisteredItems hands it to the framework.
	 */
	private static UimRegister register = new UimRegister();

	@Override
	public UimRegister getRegisteredItems() {
		return register;
	}

	/**
	 * Panel names match the mode names in the page definition built by init; handler forwards to
	 * them together with a section number.
	 */
	private static final RPanel P_list = register.panel("list");
	private static final RPanel P_showMap = register.panel("showMap");
	private static final RPanel P_search = register.panel("search");
	private static final RPanel P_select = register.panel("select");
	private static final RPanel P_noData = register.panel("noData");
	private static final RPanel P_blank = register.panel("blank");

	/**
	 * getSectionJsp returns this page for every section, and handler's fallback for an
	 * unrecognised operation forwards to it.
	 */
	private String nextSectionPage = "norbelio/security/multiPartSection.jsp";

	public GroupRoleMapMaintUIM() throws UiModuleException {
	}

	public String getPageJsp(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException, EvnoriaException {

		return "norbelio/security/GroupRoleMap.jsp";
	}

	/**
	 * sectionNo is not used, so both sections share one JSP.
	 */
	public String getSectionJsp(HttpServletRequest req, HttpServletResponse res, int sectionNo) throws ServletException, IOException, EvnoriaException {

		return nextSectionPage;
	}

	/**
	 * Only builds definitions and stores them in the helper under fixed keys; it sends no requests
	 * and always returns true.
	 */
	@Override
	public boolean init(UimHelper uh) throws EvnoriaException, ServletException, IOException {

		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		// Used only to translate the list table's column headings, with this class's name passed
		// to each lookup.
		AltLang lang = new AltLang(req, res, "phinza");

		// *****************************************************
		// Initialise the screen
		//
		String initFunction = "function initialisePage()\n" + "{\n" + " appSetCallbacks(0);\n" + "}\n";
		// Section 0 opens in search mode; the init script goes through XData.xmlFmt so it can sit
		// as text inside the javascript element.
		String xml = "<multiPartScreen>\n" + "  <section>\n" + "    <mode>search</mode>\n" + "    <mode>select</mode>\n" + "    <initialMode>search</initialMode>\n" + "  </section>\n" + "  <section>\n" + "    <mode>list</mode>\n" + "    <mode>showMap</mode>\n" + "	   <mode>saveMap</mode>\n" + "	   <mode>blank</mode>\n" + "  </section>\n" + "  <initFunction>\n" + "    <name>initialisePage</name>\n" + "    <javascript>"
				+ XData.xmlFmt(initFunction) + "</javascript>\n" + "  </initFunction>\n" + "</multiPartScreen>\n";
		uh.setXml("pageDefinition", new XData(xml));

		// *****************************************************
		// Define the Search screen.
		//
		XmlSectionDefinition fd = new XmlSectionDefinition();
		// Search panel fields; the search button is tied to the searchForGroups function.
		fd.startField("groupCode", 1);
		fd.startField("name", 1);
		fd.startField("searchButton", 1);
		fd.addFunction("searchForGroups", 101, 1, null);

		uh.setXml("section" + 0 + "_search_fieldDefinition", fd.getDefinition());

		// *****************************************************
		// Define the List screen.
		//
		fd = new XmlSectionDefinition();
		String addToDefn = "<mode>\n" + "<name>listMode</name>\n" + "<description>Display list of records</description>\n" + "</mode>\n";
		fd.appendSectionXml(addToDefn);

		// The table reads its rows from section1_data, which the section 1 search stores, taking
		// one row per sysUserGroup element. The hidden key column carries groupCode, and each
		// row's select button calls selectGroup.
		addToDefn = "<field>\n" + "\t<type>table</type>\n" + "\t<name>row</name>\n" + "\t<name>attribute</name>\n" + "\t<tableData>section1_data</tableData>\n" + " <sortableColumns>Y</sortableColumns>\n" + "\t<rowDescription>Attribute</rowDescription>\n" + "\t<rowData>/*/sysUserGroup</rowData>\n" + "\t<column>\n" + "\t\t<name>groupCode</name>\n" + "\t\t<heading>"+lang.getString("Group Code",null, this.getClass().getName())+"</heading>\n" + "\t\t<type>label</type>\n" + "\t\t<value>groupCode</value>\n" + "\t</column>\n" + "\t<column>\n" + "\t\t<name>name</name>\n" + "\t\t<heading>"+lang.getString("Name",null, this.getClass().getName())+"</heading>\n" + "\t\t<type>label</type>\n" + "\t\t<value>name</value>\n"
				+ "\t</column>\n" + "\t<column>\n" + "\t\t<name>hiddenKey_groupCode</name>\n" + "\t\t<type>hiddenKey</type>\n" + "\t\t<value>groupCode</value>\n" + "\t</column>\n" + "\t<column>\n" + "\t\t<name>selectButton</name>\n" + "\t\t<heading></heading>\n" + "\t\t<type>button</type>\n" + "\t\t<label>selectButton</label>\n" + "\t\t<callback>selectGroup</callback>\n"
				+ "\t</column>\n" + "</field>\n";
		fd.appendSectionXml(addToDefn);

		uh.setXml("section" + 1 + "_list_fieldDefinition", fd.getDefinition());

		// *****************************************************
		// Define the Show Map screen.
		//
		fd = new XmlSectionDefinition();
		// Save and cancel get functions; the select-all and move fields only get a start entry.
		fd.startField("save", 1);
		fd.addFunction("saveRoleMenuItems", 101, 1, null);
		fd.startField("selectAllROp", 1);
		fd.startField("moveRSelected", 1);
		fd.startField("moveLSelected", 1);
		fd.startField("selectAllLOp", 1);
		fd.startField("cancel", 1);
		fd.addFunction("cancel", 101, 1, null);

		uh.setXml("section" + 1 + "_showMap_fieldDefinition", fd.getDefinition());

		return true;
	}

	@Override
	public UimResult handler(UimHelper uh, int sectionNo, boolean loadingInitialData) throws ServletException, IOException, EvnoriaException {

		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();

		// companyNo scopes the sysUserGroup and sysRoles selects; the groupRoles and sysGroupRoles
		// requests carry only a group code, so saveMap checks the group against this company
		// first.
		XpcSecurity xpcSec = XpcSecurity.getSecurityFromSession(req, res, "phinza");
		String companyNo = xpcSec.getValue("companyNo").toString();

		// ********************************************************
		//
		// Handlers for Section 0 - Search screen and View screen
		//
		if (sectionNo == 0) {

			String operation = req.getParameter("op");

			if (operation.equals("select")) {
				// Select button pressed - select the selected record
				String key = req.getParameter("groupCode");
				if (key == null) {
					throw new EvnoriaException("Expected parameter 'groupCode'");
				}

				// Send the select
				String name = "phinza.D.sysUserGroup";
				String xml = "<xpc>\n" + "  <" + name + " method=\"select\">\n" + "<companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n" + "<groupCode>" + XData.xmlFmt(key) + "</groupCode>" + "  </" + name + ">\n" + "</xpc>";

				// The accepted results are select or notfound, and the root type of the output
				// shows which one came back.
				XData output = xpc(req, res, new XData(xml), "select;notfound", "groupMaster_data");
				logger.debug("Select DATA: " + output.getXml());

				if (output.getRootType().equals("notfound")) {
					// Nothing was selected from the database
					return uh.forwardToPanel(0, P_noData);
				}

				// Show the details for the selected entity
				uh.setValue("groupMaster_data", output);
				uh.setValue("groupCode", key);
				return uh.forwardToPanel(0, P_select);

			} else if (operation.equals("search")) {

				// Search button pressed - proceed to the search form
				return uh.forwardToPanel(0, P_search);

			} else {
				throw new ServletException("Unknown operation '" + operation + "'");
			}
		}

		// ******************************************************
		//
		// Handlers for Section 1 - List and Show Map
		//

		String operation = req.getParameter("op");

		// Loads every role of the company and the roles already linked to the group, then shows
		// both on the map panel.
		if (operation.equals("showMap")) {
			String key = req.getParameter("groupCode");

			if (key == null) {
				throw new EvnoriaException("Expected parameter 'groupCode'");
			}

			// Send the select to get all roles from sysRoles
			String name = "phinza.D.sysRoles";
			String xml = "<xpc>\n" + "  <" + name + " method=\"select\">\n" + "<companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n" + "  </" + name + ">\n" + "</xpc>";

			String dataName = "allRoles_data";

			XData output = xpc(req, res, new XData(xml), "select;notfound", dataName);

			uh.setValue("allRoles_data", output);

			// Get the roles for the group
			name = "phinza.V.groupRoles";
			xml = "<xpc>\n" + "  <" + name + " method=\"select\">\n" + "  <groupCode>" + XData.xmlFmt(key) + "</groupCode>" + "  </" + name + ">\n" + "</xpc>";
			XData output1 = xpc(req, res, new XData(xml), "select;notfound", "groupRole_data");

			XNodes userRoles = output1.getNodes("/*/groupRoles");
			// Kept as a string; for example, three groupRoles nodes store "3". The next saveMap
			// compares it with "0".
			uh.setValue("origNumGroupRoles", "" + userRoles.getNumNodes());

			uh.setValue("groupRole_data", output1);

			return uh.forwardToPanel(1, P_showMap);

		} else if (operation.equals("saveMap")) {
			int numGroupRoles = 0;
			String key = req.getParameter("groupCode");

			if (key == null) {
				throw new EvnoriaException("Expected parameter 'groupCode'");
			}

			// The group must belong to the session's company before its roles are changed
			String groupXml = "<xpc>\n" + "  <phinza.D.sysUserGroup method=\"select\">\n" + "<companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n" + "<groupCode>" + XData.xmlFmt(key) + "</groupCode>" + "  </phinza.D.sysUserGroup>\n" + "</xpc>";
			// No data name is given, so the result is only checked for notfound; an unknown group
			// stops the save before anything is deleted.
			if (xpc(req, res, new XData(groupXml), "select;notfound", null).getRootType().equals("notfound")) {
				throw new EvnoriaException("Unknown group '" + key + "'");
			}

			String temp = req.getParameter("numGroupRoles");
			if (temp == null) {
				throw new EvnoriaException("Expected parameter 'numGroupRoles'");
			}
			// A non-numeric value makes parseInt throw NumberFormatException.
			numGroupRoles = Integer.parseInt(temp);

			String name = "phinza.D.sysGroupRoles";
			String xml = "";

			// Delete the old roles for the group, if there are any
			String origNumGroupRoles = uh.getString("origNumGroupRoles");

			// All of the group's rows go in one delete, sent only when the last load found rows;
			// notfound is accepted as a result too.
			if (!origNumGroupRoles.equals("0")) {
				// Send the delete
				xml = "<xpc>\n" + "  <" + name + " method=\"delete\">\n" + "    <groupCode>" + XData.xmlFmt(key) + "</groupCode>\n" + "  </" + name + ">\n" + "</xpc>";

				xpc(req, res, new XData(xml), "done;notfound", null);
			}

			// Save the selected roles for the group
			if (numGroupRoles > 0) {
				// Role parameters are numbered from 1. With numGroupRoles=2, role1 and role2 are
				// read, and each one is put in its own request.
				for (int i = 1; i <= numGroupRoles; i++) {
					String val = req.getParameter("role" + i);

					// Add each role
					xml = "<xpc>\n" + "  <" + name + " method=\"put\">\n";

					// Split at the first colon: "G1:ADMIN" gives groupCode G1 and roleCode ADMIN.
					// The request then also gets a groupCode element holding key. A value with no
					// colon becomes the roleCode as a whole.
					if (val.indexOf(":") != -1) {
						xml += "    <groupCode>" + XData.xmlFmt(val.substring(0, val.indexOf(":"))) + "</groupCode>\n" + "    <roleCode>" + XData.xmlFmt(val.substring(val.indexOf(":") + 1)) + "</roleCode>\n";
					} else {
						xml += "    <roleCode>" + XData.xmlFmt(val) + "</roleCode>\n";
					}

					xml += "    <groupCode>" + XData.xmlFmt(key) + "</groupCode>\n" + "  </" + name + ">\n" + "</xpc>";

					logger.debug("ADD Group Roles XML ===> [" + xml + "]");
					// Only done is accepted as a result for a put.
					xpc(req, res, new XData(xml), "done", null);
				}

			}

			// Reload the roles for the group
			name = "phinza.V.groupRoles";
			// The reload resets origNumGroupRoles, so the next save's delete decision matches what
			// is now stored.
			xml = "<xpc>\n" + "  <" + name + " method=\"select\">\n" + "  <groupCode>" + XData.xmlFmt(key) + "</groupCode>" + "  </" + name + ">\n" + "</xpc>";

			XData output = xpc(req, res, new XData(xml), "select;notfound", "groupRole_data");
			XNodes groupRoles = output.getNodes("/*/groupRoles");
			uh.setValue("origNumGroupRoles", "" + groupRoles.getNumNodes());

			uh.setValue("groupRole_data", output);
			return uh.forwardToPanel(1, P_showMap);

		} else if (operation.equals("search")) {
			// Search button pressed
			String key = req.getParameter("groupCode");

			String name = req.getParameter("name");

			// Send the select
			String entityName = "phinza.D.sysUserGroup";
			// Each filled field is wrapped in % for a like match, so "AD" becomes "%AD%" and
			// matches codes that contain AD. With both fields empty, every group of the company is
			// selected.
			String xml = "<xpc>\n" + "  <" + entityName + " method=\"select\" maxRecords='-1'>\n" + "<companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n";

			if (key != null && !key.equals("")) {
				xml += " <groupCode op=\"like\">%" + XData.xmlFmt(key) + "%</groupCode>";
			}
			if (name != null && !name.equals("")) {
				xml += " <name op=\"like\">%" + XData.xmlFmt(name) + "%</name>";
			}

			xml += "  </" + entityName + ">\n" + "</xpc>";
			logger.debug("SECTION1-SEARCH: [" + xml + "]");
			// With sectionNo 1 this stores section1_data, the table data named in the list
			// definition, which is then sorted by groupCode.
			xpc(req, res, new XData(xml), "select;notfound", "section" + sectionNo + "_data");

			uh.sortXmlTable(1, P_list, "row", "groupCode");

			return uh.forwardToPanel(1, P_list);

		} else if (operation.equals("searchResult")) {
			return uh.forwardToPanel(1, P_list);
		} else if (operation.equals("sortByColumn")) {
			// A missing or non-numeric columnNo is ignored, and the list is shown with its current
			// order.
			try {
				String columnNoStr = uh.getRequestValue("columnNo");
				int columnNo = Integer.parseInt(columnNoStr);
				uh.sortXmlTable(1, P_list, "row", columnNo);
			} catch (NumberFormatException e) {
			}
			return uh.forwardToPanel(1, P_list);
		} else if (operation.equals("cancel")) {
			// Cancel of edit or add
			return uh.forwardToPanel(1, P_blank);
		} else if (operation.equals("blank")) {
			return uh.forwardToPanel(1, P_blank);
		}

		// Nothing recognisable was found.
		uh.setXml("section" + sectionNo + "_data", new XData("<notfound/>"));
		return forward_internal(req, res, getSectionJsp(req, res, sectionNo));
	}

	/**
	 * The first request renders the whole page rather than a single section.
	 */
	@Override
	public UimResult firstTimeHandler(UimHelper uh) throws ServletException, IOException, EvnoriaException {
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();

		return forwardToPage(req, res);
	}

}
