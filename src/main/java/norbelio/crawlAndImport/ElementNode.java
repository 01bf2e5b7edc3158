package norbelio.crawlAndImport;

import java.util.Hashtable;
import java.util.Vector;

public abstract class ElementNode extends Node {

	private Vector<Node> children = new Vector<Node>();
	private String _tag;
	private Hashtable<String, String> _attributes = new Hashtable<String, String>();
	
	public ElementNode(final String definition, final String tagName) {
		super(definition);
		// Tags are lowercased, so getTag comparisons such as "meta" or "br" elsewhere must use
		// lowercase.
		_tag = tagName.toLowerCase();
	}
	
	/**
	 * Construct a new element node, from another (possibly different type) node.
	 * 
	 * This is sometimes used to change a base node into a more specific kind.
	 * Be careful not to change more than one node at a time. If the old node is still 
	 * in the hierarchy, the children of the old node will now have two parents.
	 * 
	 * @param nodeToReplace
	 */
	public ElementNode(ElementNode nodeToReplace) {
		super(nodeToReplace.getDefinition());
		_tag = nodeToReplace._tag;
		// The attribute table is shared rather than copied, so after the move an attribute change
		// on either node shows up on both.
		_attributes = nodeToReplace._attributes;
		
		// Move the children over (which may either be another body node, or a
		// simple string node).
		while (!nodeToReplace.children.isEmpty()) {
			// This empties the old node's child list, so the old node must be dropped from the
			// tree or replaced with replaceChild.
			Node child = nodeToReplace.children.remove(0);
			child.setParent(this);
			children.add(child);
		}
	}

	/**
	 * Construct a new element node from just a definition, with no tag.
	 * 
	 * @param definition
	 */
	public ElementNode(String definition) {
		// The tag stays null, so getTag on such a node returns null.
		super(definition);
	}

	public final String getTag() {
		return _tag;
	}
	
	public void setAttribute(String name, String value) {
		// Names are lowercased both on set and on get, so lookups ignore case.
		_attributes.put(name.toLowerCase(), value);
	}
	
	public final Iterable<String> getAttributeNames() {
		return _attributes.keySet();
	}

	public final String getAttribute(String name) {
		return _attributes.get(name.toLowerCase());
	}

	public final String getAttributeNotNull(String name) {
		String value = getAttribute(name);
		if (value == null) {
			// Absent and empty-valued attributes look the same to callers.
			return "";			
		} else {
			return value;
		}
	}

	public final void addChild(Node child) {
		children.add(child);
		child.setParent(this);
	}
	
	public final Iterable<Node> getChildren() {
		return children;
	}

	@Override
	public final String toString(String indent) {
		String s = "";
		s += indent + getDefinition();
		return s;
	}


	@Override
	public final void showHierarchy(String indent) {
		String ignoreStr = (getIgnoreNode() ? "[IGNORE] " : "");
		System.out.println(indent + ignoreStr + getDefinition());
		for (Node child : children) {
			child.showHierarchy(indent + "  ");
		}
	}

	protected final void replaceChild(Node oldNode, Node newNode) {
		// Throws if oldNode is not a child, because indexOf gives -1. The new node's parent is not
		// updated here.
		int i = children.indexOf(oldNode);
		children.remove(i);
		children.add(i, newNode);
	}

	public final int numChildren() {
		return children.size();
	}

	public final Node getChild(int i) {
		return children.elementAt(i);
	}

}
