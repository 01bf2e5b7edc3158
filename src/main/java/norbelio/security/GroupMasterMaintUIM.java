/*
 * Maintains user groups for the signed-in user's company: searching, listing, viewing members,
 * editing, adding and deleting groups. init builds a two-section page, with section 0 for the
 * search, edit and add forms and section 1 for the group list, the member list and a blank view,
 * together with the field definitions those panels use. handler takes the company number from the
 * session security object and dispatches on the op parameter for each section, building xpc
 * requests against sysUserGroup and sysGroupMap. Group rows are selected, written and deleted
 * under that company number. The delete and member-list paths first confirm the group belongs to
 * that company, because member and role rows carry only a group code.
 */
package norbelio.security;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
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
import norbelio.misc.ButtonList;
import norbelio.misc.RPanel;
import norbelio.misc.UimRegister;
import norbelio.misc.XmlSectionDefinition;
import norbelio.repository.DDEntity;
import norbelio.repository.EntityType;
import norbelio.repository.NorbeLio;

public class GroupMasterMaintUIM extends AjaxUIM
{
	private static final long serialVersionUID = -7068745469777943536L;
	/**
	 * Entries from this class are logged under AjaxUIM's logger name.
	 */
	static Logger logger = LoggerFactory.getLogger(AjaxUIM.class);

    public GroupMasterMaintUIM() throws UiModuleException 
    {
    }
    
    /**
     * Shared by every instance. The panel constants below register into it during class
     * initialisation, so it must be declared above them.
     */
    private static UimRegister register = new UimRegister();
    
    @Override
    public UimRegister getRegisteredItems() {
    	return register;
    }

    private static final RPanel P_userList = register.panel("userList");
    private static final RPanel P_list = register.panel("list");
    private static final RPanel P_view = register.panel("view");
    private static final RPanel P_edit = register.panel("edit");
    private static final RPanel P_add = register.panel("add");
    private static final RPanel P_search = register.panel("search");
	private static final RPanel P_noData = register.panel("noData");
    
    /*
     * 	Initialise page detail and layout.
     */
    @Override
    public boolean init(UimHelper uh)
    throws EvnoriaException, ServletException, IOException
    {
    	
        HttpServletRequest req = uh.getRequest();
        HttpServletResponse res = uh.getResponse();
        // AltLang supplies the button labels and column headings below, which is why init needs
        // the request and response.
        AltLang lang = new AltLang(req, res, "phinza");

        String xml;

        /*
         * Layout of screen
         */
        String initFunction = "function initialisePage()\n{\n"
            + " appSetCallbacks(0);\n"
            + "}\n";
        // Section 0 starts in search mode, while section 1 declares no initial mode. Member lists
        // and group lists replace each other in section 1.
        xml = "<multiPartScreen>\n"
            + "  <section>\n"
			+ "\t   <mode>search</mode>\n"
			+ "    <mode>edit</mode>\n"
			+ "    <mode>add</mode>\n"
            + "    <initialMode>search</initialMode>\n"
            + "  </section>\n"
            + "  <section>\n"
            + "    <mode>list</mode>\n"
            + "    <mode>userList</mode>\n"
            + "    <mode>view</mode>\n"
            + "    <mode>blank</mode>\n"
			+ "  </section>\n"
            + "  <initFunction>\n"
            + "    <name>initialisePage</name>\n"
            + "    <javascript>" + XData.xmlFmt(initFunction) + "</javascript>\n"
            + "  </initFunction>\n"
            + "</multiPartScreen>\n";
        
        
        uh.setXml("pageDefinition", new XData(xml));

        /*
         *  Set up the fields in section 0 (search).
         */
        {
	        XmlSectionDefinition fd = new XmlSectionDefinition();
	        // The search form offers groupCode and name as filters, and searchForGroups is added
	        // as a function of this section.
	        fd.startField("groupCode", 1);
	    	fd.startField("name", 1);
	    	fd.startField("searchButton", 1);
	    	fd.addFunction("searchForGroups", 101, 1, null);
	        uh.setXml("section0_search_fieldDefinition", fd.getDefinition());
        }
        
        /*
         *  Set up the fields in section 1 (list).
         */
        {
	        // List columns come from the sysUserGroup entity definition, and the rows are read
	        // from groupList_data, which searchUserGroupRecords fills.
	        DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, "sysUserGroup");
	
	        ButtonList buttons = new ButtonList();
	        // Each row gets Edit and Delete buttons calling selectGroup and deleteGroup. Each
	        // setLabel call follows the add of the button it labels.
	        buttons.add(ButtonList.BUTTON, "selectButton", "selectGroup");
	        buttons.setLabel(lang.getString("Edit", null, getClass().getName()));
	        buttons.add(ButtonList.BUTTON, "deleteButton", "deleteGroup");
	        buttons.setLabel(lang.getString("Delete", null, getClass().getName()));
	        XData listDef = listFieldDefinition(req, res, entity, "", "groupList_data", buttons, true);
	        uh.setXml("section1_list_fieldDefinition", listDef);
        }
        
        /*
         * Set up the fields in section 0 (edit)
         */
        {
	        XmlSectionDefinition fd = new XmlSectionDefinition();
	        
	        // The edit form opens with a section header field. Every data field is saved under its
	        // own name, and the save operation reads this definition back to build its put.
	        String addToDefn = "<field>\n"
	        		             + "<type>section</type>\n"
	        		             + "<label>User Group Master Record</label>\n"
	        		             + "</field>\n";
	        
	        fd.appendSectionXml(addToDefn);
	        
	        fd.startField("groupCode", 1);
	        fd.saveAs("groupCode");
	    	fd.startField("name", 1);
	    	fd.saveAs("name");
	    	fd.startField("description", 1);
	    	fd.saveAs("description");
	    	fd.startField("administrator", 1);
	    	fd.saveAs("administrator");
	    	fd.startField("system", 1);
	    	fd.saveAs("system");
	    	fd.startField("emailAddress", 1);
	    	fd.saveAs("emailAddress");
	    	// userList has no saveAs name; it carries the showUserList function so the member list
	    	// can be opened from the form.
	    	fd.startField("userList", 1);
	    	fd.addFunction("showUserList", 101, 1, null);
	    	// Three validation functions are declared at section level for the edit form.
	    	addToDefn = "\n"
			+ "<validationFunction>"
			+ "  <name>ttValidateNotEmpty</name>"
			+ "  <type>S</type>"
			+ "  <useUrl>N</useUrl>"
			+ "</validationFunction>\n"
			+ "<validationFunction>"
			+ "  <name>ttValidateDouble</name>"
			+ "  <type>S</type>"
			+ "  <useUrl>N</useUrl>"
			+ "</validationFunction>\n"
			+ "<validationFunction>"
			+ "  <name>ttValidateInteger</name>"
			+ "  <type>S</type>"
			+ "  <useUrl>N</useUrl>"
			+ "</validationFunction>";
			fd.appendSectionXml(addToDefn);
			uh.setXml("section0_edit_fieldDefinition", fd.getDefinition());
		        
        }
        
        /*
         *  Set up the fields in section 1 (User list)
         */
        {	
        		DDEntity entity2 = NorbeLio.findEntity("phinza", EntityType.TABLE, "sysGroupMap");
		        XmlSectionDefinition fd = new XmlSectionDefinition();
		        
		        String addToDefnDetails = "<mode>\n"
		        						+ "<name>details</name>\n"
		        						+ "<description>Display user list</description>\n"
		        						+ "</mode>\n";
		        fd.appendSectionXml(addToDefnDetails);
        		addToDefnDetails = "<field>\n"
		        		             + "\t<type>table</type>\n" 
					                 + "\t<name>rowUser</name>\n"
					                 + "\t<name>attribute</name>\n" 
					                 + "\t<sortableColumns>Y</sortableColumns>\n"
					                 + "\t<tableData>userList_data</tableData>\n" 
					                 + "\t<rowDescription>Attribute</rowDescription>\n" 
					                 + "\t<rowData>/*/sysGroupMap</rowData>\n" 
					                 + "\t<column>\n"
					                 + "\t\t<name>userCode</name>\n"
					                 + "\t\t<heading>"
				                     + XData.xmlFmt(getEntityColumnHeading(lang, entity2, "userCode"))
					                 + "\t\t\t</heading>\n"
					                 + "\t\t<type>label</type>\n"
					                 + "\t\t<value>userCode</value>\n"
				                     + "\t\t<linkEntity>sysUserMaster</linkEntity>"
					                 + "\t</column>\n" 
					                 + "</field>\n"; 
		        fd.appendSectionXml(addToDefnDetails);
		        uh.setXml("section1_userList_fieldDefinition", fd.getDefinition());
        }
        
        
        return true;
    }
    
    @Override
    public UimResult firstTimeHandler(UimHelper uh)	throws ServletException, IOException, EvnoriaException {
        HttpServletRequest req = uh.getRequest();
        HttpServletResponse res = uh.getResponse();
        // No data is loaded before the first page is sent; the search form and an empty section 1
        // are shown.
        return forwardToPage(req, res);
    }

	@Override
	public UimResult handler(UimHelper uh, int sectionNo,boolean loadingInitialData) throws ServletException, IOException, EvnoriaException 
    {
        HttpServletRequest req = uh.getRequest();
        HttpServletResponse res = uh.getResponse();

        logger.debug("Entering loadDataforSection, with Section Number " + sectionNo);
        
        XpcSecurity xpcSec = XpcSecurity.getSecurityFromSession(req, res, "phinza");
        // The session company number restricts every sysUserGroup select, put and delete below.
        String companyNo = xpcSec.getValue("companyNo").toString();

        if(sectionNo == 0) // Edit Mode
        {
	    	String operation = req.getParameter("op");
			if (operation.equals("select")) 
			{
				// select needs groupCode, and an absent parameter raises EvnoriaException. A group
				// of another company comes back notfound, because companyNo is part of the select.
				String key = req.getParameter("groupCode");
				if (key == null) throw new EvnoriaException("Expected parameter 'groupCode'");

				String name = "phinza.D.sysUserGroup";
				// The request is built piece by piece with xpcInput and run by the xpc call that
				// follows.
				xpcInput("<xpc>\n");
				xpcInput("  <" + name + " method=\"select\">\n");
				xpcInput("    <companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n");
				xpcInput("    <groupCode>" + XData.xmlFmt(key) + "</groupCode>\n");
				xpcInput("  </" + name + ">\n");
				xpcInput("</xpc>");
				XData x = xpc(req, res, "select;notfound", "usergroup_data");
				logger.debug("XML = " + x.getXml());

		        uh.setValue("newRecord", "F");
				return uh.forwardToPanel(0, P_edit);
			} 
			else if (operation.equals("add"))
			{
				// add starts from an empty record and marks newRecord as T; a successful save
				// later resets it to F.
				uh.setXml("usergroup_data", new XData());
				uh.setValue("newRecord", "T");
				return uh.forwardToPanel(0, P_add);
			}
			else if (operation.equals("save"))
			{
				DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, "sysUserGroup");
		    	// defn is the edit definition stored by init. The put's fields are built from it
		    	// and the submitted reply.
		    	XData defn = uh.getXml("section0_edit_fieldDefinition", 2); 
				if (entity == null) throw new UiModuleException("Unknown entity: sysUserGroup");
				
				// Update the record 
				String key = req.getParameter("groupCode");
				// key is read before the put so the same group can be selected again after
				// writing. The put carries the session company number ahead of the submitted
				// fields.
				String name = "phinza.D.sysUserGroup";
				xpcInput("<xpc>\n");
				xpcInput("  <" + name + " method=\"put\">\n");
				xpcInput("    <companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n");
				xpcInput(uh.xmlUpdateFromReply(entity, defn));
				xpcInput("  </" + name + ">\n");
				xpcInput("</xpc>");
				xpc(req, res, "done", null);

				// Retrieve the updated record 
				xpcInput("<xpc>\n");
				xpcInput("  <" + name + " method=\"select\">\n");
				xpcInput("    <companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n");
				xpcInput("    <groupCode>" + XData.xmlFmt(key) + "</groupCode>\n");
				xpcInput("  </" + name + ">\n");
				xpcInput("</xpc>");
				xpc(req, res, "select;notfound", "usergroup_data");

		        // After the reselect the form is in edit state, even when the save came from add.
		        uh.setValue("newRecord", "F");
				return uh.forwardToPanel(0, P_edit);
			}
            else if (operation.equals("searchMode"))
            {
                // searchMode returns section 0 to the search form without touching section 1.
                return uh.forwardToPanel(0, P_search);
            }				
			else throw new ServletException("Unknown operation '" + operation + "'");
        }

        // List Mode
        else 
        {
	    	String operation = req.getParameter("op");
            if (operation.equals("search"))
            {
				// searchUserGroupRecords returns the panel name list or noData, which
				// forwardToSection shows in section 1.
				return forwardToSection(req, res, 1, searchUserGroupRecords(req, res, uh, companyNo));
            }
            
          	else if (operation.equals("delete")) 
            {
            	// The delete happens only when groupCodeDelete is non-empty and the group exists
            	// for this company. Either way the search is rerun with the request's groupCode
            	// and name filters, so the redrawn list reflects the deletion.
            	String groupCode = uh.getRequestValue("groupCodeDelete");

        		if ( groupCode != null && !groupCode.equals("") && groupBelongsToCompany(req, res, companyNo, groupCode) )
            	{
            		deleteUserGroup(req, res, companyNo, groupCode);
            	}
                return forwardToSection(req, res, 1, searchUserGroupRecords(req, res, uh, companyNo));
            }			
            
			else if (operation.equals("searchResult"))
            {
                return uh.forwardToPanel(1, P_list);
            }
            
			else if (operation.equals("sortByColumn"))
            {
                // Sort the table by a given column.                
                try	{
                	// A missing or non-numeric columnNo, such as null or 'abc', makes parseInt
                	// throw NumberFormatException, and the list is shown as it was.
                	String columnNoStr = uh.getRequestValue("columnNo");
					int columnNo = Integer.parseInt(columnNoStr); 
                    uh.sortXmlTable(1, P_list, "row", columnNo);
                    
                } catch (NumberFormatException e) {
                	// Ignore the error - the table will not be sorted.
                }
                return uh.forwardToPanel(1, P_list);
            }
            
			else if (operation.equals("userList")) 
            {
				String key = req.getParameter("groupCode");
				// sysGroupMap rows carry no company number, so this ownership check is what limits
				// the member list to this company's groups. A foreign or unknown code shows
				// noData.
				if (!groupBelongsToCompany(req, res, companyNo, key)) {
					return uh.forwardToPanel(1, P_noData);
				}
				String name = "phinza.D.sysGroupMap";
				xpcInput("<xpc>\n");
				xpcInput("  <" + name + " method=\"select\">\n");
				xpcInput("    <groupCode>" + XData.xmlFmt(key) + "</groupCode>\n");
				xpcInput("  </" + name + ">\n");
				xpcInput("</xpc>");
				XData x = xpc(req, res, "select;notfound", "userList_data");
				if (x.getRootType().equals("notfound")) {
					return uh.forwardToPanel(1, P_noData);
				}
				// Members are first shown sorted by userCode.
				uh.sortXmlTable(1, P_userList, "rowUser", "userCode");
		        return uh.forwardToPanel(1, P_userList);
			}
            
			else if (operation.equals("sortByColumnUser"))
            {
                // Sort the table by a given column.                
                try	{
                	String columnNoStr = uh.getRequestValue("columnNo");
					int columnNo = Integer.parseInt(columnNoStr); 
                    // Same as sortByColumn, but it sorts the rowUser rows of the member table.
                    uh.sortXmlTable(1, P_userList, "rowUser", columnNo);
                    
                } catch (NumberFormatException e) {
                	// Ignore the error - the table will not be sorted.
                }
                return uh.forwardToPanel(1, P_userList);
            }
            
			else if (operation.equals("blank")) // Display initial blank page displays
            {
                // blank shows the view panel in section 1.
                return uh.forwardToPanel(1, P_view);
            }
            
			else 
            {
                // The section data is replaced with a notfound document before the exception is
                // thrown.
                uh.setXml("section" + sectionNo + "_data", new XData("<notfound/>"));
				throw new ServletException("Unknown operation '" + operation + "'");
            }	
        }	
    }	
	
	/**
	 * Adds a like filter for each parameter present: the groupCode filter replaces the initial
	 * space, while the name filter is appended. For example, groupCode=AD with no name gives
	 * companyNo plus one groupCode filter, and with neither parameter only companyNo restricts the
	 * select. Returns the panel name for forwardToSection.
	 */
	private String searchUserGroupRecords(HttpServletRequest req, HttpServletResponse res, UimHelper uh, String companyNo) throws EvnoriaException 
	{
		String qStr = " ";
		if (req.getParameter("groupCode")!= null) 
        {
			qStr = "<groupCode op=\"like\">" + XData.xmlFmt(req.getParameter("groupCode")) + "</groupCode>\n";
        }
		if (req.getParameter("name")!= null) 
        {
			qStr += "<name op=\"like\">" + XData.xmlFmt(req.getParameter("name")) + "</name>\n";
        }
		String name = "phinza.D.sysUserGroup";
		String xml = "<xpc>\n"
				+ "  <" + name + " method=\"select\" maxRecords='-1'>\n"
				+ "\t\t<companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n"
				+ qStr 
				+ "  </" + name + ">\n"
				+ "</xpc>";
		XData x = xpc(req, res, new XData(xml), "select;notfound", null);

		// Both outcomes leave currentMode at list. Only a found result replaces groupList_data, so
		// a noData result leaves any earlier list data stored.
		if (x.getRootType().equals("notfound")) 
        {
        	uh.setValue("currentMode", "list");
			return "noData";
        }
		else 
		{
	        uh.setXml("groupList_data", x);
	    	uh.setValue("currentMode", "list");
	        // A fresh result is shown sorted by groupCode before any column sort.
	        uh.sortXmlTable(1, P_list, "row", "groupCode");
	        return "list";
		}
	}
	
	/**
	 * True when this company has a row with this group code. Used before a delete and before
	 * listing members.
	 */
	private boolean groupBelongsToCompany(HttpServletRequest req, HttpServletResponse res, String companyNo, String groupCode) throws EvnoriaException 
	{
		String name = "phinza.D.sysUserGroup";
		String xml = "<xpc>\n"
				+ "  <" + name + " method=\"select\">\n"
				+ "    <companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n"
				+ "    <groupCode>" + XData.xmlFmt(groupCode) + "</groupCode>\n"
				+ "  </" + name + ">\n"
				+ "</xpc>";
		XData x = xpc(req, res, new XData(xml), "select;notfound", null);
		return !x.getRootType().equals("notfound");
	}
	
	/**
	 * Deletes this company's group row, then removes the roles and member mappings only when no
	 * other company still uses the code. For example, if companies 1 and 2 both have ADM, deleting
	 * company 1's ADM keeps those rows, and deleting company 2's ADM afterwards removes them. The
	 * group delete must come first so the check below sees only other companies' rows.
	 */
	private void deleteUserGroup(HttpServletRequest req, HttpServletResponse res, String companyNo, String groupCode) throws EvnoriaException 
	{
		String name = "phinza.D.sysUserGroup";
		xpcInput("<xpc>\n");
		xpcInput("  <" + name + " method='delete'>\n");
		xpcInput("\t\t<companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n");
		xpcInput("\t\t<groupCode>" + XData.xmlFmt(groupCode) + "</groupCode>");
		xpcInput("\t</" + name + ">\n");
		xpcInput("</xpc>");
		xpc(req, res, "done;notfound", null);

		// Group roles and user mappings are kept by group code alone (no company): they stay
		// while another company still has a group of this code.
		xpcInput("<xpc><" + name + " method='select'><groupCode>" + XData.xmlFmt(groupCode) + "</groupCode></" + name + "></xpc>");
		// Any row found here belongs to another company, since this company's row was deleted just
		// above.
		if (!xpc(req, res, "select;notfound", null).getRootType().equals("notfound"))
			return;

		// Role rows and then member mappings for the code are deleted, each selected by groupCode
		// alone.
		name = "phinza.D.sysGroupRoles";
		xpcInput("<xpc>\n");
		xpcInput("  <" + name + " method='delete'>\n");
		xpcInput("\t\t<groupCode>" + XData.xmlFmt(groupCode) + "</groupCode>");
		xpcInput("\t</" + name + ">\n");
		xpcInput("</xpc>");
		xpc(req, res, "done;notfound", null);
		
		name = "phinza.D.sysGroupMap";
		xpcInput("<xpc>\n");
		xpcInput("  <" + name + " method='delete'>\n");
		xpcInput("\t\t<groupCode>" + XData.xmlFmt(groupCode) + "</groupCode>");
		xpcInput("\t</" + name + ">\n");
		xpcInput("</xpc>");
		xpc(req, res, "done;notfound", null);
		
	}
	
}
