/*
 * Runs a two-section AJAX screen for choosing a user and editing which roles that user holds. init
 * picks how the page opens: it selects a user taken from a workflow document link or a userCode
 * input, or it starts with a search. It may also store a default company read from the parent
 * workflow's employee or customer record. It then saves the page and field definitions in the
 * helper. handler branches on the section number and the "op" request parameter; section 0 selects
 * a user, shows the search panel or jumps to role-menu maintenance, and section 1 searches, lists,
 * sorts, shows, saves or blanks the role mapping. State passes between requests through helper
 * values: defaultCompany from init, userCode from a successful select, and origNumUserRoles from
 * showMap or saveMap, the last two of which saveMap reads.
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
 * Calls xpc, forwardToPage, forward_internal and jumpForwardToModule without qualification, so
 * these come from AjaxUIM or its ancestors.
 */
public class UserRoleMapMaintUIM  extends AjaxUIM {
    private static final long serialVersionUID = 2755036575638554632L;
    static Logger logger = LoggerFactory.getLogger(UserRoleMapMaintUIM.class);
    
    /**
     * One static register is shared by every instance; the panels below are added to it once, when
     * the class loads, and getRegisteredItems hands back that same object.
     */
    private static UimRegister register = new UimRegister();
    public UimRegister getRegisteredItems() {
        return register;
    }
    /**
     * handler forwards to these panels by section: search, select and noData in section 0, and
     * list, showMap and blank in section 1.
     */
    private final static RPanel P_list = register.panel("list");
    private final static RPanel P_showMap = register.panel("showMap");
    private final static RPanel P_search = register.panel("search");
    private final static RPanel P_select = register.panel("select");
    private final static RPanel P_noData= register.panel("noData");
    private final static RPanel P_blank = register.panel("blank");
    
    /**
     * getSectionJsp returns this for every section; it is private and nothing in this class
     * reassigns it.
     */
    private String nextSectionPage = "norbelio/security/multiPartSection.jsp";
    
    public UserRoleMapMaintUIM() throws UiModuleException {
    }

    public String getPageJsp(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException, EvnoriaException {
        return "norbelio/security/UserRoleMap.jsp";
    }

    /**
     * sectionNo is ignored, so both sections render through the same multi-part JSP.
     */
    public String getSectionJsp(HttpServletRequest req, HttpServletResponse res, int sectionNo) throws ServletException, IOException, EvnoriaException {
        return nextSectionPage;
    }
    
    @Override
    public boolean init(UimHelper uh) throws EvnoriaException, ServletException, IOException {
        HttpServletRequest req = uh.getRequest();
        HttpServletResponse res = uh.getResponse();
        AltLang lang = new AltLang(req, res, "phinza");
        XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, "phinza");

        // Check the key.
        String initialPageMode = "";
        String userCode = "";
        // The key has three cases: null means no document link, so the userCode input is used; a
        // non-empty key selects that user; an empty key matches neither branch, so initialPageMode
        // stays "" and the page opens with a search.
        String key = WfInstance.documentLink_getKey(uh, "sysUserMaster");
        if (key == null) {
            // No document link, so use the user code passed in as input (if any).
            userCode = uh.getInput("//userCode");
            // A non-empty input userCode opens the page in select mode, and an empty one opens it
            // in search mode.
            if(!userCode.equals(""))initialPageMode = "select";
            else initialPageMode = "search";
        } 
        else if (!key.equals("")) {
            // A key was found, so select that user when the page loads.
            userCode = key;
            initialPageMode = "select";
            
            // Do we know the company (employee or customer?)
            long workflowId = NorbelioUtils.parseLong(WfInstance.documentLink_getWorkflowId(uh));
            long parentWorkflowId = WfInstance.getParentWorkflowId(security, workflowId);
            String workflowType = WfInstance.getWorkflowType(security, parentWorkflowId);
            // Only these two type prefixes set defaultCompany; for any other type it stays unset,
            // and handler then falls back to the session's companyNo.
            if (workflowType.startsWith("employee")) {
                
                // Get the employee record.
                String employeeLink = WfInstance.getKey(security, parentWorkflowId, "coEmployee");
                String name = "phinza.D.coEmployee";
                String xml = "<xpc>\n" +
                        "  <" + name + " method=\"select\">\n" +
                        "    <coEmployeeLink>" + XData.xmlFmt(employeeLink) + "</coEmployeeLink>\n" +
                        "  </" + name + ">\n" +
                        "</xpc>";

                // Both "select" and "notfound" are accepted result types here; companyNo is read
                // from the result whichever one comes back.
                XData output = xpc(req, res, new XData(xml), "select;notfound", null);
                
                uh.setValue("defaultCompany", output.getText("/*/coEmployee/companyNo"));

            } else if (workflowType.startsWith("customer")) {
            
                // Get the customer record.
                String custLink = WfInstance.getKey(security, parentWorkflowId, "coCustomerMaster");
                String name = "phinza.D.coCustomerMaster";
                String xml = "<xpc>\n" +
                        "  <" + name + " method=\"select\">\n" +
                        "    <coCustomerMasterLink>" + XData.xmlFmt(custLink) + "</coCustomerMasterLink>\n" +
                        "  </" + name + ">\n" +
                        "</xpc>";

                XData output = xpc(req, res, new XData(xml), "select;notfound", null);
                
                uh.setValue("defaultCompany", output.getText("/*/coCustomerMaster/companyNo"));

            }
        }
        
        
        // Define the page.
        StringBuffer initFunction = new StringBuffer();
        initFunction.append("function initialisePage()\n");
        initFunction.append("{\n");
        initFunction.append(" appSetCallbacks(0);\n");
        if(initialPageMode.equals("select")){
            initFunction.append(" selectUserOnLoad('" + jsString(userCode) + "');\n");
        }else {
            initFunction.append(" initialSearch();\n");
        }
        initFunction.append("}\n");
        // Declares two sections and the modes each accepts, with section 0 starting in search
        // mode; the init script is XML-escaped so its quotes and newlines survive inside the
        // definition.
        String xml = "<multiPartScreen>\n" +
                "  <section>\n" +
                "    <mode>search</mode>\n" +
                "    <mode>select</mode>\n" +
                "    <initialMode>search</initialMode>\n" +
                "  </section>\n" +
                "  <section>\n" +
                "    <mode>list</mode>\n" +
                "    <mode>showMap</mode>\n"+
			"	   <mode>saveMap</mode>\n"+
			"	   <mode>blank</mode>\n"+
                "  </section>\n" +
                "  <initFunction>\n" +
                "    <name>initialisePage</name>\n" +
                "    <javascript>" + XData.xmlFmt(initFunction.toString()) + "</javascript>\n" +
                "  </initFunction>\n" +
                "</multiPartScreen>\n";
        uh.setXml("pageDefinition", new XData(xml));

        //
        // Section 0 - Search Criteria
        //
        XmlSectionDefinition sectionDefinition = new XmlSectionDefinition();
        sectionDefinition.startField("userCode", 1);
        sectionDefinition.startField("fullname", 1);
        sectionDefinition.startField("searchButton", 1);
        sectionDefinition.addFunction("searchForUsers", 101, 1, null);
        uh.setXml("section0_search_fieldDefinition", sectionDefinition.getDefinition());

        //
        // Section1 List - Data
        //
        sectionDefinition = new XmlSectionDefinition();

        // Section mode definition
        String addToDefn;
        addToDefn = "<mode>\n" +
                "<name>listMode</name>\n" +
                "<description>Display list of records</description>\n" +
                "</mode>\n";
        sectionDefinition.appendSectionXml(addToDefn);

        // Field definitions
        addToDefn = "<field>\n" +
                "	<type>table</type>\n" +
                "	<name>row</name>\n" +
                "	<name>attribute</name>\n" +
                "	<tableData>section1_data</tableData>\n" +
                " <sortableColumns>Y</sortableColumns>\n" +
                "	<rowDescription>Attribute</rowDescription>\n" +
                "	<rowData>/*/sysUserMaster</rowData>\n" +
                "	<column>\n" +
                "		<name>userCode</name>\n" +
                "		<heading>" + lang.getString("User Code", null, getClass().getName()) + "</heading>\n" +
                "		<type>label</type>\n" +
                "		<value>userCode</value>\n" +
                "	</column>\n" +
                "	<column>\n" +
                "		<name>name</name>\n" +
                "		<heading>" + lang.getString("Name", null, getClass().getName()) + "</heading>\n" +
                "		<type>label</type>\n" +
                "		<value>fullname</value>\n" +
                "	</column>\n" +
                "	<column>\n" +
                "		<name>hiddenKey_userCode</name>\n" +
                "		<type>hiddenKey</type>\n" +
                "		<value>userCode</value>\n" +
                "	</column>\n" +
                "	<column>\n" +
                "		<name>selectButton</name>\n" +
                "		<heading></heading>\n" +
                "		<type>button</type>\n" +
                "		<label>selectButton</label>\n" +
                "		<callback>selectUser</callback>\n" +
                "	</column>\n" +
                "</field>\n";
        sectionDefinition.appendSectionXml(addToDefn);
        uh.setXml("section1_list_fieldDefinition", sectionDefinition.getDefinition());
        
        
        // Buttons for the showMap panel; the save and cancel functions lead to the saveMap and
        // cancel operations in section 1.
        sectionDefinition = new XmlSectionDefinition();
        sectionDefinition.startField("save", 1);
        sectionDefinition.addFunction("saveRoleMenuItems", 101, 1, null);
        sectionDefinition.startField("selectAllROp", 1);
        sectionDefinition.startField("moveRSelected", 1);
        sectionDefinition.startField("moveLSelected", 1);
        sectionDefinition.startField("selectAllLOp", 1);
        sectionDefinition.startField("cancel", 1);
        sectionDefinition.addFunction("cancel", 101, 1, null);
        uh.setXml("section1_showMap_fieldDefinition", sectionDefinition.getDefinition());  
        
       
        return true;

    }

    @SuppressWarnings("unused")
    @Override
    public UimResult handler(UimHelper uh, int sectionNo, boolean loadingInitialData) throws ServletException, IOException, EvnoriaException {
        HttpServletRequest req = uh.getRequest();
        HttpServletResponse res = uh.getResponse();
        
        XpcSecurity xpcSec = XpcSecurity.getSecurityFromSession(req, res, "phinza");
        // The session company is the fallback when defaultCompany is empty and is always the
        // filter for the user search.
        String companyNo = xpcSec.getValue("companyNo").toString();
        
        if (sectionNo == 0) {
        	// Section 0 accepts only select, search and viewRole; any other op throws below.
        	String operation = req.getParameter("op");
            if (operation.equals("select")) {
        		
        		// Display an existing user.
                String defaultCompany = uh.getString("defaultCompany");
                // Prefers the company found from the workflow in init, e.g. a customer workflow's
                // companyNo, over the logged-in user's company.
                if(defaultCompany == null || defaultCompany.equals("")) defaultCompany = companyNo;
                
        		String key = req.getParameter("userCode");
        		if (key == null) throw new EvnoriaException("Expected parameter 'userCode'");
                String name = "phinza.D.sysUserMaster";
                String xml = 
                        "<xpc>\n" +
                        "  <" + name + " method=\"select\">\n";
                        xml += "<companyNo>" + XData.xmlFmt(defaultCompany) +  "</companyNo>\n";
                        xml += "<userCode>" + XData.xmlFmt(key) +  "</userCode>" +
                        "  </" + name + ">\n" +
                        "</xpc>";
                String dataName = "userMaster_data";
                XData output = xpc(req, res, new XData(xml), "select;notfound", dataName);
                logger.debug("Select DATA: " + output.getXml());
                
        		
        		// On notfound, userCode is not stored, so any earlier userCode stays in the helper
        		// for a later saveMap.
        		if (output.getRootType().equals("notfound")) {
        			return uh.forwardToPanel(0, P_noData);
                }
                uh.setValue("userMaster_data", output);
                // saveMap reads this stored value rather than a request parameter, so a save
                // always applies to the user last selected successfully.
                uh.setValue("userCode", key);
                // We're done - display the selected user.
                return uh.forwardToPanel(0, P_select);  
        		
            } else if( operation.equals("search")) {
                // This just initializes it at the start.
                return uh.forwardToPanel(0, P_search);
            } else if(operation.equals("viewRole")) {
                // Jumps to role-menu maintenance with two input documents: one sets
                // initialPageMode to search, and the other carries this userCode (or "" when
                // absent) with initialPageMode edit.
                String userCode = req.getParameter("userCode") != null ? req.getParameter("userCode") : "";
                String xml = "<inputData>\n" +
                        "	  <initialPageMode>search</initialPageMode>\n" +
                        "</inputData>";
                XData inputForward = new XData(xml);
                xml = "<inputData>\n" +
                        "    <userCode>"+XData.xmlFmt(userCode)+"</userCode>\n" +
                        "    <initialPageMode>edit</initialPageMode>\n" +
                        "</inputData>";
                XData inputBack = new XData(xml);
                
                String uimClass = RoleMenuMapMaintUIM.class.getName();
                return jumpForwardToModule(req,res,uh,uimClass,inputForward,inputBack);              
            }
            throw new ServletException("Unknown operation '" + operation + "'");
        }else{
            String operation = req.getParameter("op");
            // showMap loads every role for the company and the user's current roles, so the panel
            // can show both lists side by side.
            if(operation.equals("showMap")){
                
                String key = req.getParameter("userCode");
                if(key == null) throw new EvnoriaException("Expected parameter 'userCode'");

                // Fall back to the session's company.
                String defaultCompany = uh.getString("defaultCompany");
                if(defaultCompany == null || defaultCompany.equals("")) defaultCompany = companyNo;
                 String name = "phinza.D.sysRoles";
                  String xml = 
                          "<xpc>\n" +
                          "  <" + name + " method=\"select\">\n";
                          xml += "<companyNo>" + XData.xmlFmt(defaultCompany) +  "</companyNo>\n"+
                          "  </" + name + ">\n" +
                          "</xpc>";
                  String dataName = "allRoles_data";
                  XData output = xpc(req, res, new XData(xml), "select;notfound", dataName);
                  uh.setValue("allRoles_data", output);
                
                // The user's roles are filtered by userCode only, with no company filter, unlike
                // the role list above.
                name = "phinza.V.userRoles";
                //fetch user roles...
                xml =
                        "<xpc>\n" +
                        "  <" + name + " method=\"select\">\n";
                        xml +=
                                "  <userCode>" + XData.xmlFmt(key) + "</userCode>" +
                                "  </" + name + ">\n" +
                                "</xpc>";
                dataName = "userRole_data";
                XData userRolesOutput = xpc(req, res, new XData(xml), "select;notfound", dataName);
                XNodes userRoles = userRolesOutput.getNodes("/*/userRoles");
                // The count is stored as a string, e.g. "3"; saveMap compares it with "0" to skip
                // the delete when the user had no roles.
                uh.setValue("origNumUserRoles",""+userRoles.getNumNodes());
                uh.setValue("userRole_data", userRolesOutput);
                // Go to the show mapping panel
                // This populates user roles list.
                return uh.forwardToPanel(1, P_showMap);
            
            }else if( operation.equals("searchResult")){
                // This just initializes it at the start.
                return uh.forwardToPanel(1, P_list);
            }else if(operation.equals("saveMap")){
                int numUserRoles = 0;
                // The user comes from helper state set by a select; a null value means no select
                // has succeeded in this session.
                String key = uh.getString("userCode");
                if (key == null) {
                    throw new EvnoriaException("Expected parameter 'userCode'");
                }
                String temp = req.getParameter("numUserRoles");
                if (temp == null) {
                    throw new EvnoriaException("Expected parameter 'numUserRoles'");
                }
                // A non-numeric numUserRoles throws NumberFormatException, and zero or a negative
                // number saves no roles.
                numUserRoles = Integer.parseInt(temp);
                
                String name = "phinza.D.sysUserRoles";
                String xml = "";
                // Delete the existing role mapping (if it exists)
                String origNumUserRoles = uh.getString("origNumUserRoles");
                // Saving replaces all rows: every existing mapping for the user is deleted first,
                // accepting done or notFound, and then the submitted roles are put one by one.
                if (!origNumUserRoles.equals("0")) {
                        xml =
                        "<xpc>\n" +
                        "  <" + name + " method=\"delete\">\n" +
                        "    <userCode>" + XData.xmlFmt(key) + "</userCode>\n" +
                        "  </" + name + ">\n" +
                        "</xpc>";
                        xpc(req, res, new XData(xml), "done;notFound", null);
                }
                
                // Add the new mapping.
                if (numUserRoles > 0){
                    String val;
                    // Roles arrive as role1 to roleN. For a value such as "X:ADMIN", only the text
                    // after the first colon becomes the roleCode ("ADMIN"); "A:B:C" gives "B:C"; a
                    // value with no colon is used whole.
                    for (int i = 1; i <= numUserRoles; i++) {
                        val = req.getParameter("role"+i);
                        xml = "<xpc>\n  <" + name+ " method=\"put\">\n";
                        if (val.indexOf(":") != -1) {
                                xml +="    <roleCode>"+ XData.xmlFmt(val.substring(val.indexOf(":") + 1)) + "</roleCode>\n";
                       
                        }else{
                            xml +="    <roleCode>"+ XData.xmlFmt(val) + "</roleCode>\n"; 
                        }
                        xml+="    <userCode>" + XData.xmlFmt(key) + "</userCode>\n" +
                                "  </" + name + ">\n" +
                                "</xpc>";
                        logger.debug("ADD User Roles XML ===> ["+xml+"]");
                        // Each put accepts only a "done" result.
                        xpc(req, res, new XData(xml), "done", null);
                    }
                }
                //Refetch the user roles
                name = "phinza.V.userRoles";
                //fetch user roles...
                xml =
                        "<xpc>\n" +
                        "  <" + name + " method=\"select\">\n";
                        xml +=
                                "  <userCode>" + XData.xmlFmt(key) + "</userCode>" +
                                "  </" + name + ">\n" +
                                "</xpc>";
                String dataName = "userRole_data";
                XData output = xpc(req, res, new XData(xml), "select;notfound", dataName);
                XNodes userRoles = output.getNodes("/*/userRoles");
                uh.setValue("origNumUserRoles",""+userRoles.getNumNodes());
                uh.setValue("userRole_data", output);
                return uh.forwardToPanel(1, P_showMap);
                
            }else if(operation.equals("search")){
                
                // Blank criteria are left out, so an empty search lists every user of the session
                // company with ttPseudoDelete N; maxRecords '-1' is sent on the select.
                String key = req.getParameter("userCode"); 
                String name = req.getParameter("fullname");
                String entityName = "phinza.D.sysUserMaster";
                String xml = 
                        "<xpc>\n" +
                        "  <" + entityName + " method=\"select\" maxRecords='-1'>\n"+
                        "<ttPseudoDelete>N</ttPseudoDelete>";
                        xml += "<companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n";
                        if(key !=null && !key.equals("")) {
                            // Criteria are wrapped in % on both sides for a contains match; for
                            // example "adm" matches "sysadmin".
                            xml += " <userCode op=\"like\">%" + XData.xmlFmt(key) + "%</userCode>";
                        }
                        if(name !=null && !name.equals("")) {
                            xml += " <fullname op=\"like\">%" + XData.xmlFmt(name) +"%</fullname>";
                        }
                        xml +=
                                "  </" + entityName + ">\n" +
                                "</xpc>";
                        logger.debug("SECTION1-SEARCH: [" + xml + "]");
                        
                // The result is stored as section1_data, the tableData of the list table, and
                // sorted by userCode before display.
                xpc(req, res, new XData(xml), "select;notfound", "section" + sectionNo + "_data");
                uh.sortXmlTable(1, P_list, "row", "userCode");
                
                return uh.forwardToPanel(1, P_list);
            }else if (operation.equals("sortByColumn")) {
                // A missing or non-numeric columnNo is ignored and the list is shown again in its
                // current order.
                try{
                    String columnNoStr = uh.getRequestValue("columnNo");
                    int columnNo = Integer.parseInt(columnNoStr);
                    uh.sortXmlTable(1, P_list, "row", columnNo);
                }catch (NumberFormatException e) {}
            
                // Redisplay the page.
                return uh.forwardToPanel(1, P_list);
            }else if(operation.equals("cancel")){
                return uh.forwardToPanel(1, P_blank);
            }else if(operation.equals("blank")){
                return uh.forwardToPanel(1, P_blank);
            }
            
            // Redisplay the page.
            uh.setXml("section" + sectionNo + "_data", new XData("<notfound/>"));
            return forward_internal(req, res, getSectionJsp(req, res, sectionNo));
        }

    } 

    @Override
    public UimResult firstTimeHandler(UimHelper uh) throws ServletException, IOException, EvnoriaException {
        HttpServletRequest req = uh.getRequest();
        HttpServletResponse res = uh.getResponse();


        // Ask the page handler to forward to the JSP page which we have
        // nominated to start with.
        return forwardToPage(req, res);
    }
    
    private static String jsString(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            if ((c < 128 && Character.isLetterOrDigit(c)) || c == ' ' || c == '_' || c == '-' || c == '.' || c == '@') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * The long label is the same as the short one.
     */
    @Override
    public String getLabel(HttpServletRequest req, HttpServletResponse res, UimHelper uh)
            throws EvnoriaException {
        return getShortLabel(req, res, uh);
    }

    @Override
    public String getShortLabel(HttpServletRequest req, HttpServletResponse res, UimHelper uh)
            throws EvnoriaException {
        // The label is looked up through AltLang under this class's name, so the text follows the
        // request's language settings.
        AltLang lang = new AltLang(req, res, "phinza");
        return lang.getString("User to Role Mapping", null, getClass().getName());
    }
}
