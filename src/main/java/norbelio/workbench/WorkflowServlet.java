package norbelio.workbench;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.misc.AltLang;
import com.evnoria.ui.UimHelper;
import com.evnoria.xpc.XpcSecurity;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;

import norbelio.misc.ImageUtils;
import norbelio.misc.TtConfig;
import norbelio.repository.DDItemOnMenu;
import norbelio.repository.DDMenu;
import norbelio.repository.DDMenuOption;
import norbelio.repository.TWebapp;
import norbelio.repository.NorbeLio;
import norbelio.workflow.PluginType;
import norbelio.workflow.WfAction;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfEnabled;
import norbelio.workflow.WfError;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

/**
 * For the workflow manager.
 * 
 */
public class WorkflowServlet extends HttpServlet {

	private static final long serialVersionUID = -3505648371565265431L;
	
	// Keys into the FSA variables
	public static final String VARIABLE_ROOTNODE = "rootNode";
	public static final String VARIABLE_SELECTED_NODE = "selectedNode";
	public static final String VARIABLE_SET_POSITION_MODE = "setPositionMode";
	
	public static final String IMAGE_DIRECTORY = "workflow-pics";
	
	public static final String CUSTOM_JSP_CONFIG_FILE = "customJsp.conf";
	public static final String CONTROLS_CONFIG_FILE = "controlTypes.conf";
	public static final String BUTTON_CONTROLS_CONFIG_FILE = "buttonControlTypes.conf";
	public static final String ACTIONS_CONFIG_FILE = "actionTypes.conf";
	public static final String ENABLED_CONFIG_FILE = "enabledTypes.conf";
	public static final String LAYOUT_HELPER_CONFIG_FILE = "layoutHelpers.conf";
	public static final String CUSTOM_JSP = "customJsp";
	
	private static final String JSP_NAME = "workflow.jsp";
	private static final boolean SHOW_FILTER = false;
	
	protected void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException
	{
		// The request is expected to be multipart/form-data; the form fields are read first so the
		// tab can be chosen before any file part is handled.
		try {
			String tabId = "";
			String nodeIdStr = "";
			String relativePath = "";
	
			DiskFileUpload upload = new DiskFileUpload();
			List<FileItem> items = upload.parseRequest(req);
			FsaTab tab = null;
			Iterator<FileItem> iter = items.iterator();
			// Stops scanning once both fields are found, so their order among the parts does not
			// matter but both must be present.
			while (iter.hasNext()) {
				FileItem item = iter.next();
				
				if(item.isFormField()) {
					String name = item.getFieldName();
					String value = item.getString();
					if (name.equals("tabId"))
						tabId = value;
					else if (name.equals("nodeId"))
						nodeIdStr = value;
				}
				// See if we need to break out
				if (! tabId.equals("") && ! nodeIdStr.equals(""))
					break;
			}
	
			// Select the correct tab, then save the new image file
			if (tabId.equals("") || nodeIdStr.equals("")) {
				// No tab or node was given
			} else {
				tab = FsaTab.setCurrentTab(req, res, tabId);
				if (tab == null) {
					// No such tab, so return to the menu
					FsaMenuServlet.gotoMenu(req, res);
					return;
				}
				try {
					
					// Integer.parseInt bounds the id to int range even though it is stored in a
					// long; a non-numeric id skips the upload and the selection change but still
					// shows the page.
					long nodeId = Integer.parseInt(nodeIdStr);
					WfDefinition editor = (WfDefinition)tab.getValue(VARIABLE_ROOTNODE);
					WfNode node = editor.getNode(nodeId);

					// Determine the image prefix
					String prefix = editor.getWorkflowName() + "_";
					
					// Upload the new image to the website
					String imageName = node.getValue("name");
				    // Cleared before the upload so the flag set by the "uploadImage2" GET no
				    // longer applies once the file has been received.
				    node.setDoUpload(false);
					iter = items.iterator();
					while (iter.hasNext()) {
						FileItem item = iter.next();
						if (! item.isFormField()) {
							// Browsers differ: some send only the base name, others a full client
							// path, so backslashes are changed to '/' and the path is stripped
							// below.
							String filename = item.getName();		//This seems to be the full filename including the path
							filename = filename.replace('\\', '/');
							if (filename.equals("")) {
								// No filename -- no image
							} else {
								// Get the file type
								String contentType = item.getContentType();
								// Assumes a "type/subtype" content type such as "image/png"; with
								// no '/' indexOf returns -1 and substring throws, which ends up in
								// handleException.
								int index = contentType.indexOf("/");
								String fileType = contentType.substring(0,index);
								// When the node has no name, the uploaded file's base name is
								// used, e.g. "C:/pics/logo.png" gives slash=7, dot=12 and so
								// "logo". A dot in a directory name only (dot < slash) keeps the
								// whole last segment.
								if(imageName.equals("")) {
									int slash = filename.lastIndexOf("/");
									int dot = filename.lastIndexOf(".");
									imageName = (dot > slash) ? filename.substring(slash+1, dot) : filename.substring(slash+1);
								}
								if (fileType.equals("image")) {
									byte[] data = item.get();
									String extension = ImageUtils.getExtension(contentType);	
									// The stored file is named
									// "<workflowName>_<imageName><extension>", so images of
									// different workflows do not collide in IMAGE_DIRECTORY.
									relativePath = ImageUtils.uploadPicture(data, IMAGE_DIRECTORY, prefix + imageName + extension);
								}
							}
						}
						// Only the first image file part is saved; later file parts are ignored
						// once a path has been returned.
						if (!relativePath.equals("")) 
							break;
					}
					// A non-image or empty file part leaves the node's existing image reference
					// unchanged.
					if (! relativePath.equals("")) {
						// Update the image reference in the node
						node.setValue("image", relativePath);
					}
					// Default to selecting the node we've uploaded an image for
					tab.setValue(VARIABLE_SELECTED_NODE, node);
					// Marks the page as shown after a multipart POST; doGet resets it to "0" on
					// every request.
					tab.setValue("IsPost", "1");
				} catch (NumberFormatException ex) {
				}
			}
			// Reached with tab still null when tabId or nodeId was missing from the form, or when
			// nodeId was not a number; in that case the NullPointerException is caught below and
			// passed to handleException.
			tab.jumpToContentPage(req, res, JSP_NAME, "footprints", "Processes=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=workflowList;", null, false, false);
		} catch (Throwable t) {
			FsaTab.handleException(req, res, t);
		}
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException
	{
		try {
			FsaTab tab = FsaTab.getTabForServlet(req, res);
			if (tab == null)
				return;
			// Every GET clears the flag that doPost sets after an image upload.
			tab.setValue("IsPost","0");
	
			// Process commands sent from the workflow editor
			String modeType = UimHelper.getRequestValue(req, "modeType");
			
			//If no modeType provided, just redirect to workflow.jsp.
			if(modeType == null) {
				tab.jumpToContentPage(req, res, JSP_NAME, "footprints", "Processes=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=workflowList;", null, false, false);
			    return;
			}
				
			// This branch saves any pending edits and flags the node for upload, then falls
			// through to the later dispatch chain, where no other modeType matches, so the final
			// else also calls saveNodeValues and node.doPost.
			if(modeType.equalsIgnoreCase("uploadImage2")){
				// Save any changes made in the editor
				saveNodeValues(req, res, tab);
				
				String nodeIdStr = UimHelper.getRequestValue(req, "nodeId");
				try {
					long nodeId = Integer.parseInt(nodeIdStr);
					WfDefinition editor = (WfDefinition)tab.getValue(VARIABLE_ROOTNODE);
					WfNode node = editor.getNode(nodeId);
					node.setDoUpload(true);
					if (node instanceof WfStep || node instanceof WfControl || node instanceof WfAction || node instanceof WfEnabled) {
						node.edit_setExpanded(!node.edit_getExpanded());
					}
					tab.setValue(VARIABLE_SELECTED_NODE, node);
				} catch(NumberFormatException ex) {
				}
			} else if(modeType.equalsIgnoreCase("closeTab")) {
				// Returns at once so the deleted tab is not redisplayed by the jump at the end.
				FsaTab.deleteTab(req, res, tab.getId());
				FsaMenuServlet.gotoMenu(req, res);
				return;
			}
			// Check for change of project
			FsaTab.checkForChangeOfProject(req, res);
	
			if (modeType.equalsIgnoreCase("addStep")) {
	
				// Add a new step to the bottom of the workflow.
				WfDefinition editor = (WfDefinition)tab.getValue(VARIABLE_ROOTNODE);
				WfDefinition.addEmptyStep(editor);
				saveConfig(req, res, tab);
			} else if (modeType.equalsIgnoreCase("addControl")) {
	
				// Add a new control to a step.
				saveNodeValues(req, res, tab);
	
				WfDefinition editor = (WfDefinition)tab.getValue(VARIABLE_ROOTNODE);
				String nodeIdStr = UimHelper.getRequestValue(req, "nodeId");
				String controlType = UimHelper.getRequestValue(req, "controlType_" + nodeIdStr);
				try {
					long nodeId = Integer.parseInt(nodeIdStr);
					// The cast assumes the id belongs to a step; any other node type throws
					// ClassCastException, which reaches handleException.
					WfStep node = (WfStep)editor.getNode(nodeId);
					node.edit_setExpanded(true);
					WfControl child = editor.getControlPluginInstance(controlType, node);
					child.load_parseNoElements(editor, controlType);
					node.load_addChild(child, false);
					tab.setValue(VARIABLE_SELECTED_NODE, child);
				} catch(NumberFormatException ex) {
				}
			} else if (modeType.equalsIgnoreCase("deleteControl")) {
				// Delete the node from the workflow
				
				WfDefinition editor = (WfDefinition)tab.getValue(VARIABLE_ROOTNODE);
				String nodeIdStr = UimHelper.getRequestValue(req, "nodeId");
				try {
					long nodeId = Integer.parseInt(nodeIdStr);
					WfNode node = editor.getNode(nodeId);
					if (node != null) {
						
						// Find its parent node, and select that after the control
						// has been removed.
						WfNode parentNode = node.getParent();
						// Deleting a whole step is done by the definition itself and is then
						// persisted. The definition is reloaded from the saved configuration, and
						// the parent is looked up again by id so the selection points into the new
						// tree.
						if (node instanceof WfStep) {
							
							// Delete the control step.
							editor.deleteNodeAndStep((int)nodeId);
							// Values are saved after the delete, so any pending edits to the
							// deleted step are discarded rather than stored.
							saveNodeValues(req, res, tab);
							saveConfig(req, res, tab);
							
							// The configuration has to be saved and re-loaded after deleting a step.
							XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, "phinza");
							editor = new WfDefinition(security, editor.getWorkflowName());
							parentNode = editor.getNode(parentNode.getNodeId());
							tab.setValue(VARIABLE_ROOTNODE, editor);
							
						} else {
							
							// Delete child node of a step.
							parentNode.load_removeChild(editor, node, nodeId);
						}
						tab.setValue(VARIABLE_SELECTED_NODE, parentNode);
					}
				} catch(NumberFormatException ex) {
				}
			} else if (modeType.equalsIgnoreCase("addAction")) {
				saveNodeValues(req, res, tab);
	
				WfDefinition editor = (WfDefinition)tab.getValue(VARIABLE_ROOTNODE);
				String nodeIdStr = UimHelper.getRequestValue(req, "nodeId");
				String actionType = UimHelper.getRequestValue(req, "actionType_" + nodeIdStr);
				try {
					PluginType plugin = editor.getActionPlugin(actionType);
					
					long nodeId = Integer.parseInt(nodeIdStr);
					WfControl node = (WfControl)editor.getNode(nodeId);
					node.edit_setExpanded(true);
					// The action is created through its (WfDefinition, WfNode) constructor. An
					// unknown type, or a class that cannot be made, propagates to handleException.
					WfNode child = (WfNode)plugin.getInstance(WfAction.class, editor, node);
					if (child == null) {
						throw new Exception(plugin.getErrorMessage());
					}
					child.load_parseNoElements(editor, actionType);
					node.load_addChild(child, false);
					tab.setValue(VARIABLE_SELECTED_NODE, child);
				} catch(NumberFormatException ex) {
				}
			} else if (modeType.equalsIgnoreCase("addEnabled")) {
				// User has chosen to add an "enabled" node to an existing node
				saveNodeValues(req, res, tab);
	
				WfDefinition editor = (WfDefinition)tab.getValue(VARIABLE_ROOTNODE);
				String nodeIdStr = UimHelper.getRequestValue(req, "nodeId");
				String enabledType = UimHelper.getRequestValue(req, "enabledType_" + nodeIdStr);
				WfControl node = null;
				WfNode child = null;
				try {
					long nodeId = Integer.parseInt(nodeIdStr);
					// If nodeId is not a number, node stays null and the add below throws a
					// NullPointerException, which reaches handleException.
					node = (WfControl)editor.getNode(nodeId);
				} catch(NumberFormatException ex) {
					
				}
				// Unlike addAction, problems here are recorded as a WfError child, so the user
				// sees the error in the tree instead of an error page.
				PluginType pt = editor.getEnabledPlugin(enabledType);
				if (pt == null) {
					// Unknown enabler type
					child = new WfError(editor, editor, "Enabler", "Unknown enabler type ("+enabledType+")");
				} else {
					node.edit_setExpanded(true);
			
					child = (WfNode)pt.getInstance(WfEnabled.class, editor, node);
					if (child == null) {
						child = new WfError(editor, editor, "Enabler", pt.getErrorMessage()+" for enabler ("+enabledType+")");
					}
				}
				// The enabler takes the chosen type; an error node ignores it.
				child.load_parseNoElements(editor, enabledType);
				node.load_addChild(child, false);
				node.edit_setExpanded(true);
				tab.setValue(VARIABLE_SELECTED_NODE, child);
			} else if (modeType.equalsIgnoreCase("expandCollapse")) {
				// Expand/collapse the selected node
				saveNodeValues(req, res, tab);
				String nodeIdStr = UimHelper.getRequestValue(req, "nodeId");
				try {
					long nodeId = Integer.parseInt(nodeIdStr);
					WfDefinition editor = (WfDefinition)tab.getValue(VARIABLE_ROOTNODE);
					WfNode node = editor.getNode(nodeId);
					node.edit_setExpanded(! node.edit_getExpanded());
				} catch (NumberFormatException ex) {
				}
			} else if (modeType.equalsIgnoreCase("select")) {
				// User has clicked on a node. Just change the 'selected' node.
				saveNodeValues(req, res, tab);
				String nodeIdStr = UimHelper.getRequestValue(req, "nodeId");
				try {
					long nodeId = Integer.parseInt(nodeIdStr);
					WfDefinition editor = (WfDefinition)tab.getValue(VARIABLE_ROOTNODE);
					WfNode node = editor.getNode(nodeId);
					// Only these node kinds can become the selection; ids of other kinds leave the
					// current selection as it was.
					if (node instanceof WfStep || node instanceof WfControl || node instanceof WfAction || node instanceof WfEnabled
							|| node instanceof WfError || node instanceof WfDefinition) {
						tab.setValue(VARIABLE_SELECTED_NODE, node);
					}
				} catch (NumberFormatException ex) {
				}
			} else if (modeType.equalsIgnoreCase("saveConfig")) {
				saveNodeValues(req, res, tab);
				saveConfig(req, res, tab);
	
				// Get the details from the form
				String nodeIdStr = UimHelper.getRequestValue(req, "nodeId");
				try {
					long nodeId = Integer.parseInt(nodeIdStr);
					WfDefinition editor = (WfDefinition)tab.getValue(VARIABLE_ROOTNODE);
					// The node is looked up but the result is not used; the selection is left as
					// it was.
					editor.getNode(nodeId);
				} catch (NumberFormatException ex) {
				}
			} else if (modeType.equalsIgnoreCase("addToPhinzaWfMenu")) {
	
				// Save the workflow
				saveNodeValues(req, res, tab);
				saveConfig(req, res, tab);
			    
			    AltLang lang = new AltLang(req, res, "phinza");
			    
				// Setup the parameters for a menu option
				WfDefinition editor = (WfDefinition)tab.getValue(VARIABLE_ROOTNODE);
				// The menu option name is derived from the workflow, e.g. a workflow named "order"
				// gives "workflowAdd-order", so each workflow has at most one option.
				String menuOpName = "workflowAdd-" + editor.getWorkflowName();
			    if (lang.useAlternateLanguage()) {
			    }
				String moduleData = "<in>"
						+ "\t<mode>add</mode>"
						+ "\t<workflowType>"+editor.getWorkflowName()+"</workflowType>"
						+ "</in>";
				DDMenu workflowMenu = NorbeLio.findMenu("workflow");
				DDMenuOption menuOption = NorbeLio.findMenuOption(menuOpName);
				// When the option already exists, it is only added to the workflow menu if it is
				// not already listed there, so repeated requests do not duplicate it.
				if (menuOption != null) {
					boolean alreadyOnMenu = false;
					Enumeration<DDItemOnMenu> items = workflowMenu.getItemsOnMenu();
					while (items.hasMoreElements()) {
						DDItemOnMenu tmpMenuItem = items.nextElement();
						if (tmpMenuItem.getName().equals(menuOpName)) {
							alreadyOnMenu = true;
							break;
						}
					}
					if (! alreadyOnMenu) {
						// Just add the menu option to the workflow menu.
						workflowMenu.addMenuOption(menuOpName);
						workflowMenu.saveToFile();
					}
				} else {

					// Add this menu option to the workflow menu.
					TWebapp project = NorbeLio.getCurrentWebapp();
					// The option is created in the current webapp's top layer, then looked up
					// again so its properties can be set and saved. The option must be saved
					// before the menu that refers to it.
					NorbeLio.addMenuOption(menuOpName, project.getTopLayer());
					menuOption = NorbeLio.findMenuOption(menuOpName);
					menuOption.setDescription(editor.getDescription());
					menuOption.setLabel(editor.getLabel(lang));
					menuOption.setModuleInput("in");
					menuOption.setModuleData(moduleData);
					menuOption.setUiModule("norbelio.workflow.WorkflowTabUIM");
					menuOption.setImageFile("icons/workFlow");
					menuOption.saveToFile();
	
					workflowMenu.addMenuOption(menuOpName);
					workflowMenu.saveToFile();
					NorbeLio.saveAllStringsToFile();
				}
			} else if (modeType.equalsIgnoreCase("testWorkflow")) {
				// Save the workflow
				saveNodeValues(req, res, tab);
				saveConfig(req, res, tab);

				// Just get the workflow name, and show the test page: it enters the module with
				// this input through the test harness (WorkflowTabUIM is no connector module).
				WfDefinition editor = (WfDefinition)tab.getValue(VARIABLE_ROOTNODE);
				String input = "<in>\n"
						+"\t<mode>add</mode>\n"
						+"\t<workflowType>"+editor.getWorkflowName()+"</workflowType>\n"
						+ "</in>";
				req.setAttribute("workflowTestInput", input);
				req.getRequestDispatcher("/workflow/workflowShowImage-b.jsp").forward(req, res);
				return;
	
			} else {
				// Any other modeType is passed to the node itself, so node-specific commands are
				// handled by the WfNode subclass.
				saveNodeValues(req, res, tab);
	
				// Get the details from the form
				String nodeIdStr = UimHelper.getRequestValue(req, "nodeId");
				try {
					long nodeId = Integer.parseInt(nodeIdStr);
					WfDefinition editor = (WfDefinition)tab.getValue(VARIABLE_ROOTNODE);
					WfNode node = editor.getNode(nodeId);
					node.doPost(req, res);
				} catch (NumberFormatException ex) {
				}
			}
	
			// Go to the page
			tab.jumpToContentPage(req, res, JSP_NAME, "footprints", "Processes=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=workflowList;", null, false, false);
		} catch (Throwable t) {
			FsaTab.handleException(req, res, t);
		}
	}

	/**
	 * Save the contents of all the node details on the
	 * workflow screen, generally because the user has
	 * requested some operation, such as adding a new step.
	 * 
	 * @param req
	 * @param res
	 * @param tab
	 * @throws EvnoriaException 
	 */
	private static void saveNodeValues(HttpServletRequest req, HttpServletResponse res, FsaTab tab)
			throws EvnoriaException
	{
		WfDefinition editor = (WfDefinition)tab.getValue(VARIABLE_ROOTNODE);
		// Errors are cleared first so validateDefinition below reports only problems in the
		// current state.
		editor.clearErrorsInAllNodes();

		// The method called to save the node values will vary from node to node,
		// so if there has been no node selected we assume the user hasn't entered
		// anything.
		WfNode selectedNode = (WfNode)tab.getValue(VARIABLE_SELECTED_NODE);
		// With the root selected, the only possible input is the workflow name field. If that
		// field is present but blank, the method returns before calculating and validating, so the
		// tab label is not updated.
		if (selectedNode == editor) {
			// We have the root node selected, so there can be no user input.
			// Unless...
			String name = UimHelper.getRequestValue(req, "node1_wfName");
			if(name != null && name.trim().equals("")) {
				//workflow name is not there then just return
				return;
			}
		}

		if (selectedNode != null)
			selectedNode.edit_saveValues(req, res);
		// Derived values are recalculated before validation, so validation sees the current
		// derived nodes.
		editor.calculateAllValues();
		editor.validateDefinition();
		String name = editor.getWorkflowName();
		setDetails(tab, name);
	}
	
	/**
	 * Save the workflow editor, without doing anything else
	 * 
	 * @param req
	 * @param res
	 * @param tab
	 * @throws EvnoriaException
	 * @throws IOException
	 */
	private static void saveConfig(HttpServletRequest req, HttpServletResponse res, FsaTab tab)
			throws EvnoriaException, IOException
	{
		WfDefinition editor = (WfDefinition)tab.getValue(VARIABLE_ROOTNODE);
		// Persists the whole definition held by the tab; callers run saveNodeValues first when
		// form input must be included.
		editor.config_save();
	}

	/**
	 * Recreate the tab from the 'recreate parameters'. We reprocess
	 * the parameters to re-load the editor.
	 *
	 * @param req
	 * @param res
	 * @param parameters
	 * @throws ServletException
	 * @throws IOException
	 * @throws EvnoriaException 
	 */
	protected static void recreateTab(HttpServletRequest req, HttpServletResponse res, String parameters)
			throws ServletException, IOException, EvnoriaException
	{
		//
		// Get the switches
		String workflowName = parameters;
		
		// Ignore empty parameters
		if (workflowName.equals(""))
			return;
		
		// Just create a new tab, then set the parameters to the specified values
		newTab(req, res, workflowName, false);
	}
	
	/**
	 * Create a new workflow editor tab, and display it.
	 * 
	 * @param req
	 * @param res
	 * @param workflowName
	 * @param displayPage
	 * @throws ServletException
	 * @throws IOException
	 * @throws EvnoriaException 
	 */
	protected static void newTab(HttpServletRequest req, HttpServletResponse res, String workflowName, boolean displayPage)
			throws ServletException, IOException, EvnoriaException
	{
		//
		// Create the tab
		String label = getLabel(workflowName);
		FsaTab tab = new FsaTab(req, res, WorkflowServlet.class.getName(), label, "workbench2/workflow1.gif", "workbench2/workflow2.gif");
		// The tab is made current before the editor is built, so the session state refers to the
		// new tab.
		FsaTab.setCurrentTab(req, res, tab.getId());
		
		//
		// Create the editor with a root node, then load the workflow definition into it, and set the FSA variables.
		XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, "phinza");
		WfDefinition editor = new WfDefinition(security, workflowName); 

		tab.setValue(VARIABLE_ROOTNODE, editor);
		// The root node starts out selected, and saveNodeValues treats that as the state with no
		// user input.
		tab.setValue(VARIABLE_SELECTED_NODE, editor);
		
		// Load the custom JSPs
		loadReqData(tab);
		
		setDetails(tab, workflowName);
		
		if (displayPage) {
			// Display the page
			if (FsaTab.checkSignedin(req, res, tab.getId()))
				return;
			tab.jumpToContentPage(req, res, JSP_NAME, "footprints", "Processes=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=workflowList;", null, false, false);
		}
	}
	
	/**
	 * Set the various details needed to recreate the tab, and
	 * set the tab label to describe it.
	 * 
	 * @param tab
	 * @param workflowName
	 */
	private static void setDetails(FsaTab tab, String workflowName)
	{
		// Stored as "" rather than null, which recreateTab then ignores.
		if (workflowName == null)
			workflowName = "";
		tab.setRecreateParameters(workflowName);
		
		String label = getLabel(workflowName);
		tab.setValue("label", label);
	}
	
	/**
	 * Return the tab label used for a workflow
	 * 
	 * @param name
	 * @return
	 */
	private static String getLabel(String name)
	{
		// A null name gives "Process [New]"; an empty name gives "Process []".
		if (name == null)
			name = "New";
		return "Process [" + name + "]";
	}

	/**
	 * Load customised JSP information from a configuration file,
	 * so the workflow editor can display that information.
	 * 
	 * @param tab
	 * @throws ServletException
	 * @throws IOException
	 * @throws EvnoriaException 
	 */
	public static void loadReqData(FsaTab tab)
			throws ServletException, IOException, EvnoriaException
	{
		// Get the .jsp information from the config file
		String fileName = TtConfig.cfgFilename("conf-workflow", CUSTOM_JSP_CONFIG_FILE);
		// Read on every new tab. A missing file throws FileNotFoundException, and if parsing fails
		// the stream is not closed.
		FileInputStream is = new FileInputStream(fileName);
		XData config = new XData(is);
		is.close();
		config.getDocument();
		XNodes data = config.getNodes("./jsp");
		tab.setValue(CUSTOM_JSP, data);
	}
	
	/**
	 * Return the name of the style class to be used for this node.
	 * 
	 * @param node
	 * @return
	 */
	public static String getNodeStyle(WfNode node, WfNode selectedNode)
	{
		String style = "wfTree";
		
		// Style the node according to its error level, or else
		// according to the phase in which it was created.
		int errorLevel = node.getErrorLevel();
		// Error levels take precedence over creation phase, and "Selected" is appended last, e.g.
		// "wfTreeErrorSelected".
		if (errorLevel == WfNode.ERROR_LEVEL_WARNING) {
			style = style + "Warning"; 
		} else if (errorLevel == WfNode.ERROR_LEVEL_ERROR) {
			style = style + "Error";
		} else if (errorLevel == WfNode.ERROR_LEVEL_INVALID) {							
			style = style + "Invalid"; 
		} else if (node.getCreationPhase() == WfNode.Phase.AUTO_CONFIGS) {
			style = style + "AutoConfig";
		} else if (node.getCreationPhase() == WfNode.Phase.CALCULATIONS) {
			style = style + "Implied";
		}

		// If this node is selected, highlight it.
		if (node.equals(selectedNode))
			style = style + "Selected";

		return style;
	}
	
	public static String getNodeIcon(WfNode node)
	{
		// Nodes that cannot be expanded get no icon, so callers must handle null.
		if (! node.edit_getExpandable())
			return null;

		/*
		 * WfNodes are shown with a '+'
		 * or '-' to show whether the node is collapsed
		 * or expanded.
		 */
		String icon = node.edit_getExpanded() ?
			"/ttsvr/norbelio/images/workbench/minus" :
			"/ttsvr/norbelio/images/workbench/plus";

		// Add a suffix depending on the node's inherited error level.
		if (node.getInheritedErrorLevel() == WfNode.ERROR_LEVEL_INVALID) {
			icon += "-invalid";
		} else if(node.getInheritedErrorLevel() == WfNode.ERROR_LEVEL_WARNING) {
			icon += "-warning";
		} else if (node.getInheritedErrorLevel() == WfNode.ERROR_LEVEL_ERROR) {
			icon += "-error";
		}
		
		// The file extension
		icon += ".png";
		
		return icon;
	}
	
}
