package norbelio.workflow;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.misc.AltLang;
import com.evnoria.ui.UimHelper;
import com.evnoria.xpc.XpcSecurity;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import norbelio.misc.NorbelioConfigFile;
import norbelio.misc.TtConfig;
import norbelio.repository.DDSavableAsFile;
import norbelio.repository.RepositoryException;
import norbelio.repository.NorbeLio;

/**
 * A Workflow.
 */
public class WfDefinition extends WfNode
{
	static Logger logger = LoggerFactory.getLogger(WfDefinition.class);
	
	// The folder under the configuration directory where the workflow definitions reside.
	public static final String CONFIG_DIRECTORY = "conf-workflow";
	
	// The extension of a configuration file containing a workflow definition.
	public static final String CONFIG_FILENAME_SUFFIX = ".workflow";
	
	// The extension for a plugin configuration file.
	public static final String CONFIG_CONTROL = ".control";
	public static final String CONFIG_ACTION = ".action";
	public static final String CONFIG_ENABLER = ".enabler";
	public static final String CONFIG_LAYOUT = ".layout";
	public static final String CONFIG_STATUS_CHECK = ".statusCheck";
	public static final String CONFIG_MONITOR = ".monitor";
	public static final String CONFIG_AUTO_CONFIG = ".autoConfig";

	// Images to use for idividual layout.
	public static final String IMAGE_DIRECTORY = "workflow-pics";
	
	
	// The JSP to display the 'Show Image' configuration.
	public static final String DISPLAY_IMAGE_JSP = "workflow/workflowShowImage.jsp";
	
	// The JSP file to display the user's layout form, when there is no custom one.
	public static final String DISPLAY_GENERATED_JSP = "workflow/workflowZZZZ.jsp";
	
	protected static final int WORKFLOW_NODE_ID = 1;
	
	private boolean designMode = false;	
	
	
	// These indicate if a pecific gridline is on.
	private final int GRIDLINE_UP = 0x0001;
	private final int GRIDLINE_DOWN = 0x0002;
	private final int GRIDLINE_LEFT = 0x0004;
	private final int GRIDLINE_RIGHT = 0x0008;
	
	private boolean O_gridHasBeenCalculated = false;
	private Vector<WfStep[]> O_gridSteps = new Vector<WfStep[]>();
	private Vector<int[]> O_gridLines = new Vector<int[]>();;
	private int O_gridWidth;
	private int O_gridHeight;
	
	// Every description needs to keep a list of all the steps, so that we can check the dependencies.
	private Vector<WfStep> stepList = new Vector<WfStep>();
	private Hashtable<String, WfStep> stepTable = new Hashtable<String, WfStep>();
	private boolean needToCheckDependencies = true;
	private String actionPluginError = null;
	
	public enum Placement
	{
		HIDDEN,
		NOT_DEFINED,
		COORDINATES,
		HTML
	};
	
	
	private boolean USE_UNICODE = true;
	
	private long nextNodeNo = 2;
	private Hashtable<Long, WfNode> allNodes = new Hashtable<Long, WfNode>();

	private String workflowName;
	private boolean showPosition = false;
	
	
	private Hashtable<String, PluginType> allControlTypes = new Hashtable<String, PluginType>();
	private Hashtable<String, PluginType> allEnabledTypes = new Hashtable<String, PluginType>();
	private Hashtable<String, PluginType> allActionTypes = new Hashtable<String, PluginType>();
	private Hashtable<String, PluginType> allMonitorTypes = new Hashtable<String, PluginType>();
	private Hashtable<String, PluginType> allAutoConfigTypes = new Hashtable<String, PluginType>();
	private Hashtable<String, PluginType> allLayoutHelperTypes = new Hashtable<String, PluginType>();
	private Hashtable<String, PluginType> allStatusCheckTypes = new Hashtable<String, PluginType>();
	
	
	/**
	 * The file used as the definition of the workflow.
	 */
	private String sourceFile;

	
	/**
	 * Which part of the processing we are up to.
	 */
	private Phase currentPhase = Phase.PARSING;
	
	
	/**
	 * Used by the workflow designer (i.e. not in a production environment).
	 */
	private boolean showThisNode = false;
	
	/**
	 * Set false when running on a server.
	 */
	private boolean editing = true;
	
	
	/**
	 * Constructor used when creating a new workflow definition, or loading an existing one.
	 * 
	 * @param security
	 * @param workflowName Name of the workflow, or null for a new workflow.
	 * @throws EvnoriaException
	 * @throws IOException
	 */
	public WfDefinition(XpcSecurity security, String workflowName) throws EvnoriaException, IOException
	{
		super(null, null);
		if (workflowName != null) {
			this.workflowName = workflowName;
		}
		
		/*
		 * Register the fields we want to manage at this level.
		 */
		element_register("name", "Name", null);
		element_register("label", "Label", "-hcDisplay-mandatory");
		element_register("labelAltLang", "LabelAltLang", "-hcDisplay");
		element_register("jsp", "JSP", "-hcDisplay");
		
		element_register("image", "Image", "-hcDisplay");
		element_register("imageAltLang", "Alt Image", "-hcDisplay");
		element_register("imageWidth", "Image Width", "-hcDisplay");
		element_register("imageHeight", "Image Height", "-hcDisplay");
		
		// These tags start as subelements, becuase we don't know what they contain yet.
		element_register("layoutHelper", null, "-nested");
		element_register("autoConfig", null, "-nested");
		element_register("statusCheck", null, "-nested");
		element_register("actionPluggin", null, "-nested");
		
		XData def;
		String path;
		if (workflowName == null) {
			def = new XData("<workflow></workflow>");
		} else {
			sourceFile = config_filename();
			path = TtConfig.cfgFilename(CONFIG_DIRECTORY, sourceFile);
			FileInputStream is = new FileInputStream(path);
			try {
				def = new XData(is);
			} catch (XDataException e) {
				throw new EvnoriaException("Cannot parse workflow definition '" + path + "': " + e);
			} finally {
				is.close();
			}
			
			// Validate the doc again.
			def.getDocument();
		}
		
		// Register the plugins
		registerPlugins(this.allLayoutHelperTypes, CONFIG_LAYOUT);
		// Plugins from the config directory are registered before the definition is parsed,
		// because parsing looks types up in these tables. An <actionPluggin> in the workflow file
		// with the same type replaces the registered one.
		registerPlugins(this.allAutoConfigTypes, CONFIG_AUTO_CONFIG);
		registerPlugins(this.allStatusCheckTypes, CONFIG_STATUS_CHECK);
		
		
		// Register the plugins
		registerPlugins(this.allControlTypes, CONFIG_CONTROL);
		registerPlugins(this.allEnabledTypes, CONFIG_ENABLER);
		registerPlugins(this.allActionTypes, CONFIG_ACTION);
		registerPlugins(this.allMonitorTypes, CONFIG_MONITOR);
	
		// Load the definition
		loadDefinition(security, def);
	}
	
	
	@Override
	public void load_parseElement(WfDefinition wfDef, XData def, Node node) throws EvnoriaException {
		String tagName = node.getNodeName();
		if (tagName.equals("designMode")) {
			String s = new XData(node).getText(".");
			// Any value starting with "y" or "Y" turns design mode on; anything else turns it off.
			designMode = s.toUpperCase().startsWith("Y");
		
		/*
		 *  <actionPluggin>
		 */
		} else if (tagName.equals("actionPluggin")) {
			XData subDef = new XData(node);
			String type = subDef.getText("/*/type");
			// A missing type or class is kept as an error for the definition (set once loading has
			// cleared the errors) and skips this element.
			// Description falls back to the class name, and the label falls back to the
			// description.
			if (type.equals("")) {
				actionPluginError = "Action plugin specifies no type";
				return;
			}
			String className = subDef.getText("/*/class");
			if (className.equals("")) {
				actionPluginError = "Action plugin (" + type + ") specifies no class";
				return;
			}
			String description = subDef.getText("/*/description");
			if (description.equals("")) {
				description = className;
			}
			String label = subDef.getText("/*/label");
			if (label.equals("")) {
				label = description;
			}
			
			PluginType pt = new PluginType(type, className, label, description, "", "workflow");
			allActionTypes.put(type, pt);

		
		/*
		 *  <step>
		 */
		} else if (tagName.equals("step")) {
			
			// Get a default editor
			WfStep step = new WfStep(wfDef, this);
			
			// Load it
			step = (WfStep) step.load_parseDefinition(wfDef, this, new XData(node));
			
			/*
			 *  Add it to the children of this node, not the last child node
			 */
			load_addStep(step);
			
			
		/*
		 * Let the superclass parse it.
		 */
		} else {
			super.load_parseElement(wfDef, def, node);
		}
	}
	

	/**
	 * Register all of the plugins found in the config directory that have the specified suffix.
	 * 
	 * @param list
	 * @param suffix
	 * @throws EvnoriaException
	 */
	private void registerPlugins(Hashtable<String, PluginType> list, String suffix) throws EvnoriaException
	{
		Enumeration<NorbelioConfigFile> enumx = TtConfig.cfgFiles(CONFIG_DIRECTORY, null, suffix);
		while(enumx.hasMoreElements()) {
			NorbelioConfigFile file = enumx.nextElement();
			String path = file.getPath();

			FileInputStream is = null;
			try {
				is = new FileInputStream(path);

				// Extract the name from the file name.
				int pos = path.lastIndexOf(System.getProperty("file.separator"));
				// The plugin name is the file name minus its suffix. For example,
				// ".../conf-workflow/email.action" gives "email". If there is no separator, the
				// whole path is used.
				String name = path.substring(pos + 1);
				name = name.substring(0, name.length() - suffix.length());

				XData def = new XData(is);
				String className = def.getText("/*/class");
				String description = def.getText("/*/description");
				if (description == null) description = name;
				String label = def.getText("/*/label");
				if (label == null) label = name;
				String type = def.getText("/*/type");
				String provider = file.getLayer().getName();
				PluginType pluginType = new PluginType(name, className, label, description, type, provider);
				// A later file with the same name replaces an earlier one.
				list.put(name, pluginType);
			} catch (XDataException e) {
				throw new RepositoryException("Cannot parse definition '" + path + "': " + e);
			} catch (FileNotFoundException e) {
				throw new RepositoryException("Cannot find definition '" + path + "': " + e);
			} finally {
				try {
					if (is != null) is.close();
				} catch (IOException e) {
					// Do nothing
				}
			}
		}
	}


	
	/*
	 *     N O D E   L I S T
	 */
	protected long registerNodeWithWorkflow(WfNode node)
	{
		// Ids start at 2 because id 1 is reserved for the definition itself, which is never stored
		// in allNodes.
		long newId = nextNodeNo++;
		allNodes.put(new Long(newId), node);
		// Each node is stamped with the phase that was current when it registered. Nodes created
		// by auto-configs, during calculations or while parsing can therefore be told apart.
		node.setCreationPhase(currentPhase);
		return newId;
	}
	
	protected void unRegisterNodeWithWorkflow(long nodeId)
	{
		allNodes.remove(new Long(nodeId));
	}
	
	public WfNode getNode(long nodeId)
	{
		// The definition answers for id 1 itself; any other id not in allNodes gives null.
		if (nodeId == WORKFLOW_NODE_ID) return this;
		return allNodes.get(new Long(nodeId));
	}
	
	public String getWorkflowName() {
		return workflowName;
	}
	
	// Get a list of action types.
	public Enumeration<PluginType> getActionPluginTypes()
	{
		Vector<PluginType> list = new Vector<PluginType>();
		Enumeration<PluginType> enumx = allActionTypes.elements();
		while(enumx.hasMoreElements()) {
			PluginType lh = enumx.nextElement();
			list.add(lh);
		}
		// Hashtable order is not defined, so a sorted copy is returned to give callers a stable
		// order.
		Collections.sort(list);
		return list.elements();
	}
	
	public WfControl getControlPluginInstance(String name, WfStep step)
	{
		PluginType type = allControlTypes.get(name);
    	// name must be a registered control type.
    	return (WfControl) type.getInstance(WfControl.class, this, step);
	}
	
	public Enumeration<PluginType> getControlPluginTypes()
	{
		Vector<PluginType> list = new Vector<PluginType>();
		Enumeration<PluginType> enumx = allControlTypes.elements();
		while(enumx.hasMoreElements()) {
			PluginType pt = enumx.nextElement();
			list.add(pt);
		}
		Collections.sort(list);
		return list.elements();
	}
	
	public Enumeration<PluginType> getMonitorPluginTypes()
	{
		Vector<PluginType> list = new Vector<PluginType>();
		Enumeration<PluginType> enumx = allMonitorTypes.elements();
		while(enumx.hasMoreElements()) {
			PluginType lh = enumx.nextElement();
			list.add(lh);
		}
		Collections.sort(list);
		return list.elements();
	}
	
	public Enumeration<PluginType> getEnabledPluginTypes()
	{
		Vector<PluginType> list = new Vector<PluginType>();
		Enumeration<PluginType> enumx = allEnabledTypes.elements();
		while(enumx.hasMoreElements()) {
			PluginType lh = enumx.nextElement();
			list.add(lh);
		}
		Collections.sort(list);
		return list.elements();
	}
	
	public Enumeration<PluginType> getAutoConfigPluginTypes()
	{
		Vector<PluginType> list = new Vector<PluginType>();
		Enumeration<PluginType> enumx = allAutoConfigTypes.elements();
		while(enumx.hasMoreElements()) {
			PluginType lh = enumx.nextElement();
			list.add(lh);
		}
		Collections.sort(list);
		return list.elements();
	}
	
	public Enumeration<PluginType> getLayoutHelperTypes()
	{
		Vector<PluginType> list = new Vector<PluginType>();
		Enumeration<PluginType> enumx = allLayoutHelperTypes.elements();
		while(enumx.hasMoreElements()) {
			PluginType lh = enumx.nextElement();
			list.add(lh);
		}
		Collections.sort(list);
		return list.elements();
	}
	
	public int numAutoConfigPluginTypes()
	{
		return allAutoConfigTypes.size();
	}
	public int numLayoutHelperTypes()
	{
		return allLayoutHelperTypes.size();
	}
	
	
	
	
	public boolean showPosition() {
		return showPosition;
	}
	
	public void setShowThisNode(boolean val) {
		this.showThisNode = val;
	}
	
	public void toggleShowPosition() {
		showPosition = !showPosition;
	}


	/**
	 * Get the name of the file where the definition was loaded from.
	 * 
	 * @return
	 */
	public String getSourceFile() {
		return sourceFile;
	}


	public String edit_treeJsp()
	{
		return "/norbelio/workflow/tree-workflow.jsp";
	}
	
	public String edit_editJsp()
	{
		return "/norbelio/workflow/edit-workflow.jsp";
	}
	
	public boolean isDesignMode() {
		return designMode;
	}


	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
	}

	
	public String getSortString()
	{
		return "workflow-" + getNodeId();
	}


	

	@Override
	public void edit_saveValues(HttpServletRequest req, HttpServletResponse res) throws EvnoriaException
	{
		/*
		 * A new workflow gets its name (and source file) from the form.
		 */
		if (getWorkflowName() == null) {
			String wfname = req.getParameter(fldName("wfName"));
			if (wfname != null) {
				// The form's name is checked before it becomes a file name. This only happens for
				// a workflow that has no name yet, so an existing workflow is never renamed here.
				if (!isPlainFileName(wfname)) {
					throw new EvnoriaException("Invalid workflow name '" + wfname + "'");
				}
				this.sourceFile = wfname + ".workflow";
				this.workflowName = wfname;
			}
		}
		
		// Get the desgn mode flag
		String val = req.getParameter(fldName("designMode"));
		// A checkbox that is not ticked sends no parameter, so a missing value means false.
		designMode = (val != null);
		
		
		// Update the label when it's updated.
		val = req.getParameter(fldName("label"));
		if (val != null) {
			setValue("label", val);
		}

		// Update the label when it's updated.
		val = req.getParameter(fldName("labelAltLang"));
		if (val != null) {
			setValue("labelAltLang", val);
		}

		// Update the JSP
		val = req.getParameter(fldName("display"));
		if (val != null) {
			String jsp = getValue("jsp");
			
			if (val.equals("isImage")) {
				jsp = DISPLAY_IMAGE_JSP;
			} else if (val.equals("isGenerated")) {
				jsp = DISPLAY_GENERATED_JSP;
			} else {
				val = req.getParameter(fldName("jsp"));
				if (val != null) {
					jsp = val;
				}
				// When the custom option is chosen, a leftover built-in JSP path is blanked.
				// Otherwise it would still look like the image or generated display.
				if (jsp.equals(DISPLAY_IMAGE_JSP) || jsp.equals(DISPLAY_GENERATED_JSP)) {
					jsp = "";
				}
			}
			setValue("jsp", jsp);
			
			// If GIF is selected, update the image details, *in addition* to the JSP.
			if (jsp.equals(DISPLAY_IMAGE_JSP)) {
				val = req.getParameter(fldName("image"));
				if (val != null) {
					setValue("image", val);
				}
				
				val = req.getParameter(fldName("imageAltLang"));
				if (val != null) {
					setValue("imageAltLang", val);
				}
				
				val = req.getParameter(fldName("imageWidth"));
				if (val != null) {
					setValue("imageWidth", val);
				}
				
				val = req.getParameter(fldName("imageHeight"));
				if (val != null) {
					setValue("imageHeight", val);
				}
			}
		}
		
		/*
		 * If this node is being shown, replace the auto-configs and layout
		 * helpers with the ones selected on the form.
		 */
		if (showThisNode) {

			// The form holds one field per registered auto-config type, numbered 0 to size-1. An
			// unticked type sends no parameter, so after this delete only the ticked ones come
			// back.
			deleteChildren(WfAutoConfig.class);
			for(int i = 0; i < allAutoConfigTypes.size(); i++) {
				// See what type it is.
				String param = fldName("autoConfig" + i);
				String name = req.getParameter(param);
				if (name != null) {
					// Add a new auto-configure for this value.
					String escaped = name.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
					String xml = "<" + "autoConfig" + ">" + escaped + "</" + "autoConfig" + ">";
					// The built element has no child elements, so getNodeDependingUponType treats
					// its text as the plugin type.
					WfNode wfNode = getNodeDependingUponType(this, new XData(xml), "autoConfig");
					load_addChild(wfNode, false);
				}
			}
			
			deleteChildren(WfLayoutHelper.class);
			for(int i = 0; i < allLayoutHelperTypes.size(); i++) {
				// See what type it is.
				String param = fldName("layoutHelper" + i);
				String name = req.getParameter(param);
				if (name != null) {
					// Add a new layout helper for this value.
					String escaped = name.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
					String xml = "<" + "layoutHelper" + ">" + escaped + "</" + "layoutHelper" + ">";
					WfNode wfNode = getNodeDependingUponType(this, new XData(xml), "layoutHelper");
					load_addChild(wfNode, false);
				}
			}
			
			
			// This is cleared so a later save made without this form on screen leaves the
			// auto-configs and layout helpers alone.
			showThisNode = false;
		}
	}

	
	public boolean edit_getExpandable() {
		return true;
	}
	public String getDescription() {
		return "";
	}
	
	@Override
	public void load_parseNoElements(WfDefinition editor, String value) throws EvnoriaException
	{
		throw new EvnoriaException("Workflow contains no definition");
	}
	
	
	/*
	 * ====================================================
	 *             L A Y O U T   T I P S
	 * ====================================================
	 */
	
	/**
	 * Convert a value to an integer. A value starting with '!' is the name of a layout tip.
	 */
	public int convertInteger(String val) throws NumberFormatException, WfException
	{
		// A value without "!" must be a plain integer, or parseInt throws NumberFormatException.
		if (val.startsWith("!")) {
			return getLayoutTipInteger(val.substring(1));
		}
		return Integer.parseInt(val);
	}
	
	/**
	 * Convert a value to a string. A value starting with '!' is the name of a layout tip.
	 */
	public String convertString(String val) throws NumberFormatException, WfException
	{
		if (val.startsWith("!")) {
			return getLayoutTip(val.substring(1));
		}
		return val;
	}
	
	public String getLayoutTip(String name) throws WfException
	{
		String value = getLayoutTip(name, null);
		if (value != null) {
			return value;
		}
		throw new WfException("No Layout Helper provides a value for '" + name + "'");
	}
	
	// Ask each layout helper in turn for a value.
	public String getLayoutTip(String name, String defaultValue)
	{
		// Layout helpers are asked in child order, and the first non-null answer wins.
		Enumeration<WfNode> enumx = getChildren();
		while(enumx.hasMoreElements()) {
			Object object = enumx.nextElement();
			if (object instanceof WfLayoutHelper) {
				WfLayoutHelper helper = (WfLayoutHelper) object;
				String val = helper.getLayoutTip(name, null);
				if (val != null) {
					return val;
				}
			}
		}
		return defaultValue;
	}
	
	public int getLayoutTipInteger(String name) throws WfException
	{
		String val = getLayoutTip(name, null);
		if (val != null) {
			try {
				return Integer.parseInt(val);
			} catch (NumberFormatException e) {
				throw new WfException("Non-numeric value for '" + name + "' (got '" + val + "')");
			}
		}
		throw new WfException("No Layout Helper provides a value for '" + name + "'");
	}
	
	public int getLayoutTipInteger(String name, int defaultValue) throws WfException
	{
		// The default applies only when no helper answers. A non-numeric answer still throws.
		String val = getLayoutTip(name, null);
		if (val != null) {
			try {
				return Integer.parseInt(val);
			} catch (NumberFormatException e) {
				throw new WfException("Non-numeric value for '" + name + "' (got '" + val + "')");
			}
		}
		return defaultValue;
	}



	/*
	 * ====================================================
	 *             L O A D I N G   D E F I N T I O N
	 * ====================================================
	 */
		
	// Load the description from an XML file.
	private void loadDefinition(XpcSecurity security, XData definition) throws EvnoriaException
	{
		// Parse the whole definition
		currentPhase = Phase.PARSING;
		
		/*
		 * Load the general info, including (setp>)
		 * (This will call superclass.parseElement() for every node we don't explicitly
		 * handle.)
		 */
		load_parseDefinition(this, this, definition);
		
		/*
		 * Calculate placement, etc.
		 */
		calculateAllValues();
		
		/*
		 * Clear all errors from every node
		 */
		clearErrorsInAllNodes();
		if (actionPluginError != null) {
			setError(ERROR_LEVEL_ERROR, actionPluginError);
		}
		
		/*
		 *  Validate it.
		 */
		validateDefinition();

		
		// Expand the definition node in the UI
		edit_setExpanded(true);
	}
	

	
	
	/**
	 * Prepare the description to run, i.e. for a particular workflow instance.
	 * 
	 * @param wf
	 * @throws EvnoriaException
	 */
	public void prepareToRun(XpcSecurity security, WfInstance wf) throws EvnoriaException
	{
		// No longer editing
		editing = false;
		
		// Run the autoConfig nodes
		currentPhase = Phase.AUTO_CONFIGS;
		// Auto-configs run in child order and before the calculations, so anything they set or add
		// is included when values are worked out.
		Enumeration<WfNode> enumx = this.getChildren();
		while(enumx.hasMoreElements()) {
			Object object = enumx.nextElement();
			if (object instanceof WfAutoConfig) {
				WfAutoConfig ac = (WfAutoConfig) object;
				ac.autoConfig(security, wf);
			}
		}
		
		// Calculate placement, etc.
		currentPhase = Phase.OTHER;
		calculateAllValues();

		// Any recorded error, from loading or from this preparation, stops the workflow from
		// running.
		if (getErrorLevel() != ERROR_LEVEL_OK) {
			throw new EvnoriaException("Workflow definition contains errors: " + getErrorMessage());
		}
	}


	/**
	 * Check all the monitors in this workflow instance, repeating until none of them
	 * reports a change.
	 * 
	 * @param workflow
	 * @return Always false.
	 * @throws EvnoriaException
	 */
	public boolean checkMonitors(UimHelper uh, WfInstance workflow) throws EvnoriaException
	{
		boolean foundOne;
		// Passes repeat until no step reports a change. Unlike calculateAllValues, there is no cap
		// on the number of passes.
		do {
			foundOne = false;
			Enumeration<WfStep> enumx = getSteps();
			while(enumx.hasMoreElements()) {
				WfStep step = enumx.nextElement();
				foundOne |= step.checkMonitors(uh, workflow);
			}
		} while(foundOne);
		
		return false;
	}
	

	
	

	/*
	 * ====================================================
	 *      C A L C U A T I O N S    (publilc)
	 * ====================================================
	 */

	/**
	 * Clear any error indicators for all the nodes in this workflow
	 * definition.
	 */
	public final void clearErrorsInAllNodes() throws EvnoriaException
	{
		clearErrors();
		Enumeration<WfNode> enumx = allNodes.elements();
		while(enumx.hasMoreElements()) {
			WfNode node = enumx.nextElement();
			node.clearErrors();
		}
	}

	/**
	 * Do a sequence of calculations for this node.
	 * Since some calculations may depend upon other calculations, we will
	 * do this multiple times until nothing is changing.
	 * 
	 * @throws EvnoriaException
	 */
	public final void calculateAllValues() throws EvnoriaException
	{
		int i = 0;
		currentPhase = Phase.CALCULATIONS;
		// The loop repeats while a pass reports a change. Passes 1 to 21 may report a change; a
		// 22nd change throws. The phase is reset before the throw so nodes registered afterwards
		// are not stamped as created during calculations.
		while(load_calculateValues()) {
			if (i > 20) {
				currentPhase = Phase.OTHER;
				throw new EvnoriaException("Calculations seem to be looping infinitely");
			}
			i++;
		}
		currentPhase = Phase.OTHER;
	}
	
	
	/**
	 * Get the JSP file to display this workflow. */
	public String O_getJsp() throws EvnoriaException
	{
		// Whitespace around the JSP value is ignored, and an empty value is an error.
		String jsp = load_getXmlDefinition().getText("jsp").trim();
		if (jsp.equals("")) {
			throw new WfDefinitionException("Missing JSP definition");
		}
		return jsp;
	}

	
	
	/*    I M A G E
	 */
	
    /**
     * Get the image to display, depending upon the current language.
     * 
     * @param lang
     * @return Path of the image.
     * @throws EvnoriaException
     */
	public String getImage(AltLang lang) throws EvnoriaException
	{
		String image = getValue("image");
		String imageAltLang = getValue("imageAltLang");

		String img;
		// Each language falls back to the other language's image, then to a blank page. For
		// example, with no alternate image set, the alternate language gets the main image.
		if (lang.useAlternateLanguage()) {
			img = imageAltLang;
			if (img.equals("")) img = image;
		} else {
			img = image;
			if (img.equals("")) img = imageAltLang;
		}
		if (img.equals("")) img = "/ttsvr/workflow/workflow-blank.jsp";
		return img;
	}
	
	/**
	 * Get the label for the workflow.
	 * 
	 * @param lang
	 * @return
	 * @throws EvnoriaException
	 */
	public String getLabel(AltLang lang) throws EvnoriaException
	{
		String label = getValue("label");
		String labelAltLang = getValue("labelAltLang");

		// An empty label becomes "Workflow", and that text is also the key passed for translation
		// when no alternate label is set.
		if (label.equals("")) label = "Workflow";
		if (lang.useAlternateLanguage()) {
			if (!labelAltLang.equals("")) return labelAltLang;
			return lang.getString(label, null, getSourceFile());
		} else {
			return label;
		}
	}

	

	/*
	 *  G R I D    C A L C U L A T I O N S
	 */
	
	/**
	 * Calculate the positions of a workflow within a grid.
	 * 
	 * @return
	 */
	public boolean grid_calculate() throws EvnoriaException
	{
		if (O_gridHasBeenCalculated) return false;
		
		
		// Set the grid to empty
		Enumeration<WfNode> enumx = getChildren();
		while(enumx.hasMoreElements()) {
			Object object = enumx.nextElement();
			if (object instanceof WfStep) {
				WfStep step = (WfStep) object;
				step.O_gridX = -1;
				step.O_gridY = -1;
			}
		}
		
		// Process each node of the workflow in turn.
		int y = 0;
		enumx = getChildren();
		while(enumx.hasMoreElements()) {
			Object object = enumx.nextElement();
			if (object instanceof WfStep) {
				
				// Only care about the steps at the start
				WfStep step = (WfStep) object;
				// Only start steps are placed directly: steps with at least one dependent and no
				// dependencies. A step with neither is never placed. Its coordinates stay -1,
				// become -2 when doubled, and the check at the drawing loop skips it.
				if (step.numDependents() <= 0) continue;
				if (step.numDependencies() > 0) continue;
				Enumeration<WfStep> dependencies = step.getDependencies();
				if (dependencies.hasMoreElements()) continue;
				
				// Find a place for this on the next line.
				// Leave a couple of empty lines.
				y = step.O_calculateGridY(y) + 2;
				// A negative row, even after the two-row gap is added, stops the layout and
				// returns true. O_gridHasBeenCalculated stays false in that case, so a later call
				// tries again.
				if (y < 0) {
					return true;
				}
				
				// Position this
				step.O_calculateGridX(step, 0, true);
			}
		}
		
		/*
		 * OK, we've positioned all of the step nodes, but we should add a
		 * blank row and column between every node, to allows for lines, so
		 * we double the x and y values.
		 */
		enumx = getChildren();
		while(enumx.hasMoreElements()) {
			Object object = enumx.nextElement();
			if (object instanceof WfStep) {
				WfStep step = (WfStep) object;
				
				// X
				step.O_gridX *= 2;
				if (step.O_gridX >= O_gridWidth) {
					O_gridWidth = step.O_gridX + 1;
				}
				
				// Y
				step.O_gridY *= 2;
				if (step.O_gridY >= O_gridHeight) {
					O_gridHeight = step.O_gridY + 1;
				}
			}
		}
		// The extra row and column make sure that "row below" and "column to the right" exist even
		// for the bottom-most and right-most step. For example, with a maximum doubled Y of 4, the
		// height becomes 6, so row 5 exists.
		O_gridWidth += 1;
		O_gridHeight += 1;
		for(y = 0; y < O_gridHeight; y++) {
			int[] lines = new int[O_gridWidth];
			O_gridLines.addElement(lines);
			WfStep[] rowSteps = new WfStep[O_gridWidth];
			O_gridSteps.addElement(rowSteps);
		}

		
		// Draw the lines between the nodes.
		enumx = getChildren();
		while(enumx.hasMoreElements()) {
			Object object = enumx.nextElement();
			if (object instanceof WfStep) {
				WfStep step = (WfStep) object;
				if (step.O_gridX < 0 || step.O_gridY < 0) continue;
				WfStep[] rowSteps = O_gridSteps.elementAt(step.O_gridY);
				int[] row1lines = O_gridLines.elementAt(step.O_gridY);
				int[] row2lines = O_gridLines.elementAt(step.O_gridY + 1);
				rowSteps[step.O_gridX] = step;
				int numChildren = step.numDependents();
				if (numChildren > 0) {
					int from = step.O_gridX;
					// A step with dependents gets a vertical line in the cell directly below it.
					row2lines[from] |= GRIDLINE_UP;
					row2lines[from] |= GRIDLINE_DOWN;
				}
				// With exactly two dependents, the horizontal run is drawn in the step's own row,
				// from the next column to the second dependent's column. Any other count draws in
				// the row below instead. With zero or one dependent that loop draws nothing.
				if (numChildren == 2) {
					WfStep last = step.getDependent(numChildren - 1);
					int from = step.O_gridX;
					int to = last.O_gridX;
					row1lines[from + 1] |= GRIDLINE_LEFT;
					row1lines[from + 1] |= GRIDLINE_RIGHT;
					
					for(int x = from + 1; x < to; x++) {
						row1lines[x] |= GRIDLINE_LEFT;
						row1lines[x] |= GRIDLINE_RIGHT;
						// Marking x+1 as well means the cell in the target column is also filled,
						// so the run reaches the second dependent.
						row1lines[x + 1] |= GRIDLINE_LEFT;
						row1lines[x + 1] |= GRIDLINE_RIGHT;
					}					
					
				} else {
					int from = step.O_gridX;
					for(int i = 1; i < numChildren; i++) {
						WfStep child = step.getDependent(i);
						int to = child.O_gridX;
						row2lines[from] |= GRIDLINE_RIGHT;
						for(int x = from + 1; x < to; x++) {
							row2lines[x] |= GRIDLINE_LEFT;
							row2lines[x] |= GRIDLINE_RIGHT;
						}		
						row2lines[to] |= GRIDLINE_DOWN;
						row2lines[to] |= GRIDLINE_LEFT;
					}
				}
			}
		}
		
		// Success
		O_gridHasBeenCalculated = true;
		return false;
	}
	
	public void grid_report()
	{
		for(int y = 0; y < O_gridHeight; y++) {
			for(int x = 0; x < O_gridWidth; x++) {
				WfStep step = grid_getStep(x, y);
				if (step != null) {
					// Only one-character names fit the three-character cell; longer names print as
					// "*".
					if (step.getInternalName().length() == 1) {
						System.out.print(" " + step.getInternalName() + " ");
					} else {
						System.out.print(" * ");
					}
				} else {
					String lineType = grid_getLineType(x, y);
					String str = " ";
					if (lineType.equals("UD")) str = "|";
					else if (lineType.equals("UDR")) str = "+";
					else if (lineType.equals("LR")) str = "-";
					else if (lineType.equals("LD")) str = "\\";
					else if (lineType.equals("LRD")) str = "v";
					System.out.print(" " + str + " ");
				}
			}
			System.out.println();
		}
	}
	
	public int grid_getWidth() {
		return O_gridWidth;
	}
	
	public int grid_getHeight() {
		return O_gridHeight;
	}
	
	public WfStep grid_getStep(int gridX, int gridY)
	{
		// Get the list of step nodes out of the grid.
		WfStep[] rowSteps = O_gridSteps.elementAt(gridY);
		return rowSteps[gridX];
	}
	
	public String grid_getLineType(int gridX, int gridY)
	{
		// Get the list of lines out of the grid.
		int[] rowLines = O_gridLines.elementAt(gridY);

		int mode = rowLines[gridX];
		switch(mode) {
		case 0: return " ";
		case GRIDLINE_UP + GRIDLINE_DOWN: return "UD";
		// A left-right line in an even row lies in a step row, which happens for the two-dependent
		// case. It is reported as "LR2" to tell it apart from one in a line row.
		case GRIDLINE_LEFT + GRIDLINE_RIGHT: return gridY % 2 == 0 ? "LR2" : "LR";

		case GRIDLINE_UP + GRIDLINE_DOWN + GRIDLINE_RIGHT: return "UDR";
		case GRIDLINE_RIGHT + GRIDLINE_LEFT + GRIDLINE_DOWN: return "LRD";
		case GRIDLINE_LEFT + GRIDLINE_DOWN: return "LD";
		// Flag combinations that are not listed give an empty string, which grid_report prints as
		// a blank cell.
		default: return "";
		}

	}
	
	
	
	/*
	 * =========================================
	 *              S T E P S
	 * =========================================
	 */
	public WfStep findStep(String name) throws EvnoriaException
	{
		if (needToCheckDependencies) {
			// The flag is cleared before the check runs, so any nested findStep or getSteps call
			// made during the check does not start it again.
			needToCheckDependencies = false;
			WfStep.checkDependencies(this);
		}
		return stepTable.get(name);
	}
	
	public Enumeration<WfStep> getSteps() throws EvnoriaException
	{
		if (needToCheckDependencies) {
			needToCheckDependencies = false;
			WfStep.checkDependencies(this);
		}
		return stepList.elements();
	}
	
	public void load_addStep(WfStep step) throws EvnoriaException
	{
		load_addChild(step, false);
		stepList.add(step);
		String name = step.getInternalName();
		// If two steps share a name, the later one replaces the earlier one in the lookup table.
		// Both stay in stepList.
		stepTable.put(name, step);
		needToCheckDependencies = true;
	}
	
	// Called when a step has been renamed.
	public void updateStepTable(WfStep step, String oldName) throws EvnoriaException
	{
		stepTable.remove(oldName);
		String name = step.getInternalName();
		stepTable.put(name, step);
		needToCheckDependencies = true;
	}
	
	public static void addEmptyStep(WfDefinition wfDef) throws EvnoriaException
	{
		// Every added step starts as "newStep", so adding a second one before renaming the first
		// leaves only the newest one in the lookup table.
		String xml = "<step>\n\t<name>newStep</name>\n</step>";
		WfStep step = new WfStep(wfDef, null);
		step = (WfStep) step.load_parseDefinition(wfDef, wfDef, new XData(xml));
		wfDef.load_addStep(step);
	}
	
	
	/**
	 * Create a node for a plugin element, using the plugin type named either by
	 * a &lt;type&gt; element or by the text of the element itself.
	 */
	public WfNode getNodeDependingUponType(WfNode parent, XData def, String elementName) throws EvnoriaException
	{
		Hashtable<String, PluginType> table;
		if (elementName.equals("control")) {
			table = allControlTypes;
		} else if (elementName.equals("enabled")) {
			table = allEnabledTypes;
		} else if (elementName.equals("action")) {
			table = allActionTypes;
		} else if (elementName.equals("monitor")) {
			table = allMonitorTypes;
		} else if (elementName.equals("autoConfig")) {
			table = allAutoConfigTypes;
		} else if (elementName.equals("layoutHelper")) {
			table = allLayoutHelperTypes;
		} else if (elementName.equals("statusCheck")) {
			table = allStatusCheckTypes;
		} else {
			throw new EvnoriaException("Internal Error: getPluginDependingUponType(): unknown element (" + elementName + ")");
		}
		
		// Look for a <type> element.
		Element element = def.getRootElement();
		NodeList list = element.getChildNodes();
		String type = null;
		// Element children are counted only up to the first <type>. An element that has children
		// but no <type> leaves type null and produces "No type is defined".
		int cntElements = 0;
		for(int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				cntElements++;
				String tagName = node.getNodeName();
				if (tagName.equals("type")) {
					type = new XData(node).getText(".");
					break;
				}
			}
		}
		
		// No elements, so the text is the type.
		if (cntElements == 0) {
			type = def.getText(".");
		}
		// A leading "!" is dropped, so "<autoConfig>!foo</autoConfig>" looks up the type "foo".
		if (type != null && type.startsWith("!")) {
			type = type.substring(1);
		}
		if (type != null && !type.equals("")) {
			PluginType pluggin = table.get(type);
			if (pluggin == null) {
				String label = elementName + " {" + type + "}";
				// An unknown or badly configured type gives an error node instead of throwing, so
				// the rest of the definition still loads and shows where the problem is.
				return new WfError(this, parent, label, "Unknown " + elementName + " type: " + type);
			}
			WfNode nodeEditor = (WfNode) pluggin.getInstance(WfNode.class, this, parent);
			if (nodeEditor == null) {
				String label = elementName + " {" + type + "}";
				return new WfError(this, parent, label, "Invalid plugin configuration for " + type + "." + elementName + ": " + pluggin.getErrorMessage());
			}
			return nodeEditor.load_parseDefinition(this, parent, def);
		}
		return new WfError(this, parent, elementName, "No type is defined");
	}
	
	public String getActionDescription(String actionType)
	{
		PluginType type = allActionTypes.get(actionType);
		if (type == null) return "";
		return type.getDescription();
	}
	
	public String getControlDescription(String controlType)
	{
		PluginType type = allControlTypes.get(controlType);
		if (type == null) return "";
		return type.getDescription();
	}
	
	public PluginType getActionPlugin(String type)
	{
		return allActionTypes.get(type);
	}
	
	public PluginType getEnabledPlugin(String enabledType)
	{
		return allEnabledTypes.get(enabledType);
	}
	
	public String getEnabledDescription(String enabledType)
	{
		PluginType type = allEnabledTypes.get(enabledType);
		if (type == null) return "";
		return type.getDescription();
	}
	
	public boolean isValidAction(String actionType)
	{
		PluginType type = allActionTypes.get(actionType);
		return type != null;
	}
	
	
	
	/*
	 * ====================================================
	 *		C O N F I G U R A T I O N    I / O
	 * ====================================================
	 */

	/**
	 * Name of the root element in the config file.
	 */
	public String config_elementName()
	{
		return "workflow";
	}

    private static boolean isPlainFileName(String name)
    {
		// A name that passes cannot point outside the workflow config directory. For example,
		// "orders" is accepted, while "../orders", "a/b", "." and an empty name are rejected.
		return !name.equals("") && !name.equals(".") && !name.equals("..")
			&& name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
    }

    private String config_filename()
    {
		return workflowName + ".workflow";
    }
    

    
	/**
	 * Save this node in the config file.
	 * It's the entry node of all of its children.
	 * 
	 * @throws EvnoriaException
	 * @throws IOException 
	 */
	public void config_save() throws EvnoriaException, IOException 
    {

    	// Write to a temporary file first, then put it into place.
		String tmpName = workflowName + ".new";
    	// The document is written to a ".new" file and only moved over the real definition once it
    	// is complete, so a save that stops partway never leaves a half-written workflow file.
    	String tmpPath = TtConfig.cfgFilenameForWriting(WfDefinition.CONFIG_DIRECTORY, tmpName);
		String path = TtConfig.cfgFilenameForWriting(WfDefinition.CONFIG_DIRECTORY, sourceFile);

		OutputStreamWriter out;
		FileOutputStream os = new FileOutputStream(tmpPath);
		if (USE_UNICODE) {
			// Java's "Unicode" charset writes UTF-16 with a byte-order mark, which is why the
			// header warns against editing with a plain-text editor.
			out = new OutputStreamWriter(os, "Unicode");
		} else {
			out = new OutputStreamWriter(os);
		}
		PrintWriter pw = new PrintWriter(out);

		
		// Write the header comment
		config_writeString("", pw, "<!--");
		config_writeString("", pw, "**");
		config_writeString("", pw, "**  WARNING: THIS FILE MUST ONLY BE EDITED WITH WORDPAD OR OTHER UNICODE EDITOR");
		config_writeString("", pw, "**");
		config_writeString("", pw, "-->");

		// Write the opening tag for the whole workflow
		config_writeString("", pw, "<workflow>");
		
		// Ask the superclass to write itself
		super.config_save("", pw);
		
		// Close the workflow tag.
		config_writeString("", pw, "</workflow>");
	
		
		/*
		 * Check that it's written it successfully.
		 */		
		boolean writeFailed = pw.checkError();
		if (writeFailed)
			setError(ERROR_LEVEL_ERROR, "Could not save config file");

		/*
		 * Close the temporary copy of the file, and put it into place.
		 */
		pw.close();
		out.close();
		os.close();
		// This runs after all three streams are closed, so the file being installed holds
		// everything written. Closing the PrintWriter already closes the two streams under it, and
		// the extra closes do nothing more.
		if (!writeFailed)
			DDSavableAsFile.installFile(tmpPath,path);
    }
	
	
	/**
	 * Delete a step, removing it from the dependencies of the steps that depend upon it.
	 */
	public void deleteNodeAndStep(int nodeIdOrStepId) throws EvnoriaException
	{
		WfStep step = (WfStep) getNode(nodeIdOrStepId);
		Vector<WfStep> steps = step.getDependentsVector();
		if (steps != null) {
			for(int i = 0; i < steps.size(); i++) {
				WfStep depStep = steps.get(i);
				if (depStep != null) {
					// The deleted step's name is removed from each dependent before the node goes,
					// so no dependent keeps a dependency on a missing step.
					depStep.removeDependency(step.getValue("name"));
				}
			}
		}
		WfNode node = getNode(nodeIdOrStepId);
		WfNode parentNode = node.getParent();
		parentNode.load_removeChild(this, node, nodeIdOrStepId);
		stepList.remove(step);
		stepTable.remove(step.getInternalName(), step);
		needToCheckDependencies = true;
		parentNode.edit_setExpanded(!parentNode.edit_getExpanded());
	}

	public boolean isEditing() {
		return editing;
	}
	
	
	/*
	 * =========================================
	 *         T E S T    S T U F F
	 * =========================================
	 */
	public static void debug(WfNode node, String method, String msg)
	{
		if (!NorbeLio.getFootprintDebugMessages()) return;
		String clas = node.getClass().getName();
		int pos = clas.lastIndexOf(".");
		// pos > 0 keeps a name with no package as it is.
		if (pos > 0) clas = clas.substring(pos + 1);
		String nodeName = node.getInternalName();
		logger.debug(clas + "." + method + ": "+ nodeName + ":" + msg);
	}
	
	public static void dump()
	{
	}

}
