package norbelio.hierarchy;

import com.evnoria.EvnoriaException;
import com.evnoria.ui.UiModule;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import norbelio.misc.AjaxUIM;
import norbelio.misc.XmlSectionDefinition;

/**
 * A hierarchy of nodes displayed in a section of a UI module's page.
 */
public class FsaHierarchy {

	/** The JSP page which renders the hierarchy. */
	private static final String SECTION_JSP = "/norbelio/hierarchy/fsaHierarchy-section.jsp";

	/** The JSP which renders a single node */
	private static final String NODE_JSP = "/norbelio/hierarchy/fsaHierarchy-STYLE-node.jsp";

	/** Name in UI module of the hierarchy object. */
	private static final String VARIABLE_IN_UIMODULE = "FsaHierarchy_";
	
	/**
	 * Combined with the hierarchy name by javascriptPrefix(); for a hierarchy named "tree" the
	 * prefix is "fsaHierarchy_tree_".
	 */
	private static final String JAVASCRIPT_PREFIX = "fsaHierarchy";
	
	/** Session attribute holding the class name of the UI module handling the hierarchy. */
	public static String SESSION_VARIABLE_MODULE = "FsaHierarchyUimModule";

	
	
	/**
	 * Only MODE_SERVER_SIDE changes behaviour here: it makes the constructor register the
	 * javascript callback fields for the section.
	 */
	public static final int MODE_CLIENT_SIDE = 1001;
	public static final int MODE_SERVER_SIDE = 1002;
	
	
	
	// The name of the hierachy forthis file.
	private String name;

	// THIS SHOULD FORM PART OF THE THEME
	private String style;
	/**
	 * Stored and returned by getSubStyle() but not used in choosing the node JSP, which only
	 * substitutes style.
	 */
	private String subStyle;
	
	// The section where the hierarchy is displayed	
	private int section;



	// Constants identifying how the hierarchy is processed
	private int clientServerMode;
	/**
	 * Expected to be one of the FsaHierarchyNode state names; collapse() ignores any value other
	 * than notLoaded, hidden or collapsed, so a collapse then leaves the node unchanged.
	 */
	private String nodeStateAfterCollapse;
	private boolean dragEnabled;
	private boolean selectEnabled;
	/**
	 * Held only for the delayCollapseExpand() accessor; nothing in this class acts on it.
	 */
	private boolean delayCollapseExpand;
	
	/**
	 * A null or empty function name means no export/remote field pair is generated for that
	 * callback in server side mode.
	 */
	private String selectJavascriptFunction;
	private String expandJavascriptFunction;
	private String collapseJavascriptFunction;
	
	// All the nodes in this we are managing, including the root
	// This is nodeId=>FsaHierarchyNode
	private Hashtable<String,FsaHierarchyNode> nodes;
	
	// The ID to use for the next non-root node
	private int nextId;
	
	// The root node for this hierarchy
	private FsaHierarchyNode root;

	// The node currently selected, if any.
	private FsaHierarchyNode selectedNode;
	
	

	
	
	
	/**
	 * Create a hierarchy.
	 * 
	 * @param uim
	 * @param uh
	 * @param name The name of the hierarchy
	 * @throws EvnoriaException 
	 */
	public FsaHierarchy(AjaxUIM uim, UimHelper uh, int section, String sectionMode, String name, String style, String subStyle,
			int clientServerMode, String nodeStateAfterCollapse, boolean dragEnabled, boolean selectEnabled, boolean delayCollapseExpand,
			String selectJavascriptFunction, String expandJavascriptFunction, String collapseJavascriptFunction)
					throws EvnoriaException {
		// The nodes map and id counter belong to this hierarchy, so generated ids are only unique
		// within one hierarchy.
		nodes = new Hashtable<String,FsaHierarchyNode>();
		nextId = 0;
		root = null;
		selectedNode = null;

		// Save the constructor parameters
		this.section = section;
		this.name = name;
		this.style = style;
		this.subStyle = subStyle;
		this.clientServerMode = clientServerMode;
		this.nodeStateAfterCollapse = nodeStateAfterCollapse;
		this.dragEnabled = dragEnabled;
		this.selectEnabled = selectEnabled;
		this.delayCollapseExpand = delayCollapseExpand;
		this.selectJavascriptFunction = selectJavascriptFunction;
		this.expandJavascriptFunction = expandJavascriptFunction;
		this.collapseJavascriptFunction = collapseJavascriptFunction;
		
		// Add a UI module variable containing this hierarchy, so we can access it
		// from other places in the module.
		uh.setValue(uimVariableName(name), this);

		// If we're doing server side processing, we need to add some javascript.
		if(clientServerMode == MODE_SERVER_SIDE) {
			// Every generated field name starts with this prefix, so two hierarchies with
			// different names in one module do not clash.
			String prefix = javascriptPrefix(name);
			
			// Create an xml section definition to contain the auto-generated
			// javascript fields.
			XmlSectionDefinition sectionDefinition = new XmlSectionDefinition();
			
			// Add the auto-generated functions to capture calls to run the callbacks
			// (field type 1, function parameter type 101)
			if(selectJavascriptFunction != null && !selectJavascriptFunction.equals("")) {
				// Each callback gets a pair: an exported field (field type 1) and a remote
				// function (parameter type 101) whose names share the hierarchy prefix.
				sectionDefinition.startField(prefix + "export_selectNode", 1);
				sectionDefinition.addFunction(prefix + "remote_selectNode", 101, 1, null);
			}
			if(expandJavascriptFunction != null && !expandJavascriptFunction.equals("")) {
				sectionDefinition.startField(prefix + "export_expandNode", 1);
				sectionDefinition.addFunction(prefix + "remote_expandNode", 101, 1, null);
			}
			if(collapseJavascriptFunction != null && !collapseJavascriptFunction.equals("")) {
				sectionDefinition.startField(prefix + "export_collapseNode", 1);
				sectionDefinition.addFunction(prefix + "remote_collapseNode", 101, 1, null);
			}
		
			// Add the definition of the auto-generated fields
			uh.setSectionDefinition("section" + section, sectionMode, sectionDefinition);
		}
	}


	/**
	 * Get the node with a particular identifier
	 * @param id The identifier for the node
	 * @return One of the Node objects, if it exists, or null if it can't be found.
	 */
	public final FsaHierarchyNode getNode(String id) {
		// Returns null for an unknown id; callers in this class check for null before acting on
		// the node.
		return(nodes.get(id));
	}

	/**
	 * Mark the node as deleted from the hierarchy.
	 * 
	 * <br>The node is not removed from the data structure. It is only
	 * marked as deleted.
	 * 
	 * @param id The unique identifier of the node.
	 * @return
	 *		always true.
	 */
	public final boolean removeNode(String id) {
		// Deleted nodes stay in the map and keep their id, so getNode() still finds them and their
		// state is STATE_DELETED; an unknown id is silently ignored.
		FsaHierarchyNode nd = nodes.get(id);
		if(nd != null) {
			nd.markDeleted();
		}
		return(true);
	}

	/**
	 * Generate an identifier that is not in use for a new node.
	 * @return the the identifier.
	 */
    protected final String generateId() {
        // Ids count up from 0 for this hierarchy, giving "_node_0", "_node_1" and so on; a
        // caller-supplied id of the same form could collide, since nothing checks the map.
        String id = "_node" + "_" + nextId;
        nextId++;
        return(id);
    }
    
    
    /**
     * Add a node to the hierarchy. This is called by the constructor for the
     * node, so a node will not be fully initialized
     * yet.
     * @param node
     */
	protected final void addNode(FsaHierarchyNode node) {
		// A node with a duplicate id replaces the earlier entry in the map, although both may
		// still be in their parents' child lists.
		nodes.put(node.getId(), node);
		// Any node created without a parent becomes the root, replacing an earlier root.
		if(node.getParent() == null) root = node;
	}

	
	/**
	 * Return the root node for the hierarchy.
	 * @return
	 */
	public final FsaHierarchyNode getRoot() {
		return(root);
	}

	
	/**
	 * Mark one of the nodes as being the currently selected node
	 * @param node
	 */
	public final void setSelectedNode(FsaHierarchyNode node) {
		selectedNode = node;
	}
	
	/**
	 * Return the node thats currently selected. Returns null, if there isn't one.
	 * @return
	 */
	public final FsaHierarchyNode getSelectedNode() {
		return(selectedNode);
	}
	
	
	/**
	 * Return the name of this hierarchy
	 * @return
	 */
	public final String getName() {
		return(name);
	}

	
	/**
	 * Return the style of this hierarchy, which may determine which page
	 * is used to render nodes in the hierarchy.
	 * @return
	 */
	public final String getStyle() {
		return(style);
	}
	
	/**
	 * Return the substyle of this hierarchy, which also may determine which page
	 * is used to render nodes in the hierarchy.
	 */
	public final String getSubStyle() {
		return(subStyle);
	}
	
	/**
	 * The section number also names the section definition ("section" + number) set up in the
	 * constructor.
	 */
	public final int getSection() {
		return(section);
	}
	
	/**
	 * Return the client or server mode
	 * @return
	 */
	public final int getClientServerMode() {
		return(clientServerMode);
	}
	
	/**
	 * When a node is collapsed, should it be flagged as collapsed,
	 * or not loaded (which means it will be reloaded if it's expanded
	 * again).
	 *
	 * @return FsaHierarchyNode.STATE_COLLAPSED if the parts of the hierarchy below
	 *		a node are preserved in the server. Expanding the node will not
	 *		cause data to be reloaded, but the nodes will be visible.
	 * @return FsaHierarchyNode.STATE_NOT_LOADED if the children are not to be
	 *		preserved in the server. Expanding the node again will have to re-
	 *		access the data in the module that loads the hierarchy. The children
	 *		nodes will not be visible.
	 */
	public final String getNodeStateAfterCollapse() {
		return(nodeStateAfterCollapse);
	}
	
	
	/**
	 * True if dragAndDrop is enabled for this hierarchy.
	 * @return
	 */
	public final boolean dragEnabled() {
		return(dragEnabled);
	}
	
	
	/**
	 * True if node selection is enabled for this hierarchy.
	 * @return
	 */
	public final boolean selectEnabled() {
		return(selectEnabled);
	}
	
	
	/**
	 * True if we want expand/collapse operations to delay the actual expansion of
	 * the application server node (thus preventing data for the node from being loaded
	 * unnecessarily).
	 * @return
	 */
	public final boolean delayCollapseExpand() {
		return(delayCollapseExpand);
	}
	
	
	
	
	
	/* ================================================
	 * Javascript functions for node selection, etc.
	 */
	
	public String getSelectJavascriptFunction() {
		return(selectJavascriptFunction);
	}
	

	public String getExpandJavascriptFunction() {
		return(expandJavascriptFunction);
	}
	

	public String getCollapseJavascriptFunction() {
		return(collapseJavascriptFunction);
	}
	

	
	
	/* ================================================
	 * Helper functions
	 */

	/**
	 * Return the name we use r the Hierarchy object in the UI Module.
	 * @param name The name of the hierarchy
	 * @return the name we use for it within the UI Module
	 */
	public static String uimVariableName(String name) {
		return(VARIABLE_IN_UIMODULE + name);
		
	}
	
	public String javascriptPrefix() {
		return(javascriptPrefix(name));
	}
	
	public static String javascriptPrefix(String name) {
		return(JAVASCRIPT_PREFIX + "_" + name + "_");
		
	}
	
	/**
	 * Return the JSP file used to handle <node> tags
	 * @return
	 */
	public String getNodeJsp() {
		// Replaces the first "STYLE" in the template with the style, so style "style3" gives
		// "/norbelio/hierarchy/fsaHierarchy-style3-node.jsp".
		String jsp = NODE_JSP;
		int pos = jsp.indexOf("STYLE");
		String before = jsp.substring(0, pos);
		String after = jsp.substring(pos + "STYLE".length(), jsp.length());
		jsp = before + style + after;
		return(jsp);
	}
	


	/* ================================================
	 * Run the hierarchy tag to generate the javascript/html to display
	 * the hierarchy.
	 */

	/**
	 * Handle a request for this hierarchy. The function is called by the UI
	 * module's handler.
	 * 
	 * <br>The request is forwarded to a JSP to complete processing the
	 * request (rendering a node, or the whole section).
	 * 
	 * @param req
	 * @param res
	 * @param uim
	 * @param uh
	 * @return
	 * @throws EvnoriaException
	 * @throws UiModuleException
	 * @throws ServletException
	 * @throws IOException
	 */
	public UimResult handleRequest(HttpServletRequest req, HttpServletResponse res, AjaxUIM uim,
				UimHelper uh)
					throws EvnoriaException, UiModuleException, ServletException, IOException {

		// Save the name of this module in the users session, so we can access it from the jsp
		HttpSession session = req.getSession(true);
		// The class name of the module is stored rather than the module, so the JSP can locate the
		// module from the session.
		session.setAttribute(SESSION_VARIABLE_MODULE, uim.getClass().getName());
		
		// Set up the name of the hierarchy so the jsp can find it in the UI Module
		uh.setValue("hierarchyName", getName());
		
		XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, "phinza");
		
		// See what we're supposed to do
		String op = uh.getRequestValue("op");
		// A missing op, "selectNode", or any unrecognised op all fall through to rendering the
		// whole section.
		if(op != null && !op.equals("selectNode")) {
			if(op.equals("expandNode")) {
				// Update any nodes that were expanded by java script
				updateNodesChangedByJavascript(req, res, uim, uh);
				
				// Expand the node
				String nodeId = uh.getRequestValue("nodeId");
				FsaHierarchyNode node = getNode(nodeId);
				// An unknown nodeId is still forwarded to the node JSP with nodeId set; only the
				// state change is skipped.
				if(node != null) {
					node.setState(security, uim, uh, FsaHierarchyNode.STATE_EXPANDED);
				}
				uh.setValue("nodeId", nodeId);
				return(uim.forward_internal(req, res, getNodeJsp()));
			
			} else if(op.equals("collapseNode")) {
				// Update any nodes that were collapsed by java script
				updateNodesChangedByJavascript(req, res, uim, uh);
				
				// Collapse the node
				String nodeId = uh.getRequestValue("nodeId");
				FsaHierarchyNode node = getNode(nodeId);
				if(node != null) {
					node.collapse(security, uim, uh);
				}
				uh.setValue("nodeId", nodeId);
				return(uim.forward_internal(req, res, getNodeJsp()));
			}
		}
		// The whole-section JSP renders the hierarchy from its current server-side state.
		return(uim.forward_internal(req, res, SECTION_JSP));
	}
	
	
	/**
	 * Update any nodes that have been collapsed or expanded by java script.
	 * 
	 * @param req
	 * @param res
	 * @param uim
	 * @param uh
	 * @throws ServletException 
	 * @throws IOException 
	 * @throws EvnoriaException 
	 */
	private void updateNodesChangedByJavascript(HttpServletRequest req, HttpServletResponse res,
				UiModule uim, UimHelper uh) throws ServletException, IOException, EvnoriaException
	{
		XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, "phinza");

		// See which nodes were collapsed
		String collapsedNodes = uh.getRequestValue("collapsedNodes");
		// A missing parameter is treated as an empty list, so nothing is collapsed.
		if(collapsedNodes == null) collapsedNodes = "";
		// The value is a semicolon separated list of node ids, such as "a;b; c"; spaces around ids
		// are trimmed, and empty entries or unknown ids are skipped.
		while(!collapsedNodes.trim().equals("")) {
			FsaHierarchyNode node;
			int pos = collapsedNodes.indexOf(";");
			if(pos >= 0) {
				String id = collapsedNodes.substring(0,pos).trim();
				collapsedNodes = collapsedNodes.substring(pos+1);
				node = getNode(id);
				if(node != null) {
					node.collapse(security, uim, uh);
				}
				
			} else {
				String id = collapsedNodes.trim();
				node = getNode(id);
				if(node != null) {
					node.collapse(security, uim, uh);
				}
				// The last id has no trailing semicolon, so after handling it the loop ends.
				break;
			}
		}

		
		// See which nodes were expanded
		String expandedNodes = uh.getRequestValue("expandedNodes");
		if(expandedNodes == null) expandedNodes = "";
		// Expanded ids are handled after collapsed ones, so an id in both lists ends up expanded.
		while(!expandedNodes.trim().equals("")) {
			FsaHierarchyNode node;
			int pos = expandedNodes.indexOf(";");
			if(pos >= 0) {
				String id = expandedNodes.substring(0,pos).trim();
				expandedNodes = expandedNodes.substring(pos+1);
				node = getNode(id);
				if(node != null) {
					node.setState(security, uim, uh, FsaHierarchyNode.STATE_EXPANDED);
				}
				
			} else {
				String id = expandedNodes.trim();
				node = getNode(id);
				if(node != null) {
					node.setState(security, uim, uh, FsaHierarchyNode.STATE_EXPANDED);
				}
				break;
			}
		}
	}


}
