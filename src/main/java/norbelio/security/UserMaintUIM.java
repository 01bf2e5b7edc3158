/*
 * Builds and serves a two-section web page for finding, adding, editing and logically deleting
 * user master records, including the linked employee, customer or supplier details and password
 * changes. init runs first and decides which panel the browser opens with, based on the workflow
 * document link key or a userCode input. It stores the field definitions for the search, list,
 * edit, add and change-password panels in the helper under names like
 * section0_edit_fieldDefinition. handler later reads those definitions back when saving, so init
 * must have run before a save. Each browser request carries an op parameter that handler
 * dispatches on, and it then forwards to one of the registered panels. Values such as defaultType,
 * defaultUserLink and oldPwd are passed between init and later handler calls through the helper.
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

import norbelio.basic.AuthConfigSingleton;
import norbelio.codeStatus.TtTestStatus;
import norbelio.misc.AjaxUIM;
import norbelio.misc.ButtonList;
import norbelio.misc.REntity;
import norbelio.misc.RPanel;
import norbelio.misc.RXpc;
import norbelio.misc.StringEncrypter;
import norbelio.misc.NorbelioUtils;
import norbelio.misc.UimRegister;
import norbelio.misc.XmlSectionDefinition;
import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.EntityType;
import norbelio.workflow.WfInstance;

/**
 * The 'User Maintenance' module ..
 */
@TtTestStatus("Test_UserLoginMaintenance")
public class UserMaintUIM extends AjaxUIM
{
	private static final long serialVersionUID = -8067951688334600047L;
	/**
	 * Used only to log, at debug level, failures to encrypt or decrypt a password.
	 */
	static Logger logger = LoggerFactory.getLogger(UserMaintUIM.class);
	
	// The register holds the details of all the other objects, such 
	// as xpc objects and ui panels we need, so we can use symbolic
	// names instead of hard-coding their names everywhere.
	private static UimRegister register = new UimRegister();
	/**
	 * The static register is declared before the panel, entity and xpc fields, so it already
	 * exists when their static initialisers call register.panel, register.entity and
	 * register.xpcObject. All instances share the same register.
	 */
	@Override
	public UimRegister getRegisteredItems() { return register; }
	
	// Register the panels used by this module.
	private static final RPanel SM_0_edit = register.panel("edit");
	private static final RPanel SM_0_add = register.panel("add");
	private static final RPanel SM_0_search = register.panel("search");
	private static final RPanel SM_1_list = register.panel("list");
	private static final RPanel SM_1_changePwd = register.panel("changePwd");
	private static final RPanel SM_1_blank = register.panel("blank");
	private static final RPanel SM_1_noData = register.panel("noData");
	
	// Register the entities (tables) used by this module.
	private static final REntity phinza_table_sysUserMaster = register.entity("phinza", EntityType.TABLE, "sysUserMaster");
		
	// Register the xpc objects used by this module
	private static final RXpc XPC_phinza_D_sysUserMaster = register.xpcObject("phinza.D.sysUserMaster");
	/**
	 * The customer, employee and supplier objects are read only to show or prefill the record that
	 * a user's userLink points to.
	 */
	private static final RXpc XPC_phinza_D_coCustomerMaster = register.xpcObject("phinza.D.coCustomerMaster");
	private static final RXpc XPC_phinza_D_coEmployee = register.xpcObject("phinza.D.coEmployee");
	private static final RXpc XPC_phinza_D_coSupplierMaster = register.xpcObject("phinza.D.coSupplierMaster");
	

	/**
	 * Does nothing; all page setup happens in init.
	 */
	public UserMaintUIM() throws UiModuleException
	{
	}

	/**
	 * Sets up the page definition and the field definitions of each panel,
	 * and decides which panel is shown first.
	 */
	@Override
	public boolean init(UimHelper uh)
			throws EvnoriaException, ServletException, IOException
	{
		// Get the Request and Response objects, so they can be passed
		// to other functions.
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		
        // lang is used only for the button labels, and security only for the workflow lookups in
        // the add-from-workflow branch.
        AltLang lang = new AltLang(req, res, "phinza");
	    XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, "phinza");

		// Check if we've been invoked from a workflow.
		String userCode = "";
		String initialPageMode;
		// There are three cases. A null key means the module was not opened from a workflow, an
		// empty key means a workflow with no linked record yet, and any other value is taken as
		// the userCode to edit. For example, a key of "jsmith" opens the edit panel for jsmith.
		String key = WfInstance.documentLink_getKey(uh, "sysUserMaster");
		if(key == null)
		{
			/*
			 * ============================================================
			 *  Not a workflow.
			 * ============================================================
			 */
			userCode = uh.getInput("//userCode");
			// A non-empty userCode input opens that user directly in edit mode, and an empty one
			// opens the search panel.
			if (!userCode.equals("")) {
				initialPageMode = "edit";
			} else {
				initialPageMode = "search";
			}
			// fromWorkFlow is stored as "N" or "Y" for each of the three cases.
			uh.setValue("fromWorkFlow", "N");
		}
		else if(key.equals(""))
		{
			/*
			 * ============================================================
			 *  Invoked from a workflow, but the document link key
			 *  is not set. Start in 'add' mode.
			 * ============================================================
			 */
			initialPageMode = "add";
			
			// Check the parent workflow's type
			long workflowId = NorbelioUtils.parseLong(WfInstance.documentLink_getWorkflowId(uh));
			// The parent workflow's type decides how the new user is prefilled. If the type starts
			// with neither "employee" nor "customer", defaultType and defaultUserLink are not set
			// here.
			long pId = WfInstance.getParentWorkflowId(security, workflowId);
			String workflowType = WfInstance.getWorkflowType(security, pId);
			if(workflowType.startsWith("employee"))
			{
				// Invoked from an "employee maintenance" workflow.
				String employeeLink = WfInstance.getKey(security, pId, "coEmployee");
				// defaultUserLink and defaultType are read back by the handler's "add" operation
				// to prefill the add panel from the employee or customer record.
				uh.setValue("defaultUserLink", employeeLink);
				uh.setValue("defaultType", "E");
			}
			else if(workflowType.startsWith("customer"))
			{
				String custLink = WfInstance.getKey(security, pId, "coCustomerMaster");
				uh.setValue("defaultUserLink", custLink);
				uh.setValue("defaultType", "C");
			}
			uh.setValue("fromWorkFlow", "Y");
		}
		else
		{
			/*
			 * ============================================================
			 *  Invoked from a workflow, and the document link key
			 *  is set.
			 * ============================================================
			 */
			userCode = key;
			initialPageMode = "edit";
			uh.setValue("fromWorkFlow", "Y");
		}

		// Builds the JavaScript initialisePage function that runs once the page loads. It always
		// sets the callbacks and then calls one function chosen by initialPageMode.
		StringBuffer initFunction = new StringBuffer();
		initFunction.append("function initialisePage()\n");
		initFunction.append("{\n");
		initFunction.append(" appSetCallbacks(0);\n");
		
		if(initialPageMode.equals("edit"))
		{
			// Escape the user code so it stays inside the JavaScript string literal
			String jsUserCode = userCode.replace("\\", "\\\\").replace("'", "\\'");
			initFunction.append(" selectUserOnLoad('" + jsUserCode + "');\n"); // show Edit panel with user & details
		}
		else if(initialPageMode.equals("add"))
			initFunction.append(" addButtonPressed();\n");
		else
			initFunction.append(" initialSearch();\n");	 // show initialMode, in each section
		initFunction.append("}\n");
		
		
		/*
		 * Initialise the XML definition for the functional page.
		 */
		startPageDefinition();
		// Section 0 holds the search, edit and add panels, and section 1 holds the list,
		// change-password, view and blank panels. initialMode names search, but initialisePage can
		// switch straight to edit or add.
		appendPageDefinition("<multiPartScreen>\n");
		appendPageDefinition("  <section>\n");
		appendPageDefinition("	   <mode>search</mode>\n");
		appendPageDefinition("    <mode>edit</mode>\n");
		appendPageDefinition("    <mode>add</mode>\n");
		appendPageDefinition("    <initialMode>search</initialMode>\n");
		appendPageDefinition("  </section>\n");
		appendPageDefinition("  <section>\n");
		appendPageDefinition("    <mode>list</mode>\n");
		appendPageDefinition("    <mode>changePwd</mode>\n");
		appendPageDefinition("    <mode>view</mode>\n");
		appendPageDefinition("    <mode>blank</mode>\n");
		appendPageDefinition("  </section>\n");
		appendPageDefinition("  <initFunction>\n");
		appendPageDefinition("    <name>initialisePage</name>\n");
		// The generated function is placed as the text of the javascript element, so it goes
		// through XData.xmlFmt because it may contain the user code.
		appendPageDefinition("    <javascript>" + XData.xmlFmt(initFunction.toString())  + "</javascript>\n");
		appendPageDefinition("  </initFunction>\n");
		appendPageDefinition("</multiPartScreen>\n");
		endPageDefinition(uh, register);
		
	
		/*
		 * Get the column lengths from the sysUserMaster definition
		 */
		DDEntity entity = uh.findEntity(phinza_table_sysUserMaster);
		DDAttribute attrib = entity.findAttribute("userCode");
		uh.setValue("userCodeLength", "" + attrib.g_ColumnLength());
		attrib = entity.findAttribute("password");
		uh.setValue("pwdLength", "" + attrib.g_ColumnLength());
		
		
		/*
		 * Define the search page.
		 */
		XmlSectionDefinition fd = new XmlSectionDefinition();
		// Any addFunction or saveAs call that follows a startField applies to that field.
		fd.startField("companyNo", 1);
		fd.startField("userCode", 3);
		fd.startField("fullname", 3);
		fd.startField("userType", 1);
		fd.addFunction("activeMode", 103, 1, null); // Changes the search panel when Active CheckBox is checked
		fd.startField("ttPseudoDelete", 6);
		fd.startField("searchButton", 1);
		fd.addFunction("searchForUsers", 101, 1, null);
		// Definitions are stored under section<number>_<panel>_fieldDefinition names, and the save
		// operations read them back under the same names.
		uh.setXml("section0_search_fieldDefinition", fd.getDefinition());
		
		/*
		 * Create the list of button definitions. For each button,
		 * the following need to be specified:
		 * 	- icon
		 * 	- label
		 * 	- JavaScript function name
		 */
		ButtonList buttons = new ButtonList();
		// Each setLabel call labels the button added just before it. The label text is looked up
		// through lang, with the class name as context.
		buttons.add(ButtonList.BUTTON, "selectButton", "selectUser");
		buttons.setLabel(lang.getString("Edit", null, getClass().getName()));
		
		buttons.add(ButtonList.BUTTON, "deleteButton", "deleteUser");
		buttons.setLabel(lang.getString("Delete", null, getClass().getName()));
		
		/*
		 * With xml for the buttons ready, start creating the XML definition for the
		 * list.
		 */
		XData listDef = listFieldDefinition(req, res, entity, "", "userList_data", buttons, true);

		// This hidden key column exposes ttPseudoDelete in each list row. It also supplies the
		// closing field and definition tags that the loop below cuts off.
		String column = "   <column>\n" +
										"      <name>hiddenKey_ttPseudoDelete</name>\n" +
										"      <type>hiddenKey</type>\n" +
										"      <value>ttPseudoDelete</value>\n" +
									"	</column>\n" +
						"</field>\n" +
			"</definition>";
		
		StringBuffer newDef = new StringBuffer();
		// The loop copies the generated definition line by line and skips any line containing
		// "DOM". Once a line containing "table" has been seen, it stops at the first line
		// containing "/field", so that line and everything after it are dropped. The column string
		// is then appended, which puts the hidden column inside the table field before the
		// definition closes.
		String strToken[] = listDef.toString().split("\\n");
		boolean insideColumnDef = false;
		
		// TODO This is hack to remove the last </field></definition> from 
		// the XData object and then adding our custom </field></definition>.
		// A custom XData class is required to get rid of such hacks.
		for(int i=0; i<strToken.length; i++) {
			if (strToken[i].indexOf("DOM") > -1)
				continue;
			if (strToken[i].indexOf("table") > -1)
				insideColumnDef = true;
			if (insideColumnDef)
				if (strToken[i].indexOf("/field") > -1)
					break;
			
			newDef.append(strToken[i] + "\n");
		}
		newDef.append(column);
		
		// The field definition is required inside the table tag 
		listDef = new XData(newDef.toString());
		// The rebuilt definition replaces the one produced by listFieldDefinition, and the list
		// panel uses it.
		uh.setXml("section1_list_fieldDefinition", listDef);
		
		/*
		 *  Define the edit screen
		 */
		fd = new XmlSectionDefinition();
		
		// The same "User Master Record" heading field opens the edit, add and change-password
		// definitions.
		String addToDefn = "<field>\n" +
							"<type>section</type>\n" +
							"<label>User Master Record</label>\n" +
							"</field>\n";
		
		fd.appendSectionXml(addToDefn);
		fd.startField("companyNo", 1);
		// Changing companyNo or userType calls loadUsers, and changing userLink calls setName.
		fd.addFunction("loadUsers", 103, 1, null);
		fd.saveAs("companyNo");
		
		fd.startField("userCode", 1);
		fd.saveAs("userCode");
		
		fd.startField("fullname", 1);
		fd.saveAs("fullname");
		
		fd.startField("userType", 5);
		fd.addFunction("loadUsers", 103, 1, null);
		fd.saveAs("userType");
		
		fd.startField("userLink", 5);
		fd.addFunction("setName", 103, 1, null);
		fd.saveAs("userLink");
		
		// password and hiddenUserLink have no saveAs. An edit-mode save also adds no password
		// element, so passwords change only through the change-password panel.
		fd.startField("password", 9);
		
		fd.startField("hiddenUserLink", 9);
		
		fd.startField("notes", 3);
		fd.saveAs("notes");
		
		fd.startField("administrator", 6);
		fd.saveAs("administrator");
		
		fd.startField("system", 6);
		fd.saveAs("system");
		
		fd.startField("language", 1);
		fd.saveAs("language");
		fd.startField("appearance", 1);
		fd.saveAs("appearance");
		fd.startField("initialMenuOption", 1);
		fd.saveAs("initialMenuOption");
		fd.startField("initialMenu", 1);
		fd.saveAs("initialMenu");
		
		// This button opens the change-password panel through showChangePwdPage and is not saved.
		fd.startField("changePassword", 1);
		fd.addFunction("showChangePwdPage", 101, 1, null);
		uh.setXml("section0_edit_fieldDefinition", fd.getDefinition());
		
		/*
		 *  Define the add screen
		 */
		fd = new XmlSectionDefinition();
		
		// The add panel repeats the edit fields, minus password and changePassword, plus the
		// uCodeLen and pwdLen fields. The new password is read from the pwd1 request value when
		// the record is saved.
		addToDefn = "<field>\n" +
							"<type>section</type>\n" +
							"<label>User Master Record</label>\n" +
							"</field>\n";
		
		fd.appendSectionXml(addToDefn);
		fd.startField("companyNo", 1);
		fd.addFunction("loadUsers", 103, 1, null);
		fd.saveAs("companyNo");
		
		fd.startField("userCode", 1);
		fd.saveAs("userCode");
		
		fd.startField("fullname", 1);
		fd.saveAs("fullname");
		
		fd.startField("userType", 5);
		fd.addFunction("loadUsers", 103, 1, null);
		fd.saveAs("userType");
		
		fd.startField("userLink", 5);
		fd.addFunction("setName", 103, 1, null);
		fd.saveAs("userLink");
		
		fd.startField("notes", 3);
		fd.saveAs("notes");
		
		fd.startField("uCodeLen", 9);
		
		fd.startField("pwdLen", 9);
		
		fd.startField("hiddenUserLink", 9);
		
		fd.startField("administrator", 6);
		fd.saveAs("administrator");
		
		fd.startField("system", 6);
		fd.saveAs("system");
		
		fd.startField("language", 1);
		fd.saveAs("language");
		fd.startField("appearance", 1);
		fd.saveAs("appearance");
		fd.startField("initialMenuOption", 1);
		fd.saveAs("initialMenuOption");
		fd.startField("initialMenu", 1);
		fd.saveAs("initialMenu");
		uh.setXml("section0_add_fieldDefinition", fd.getDefinition());
		
		/*
		 * Define the change password screen
		 */
		fd = new XmlSectionDefinition();
		
		addToDefn = "<field>\n" +
							"<type>section</type>\n" +
							"<label>User Master Record</label>\n" +
							"</field>\n";
		
		fd.appendSectionXml(addToDefn);
		// companyNo and userCode are saved so that the put built in saveNewPwd identifies which
		// record gets the new password.
		fd.startField("companyNo", 9);
		fd.saveAs("companyNo");
		
		fd.startField("userCode", 9);
		fd.saveAs("userCode");
		
		fd.startField("savePassword", 1);
		fd.addFunction("updatePwd", 101, 1, null);
		uh.setXml("section1_changePwd_fieldDefinition", fd.getDefinition());
		
		// userCode starts empty. The changePwd operation later stores the chosen user's code here.
		uh.setValue("userCode", "");
		
		return true;
	}
		
	/**
	 * Called the first time the page is shown, before any user actions.
	 */
	@Override
	public UimResult firstTimeHandler(UimHelper uh)
			throws ServletException, IOException, EvnoriaException
	{
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
				
		// The first request only forwards to the page. Panel data arrives through later handler
		// calls started by initialisePage.
		return forwardToPage(req, res);
	}
	
	/**
	 * Respond to browser functional requests.
	 */
	@Override
	public UimResult handler(UimHelper uh, int sectionNo, boolean loadingInitialData)
			throws ServletException, IOException, EvnoriaException
	{
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
				
		// Only sectionNo 0 goes to the first branch; any other number is treated as section 1.
		String section = "section" + sectionNo;
		if (sectionNo == 0) {							// search & edit section
			String operation = req.getParameter("op");
			if (operation.equals("select"))
			{
				/* Return an existing user master record
				 */
				String key = req.getParameter("userCode");
				// A missing userCode parameter is rejected, but an empty one is passed on to the
				// select.
				if (key == null)
				{
					throw new EvnoriaException("Expected parameter 'userCode'");
				}
				
				// Read the record
				xpcInput("<xpc>\n");
				xpcInput("  <" + XPC_phinza_D_sysUserMaster + " method=\"select\">\n");
				xpcInput("    <userCode>" + XData.xmlFmt(key) + "</userCode>\n");
				xpcInput("  </" + XPC_phinza_D_sysUserMaster + ">\n");
				xpcInput("</xpc>");
				// The select reply, or a notfound reply, is stored as user_data for the edit
				// panel.
				XData output = xpc(req, res, "select;notfound", "user_data");
				
				// Store the old password for when hiding passwords
				String userType = output.getText("/*/*/userType");
				String userLink = output.getText("/*/*/userLink");
				String password = output.getText("/*/*/password");
				AuthConfigSingleton authconf = AuthConfigSingleton.getInstance();
				// When encryption is on, the stored password is decrypted. If decryption fails,
				// the error is logged and the stored value is used as it is. oldPwd holds the
				// result.
				if(authconf.isEncryptPasswordsFlag()) {
					try {
						StringEncrypter se = new StringEncrypter();
						password = se.decrypt(password);
					}
					catch(Exception ee)
					{
						logger.debug("Exception", ee);
					}
				}
				uh.setValue("oldPwd", password);
				
				// Get the user details (none for other user types)
				uh.setXml("userDetailsData", new XData());
				if (userType.equals("C"))			// Customer
				{
					xpcInput("<xpc>\n");
					xpcInput("  <" + XPC_phinza_D_coCustomerMaster + " method=\"select\">\n");
					xpcInput("    <coCustomerMasterLink>" + XData.xmlFmt(userLink) + "</coCustomerMasterLink>\n");
					xpcInput("  </" + XPC_phinza_D_coCustomerMaster + ">\n");
					xpcInput("</xpc>");
					xpc(req, res, "select;notfound", "userDetailsData");
				}
				else if (userType.equals("E")) 			// Employee
				{
					xpcInput("<xpc>\n");
					xpcInput("  <" + XPC_phinza_D_coEmployee + " method=\"select\">\n");
					xpcInput("    <coEmployeeLink>" + XData.xmlFmt(userLink) + "</coEmployeeLink>\n");
					xpcInput("  </" + XPC_phinza_D_coEmployee + ">\n");
					xpcInput("</xpc>");
					xpc(req, res, "select;notfound", "userDetailsData");
				}
				
				// Display the result.
				return uh.forwardToPanel(section, SM_0_edit);
			}
			else if (operation.equals("add"))
			{
				/*
				 * add 
				 */
				String userType = uh.getString("defaultType");
				String key = uh.getString("defaultUserLink");
				if(userType == null)
				{
					uh.setXml("user_data", new XData());
					uh.setXml("userDetailsData", new XData());
				}
				else if(userType.equals("E"))
				{
					//	Read the employee record
					xpcInput("<xpc>\n");
					xpcInput("  <" + XPC_phinza_D_coEmployee + " method=\"select\">\n");
					xpcInput("    <coEmployeeLink>" + XData.xmlFmt(key) + "</coEmployeeLink>\n");
					xpcInput("  </" + XPC_phinza_D_coEmployee + ">\n");
					xpcInput("</xpc>");
					// The employee is read into userDetailsData, and a select-shaped user_data is
					// built from it so the add panel reads it like a select reply. For example, an
					// employee with companyNo 1 and displayName "Ann Lee" gives companyNo 1,
					// userType E, the link key, and fullname "Ann Lee".
					XData output = xpc(req, res, "select;notfound", "userDetailsData");
					String xml = "<select>\n" +
							"   <sysUserMaster>\n" +
							"	   <companyNo>" + XData.xmlFmt(output.getText("//coEmployee/companyNo")) + "</companyNo>\n" +
							"	   <userType>" + XData.xmlFmt(userType) + "</userType>\n" +
							"	   <userLink>" + XData.xmlFmt(key) + "</userLink>\n" +
							"	   <fullname>" + XData.xmlFmt(output.getText("//coEmployee/displayName")) + "</fullname>\n" +
							"   </sysUserMaster>\n" +
							"</select>";
					uh.setXml("user_data", new XData(xml));
					

				} 
				else if(userType.equals("C"))
				{
					//	Read the customer record
					xpcInput("<xpc>\n  <" + XPC_phinza_D_coCustomerMaster + " method=\"select\">\n");
					// Same as the employee case, with the customer name as fullname and customerNo
					// added.
					xpcInput("    <coCustomerMasterLink>" + XData.xmlFmt(key) + "</coCustomerMasterLink>\n");
					xpcInput("  </" + XPC_phinza_D_coCustomerMaster + ">\n");
					xpcInput("</xpc>");
					XData output = xpc(req, res, "select;notfound", "userDetailsData");
					String xml = "<select>\n" +
							"   <sysUserMaster>\n" +
							"	   <companyNo>" + XData.xmlFmt(output.getText("//coCustomerMaster/companyNo")) + "</companyNo>\n" +
							"	   <userType>" + XData.xmlFmt(userType) + "</userType>\n" +
							"	   <userLink>" + XData.xmlFmt(key) + "</userLink>\n" +
							"	   <customerNo>" + XData.xmlFmt(output.getText("//coCustomerMaster/customerNo")) + "</customerNo>\n" +
							"	   <fullname>" + XData.xmlFmt(output.getText("//coCustomerMaster/customerName")) + "</fullname>\n" +
							"   </sysUserMaster>\n" +
							"</select>";
					uh.setXml("user_data", new XData(xml));
				} 
				else if(userType.equals("S"))
				{
					//	Read the supplier record
					xpcInput("<xpc>\n  <" + XPC_phinza_D_coSupplierMaster + " method=\"select\">\n");
					// Same as the employee case, with the supplier name as fullname and supplierNo
					// added.
					xpcInput("    <coSupplierMasterLink>" + XData.xmlFmt(key) + "</coSupplierMasterLink>\n");
					xpcInput("  </" + XPC_phinza_D_coSupplierMaster + ">\n");
					xpcInput("</xpc>");
					XData output = xpc(req, res, "select;notfound", "userDetailsData");
					String xml = "<select>\n" +
							"   <sysUserMaster>\n" +
							"	   <companyNo>" + XData.xmlFmt(output.getText("//coSupplierMaster/companyNo")) + "</companyNo>\n" +
							"	   <userType>" + XData.xmlFmt(userType) + "</userType>\n" +
							"	   <userLink>" + XData.xmlFmt(key) + "</userLink>\n" +
							"	   <supplierNo>" + XData.xmlFmt(output.getText("//coSupplierMaster/supplierNo")) + "</supplierNo>\n" +
							"	   <fullname>" + XData.xmlFmt(output.getText("//coSupplierMaster/supplierName")) + "</fullname>\n" +
							"   </sysUserMaster>\n" +
							"</select>";
					uh.setXml("user_data", new XData(xml));
				} 
				else
				{
					// Any other type value gives a blank add form, just as a null one does.
					uh.setXml("user_data", new XData());
					uh.setXml("userDetailsData", new XData());
				}
		
				return uh.forwardToPanel(section, SM_0_add);
			}
			else if (operation.equals("save"))
			{
				/* Write an update to the user master record
				 */
				DDEntity entity = uh.findEntity(phinza_table_sysUserMaster);
				if (entity == null)
				{
					throw new UiModuleException("Unknown entity: sysUserMaster");
				}

				// The mode "edit" uses the edit definition and sends no password. Any other mode
				// is treated as an add. The pwd1 value is kept as entered in oldPwd and encrypted
				// for storage when encryption is on. An encryption failure aborts the save.
				String mode = req.getParameter("currentMode");
				XData def = null;
				String passwordString = "";
				if(mode.equals("edit")) {
					def = uh.getXml("section0_edit_fieldDefinition", 2);
				} else {
					String password = uh.getRequestValue("pwd1");
					uh.setValue("oldPwd", password);
					AuthConfigSingleton authconf = AuthConfigSingleton.getInstance();
					if(authconf.isEncryptPasswordsFlag()) {
						try {
							StringEncrypter se = new StringEncrypter();
							password = se.encrypt(password);
						}
						catch(Exception ee)
						{
							logger.debug("Exception", ee);
							throw new EvnoriaException("Unable to encrypt password");
						}
					}
					passwordString = "<password>" + XData.xmlFmt(password) + "</password>\n";
					
					def = uh.getXml("section0_add_fieldDefinition", 2);
				}
				
				// pick up the user key
				String key = req.getParameter("userCode");
				
				// Create the XPC call
				String name = "phinza.D.sysUserMaster";
				
				// Every save writes ttPseudoDelete N, so the saved record is marked as not
				// deleted.
				String xml = "<xpc>\n" +
						"  <" + name + " method=\"put\">\n" +
							uh.xmlUpdateFromReply(entity, def) +
							passwordString + 
						"    <ttPseudoDelete>N</ttPseudoDelete>\n" +
						"  </" + name + ">\n" +
						"</xpc>";
					
				// Update the record
				xpc(req, res, new XData(xml), "done", null);
				
				// Re-read the record
				xml = "<xpc>\n" + 
						"  <" + name + " method=\"select\">\n" +
						"    <userCode>" + XData.xmlFmt(key) + "</userCode>" +
						"    <ttPseudoDelete>N</ttPseudoDelete>" +
						"\n" +
						"  </" + name + ">\n" +
						"</xpc>";
				// The stored record is read back so the edit panel shows what was actually
				// written.
				xpc(req, res, new XData(xml), "select;notfound", "user_data");
				
				// Check if invoked from a workflow
				if (WfInstance.documentLink_jumpedToThisModuleFromWorkflow(uh))
				{
					// See if the key has been added to the document link key
					WfInstance.documentLink_createLinkIfRequired(uh, "sysUserMaster", key, key);
				}
				
				// Both add and edit saves end on the edit panel, so a newly added user is then
				// open for editing.
				return uh.forwardToPanel(section, SM_0_edit);
			}
			else if (operation.equals("searchMode")) {
				return uh.forwardToPanel(section, SM_0_search);
			}
			else
			{
				throw new ServletException("Unknown operation '" + operation + "'");
			}
		}
		else		// SM_1_list : is the search result section
		{
			String operation = req.getParameter("op");
			if (operation.equals("search")) // SEARCH OP
			{
				// searchUserRecord runs the query and returns either the list panel or the noData
				// panel.
				return uh.forwardToPanel(section, searchUserRecord(req, res, uh));
			}
			else if (operation.equals("delete")) // DELETE OP
			{
				/*
				 * Do the delete op and the search result inside the same
				 * operation, so the search result is refreshed afterwards.
				 */
				String userCode = NorbelioUtils.nvl(uh.getRequestValue("userCodeDelete"));
				if (!userCode.equals("")) {
					deleteUserCode(req, res, userCode);
				}
				return uh.forwardToPanel(section, searchUserRecord(req, res, uh));
			} 
			else if (operation.equals("searchResult")) // search result op
			{
				// Shows the list again without running a new query.
				return uh.forwardToPanel(section, SM_1_list);
			}
			else if (operation.equals("sortByColumn")) {
				try {
					String columnNoStr = uh.getRequestValue("columnNo");
					// A columnNo that is not a number leaves the list as it was.
					int columnNo = Integer.parseInt(columnNoStr);
					uh.sortXmlTable("section1", SM_1_list, "row", columnNo);
				} catch (NumberFormatException e) {
					
				}
				return uh.forwardToPanel(section, SM_1_list);
			}
			else if (operation.equals("changePwd"))
			{
				// The chosen user's companyNo and userCode are stored for the change-password
				// panel.
				uh.setValue("companyNo", req.getParameter("companyNo"));
				uh.setValue("userCode", req.getParameter("userCode"));
				return uh.forwardToPanel(section, SM_1_changePwd);
			} 
			else if (operation.equals("saveNewPwd")) {
				
				// Write the new password to the user master record
				DDEntity entity = uh.findEntity(phinza_table_sysUserMaster);
				if (entity == null)
				{
					throw new UiModuleException("Unknown entity: sysUserMaster");
				}

				// The definition's saved fields are companyNo and userCode. The new password is
				// appended to the put separately.
				XData def = uh.getXml("section1_changePwd_fieldDefinition", 2);

				String password = uh.getRequestValue("pwd1");
				// As in the add save, oldPwd keeps the password as entered, and only the stored
				// value is encrypted.
				uh.setValue("oldPwd", password);
				AuthConfigSingleton authconf = AuthConfigSingleton.getInstance();
				if(authconf.isEncryptPasswordsFlag()) {
					try {
						StringEncrypter se = new StringEncrypter();
						password = se.encrypt(password);
					}
					catch(Exception ee)
					{
						logger.debug("Exception", ee);
						throw new EvnoriaException("Unable to encrypt password");
					}
				} 
				
				// Create the XPC call
				String name = "phinza.D.sysUserMaster";
				
				// Unlike the save operation, this put sets only the password and leaves
				// ttPseudoDelete untouched.
				String xml = "<xpc>\n" +
						"  <" + name + " method=\"put\">\n" +
							uh.xmlUpdateFromReply(entity, def) +
							"   <password>" + XData.xmlFmt(password) + "</password>\n" +
						"  </" + name + ">\n" +
						"</xpc>";
					
				// Update the record
				xpc(req, res, new XData(xml), "done", null);
				return uh.forwardToPanel(section, SM_1_blank);
			} 
			else if (operation.equals("blank")) 
			{
				return uh.forwardToPanel(section, SM_1_blank);
			}
			else
			{
				// Unknown operation.
				uh.setXml(section + "_data", new XData("<notfound/>"));
				throw new ServletException("Unknown operation '" + operation + "'");
			}
		}
	}

	/**
	 * A filter element is added only for each non-empty input. Text filters are wrapped in % for a
	 * like match, so userCode "ad" becomes a like filter on %ad%. The returned panel tells the
	 * caller whether any rows were found.
	 */
	private RPanel searchUserRecord(HttpServletRequest req, HttpServletResponse res, UimHelper uh) throws EvnoriaException {
		String userType = NorbelioUtils.nvl(uh.getRequestValue("userType"));
		String fullname = NorbelioUtils.nvl(uh.getRequestValue("fullname"));
		String userCode = NorbelioUtils.nvl(uh.getRequestValue("userCode"));
		String employeeStatus = NorbelioUtils.nvl(uh.getRequestValue("employeeStatus"));
		String pseudoDelete = uh.getRequestValue("ttPseudoDelete");
		
		if (!userCode.equals(""))
			userCode = "\t   <userCode op='like'>" + XData.xmlFmt("%" + userCode + "%") + "</userCode>\n";
		if (!fullname.equals(""))
			fullname = "\t   <fullname op='like'>" + XData.xmlFmt("%" + fullname + "%") + "</fullname>\n";
		// This test must come before the next statement, because that statement replaces userType
		// with its XML element.
		if (userType.equalsIgnoreCase("E") && !employeeStatus.equals("")) 
			employeeStatus = "\t   <employeeStatus>" + XData.xmlFmt(employeeStatus) + "</employeeStatus>\n";
		if (!userType.equals(""))
			userType = "\t   <userType>" + XData.xmlFmt(userType) + "</userType>\n";
			
		// fullDetails is called with maxRecords -1 on this user view.
		String name = "phinza.V.userMaster";
		
		/*
		 * Search for matching users.
		 */
		String xml = "<xpc>\n" + 
			"  <" + name + " method=\"fullDetails\" maxRecords='-1'>\n" +
			userCode + "" +
			fullname + "" +
			userType + "" + 
			employeeStatus + "" +
			"  <whereClause>\n" +
						"      <expr op='or'>\n" +
					    "           <expr op='isnull'>\n" +
				    	"\t             <operand>ttPseudoDelete</operand>\n" +
					    "           </expr>\n" +
					    "           <expr op='eq' returnType='char'>\n" +
						"\t\t         <operand>ttPseudoDelete</operand>\n" +
						"\t\t         <operand type='literal'>" + XData.xmlFmt(pseudoDelete) + "</operand>\n" +
					    "           </expr>\n" +
					    "           <expr op='eq' returnType='char'>\n" +
						"\t\t         <operand>ttPseudoDelete</operand>\n" +
						"\t\t         <operand type='literal'>N</operand>\n" +
					    "           </expr>\n" +
						"      </expr>\n" +
					"  </whereClause>\n" +
			"  </" + name + ">\n" +
		"</xpc>";
		
		
		XData output = xpc(req, res, new XData(xml), "select;notfound", null);
		// When nothing matches, the noData panel is returned and userList_data is not updated.
		if (output.getRootType().equals("notfound")) {
			uh.setValue("currentMode", "list");
			return SM_1_noData;
		}
		uh.setXml("userList_data", output);
		uh.setValue("currentMode", "list");
		// Each new search result is sorted by userCode before the list is shown.
		uh.sortXmlTable("section1", SM_1_list, "row", "userCode");
		
		return SM_1_list;
	}

	/**
	 * Marks the user as deleted by setting ttPseudoDelete to Y. Only when that update returns done
	 * does it also remove the user's group map and role rows through two generic SQL calls. A
	 * notfound reply stops the method after the first call.
	 */
	private void deleteUserCode(HttpServletRequest req, HttpServletResponse res, String userCode) throws EvnoriaException {
		// Logical delete the user code
		String name = "phinza.D.sysUserMaster";
		String xml = "<xpc>\n" + 
				"  <" + name + " method=\"update\">\n" +
				"    <userCode>" + XData.xmlFmt(userCode) + "</userCode>\n" +
				"    <ttPseudoDelete>Y</ttPseudoDelete>\n" +
				"  </" + name + ">\n" +
				"</xpc>";
	
		XData output = xpc(req, res, new XData(xml), "done;notfound", null);
		if (output.getRootType().equalsIgnoreCase("done")) {
			// Quote the user code for use inside an SQL string literal
			String sqlUserCode = userCode.replace("'", "''");
			String sql = "delete from sys_group_map where user_code = '" + sqlUserCode + "'";
			name = "phinza.V.GenericSql";
			xml = "<xpc>\n" + 
					"  <" + name + " method=\"nonquery\">\n" +
					"    <sql>" + XData.xmlFmt(sql) + "</sql>\n" +
					"  </" + name + ">\n" +
					"</xpc>";
			
			// A notfound reply is accepted here as well as done, so a user with no group rows does
			// not stop the role delete.
			xpc(req, res, new XData(xml), "done;notfound", null);
			
			
			// Removes the user's role rows in the same way, reusing the quoted code.
			sql = "delete from sys_user_roles where user_code = '" + sqlUserCode + "'";
			name = "phinza.V.GenericSql";
			xml = "<xpc>\n" + 
					"  <" + name + " method=\"nonquery\">\n" +
					"    <sql>" + XData.xmlFmt(sql) + "</sql>\n" +
					"  </" + name + ">\n" +
					"</xpc>";
			
			xpc(req, res, new XData(xml), "done;notfound", null);
		}
	}
}
