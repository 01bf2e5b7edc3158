package norbelio.hierarchy;

import com.evnoria.EvnoriaException;
import com.evnoria.ui.UiModule;
import com.evnoria.ui.UimHelper;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletException;

/**
 * This is the data associative with a single node in the hierarchy
 * tree, generated from the node tag. Only the information in this
 * object is necessary to generate the javascript that displays the
 * hierarchy.
 * 
 *
 */
public abstract class FsaHierarchyNode {
	
	/* The following constants are returned as the position of a node. */
	/** This is the root node. */
	public static final String IS_ROOT = "root";
	
	/** This is the only child of its parent. */
	public static final String ONLY_CHILD = "only";
	
	/** This is the first child of its parent. */
	public static final String FIRST_CHILD = "first";
	
	/** This is neither the only nor the last child of its parent. */
	public static final String MIDDLE_CHILD = "middle";
	
	/** This is the last child of its parent. */
	public static final String LAST_CHILD = "last";
	
	/* The following constants are used in the 'state' parameter. */
	/** The children of this node have not yet been loaded. */
	public static final String STATE_NOT_LOADED = "notLoaded";
	
	/** The children of this node are currently collapsed, so hidden from the hierarchy view. */
	public static final String STATE_COLLAPSED = "collapsed";

	/** The children of this node are currently collapsed, so hidden from the hierarchy view. */
	public static final String STATE_CHILDREN_HIDDEN = "hidden";

	/** The children of this node are currently visible. */
	public static final String STATE_EXPANDED = "expanded";
	
	/** This node has been deleted from the structure */
	public static final String STATE_DELETED = "deleted";
	
	// The hierarchy this node belongs to.
	private FsaHierarchy hierarchy;
	
	// The parent node
	private FsaHierarchyNode parent;
	
	// The id for enabling node to node communication
	private String id;
	
	// Current state of this node (see above)
	private String state = STATE_NOT_LOADED;
	
	// The children of this node
	private Vector<FsaHierarchyNode> children;
	
	/** Get the label used to describe this node. */
	public abstract String getLabel();

	/**
	 * A node whose children are not yet loaded is shown as a folder, since it may have children; a
	 * loaded node with no children is shown as a file.
	 */
	public String getIcon() {
		// THESE SHOULD BE PART OF THE THEME, NOT A PAREMETER FOR THE HIERARCHY
		String file = "/ttsvr/images/hierarchy/file.png";
		String folder = "/ttsvr/images/hierarchy/folder.png";
		
		String state = getState();
		// numChildren() returns -1 for unloaded nodes, which is why the notLoaded check comes
		// first.
		if(state.equals(FsaHierarchyNode.STATE_NOT_LOADED) || numChildren() > 0) {
			return(folder);
		}
		return(file);
	}

	
	/**
	 * A constructor to be called by subclasses of FsaHierarchyNode.
	 * If id is specified, this is used. If id is null, a unique
	 * identifier is generated.
	 * 
	 * @param id The id, or null.
	 */
	public FsaHierarchyNode(FsaHierarchy hierarchy, FsaHierarchyNode parent, String id) {
		this.id = id;
		// The child list starts empty and the state starts as notLoaded, so getChildren() returns
		// null until the state changes.
		this.children = new Vector<FsaHierarchyNode>();

		// Generate an id if one was not specified
		if(id == null) {
			// Only a null id is replaced; an empty string is kept as the id.
			this.id = hierarchy.generateId();
		}
		
		// Add this node to the hierarchy registry
		this.hierarchy = hierarchy;
    	this.parent = parent;
    	// Registration happens before the subclass constructor finishes, so addNode() must only
    	// use the id and parent, which are already set.
    	hierarchy.addNode(this);
    	if(parent != null) {
    		parent.children.add(this);
    	}
	}

	
	/**
	 * Return the ID for the node
	 * @return
	 */
	public final String getId() {
		return(id);
	}

	
	/**
	 * Return the child nodes of this (for use at startup or when something has been
	 * expanded).
	 * 
	 * @return A list of children, or null, if they have not been loaded.
	 */
	public Enumeration<FsaHierarchyNode> getChildren() {
		if(this.state.equals(FsaHierarchyNode.STATE_NOT_LOADED))
			return(null);
		return(children.elements());
	}


	/**
	 * Return the number of child nodes of this node.
	 * 
	 * @return the number of nodes, or -1 if the children have not been loaded.
	 */
	public int numChildren() {
		if(this.state.equals(FsaHierarchyNode.STATE_NOT_LOADED))
			return(-1);
		return(children.size());
	}

	
	/**
	 * Set this node's state, possibly loading the chilren.
	 * Moving out of STATE_NOT_LOADED causes the children to be loaded.
	 * @param newState One of:
	 * <ul> 
	 * <li>STATE_NOT_LOADED - the children of this node are not loaded.
	 * Any children already loaded are forgotten.
	 * <li>STATE_COLLAPSED - the children of this node aren't visible
	 * in the navigation tree.
	 * <li>STATE_EXPANDED - the children of this node are visible in
	 * the navigation tree.
	 */
	public void setState(XpcSecurity security, UiModule module, UimHelper uh, String newState)
				throws ServletException, IOException, EvnoriaException
	{
		// Going to notLoaded drops the child list but leaves the old children in the hierarchy's
		// node map.
		if(newState.equals(FsaHierarchyNode.STATE_NOT_LOADED)) {
			// Forget the children, which will cause them to be loaded from scratch if expanded.
			// The loses any changes they might have made to this node, such as adding nodes on
			// the fly.
			children = new Vector<FsaHierarchyNode>();
	        
		} else if(this.state.equals(FsaHierarchyNode.STATE_NOT_LOADED)) {
			// Children are loaded only when leaving notLoaded, so moving between collapsed and
			// expanded does not reload them.
			loadChildren(security, module, uh, hierarchy);
		}
		
		// The state is set after loadChildren(), so if loading throws, the node stays notLoaded
		// and the next expand will try again.
		this.state = newState;
	}


	/**
	 * Reload the children of this node. There is no point in calling this if
	 * the children haven't been loaded yet.
	 * 
	 * @param security
	 * @param module
	 * @param uh
	 * @throws ServletException
	 * @throws IOException
	 * @throws EvnoriaException
	 */
	public void reloadChildren(XpcSecurity security, UiModule module, UimHelper uh)
				throws ServletException, IOException, EvnoriaException
	{
		// The state is saved first, because the first setState call overwrites it with notLoaded.
		String currentState = state;
		if(currentState.equals(FsaHierarchyNode.STATE_NOT_LOADED)) {
			return;
		}

		// Get the node state to reload
		setState(security, module, uh, FsaHierarchyNode.STATE_NOT_LOADED);
		// Moving out of notLoaded again is what triggers loadChildren(), giving a fresh child
		// list.
		setState(security, module, uh, currentState);

	}


	/**
	 * Mark the node as having no children.
	 * 
	 * @throws ServletException
	 * @throws IOException
	 * @throws EvnoriaException
	 */
	public void setHasNoChildren() throws ServletException, IOException, EvnoriaException {
		// Setting expanded directly skips loadChildren(), so the node counts as loaded with zero
		// children.
		children = new Vector<FsaHierarchyNode>();
        this.state = FsaHierarchyNode.STATE_EXPANDED;
	}

	
	/**
	 * Return the state of this node.
	 * For an explanation, see {@link #setState(XpcSecurity, UiModule, UimHelper, String) setState}.
	 */
	public String getState() {
		return(this.state);
	}

	
	/**
	 * For an explanation, see {@link #setState(XpcSecurity, UiModule, UimHelper, String) setState}.
	 */
	public void markDeleted() {
		this.state = STATE_DELETED;
	}
	
	
	/**
	 * Collapse this node, setting the state the hierarchy uses after a collapse.
	 * If that state is STATE_NOT_LOADED, the children are forgotten and will
	 * be reloaded if the node is re-expanded.
	 * @param security
	 * @param module
	 * @param uh
	 * @throws ServletException
	 * @throws IOException
	 * @throws EvnoriaException
	 */
	public void collapse(XpcSecurity security, UiModule module, UimHelper uh)
				throws ServletException, IOException, EvnoriaException {
		
		String newState = hierarchy.getNodeStateAfterCollapse();
		if(newState.equals(FsaHierarchyNode.STATE_NOT_LOADED)
					|| newState.equals(FsaHierarchyNode.STATE_CHILDREN_HIDDEN)
					|| newState.equals(FsaHierarchyNode.STATE_COLLAPSED)) {
			// A collapse with STATE_NOT_LOADED drops the children, so a later expand calls
			// loadChildren() again.
			setState(security, module, uh,newState);
		}
	}
	
	
	/**
	 * Return the string form of this node, for debugging purposes.
	 */
	@Override
	public String toString() {
		return("node[" + id + "]");
	}

	
	// ==========================================
	// Find nodes in the hierarchy
	// ==========================================
	
	/**
	 * Does this node represent the same data as the
	 * supplied node? In other words, would the supplied
	 * node have a parent (in the hierarchy) which contains
	 * this node as its child?
	 */
	@Override
	public boolean equals(Object other) {
		// Equality is by id only; the argument is cast without a check, so a non-node argument
		// throws ClassCastException and null throws NullPointerException.
		FsaHierarchyNode node = (FsaHierarchyNode) other;
		return node.id.equals(id);
	}

	/**
	 * Get the parent of this node.
	 */
	public FsaHierarchyNode getParent() {
		return(parent);
	}
	
	
	// ===========================
	// Properties
	// ===========================
	
    /**
     * Return the position of the parent node.
     *
     * @return One of: root, only, first, middle, last
     */
	public String getParentPosition() throws EvnoriaException {
		// Root node?
		if(parent == null) {
			return(IS_ROOT);
		}
		return(parent.getPosition());
	}
	
	/**
     * Return the relative position of this node in the parent's list of children.
     *
     * @return One of: root, only, first, middle, last
	 * @throws EvnoriaException 
     */
    public String getPosition() throws EvnoriaException {
    	
        // Root node?
        if(parent == null) {
            return(IS_ROOT);
        }
        
        // See how many children the parent has.
        int numChildren = parent.numChildren();
        // If the parent's children are not loaded, numChildren is -1; then getChildren() returns
        // null and the enumeration below throws NullPointerException.
        if(numChildren == 1) {
            return(ONLY_CHILD);
        }
        
        // See if this is the left, right or middle one.
        int i = 0;
     	    Enumeration<FsaHierarchyNode> childEnum = parent.getChildren();
        while(childEnum.hasMoreElements()) {
            FsaHierarchyNode child = childEnum.nextElement();
            if(child == this) {
                if(i == 0) {
                    return(FIRST_CHILD);
                }
                // With numChildren 3 the indices are 0, 1, 2, so index 2 is last and index 1 is
                // middle.
                if(i == numChildren-1) {
                    return(LAST_CHILD);
                }
                return(MIDDLE_CHILD);
            }
            i++;
        }
        // Reached only if the parent's list doesn't contain this node, for example after the
        // parent moved to notLoaded and dropped its children.
        throw new EvnoriaException("Internal Error: node " + this.id + " is not in parent's list of children");
    }

    
    
    /**
     * Called from setState when a node leaves notLoaded; implementations create children with this
     * node as parent, which adds them to its child list.
     */
    public abstract void loadChildren(XpcSecurity security, UiModule uim, UimHelper uh,
    					FsaHierarchy hierarchy)
			throws ServletException, IOException, EvnoriaException;
}
