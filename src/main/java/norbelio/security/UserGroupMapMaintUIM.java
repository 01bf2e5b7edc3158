/*
 * Runs a two-section AJAX screen for viewing and changing which user groups a user belongs to.
 * init decides whether the page opens on a given user or on a search, then stores the page layout
 * and each panel's field definitions in the UimHelper. handler dispatches on the "op" request
 * parameter: section 0 selects a user or shows the search panel, and section 1 runs searches,
 * loads the group lists and saves mappings. State passes between requests through helper values:
 * "defaultCompany" (set by init) is read by showMap, and "origNumUserGroup" (set by showMap and
 * saveMap) decides whether saveMap deletes first. Queries are XML passed to xpc, either as a built
 * string or gathered through xpcInput calls.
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
import norbelio.misc.NorbelioUtils;
import norbelio.misc.UimRegister;
import norbelio.misc.XmlSectionDefinition;
import norbelio.workflow.WfInstance;

/**
 * Maintenance of the mapping between users and user groups.
 */
public class UserGroupMapMaintUIM extends AjaxUIM {
    private static final long serialVersionUID = -638767617984355417L;

    /**
     * Used only to log the selected user record in the section 0 "select" operation.
     */
    static Logger logger = LoggerFactory.getLogger(UserGroupMapMaintUIM.class);

    /**
     * Shared by every instance; the panels below are registered into it once, at class load, and
     * getRegisteredItems hands it to the framework.
     */
    private static UimRegister register = new UimRegister();

    @Override
    public UimRegister getRegisteredItems() {
        return register;
    }

    /**
     * Apart from "noData", these names match modes in the page definition built by init; the
     * "saveMap" mode there has no panel of its own, since saveMap forwards to showMap.
     */
    private static final RPanel P_list = register.panel("list");
    private static final RPanel P_showMap = register.panel("showMap");
    private static final RPanel P_search = register.panel("search");
    private static final RPanel P_view = register.panel("view");
    private static final RPanel P_noData = register.panel("noData");
    private static final RPanel P_blank = register.panel("blank");

    /**
     * Constructor.
     * 
     * @throws UiModuleException
     */
    public UserGroupMapMaintUIM() throws UiModuleException {
    }

    /**
     * Initialise the page definition and the field definitions of each section.
     * 
     * @throws IOException
     * @throws ServletException
     * @throws EvnoriaException
     */
    @Override
    public boolean init(UimHelper uh) throws EvnoriaException, ServletException, IOException {
        HttpServletRequest req = uh.getRequest();
        HttpServletResponse res = uh.getResponse();

        // Get the language services
        AltLang lang = new AltLang(req, res, "phinza");
        // Needed only for the workflow lookups below, which find the parent workflow and its
        // linked keys.
        XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, "phinza");

        // See if we were invoked from a company, employee, customer, etc
        String initialPageMode = "";
        String userCode = "";
        // Three cases follow: a null key reads the user code from the input, a non-empty key comes
        // from a workflow document link, and an empty key matches neither branch, so
        // initialPageMode stays "" and the page opens with a search.
        String key = WfInstance.documentLink_getKey(uh, "sysUserMaster");
        if (key == null) {
            /* Get the user code from the command line */
            userCode = uh.getInput("//userCode");
            // A non-empty code opens straight on that user; otherwise the page starts in search.
            if (!userCode.equals("")) {
                initialPageMode = "select";
            } else {
                initialPageMode = "search";
            }

        } else if (!key.equals("")) {
            // The user comes from the workflow's document link
            userCode = key;
            initialPageMode = "select";

            // Get the workflow instance
            long workflowId = NorbelioUtils.parseLong(WfInstance.documentLink_getWorkflowId(uh));
            long pId = WfInstance.getParentWorkflowId(security, workflowId);
            String workflowType = WfInstance.getWorkflowType(security, pId);

            // Set the defult company
            if (workflowType.startsWith("employee")) {
                // Load the employee
                String employeeLink = WfInstance.getKey(security, pId, "coEmployee");
                String name = "phinza.D.coEmployee";
                String xml = "<xpc>\n" //
                        + "  <" + name + " method=\"select\">\n" //
                        + "    <coEmployeeLink>" + XData.xmlFmt(employeeLink) + "</coEmployeeLink>\n" //
                        + "  </" + name + ">\n" //
                        + "</xpc>";
                // The accepted results include notfound, so a missing employee comes back as a
                // notfound document rather than a failure, as the root check in handler shows.
                XData output = xpc(req, res, new XData(xml), "select;notfound", null);
                uh.setValue("defaultCompany", output.getText("/*/coEmployee/companyNo"));

            } else if (workflowType.startsWith("customer")) {
                // Load the customer
                String custLink = WfInstance.getKey(security, pId, "coCustomerMaster");
                String name = "phinza.D.coCustomerMaster";
                String xml = "<xpc>\n" //
                        + "  <" + name + " method=\"select\">\n" //
                        + "    <coCustomerMasterLink>" + XData.xmlFmt(custLink) + "</coCustomerMasterLink>\n" //
                        + "  </" + name + ">\n" //
                        + "</xpc>";
                // The customer record's company number becomes the default company, in the same
                // way as in the employee branch.
                XData output = xpc(req, res, new XData(xml), "select;notfound", null);
                uh.setValue("defaultCompany", output.getText("/*/coCustomerMaster/companyNo"));
            }
        }
        // Initialise our page layout
        StringBuffer initFunction = new StringBuffer();
        initFunction.append("function initialisePage()\n");
        initFunction.append("{\n");
        initFunction.append(" appSetCallbacks(0);\n");
        // Both the "search" mode and the empty mode left by an empty link key take the else branch
        // and call initialSearch().
        if (initialPageMode.equals("select")) {
            // Escape the user code so it stays inside the javascript string literal
            String jsUserCode = userCode.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3C");
            initFunction.append(" selectUserOnLoad('" + jsUserCode + "');\n");
        } else {
            initFunction.append(" initialSearch();\n");
        }
        initFunction.append("}\n");

        // Section 0 holds the search and view modes and starts in search; section 1 holds the
        // list, map, save and blank modes with no initial mode. These section numbers are the
        // sectionNo values that handler tests.
        String xml = "<multiPartScreen>\n" //
                // Section 0
                + "  <section>\n" //
                + "    <mode>" + "search" + "</mode>\n" //
                + "    <mode>" + "view" + "</mode>\n" //
                + "    <initialMode>" + "search" + "</initialMode>\n" //
                + "  </section>\n" //

                // Section 1
                + "  <section>\n" //
                + "    <mode>" + "list" + "</mode>\n" //
                + "    <mode>" + "showMap" + "</mode>\n" //
                + "\t   <mode>" + "saveMap" + "</mode>\n" //
                + "\t   <mode>" + "blank" + "</mode>\n" //
                + "  </section>\n" //

                // Arrange to call initialisePage() when the HTML has finished loading
                + "  <initFunction>\n" //
                + "    <name>initialisePage</name>\n" //
                + "    <javascript>" + XData.xmlFmt(initFunction.toString()) + "</javascript>\n" //
                + "  </initFunction>\n" //
                + "</multiPartScreen>\n"; //
        // Field definitions below are stored under keys of the form
        // section<n>_<mode>_fieldDefinition, matching the sections and modes declared here.
        uh.setXml("pageDefinition", new XData(xml));

        // Fields and functions for the search panel
        XmlSectionDefinition fd;
        // The search panel takes the user code and full name; both are read by the section 1
        // "search" operation as request parameters of the same names.
        fd = new XmlSectionDefinition();
        fd.startField("userCode", 1);
        fd.startField("fullname", 1);
        fd.startField("searchButton", 1);
        fd.addFunction("searchForUsers", 101, 1, null);
        uh.setXml("section0_search_fieldDefinition", fd.getDefinition());

        fd = new XmlSectionDefinition();
        // The list panel is a single table whose layout is written directly as XML rather than
        // through startField.
        String addToDefn = "<mode>\n" //
                + "<name>listMode</name>\n" //
                + "<description>Display list of records</description>\n" //
                + "</mode>\n";
        fd.appendSectionXml(addToDefn);
        //
        // Setup the search result table details as if from XML
        addToDefn = "<field>\n" //
                + "\t<type>table</type>\n" //
                + "\t<name>row</name>\n" //
                + "\t<name>attribute</name>\n" //
                + "\t<tableData>section1_data</tableData>\n" //
                + " <sortableColumns>Y</sortableColumns>\n" //
                + "\t<rowDescription>Attribute</rowDescription>\n" //
                + "\t<rowData>/*/sysUserMaster</rowData>\n" //
                + "\t\t<heading>" + lang.getString("", null, this.getClass().getName()) + "</heading>\n" //
                + "\t<column>\n" //
                + "\t\t<name>userCode</name>\n" //
                + "\t\t<heading>" + lang.getString("User Code", null, this.getClass().getName()) + "</heading>\n" //
                + "\t\t<type>label</type>\n" //
                + "\t\t<value>userCode</value>\n" //
                + "\t</column>\n" //
                + "\t<column>\n" //
                + "\t\t<name>name</name>\n" //
                + "\t\t<heading>" + lang.getString("Name", null, this.getClass().getName()) + "</heading>\n" //
                + "\t\t<type>label</type>\n" //
                + "\t\t<value>fullname</value>\n" //
                + "\t</column>\n" //
                + "\t<column>\n" //
                + "\t\t<name>hiddenKey_userCode</name>\n" //
                + "\t\t<type>hiddenKey</type>\n" //
                + "\t\t<value>userCode</value>\n" //
                + "\t</column>\n" //
                + "\t<column>\n" //
                + "\t\t<name>selectButton</name>\n" //
                + "\t\t<heading></heading>\n" //
                + "\t\t<type>button</type>\n" //
                + "\t\t<label>selectButton</label>\n" //
                + "\t\t<callback>selectUser</callback>\n" //
                + "\t</column>\n" //
                + " <column>\n" //
                + "      <name>hiddenKey_ttPseudoDelete</name>\n" //
                + "      <type>hiddenKey</type>\n" //
                + "      <value>ttPseudoDelete</value>\n" //
                + "\t</column>\n" //
                + "</field>\n";
        // The table is named "row", which is the name handler passes to sortXmlTable. It draws its
        // rows from section1_data, the key that the section 1 "search" operation fills, with one
        // row per sysUserMaster record. The hidden key columns carry each row's user code and
        // pseudo-delete flag, and the select button calls selectUser.
        fd.appendSectionXml(addToDefn);
        uh.setXml("section1_list_fieldDefinition", fd.getDefinition());

        // Now the fields and functions for the showMap panel.
        fd = new XmlSectionDefinition();
        // The showMap panel pairs Save and Cancel with controls for moving groups between two
        // lists; Save is bound to saveUserGroupItems.
        fd.startField("save", 1);
        fd.addFunction("saveUserGroupItems", 101, 1, null);
        fd.startField("selectAllROp", 1);
        fd.startField("moveRSelected", 1);
        fd.startField("moveLSelected", 1);
        fd.startField("selectAllLOp", 1);
        fd.startField("cancel", 1);
        fd.addFunction("cancel", 101, 1, null);
        uh.setXml("section1_showMap_fieldDefinition", fd.getDefinition());

        return true;
    }

    /**
     * Handle a request for one of the page's sections, according to the "op"
     * request parameter.
     * 
     * @throws EvnoriaException
     */
    @Override
    public UimResult handler(UimHelper uh, int sectionNo, boolean loadingInitialData) throws ServletException,
            IOException, EvnoriaException {
        HttpServletRequest req = uh.getRequest();
        HttpServletResponse res = uh.getResponse();
        XpcSecurity xpcSec = XpcSecurity.getSecurityFromSession(req, res, "phinza");
        // Selects and searches of user records are limited to the session's company. Group lookups
        // use the default company, and group maps are read by user code alone.
        String companyNo = xpcSec.getValue("companyNo").toString();

        // Section 0 handles only "select" and "search"; every other sectionNo is treated as the
        // list and map section.
        if (sectionNo == 0) {
            /* Get the operation being requested */
            String operation = req.getParameter("op");

            /*
             * When this module is called from the User Maintenance screen, we use
             * the select operation.
             */
            if (operation.equals("select")) {
                // A missing userCode fails the request before any query is sent.
                String key = req.getParameter("userCode");
                if (key == null)
                    throw new EvnoriaException("Expected parameter 'userCode'");
                // Read the sysUserMaster record from the database.
                String name = "phinza.D.sysUserMaster";
                String xml = "<xpc>\n" //
                        + "  <" + name + " method=\"select\">\n" //
                        + "<companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n" //
                        + "<userCode>" + XData.xmlFmt(key) + "</userCode>" //
                        + "  </" + name + ">\n" //
                        + "</xpc>";
                // The result is accepted whether the user exists or not, and is then checked on
                // its root element.
                XData output = xpc(req, res, new XData(xml), "select;notfound", "userMaster_data");
                logger.debug("Select DATA: " + output.getXml());

                // A user not found in the session's company, or not found at all, gets the noData
                // panel instead of the view.
                if (output.getRootType().equals("notfound")) {
                    return uh.forwardToPanel(sectionNo, P_noData);
                }
                uh.setValue("userMaster_data", output);
                uh.setValue("userCode", key);
                return uh.forwardToPanel(sectionNo, P_view);

                /** This operation is called when the search button is pressed */
            } else if (operation.equals("search")) {
                // Only the search form is shown here; the query itself runs as the section 1
                // "search" operation.
                return uh.forwardToPanel(sectionNo, P_search);

            } else {
                // Unknown operations fail here, whereas in section 1 they fall back to empty data.
                throw new ServletException("Unknown operation '" + operation + "'");
            }

        } else {
            /* Get the operation being requested */
            String operation = req.getParameter("op");

            if (operation.equals("showMap")) {
                String key = req.getParameter("userCode");
                if (key == null)
                    throw new EvnoriaException("Expected parameter 'userCode'");

                // Read the sysUserGroup list from the database.
                String defaultCompany = uh.getString("defaultCompany");
                if (defaultCompany == null)
                    defaultCompany = companyNo;
                if ("".equals(defaultCompany))
                    defaultCompany = "1";
                String name = "phinza.D.sysUserGroup";
                // xpcInput adds to a request buffer that the next xpc call without an XData
                // argument sends, so all the parts must be added before that call, and in this
                // order.
                xpcInput("<xpc>\n");
                xpcInput("  <" + name + " method=\"select\">\n");
                xpcInput("<companyNo>" + XData.xmlFmt(defaultCompany) + "</companyNo>\n");
                xpcInput("  </" + name + ">\n");
                xpcInput("</xpc>");
                XData output = xpc(req, res, "select;notfound", "allGroups_data");
                uh.setValue("allGroups_data", output);

                // Read the groups this user currently belongs to
                name = "phinza.V.groupMap";
                xpcInput("<xpc>\n");
                xpcInput("  <" + name + " method=\"select\">\n");
                xpcInput("  <userCode>" + XData.xmlFmt(key) + "</userCode>");
                xpcInput("  </" + name + ">\n");
                xpcInput("</xpc>");
                XData output1 = xpc(req, res, "select;notfound", "userGroup_data");
                XNodes userGroup = output1.getNodes("/*/groupMap");
                // Stored as a string count, for example "3" for a user in three groups; saveMap
                // compares it with "0" to decide whether a delete is needed.
                uh.setValue("origNumUserGroup", "" + userGroup.getNumNodes());

                uh.setValue("userGroup_data", output1);
                return uh.forwardToPanel(1, P_showMap);

            } else if (operation.equals("saveMap")) {
                int numUserGroup = 0;
                String key = req.getParameter("userCode");
                if (key == null)
                    throw new EvnoriaException("Expected parameter 'userCode'");
                // The user must belong to the session's company before its mappings are changed
                String userXml = "<xpc>\n" //
                        + "  <phinza.D.sysUserMaster method=\"select\">\n" //
                        + "<companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n" //
                        + "<userCode>" + XData.xmlFmt(key) + "</userCode>" //
                        + "  </phinza.D.sysUserMaster>\n" //
                        + "</xpc>";
                // The user must exist in the session's company; otherwise the save fails before
                // any mapping is deleted or written.
                XData userOutput = xpc(req, res, new XData(userXml), "select;notfound", null);
                if (userOutput.getRootType().equals("notfound"))
                    throw new EvnoriaException("Unknown user '" + key + "'");
                String temp = req.getParameter("numUserGroup");
                if (temp == null)
                    throw new EvnoriaException("Expected parameter 'numUserGroup'");
                // A non-numeric count throws NumberFormatException out of the handler.
                numUserGroup = Integer.parseInt(temp);

                String name = "phinza.D.sysGroupMap";

                // Remove the user's existing group mappings
                String origNumUserGroup = uh.getString("origNumUserGroup");
                if (!origNumUserGroup.equals("0")) {
                    xpcInput("<xpc>\n");
                    xpcInput("  <" + name + " method=\"delete\">\n");
                    xpcInput("    <userCode>" + XData.xmlFmt(key) + "</userCode>\n");
                    xpcInput("  </" + name + ">\n");
                    xpcInput("</xpc>");
                    xpc(req, res, "done;notfound", null);
                }

                // Deleting before putting makes the submitted list replace the old mappings rather
                // than add to them; a count of 0 leaves the user with no groups.
                if (numUserGroup > 0) {
                    for (int i = 1; i <= numUserGroup; i++) {
                        // Parameters run from group1 to group<numUserGroup>. A value with a colon
                        // keeps only the text after the first colon, so "jsmith:ADMIN" stores
                        // group "ADMIN", while a value without one is used whole.
                        String val = req.getParameter("group" + i);
                        xpcInput("<xpc>\n");
                        xpcInput("  <" + name + " method=\"put\">\n");
                        if (val.indexOf(":") != -1) // Value in the form userCode:groupCode
                        {
                            xpcInput("    <groupCode>" + XData.xmlFmt(val.substring(val.indexOf(":") + 1))
                                    + "</groupCode>\n");

                        } else
                            xpcInput("    <groupCode>" + XData.xmlFmt(val) + "</groupCode>\n");

                        xpcInput("    <userCode>" + XData.xmlFmt(key) + "</userCode>\n");
                        xpcInput("  </" + name + ">\n");
                        xpcInput("</xpc>");
                        // Only "done" is accepted for each put.
                        xpc(req, res, "done", null);
                    }
                }
                // The mappings are reloaded and the count is reset, so a second save without
                // reopening the map still knows whether there are rows to delete.
                name = "phinza.V.groupMap";
                xpcInput("<xpc>\n");
                xpcInput("  <" + name + " method=\"select\">\n");
                xpcInput("  <userCode>" + XData.xmlFmt(key) + "</userCode>");
                xpcInput("  </" + name + ">\n");
                xpcInput("</xpc>");
                XData output = xpc(req, res, "select;notfound", "userGroup_data");
                XNodes userGroup = output.getNodes("/*/groupMap");
                uh.setValue("origNumUserGroup", "" + userGroup.getNumNodes());

                uh.setValue("userGroup_data", output);
                return uh.forwardToPanel(1, P_showMap);

            } else if (operation.equals("search")) {
                // This operation is called when the search button is pressed

                String key = req.getParameter("userCode");
                String name = req.getParameter("fullname");
                String entityName = "phinza.D.sysUserMaster";
                xpcInput("<xpc>\n");
                // maxRecords of -1 is sent with every search. The session company is always a
                // filter, and each non-empty field adds a match with wildcards on both sides, so
                // "ab" matches any user code containing "ab"; with both fields empty, all users of
                // the company are listed.
                xpcInput("  <" + entityName + " method=\"select\" maxRecords='-1'>\n");
                xpcInput("<companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n");
                if (key != null && !key.equals(""))
                    xpcInput(" <userCode op=\"like\">%" + XData.xmlFmt(key) + "%</userCode>");
                if (name != null && !name.equals(""))
                    xpcInput(" <fullname op=\"like\">%" + XData.xmlFmt(name) + "%</fullname>");
                xpcInput("  </" + entityName + ">\n");
                xpcInput("</xpc>");
                // Go to the server
                xpc(req, res, "select;notfound", "section" + sectionNo + "_data");
                // New results are first sorted on the userCode column of the "row" table.
                uh.sortXmlTable(1, P_list, "row", "userCode"); // Sort a table
                return uh.forwardToPanel(1, P_list);

            } else if (operation.equals("searchResult")) {
                // Shows the list again without running a new search.
                return uh.forwardToPanel(1, P_list);

            } else if (operation.equals("sortByColumn")) {
                // When a column heading is clicked, sort the display by that column
                try {
                    String columnNoStr = uh.getRequestValue("columnNo");
                    // A missing or non-numeric columnNo is ignored, and the list is shown in its
                    // current order.
                    int columnNo = Integer.parseInt(columnNoStr);
                    uh.sortXmlTable(1, P_list, "row", columnNo);
                } catch (NumberFormatException e) {
                    // No change to sort
                }
                return uh.forwardToPanel(1, P_list);

            } else if (operation.equals("cancel")) {
                // Cancel and blank both clear section 1 by showing the empty panel.
                return uh.forwardToPanel(1, P_blank);

            } else if (operation.equals("blank")) {
                return uh.forwardToPanel(1, P_blank);
            }

            // Unknown operation: load some empty data
            uh.setXml("section" + sectionNo + "_data", new XData("<notfound/>"));
            return forwardToPage(req, res);
        }
    }

    /**
     * Called when the application function first arrives at this page.
     * 
     * @throws EvnoriaException
     * @throws IOException
     * @throws ServletException
     */
    @Override
    public UimResult firstTimeHandler(UimHelper uh) throws ServletException, IOException, EvnoriaException {
        HttpServletRequest req = uh.getRequest();
        HttpServletResponse res = uh.getResponse();

        // The first arrival only renders the page; what happens next follows from the page
        // definition and init function that init stored.
        return forwardToPage(req, res);
    }

}
