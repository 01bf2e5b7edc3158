package norbelio.workbench;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.ui.UimHelper;
import com.evnoria.xpc.XpcLogin;
import com.evnoria.xpc.XpcSecurity;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

import norbelio.misc.TtConfig;
import norbelio.repository.DDEntity;
import norbelio.repository.DDPage;
import norbelio.repository.DDPanel;
import norbelio.repository.DDSavableAsFile;
import norbelio.repository.DDSectionMode;
import norbelio.repository.DDSectionType;
import norbelio.repository.DDUiModule;
import norbelio.repository.EntityType;
import norbelio.repository.RepositoryException;
import norbelio.repository.TProject;
import norbelio.repository.TWebapp;
import norbelio.repository.NorbeLio;

/**
 * This servlet supports the UIM Tab.
 */
public class UimServlet extends HttpServlet
{
	private static final long serialVersionUID = -6288589204697405236L;
	
	// The location of the uimTest.xxxx test files
	public static final String TEST_DIRECTORY = "uimTests";
	public static final String TEST_FILENAME_PREFIX = "uimTest.";

	// The names of the JSP files used by the UIM servlet
	private static final String PAGE_JSP_NAME = "uimPage.jsp";
	private static final String MODE_JSP_NAME = "uimMode.jsp";
	private static final String TESTS_JSP_NAME = "uimTests.jsp";
	private static final String RUN_TEST_JSP_NAME = "/norbelio/workbench/" + "uimRunTest.jsp";
	
	/**
	 * The identification of the type of tab created by this servlet.
	 */
	public static final String TAB_LABEL = "uim";
	private static final String DETAILS_JSP_NAME = "uim.jsp";

	private static final boolean SHOW_FILTER = false;

	public static final String VARIABLE_UIM_CLASS = "className";
	@Deprecated
	public static final String VARIABLE_CURRENT_PAGE = "currentPage";
	public static final String VARIABLE_CURRENT_PANEL = "currentPanel";
	public static final String VARIABLE_UIM_TAB = "uimTab";
	public static final String REQUEST_JSP_HEADER_PREFIX = "jspHeader_";

	
	public static final String REQUEST_CURRENT_TAB = "currentTab";
	@Deprecated
	public static final String REQUEST_CURRENT_PAGE = "currentPage";
	public static final String REQUEST_CURRENT_PANEL = "currentPanel";
	
	/**
	 * Handles the buttons on the UIM tab and displays the appropriate page.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		/*
		 * Get the tab we are displaying.
		 */
		try {
			/*
			 * Get the tab. Returns null if the tab cannot be used.
			 */
			FsaTab tab = FsaTab.getTabForServlet(req, res);
			// A null tab means the tab lookup has already dealt with the response, so nothing more
			// is written here.
			if(tab == null)
				return;
			String className = tab.getString(VARIABLE_UIM_CLASS); 
			String currentPanel  = tab.getString(VARIABLE_CURRENT_PANEL);
	
			/*
			 * Save any changes in the form to the tab
			 */
			updateCache(tab, req, res);
			
			/*
			 * If Close tab button pushed ...
			 */
			if(UimHelper.getRequestValue(req, "closeTab") != null) {
				// The tab is deleted before the menu is shown, so the menu does not list it.
				FsaTab.deleteTab(req, res, tab.getId());
				FsaMenuServlet.gotoMenu(req, res);
				return;
			} 


			/*
			 * Check whether we've changed account or project.
			 */
			FsaTab.checkForChangeOfProject(req, res);
			
			/*
			 * Now check for any refresh (Save or Refresh button)
			 * or pages buttons (add page, edit page  etc.).
			 */
			if(UimHelper.getRequestValue(req, "refresh") == null &&
					UimHelper.getRequestValue(req, "saveUim") == null) {
				if(UimHelper.getRequestValue(req, "showUimButton") != null) {
					tab.setValue(VARIABLE_UIM_TAB, "uim");
				} else if(UimHelper.getRequestValue(req, "setPageButton") != null) {
					String page = UimHelper.getRequestValue(req, "newPage");
					tab.setValue(VARIABLE_CURRENT_PAGE, page);
					tab.setValue(VARIABLE_CURRENT_PANEL, page);
					tab.setValue(VARIABLE_UIM_TAB, "mode");
				} else if(UimHelper.getRequestValue(req, "showPageButton") != null) {
					String page = UimHelper.getRequestValue(req, "newPage");
					tab.setValue(VARIABLE_CURRENT_PAGE, page);
					tab.setValue(VARIABLE_CURRENT_PANEL, page);
					tab.setValue(VARIABLE_UIM_TAB, "mode");
				} else if(UimHelper.getRequestValue(req, "addPage") != null) {
					DDUiModule uim = NorbeLio.findUiModule(className);
					// Picks the lowest unused "pageN" name, checked against every panel and not
					// just pages. For example, with page1 and page3 present this adds page2. The
					// loop only ends once a free name is found.
					for(int i=1; ; i++) {
						String newName = "page" + i;
						boolean found = false;
						for(DDPanel panel : uim.getPanels()) {
							if(panel.getName().equals(newName))
								found = true;
						}
						if(!found) {
							DDPage page = uim.addPage(newName);
							tab.setValue(VARIABLE_CURRENT_PAGE, page.getName());
							tab.setValue(VARIABLE_CURRENT_PANEL, page.getName());
							tab.setValue(VARIABLE_UIM_TAB, "mode");
							break;
						}
					}
				} else if(UimHelper.getRequestParameter(req, "addSectionMode_") != null) {
					DDUiModule uim = NorbeLio.findUiModule(className);
					// Only a free "panelN" name is chosen and selected here; no panel is added to
					// the UIM. The name is checked against all panels, the same way as for pages.
					for(int i=1; ; i++) {
						String newName = "panel" + i;
						boolean found = false;
						for(DDPanel panel : uim.getPanels()) {
							if(panel.getName().equals(newName))
								found = true;
						}
						if(!found) {
							tab.setValue(VARIABLE_CURRENT_PANEL, newName);
							tab.setValue(VARIABLE_UIM_TAB, "mode");
							break;
						}
					}
				} else if(UimHelper.getRequestValue(req, "showPanelButton") != null) {
					String newPanel = UimHelper.getRequestValue(req, "newPanel");
					if(newPanel != null && !newPanel.equals(""))
						tab.setValue(VARIABLE_CURRENT_PANEL, newPanel);
					tab.setValue(VARIABLE_UIM_TAB, "mode");
					
				} else if(UimHelper.getRequestValue(req, "attribList") != null) {
					tab.jumpToContentPage(req, res, "/norbelio/workbench/entityAttribs-s0-list.jsp",
							"uimodules",
							"Modules=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=uimList;Modules in memory=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=uimsInMemory;Status Report=/ttsvr/servlet/norbelio.util.CodeStatusReport[NEWWIN];Panel Check=/ttsvr/servlet/norbelio.util.PanelStatusReport[NEWWIN];",
							null, false, true);
					return;
					
				} else if(UimHelper.getRequestValue(req, "selectAttrib") != null) {
					String rowId = UimHelper.getRequestValue(req, "rowId");
					tab.setValue("rowId", rowId);
					tab.jumpToContentPage(req, res, "/norbelio/workbench/entityAttribs-s0-list.jsp",
							"uimodules",
							"Modules=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=uimList;Modules in memory=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=uimsInMemory;Status Report=/ttsvr/servlet/norbelio.util.CodeStatusReport[NEWWIN];Panel Check=/ttsvr/servlet/norbelio.util.PanelStatusReport[NEWWIN];",
							null, false, true);
					return;
					
				} else if(UimHelper.getRequestValue(req, "attributeDetails") != null) {
					String rowId = UimHelper.getRequestValue(req, "rowId");
					tab.setValue("rowId", rowId);
					tab.jumpToContentPage(req, res, "/norbelio/workbench/entityAttribs-s1-properties.jsp",
							"uimodules",
							"Modules=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=uimList;Modules in memory=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=uimsInMemory;Status Report=/ttsvr/servlet/norbelio.util.CodeStatusReport[NEWWIN];Panel Check=/ttsvr/servlet/norbelio.util.PanelStatusReport[NEWWIN];",
							null, false, true);
					return;
					
				} else if(UimHelper.getRequestValue(req, "setImplied") != null) {
					/*
					 *  Make sure the layout entity for this panel exists.
					 */
					DDUiModule uim = NorbeLio.findUiModule(className);
					String entityName = DDEntity.layoutEntityName(uim.getClassName(), currentPanel);
					// This button only checks that the layout entity already exists, failing with
					// an error if it does not. It then returns without sending a page.
					DDEntity entity = NorbeLio.findEntity("phinza", EntityType.LAYOUT, entityName);
					if(entity == null)
						throw new EvnoriaException("Internal errror: Unknown entity " + DDEntity.getNewId(EntityType.LAYOUT, "phinza", entityName));
					return;
					
				} else if(UimHelper.getRequestValue(req, "setExplicit") != null) {
					return;

				} else if(UimHelper.getRequestValue(req, "setExclude") != null) {
					return;

				} else if(UimHelper.getRequestValue(req, "showTestsButton") != null) {
					tab.setValue("runTest", "N");
					tab.setValue(VARIABLE_UIM_TAB, "tests");
					
				} else if(UimHelper.getRequestValue(req, "testButton") != null) {
					
					/*
					 * Do we need to login?
					 */
					String userType = tab.getString("userType");
					// A login is attempted only when the test configuration names a user type. An
					// empty user type runs the test without credentials.
					if(userType != null && !userType.equals("")) {
						XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, userType);
						String loggedIn = "N";
						if(security != null)
							loggedIn = security.getString("loginOK");
						// A saved session login is reused only when its loginOK value starts with
						// "Y". Otherwise the stored test credentials are used to log in again, and
						// a resulting security object is saved in the session whatever its loginOK
						// value.
						if(security == null || loggedIn == null || !loggedIn.startsWith("Y")) {
							String username = tab.getString("username");
							String password = tab.getString("password");
							security = XpcLogin.login(userType, username, password);
							if(security != null) {
								loggedIn = security.getString("loginOK");
								security.saveInSession(req, res);
							}
						}
					}
					// The runTest flag set here tells the tests page to run the test when it is
					// displayed.
					tab.setValue("runTest", "Y");
					tab.setValue(VARIABLE_UIM_TAB, "tests");
					
				} else if(UimHelper.getRequestValue(req, "runTest") != null) {
					tab.setValue("runTest", "N");
					// The runTest flag is reset before forwarding, so a later redisplay does not
					// run the test again.
					req.getRequestDispatcher(RUN_TEST_JSP_NAME).forward(req, res);
					return;
					
					
				} else if(UimHelper.getRequestParameter(req, "showEntity") != null) {
					String entityId = UimHelper.getRequestValue(req, "entityId");
					if(entityId != null && !entityId.equals("")) {
						EntityServlet.newTab(req, res, entityId, false, true);
						return;
					}
				} else if(UimHelper.getRequestValue(req, "selectMenuOption") != null) {
					String moName = UimHelper.getRequestValue(req, "name");
					MenuItemEditServlet.newTab(req, res, moName, null, true);
					return;
					
				} else if(UimHelper.getRequestValue(req, "selectMenu") != null) {
					String menuName = UimHelper.getRequestValue(req, "name");
					MenuEditServlet.newTab(req, res, menuName, null, true);
					return;
				}
			}
	
			/*
			 * Display the page
			 */
			String uimTab = tab.getString(VARIABLE_UIM_TAB);
			// A missing view value falls through to the details page, as do unrecognised values
			// such as "uim".
			if(uimTab == null)
				uimTab = "";
			if(uimTab.equals("tests")) {
				tab.jumpToContentPage(req, res, TESTS_JSP_NAME,
						"uimodules",
						"Modules=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=uimList;Modules in memory=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=uimsInMemory;Status Report=/ttsvr/servlet/norbelio.util.CodeStatusReport[NEWWIN];Panel Check=/ttsvr/servlet/norbelio.util.PanelStatusReport[NEWWIN];",
						null, false, true);
			} else if(uimTab.equals("page")) {
				tab.jumpToContentPage(req, res, PAGE_JSP_NAME,
						"uimodules",
						"Modules=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=uimList;Modules in memory=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=uimsInMemory;Status Report=/ttsvr/servlet/norbelio.util.CodeStatusReport[NEWWIN];Panel Check=/ttsvr/servlet/norbelio.util.PanelStatusReport[NEWWIN];",
						null, false, true);
			} else if(uimTab.equals("mode")) {
				DDUiModule uim = NorbeLio.findUiModule(className);

				/*
				 * Use a mapping for this Layout Entity
				 */
				DDPanel sm = uim.findPanel(currentPanel);
				DDSectionType st = null;
				if(sm != null)
					st = sm.getSectionType();
				// A mapping is stored in the tab only for section types that use a layout entity.
				// That entity is created in the current webapp's top layer if it is not found.
				if(st != null  &&  st.usesLayoutEntity()) {
					String entityName = DDEntity.layoutEntityName(uim.getClassName(), currentPanel);
					TWebapp project = NorbeLio.getCurrentWebapp();
					DDEntity entity = NorbeLio.findEntityAndCreateIfNotFound("L", "phinza", entityName,
							project.getTopLayer());
					Mapping mapping = new Mapping(entity);
					tab.setValue("mapping", mapping);
				}
				
				tab.jumpToContentPage(req, res, MODE_JSP_NAME,
						"uimodules",
						"Modules=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=uimList;Modules in memory=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=uimsInMemory;Status Report=/ttsvr/servlet/norbelio.util.CodeStatusReport[NEWWIN];Panel Check=/ttsvr/servlet/norbelio.util.PanelStatusReport[NEWWIN];",
						null, false, true);
			} else {
				tab.jumpToContentPage(req, res, DETAILS_JSP_NAME,
						"uimodules",
						"Modules=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=uimList;Modules in memory=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=uimsInMemory;Status Report=/ttsvr/servlet/norbelio.util.CodeStatusReport[NEWWIN];Panel Check=/ttsvr/servlet/norbelio.util.PanelStatusReport[NEWWIN];",
						null, false, true);
			}
	
		} catch (Throwable t) {
			// Every failure, including runtime errors, is passed to the tab's exception handler,
			// so doGet never throws to the container.
			FsaTab.handleException(req, res, t);
		}
	}


	/**
	 * Copies the values from the form into the cached UIM (or the tab)
	 * and saves the UIM to the file system if it has changed.
	 * @param tab The FsaTab object.
	 * @param req The request.
	 * @param res The response.
	 * @throws EvnoriaException Thrown if this is a problem
	 * @throws IOException  Thrown if this is a problem
	 * @throws ServletException  Thrown if this is a problem
	 */
	private void updateCache(FsaTab tab, HttpServletRequest req, HttpServletResponse res) throws EvnoriaException, ServletException, IOException
	{
		/*
		 * Find the UIM object in the repository.
		 */
		String currentTab = UimHelper.getRequestValue(req, REQUEST_CURRENT_TAB);
		// Without the currentTab parameter the request did not come from one of this servlet's
		// forms, so nothing is copied and nothing is saved.
		if(currentTab == null)
			return;
		String className = tab.getString(VARIABLE_UIM_CLASS);
		String currentPanelName = UimHelper.getRequestValue(req, UimServlet.REQUEST_CURRENT_PANEL);
		DDUiModule uim = NorbeLio.findUiModule(className);
		DDPanel currentPanel = uim.findPanel(currentPanelName);
		if(currentTab.equals("uim")) {
			uim.setLabel(UimHelper.getRequestValue(req, "label"));
			uim.setLabelAltLang(UimHelper.getRequestValue(req, "labelAltLang"));
			uim.setShortLabel(UimHelper.getRequestValue(req, "shortLabel"));
			uim.setShortLabelAltLang(UimHelper.getRequestValue(req, "shortLabelAltLang"));
			uim.setImageFile(UimHelper.getRequestValue(req, "imageFile"));
			{
				String str = UimHelper.getRequestValue(req, "moduleType");
				for(DDUiModule.UiModuleMode c : DDUiModule.UiModuleMode.values()) {
					if(c.getCode().equals(str)) {
						uim.setModuleMode(c);
						break;
					}
				}
			}
			uim.setAllowGetOperation(UimHelper.getRequestValue(req, "initProgramatic") != null);
			{
				String str = UimHelper.getRequestValue(req, "disposalMode");
				for(DDUiModule.DisposalMode d : DDUiModule.DisposalMode.values()) {
					if(d.getCode().equals(str)) {
						uim.setDisposalMode(d);
						break;
					}
				}
			}
			{
				String str = UimHelper.getRequestValue(req, "credentialsMode");
				for(DDUiModule.CredentialsMode c : DDUiModule.CredentialsMode.values()) {
					if(c.getCode().equals(str)) {
						uim.setCredentialsMode(c);
						break;
					}
				}
			}
			uim.setTemporaryUsertype(UimHelper.getRequestValue(req, "temporaryUsertype"));
			uim.setTemporaryUsername(UimHelper.getRequestValue(req, "temporaryUsername"));
			uim.setTemporaryPassword(UimHelper.getRequestValue(req, "temporaryPassword"));
	
		} else if(currentTab.equals("mode")) {
			// The section type is read before setType below, so type-specific values are taken
			// using the panel's previous type.
			DDSectionType st = currentPanel.getSectionType();
			
			/*
			 * Common parameters for all types of 'sub-modes'
			 */
			if(currentPanel instanceof DDPage) {
				DDPage page = (DDPage) currentPanel;
				page.setJspFile(UimHelper.getRequestValue(req, "jspFile"));
				page.setHeading(UimHelper.getRequestValue(req, "heading"));
				page.setJavascript(UimHelper.getRequestValue(req, "javascript"));
				page.setUseSkin(UimHelper.getRequestValue(req, "useSkin") != null);
				page.setAddButtonVisible(UimHelper.getRequestValue(req, "addButtonVisible") != null);
				page.setAddButtonCallback(UimHelper.getRequestValue(req, "addButtonCallback"));
				page.setDeleteButtonVisible(UimHelper.getRequestValue(req, "deleteButtonVisible") != null);
				page.setDeleteButtonCallback(UimHelper.getRequestValue(req, "deleteButtonCallback"));
				page.setSearchButtonVisible(UimHelper.getRequestValue(req, "searchButtonVisible") != null);
				page.setSearchButtonCallback(UimHelper.getRequestValue(req, "searchButtonCallback"));
				page.setSaveButtonVisible(UimHelper.getRequestValue(req, "saveButtonVisible") != null);
				page.setSaveButtonCallback(UimHelper.getRequestValue(req, "saveButtonCallback"));
				page.setCancelButtonVisible(UimHelper.getRequestValue(req, "cancelButtonVisible") != null);
				page.setCancelButtonCallback(UimHelper.getRequestValue(req, "cancelButtonCallback"));
				page.setServerAccess(UimHelper.getRequestValue(req, "serverAccess") != null);
				page.setFieldControl(UimHelper.getRequestValue(req, "fieldControl") != null);
				page.setUsesPopups(UimHelper.getRequestValue(req, "usesPopups") != null);
				page.setSkinPartButtons(UimHelper.getRequestValue(req, "skinPartButtons") != null);
				page.setSkinPartHead(UimHelper.getRequestValue(req, "skinPartHead") != null);
				page.setSkinPartBefore(UimHelper.getRequestValue(req, "skinPartBefore") != null);
				page.setSkinPartContent(UimHelper.getRequestValue(req, "skinPartContent") != null);
				page.setSkinPartAfter(UimHelper.getRequestValue(req, "skinPartAfter") != null);
				page.setSkinContentInsideForm(UimHelper.getRequestValue(req, "skinContentInsideForm") != null);
				String numStr = UimHelper.getRequestValue(req, "numSectionsDefinedBySkin");
				try{
					// A missing value is replaced by a non-number so that it follows the same path
					// as bad input. Both end up storing 0.
					if(numStr == null )
						numStr = "x";
					page.setNumSectionsDefinedBySkin(Integer.parseInt(numStr));
				} catch (NumberFormatException e) {
					page.setNumSectionsDefinedBySkin(0);
				}
				// Headers are taken from parameter names, not values. For example,
				// "jspHeader_taglibs" adds "taglibs", and the list replaces the page's previous
				// headers.
				Vector<String> jspHeaders = new Vector<String>();
				Enumeration<String> parameterNames = req.getParameterNames();
				while(parameterNames.hasMoreElements()) {
					String name = parameterNames.nextElement();
					if(name.startsWith(REQUEST_JSP_HEADER_PREFIX)) {
						name = name.substring(REQUEST_JSP_HEADER_PREFIX.length());
						jspHeaders.add(name);
					}
				}
				page.setJspHeaders(jspHeaders);
				
			} else if(currentPanel instanceof DDSectionMode) {
				DDSectionMode sm = (DDSectionMode) currentPanel;
				sm.setJspFile(UimHelper.getRequestValue(req, "jspFile"));
				sm.setEntityId(UimHelper.getRequestValue(req, "entityId"));
				sm.setDataVariable(UimHelper.getRequestValue(req, "dataVariable"));
				sm.setRecordXpath(UimHelper.getRequestValue(req, "recordXpath"));
			}
	
			/*
			 * Parameters for the specific type of section
			 */
			st.updateValuesFromRequest(req, currentPanel);
	
			/*
			 * If the panel has been renamed, use the new name unless it is already taken.
			 */
			String changedName = UimHelper.getRequestValue(req, "changedPanelName");
			// A rename is applied only when the new name is non-empty, differs from the current
			// one and is not used by any other panel. Otherwise the old name stays.
			if(changedName != null && !changedName.equals("") &&
					!changedName.equals(currentPanelName)) {
				boolean alreadyUsed = false;
				for(DDPanel tmpPanel : uim.getPanels()) {
					if(tmpPanel.getName().equals(changedName))
						alreadyUsed = true;
				}
				if(!alreadyUsed)
					currentPanel.setName(changedName);
			}
			
			/*
			 * Copy section type from form
			 */
			String sectionType = UimHelper.getRequestValue(req, "sectionType");
			currentPanel.setType(sectionType);
			
			/*
			 * Keep this mode displayed
			 */
			String currentlyEditingMode = UimHelper.getRequestValue(req, "currentlyEditingMode");
			// The tab keeps pointing at the edited panel, under whatever name it now has.
			if(currentlyEditingMode != null) {
				tab.setValue(VARIABLE_CURRENT_PANEL, currentPanel.getName());
			}
			
		} else if(currentTab.equals("tests")) {
			boolean needToSave = false;
			// The |= operator does not short-circuit, so every field is compared and copied even
			// after one has changed.
			needToSave |= updateValuesFromRequest(tab, req, "userType");
			needToSave |= updateValuesFromRequest(tab, req, "username");
			needToSave |= updateValuesFromRequest(tab, req, "password");
			needToSave |= updateValuesFromRequest(tab, req, "inputType");
			needToSave |= updateValuesFromRequest(tab, req, "inputData");
			
			// The test file is written only when at least one test value actually changed.
			if(needToSave)
				saveTestConfig(tab);

		}
		
		/*
		 * If the entity has changed, save it to the local filesystem
		 */
		uim.saveToFileIfChanged();
	}

	/**
	 * Copies one request value into the tab and returns true if it differed. Null on either side
	 * counts as "", so a missing parameter does not count as a change from an empty value.
	 */
	private boolean updateValuesFromRequest(FsaTab tab, HttpServletRequest req, String name)
	{
		
		String tabVal = tab.getString(name);
		if(tabVal == null)
			tabVal = "";
		String reqVal = UimHelper.getRequestValue(req, name);
		if(reqVal == null)
			reqVal = "";
		if(!tabVal.equals(reqVal)) {
			tab.setValue(name, reqVal);
			return true;
		}
		return false;
	}
	
	/**
	 * This routine is called just after the tab has been created when it
	 * is loading it's data from a repository.
	 * @param req The request
	 * @param res The response
	 * @param parameters The string which was passed to the create tab call - i.e. the class name
	 * @throws IOException Thrown by called routines.
	 * @throws ServletException Thrown by called routines.
	 * @throws EvnoriaException Thrown by called routines.
	 */
	protected static void recreateTab(HttpServletRequest req, HttpServletResponse res, String parameters) throws ServletException, IOException, EvnoriaException
	{
		String className = parameters;
		// An empty parameter string recreates no tab.
		if(className.equals(""))
			return;
		newTab(req, res, className, false);
	}

	/**
	 * Called to create a tab for this servlet
	 * @param req The HTTP request
	 * @param res The HTTP response
	 * @param className The class name of the UIM this tab is to display.
	 * @param displayPage True if this routine is responsible for displaying the page, e.g. uim.jsp, or false if the caller is going to do it
	 * @throws IOException Thrown if there is a problem sending the page to the web browser.
	 * @throws ServletException Thrown if this is a problem
	 * @throws EvnoriaException Thrown if there is a another problem
	 */
	protected static void newTab(HttpServletRequest req, HttpServletResponse res,
			String className, boolean displayPage) throws ServletException, IOException, EvnoriaException
	{
		/*
		 * Find the UIM
		 */
		DDUiModule uim = NorbeLio.findUiModule(className);
		// An unknown class name creates no tab and sends no page.
		if(uim == null) {
			return; // Something's wrong
		}
		
		/*
		 * Check to see if this tab already exists
		 */
		String label = getLabel(className);
		// Tabs are matched by label, which uses only the last segment of the class name. Two UIMs
		// with the same simple name therefore share one tab.
		FsaTab tab = FsaTab.getTabForServlet(req, res, UimServlet.class.getName(), label);
		if(tab == null) {
			tab = new FsaTab(req, res, UimServlet.class.getName(),
					label, "workbench2/uim1.gif", "workbench2/uim2.gif");
		}

		/*
		 * Make this tab the current tab
		 */
		FsaTab.setCurrentTab(req, res, tab.getId());
		
		/*
		 * Create some tab variables
		 */
		{
			// The first section-mode panel becomes the current one. If the UIM has none, these
			// variables keep their previous values.
			for(DDPanel panel : uim.getPanels()) {
				if(panel instanceof DDSectionMode) {
					tab.setValue(VARIABLE_CURRENT_PAGE, panel.getName());
					break;
				}
			}
		}
		{
			for(DDPanel panel : uim.getPanels()) {
				if(panel instanceof DDSectionMode) {
					tab.setValue(VARIABLE_CURRENT_PANEL, panel.getName());
					break;
				}
			}
		}

		/*
		 * Load the test configuration
		 */
		loadTestConfig(tab, className);

		/*
		 * Save the uim settings into the tab
		 */
		setDetails(tab, className);
		
		/*
		 * If requested, display the details page here.
		 */
		if(displayPage) {
			// Make sure we've been signed in
			if(FsaTab.checkSignedin(req, res, tab.getId())) {
				return;
				
			}
			tab.jumpToContentPage(req, res, DETAILS_JSP_NAME,
					"uimodules",
					"Modules=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=uimList;Modules in memory=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=uimsInMemory;Status Report=/ttsvr/servlet/norbelio.util.CodeStatusReport[NEWWIN];Panel Check=/ttsvr/servlet/norbelio.util.PanelStatusReport[NEWWIN];",
					null, false, true);

		}
	}
	
	/**
	 * Saves the basic details of the UIM in the tab.
	 * @param tab The FsaTab object
	 * @param className The classname for the UIM
	 */
	private static void setDetails(FsaTab tab, String className)
	{
		tab.setValue("className", className);
		tab.setRecreateParameters(className);
		
		/*
		 * Set the label so the user knows which UIM this tab is supposed to deal with 
		 */
		String label = getLabel(className);
		tab.setValue("label", label);
	}

	/**
	 * Return the label which we use for a tab of this type.
	 * @param className The class name for the UIM.
	 * @return The label we'll display to the user.
	 */
	private static String getLabel(String className)
	{
		String label = "";
		// For example, "a.b.OrderEntry" gives "UIM (OrderEntry)". A name without dots is used
		// whole.
		int pos = className.lastIndexOf('.');
		if(pos >= 0)
			className = className.substring(pos + 1);

		label += "UIM (" + className + ")";

		return label;
	}
	
	
	/**
	 * Load the configuration values for testing the UIM.
	 * @param tab The tab
	 * @param className The classname for the UIM
	 * @throws EvnoriaException
	 */
	private static void loadTestConfig(FsaTab tab, String className) throws EvnoriaException
	{
		String filename = TEST_FILENAME_PREFIX + className + ".xml";
		String path = TtConfig.cfgFilename(TEST_DIRECTORY,filename);
		// With no saved test file, every test field is blanked. This keeps values left over from a
		// previously shown UIM out of a reused tab.
		if(path == null) {
			tab.setValue("userType", "");
			tab.setValue("username", "");
			tab.setValue("password", "");
			tab.setValue("inputType", "");
			tab.setValue("inputData", "");
			return;
		}
		
		FileInputStream is = null;
		try {
			is = new FileInputStream(path);
			XData def = new XData(is);
			def.getDocument();
			Element rootElement = def.getRootElement();
			String userType = NorbeLio.stringFromXml(rootElement, "userType");
			String username = NorbeLio.stringFromXml(rootElement, "username");
			String password = NorbeLio.stringFromXml(rootElement, "password");
			String inputType = NorbeLio.stringFromXml(rootElement, "inputType");
			String inputData = NorbeLio.stringFromXml(rootElement, "inputData");

			tab.setValue("userType", userType);
			tab.setValue("username", username);
			tab.setValue("password", password);
			tab.setValue("inputType", inputType);
			tab.setValue("inputData", inputData);

		} catch(XDataException e) {
			// Parse and open failures are both reported as repository errors that name the file
			// path.
			throw new RepositoryException("Cannot parse test definition '" + path + "':\n" + e);
		} catch(FileNotFoundException e) {
			throw new RepositoryException("Cannot load test definition '" + path + "': " + e);
		} finally {
			try {
				// The stream is closed on every path, and a failure to close is ignored.
				if(is != null)
					is.close();
			} catch(IOException e) {}
		}
	}


	private void saveTestConfig(FsaTab tab) throws EvnoriaException, IOException
	{
		String className = tab.getString("className");
		String userType = tab.getString("userType");
		String username = tab.getString("username");
		String password = tab.getString("password");
		String inputType = tab.getString("inputType");
		String inputData = tab.getString("inputData");

		String sourceFile = TEST_FILENAME_PREFIX + className + ".xml";
		TWebapp project = NorbeLio.getCurrentWebapp();
		TProject topLayer = project.getTopLayer();
		// Test settings are always written to the current webapp's top layer, whatever layer they
		// were loaded from.
		String path = topLayer.configFilename(TEST_DIRECTORY, sourceFile, true);
		FileOutputStream os = new FileOutputStream(path);
		if(os == null)
			throw new EvnoriaException("Could not write to '" + path + "'");
		OutputStreamWriter out = new OutputStreamWriter(os, "UTF-8");
		PrintWriter pw = new PrintWriter(out);
		DDSavableAsFile.writeXmlHeader(pw, true);
		DDSavableAsFile.writeXml(pw, 0, "<test>");
		DDSavableAsFile.writeXmlElement(pw, 1, "userType", userType);
		DDSavableAsFile.writeXmlElement(pw, 1, "username", username);
		DDSavableAsFile.writeXmlElement(pw, 1, "password", password);
		DDSavableAsFile.writeXmlElement(pw, 1, "inputType", inputType);
		DDSavableAsFile.writeXmlElement(pw, 1, "inputData", inputData);
		DDSavableAsFile.writeXml(pw, 0, "</test>");
		// checkError flushes the writer and reports any write failure before the streams are
		// closed. On failure the exception leaves the streams open.
		if(pw.checkError())
			throw new EvnoriaException("Could not save to file " + path);
		pw.close();
		out.close();
		os.close();
	}
	
	/**
	 * This doPost()method simply forwards this on to doGet(). Refer to doGet() for further information.
	 * @param req The HTTP request
	 * @param res The HTTP response
	 * @throws IOException Thrown by called routines.
	 * @throws ServletException Thrown by called routines.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		// POST requests are handled exactly like GET requests.
		doGet(req, res);
	}
}
