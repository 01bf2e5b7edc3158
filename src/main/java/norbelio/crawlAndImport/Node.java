package norbelio.crawlAndImport;

import java.util.Hashtable;

/**
 * This is the abstract base class that represents a node
 * in the HTML parse tree.
 */
public abstract class Node {
	
	
	
	// The HTML definition of this node.
	private String _definition;
	
	// Each node has a reference to its parent.
	private ElementNode _parent = null;
	
	/**
	 * Ignored nodes are skipped by both Filter traversal and OutputProcessor generation, along
	 * with all their children.
	 */
	private boolean _ignoreThisNode;
	
	/**
	 * At most one generator per mode; adding another for the same mode replaces the first.
	 */
	private Hashtable<StdPageProcessor.GenerateMode,NodeCodeGenerator> _generators = new Hashtable<StdPageProcessor.GenerateMode,NodeCodeGenerator>();
	

	/**
	 * Constructor. The parent will be filled in as the tree is built.
	 * @param definition
	 */
	public Node(String definition) {
		this._definition = definition;
	}
	
	/**
	 * Set the parent of this node.
	 * @param parent
	 */
	protected void setParent(ElementNode parent) {
		this._parent = parent;
	}

	/**
	 * Return the HTML definition for this node.
	 * This will typically be overridden by sub-classes, but they can obviously
	 * call this method if they want.
	 * @return
	 */
	public String getDefinition() {
		return _definition;
	}
	
	/**
	 * Return the parent of this node.
	 * @return
	 */
	public ElementNode getParent() {
		return _parent;
	}


	/**
	 * Swaps this node for newNode inside the parent and returns newNode. A root node has no
	 * parent, so calling this on one throws NullPointerException. This node keeps its own parent
	 * reference.
	 */
	public Node replaceMe(Node newNode) {
		_parent.replaceChild(this, newNode);
		newNode._parent = this._parent;
		return newNode;
		
	}

	public void setIgnoreNode(boolean ignoreNode) {
		this._ignoreThisNode = ignoreNode;
	}

	public boolean getIgnoreNode() {
		return this._ignoreThisNode;
	}
	
	
	////////////////////////////////////////////////////////////////

	/**
	 * Return the text definition for this node.
	 * @return
	 */
	public final String toString() {
		return toString("");
	}

	/**
	 * Return the text definition for this node, after indenting it.
	 * @param indent
	 * @return
	 */
	public abstract String toString(String indent);

	/**
	 * Show the hierarchy of this node as some standard output.
	 * This is used for debugging.
	 * @param indent
	 */
	public abstract void showHierarchy(String indent);
	
	
	/**
	 * This method is used by the code generators to add
	 * a code generator that is specific to a particular node.
	 * 
	 * @param ncg
	 * @param generateMode
	 */
	public void addCodeGenerator(NodeCodeGenerator ncg, StdPageProcessor.GenerateMode generateMode) {
		// Hashtable rejects null keys and values, so neither argument may be null.
		_generators.put(generateMode, ncg);
	}
	
	/**
	 * This method is used by the code generator to return
	 * the generator that should be used for this node. If there
	 * is no generator, null is returned.
	 * @param generateMode
	 */
	public NodeCodeGenerator getNodeCodeGenerator(StdPageProcessor.GenerateMode generateMode) {
		return _generators.get(generateMode);
	}


	////////////////////////////////////////////////////////////////
	
	
	/**
	 * Return the value of the node.
	 * @return
	 */
	public abstract String getStringValue();

}
