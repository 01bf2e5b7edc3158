package norbelio.crawlAndImport;

import java.util.HashSet;
import java.util.Vector;

/**
 * A filter visits the descendants of a node and calls checkNode on those that pass its node type
 * and tag restrictions; with no restrictions set, every node passes.
 */
public abstract class Filter {
	// Switch this to false once we start checking specific elements
	private boolean _defaultChecking = true;
	private Vector<Class>nodeTypes = null;
	private HashSet<String>tags = null;
	
	/**
	 * Perform processing on the node.
	 * This is the method that should be overridden for
	 * each type of a filter.
	 * 
	 * @param pp
	 * @param page
	 * @param node
	 */
	public abstract void checkNode(PageProcessor pp, Page page, Node node);

	public void setCheckNodeType(Class nodeType) {
		// Any type restriction turns off the check-everything default, so only registered types
		// pass from now on.
		_defaultChecking = false;
		
		// Check we haven't got it yet
		if (nodeTypes == null) {
			nodeTypes = new Vector<Class>();
		}
		boolean found = false;
		for (Class tmp : nodeTypes) {
			if (tmp.equals(nodeType)) {
				found = true;
				break;
			}
		}
		
		// Save it (if we didn't already have it)
		if (!found) {
			nodeTypes.add(nodeType);
		}
	}

	
	public void setCheckElements() {
		setCheckNodeType(ElementNode.class);
	}
	public void setCheckStrings() {
		setCheckNodeType(DefaultStringNode.class);
	}
	/**
	 * Restricts element checks to the given tags; tag names are matched exactly, so case must
	 * agree with what getTag returns.
	 */
	public void setCheckElements(String tag) {
		setCheckNodeType(ElementNode.class);

		if (tags == null) {
			tags = new HashSet<String>();
		}
		tags.add(tag);
	}	
	
	
	/**
	 * An instance of a registered class or any subclass passes.
	 */
	private boolean needToCheckNodeType(Node node) {
		if (nodeTypes == null) {
			return true;
		}
		for (Class tmp : nodeTypes) {
			if (tmp.isInstance(node)) {
				return true;
			}
		}
		return false;
	}

		/**
		 * Once tags are set, a non-element node never passes, even when its type was registered
		 * with setCheckStrings.
		 */
		private boolean needToCheckTag(Node node) {
		if (tags == null) {
			return true;	// Any tag will do
		}
		if (node instanceof ElementNode) {
			ElementNode element = (ElementNode)node;
			String tag = element.getTag();
			return tags.contains(tag);
		}
		return false;
	}

	private boolean needToCheckNode(Node node) {
		if (_defaultChecking) {
			return true;	// Check every node
		}
		
		return needToCheckNodeType(node) && needToCheckTag(node);
	}
	

	/**
	 * The parent itself is not checked; only its descendants are, depth first, each before its own
	 * children.
	 */
	public final void filterHierarchy(PageProcessor pp, Page page, Node parent) {
		// This block has no effect on the traversal.
		if (parent.getDefinition().indexOf("topMenuSelected") >= 0) {
			int abc = 123;
			int def = abc;
		}
		
		// Process this node and all its children
		if (parent instanceof ElementNode) {
			ElementNode element = (ElementNode)parent;
			// numChildren is read on every pass, so children added or removed by checkNode change
			// how many are visited.
			for (int i = 0; i < element.numChildren(); i++) {
				Node child = element.getChild(i);
				if (child.getIgnoreNode()) {
					continue;
				}
				
				if (needToCheckNode(child)) {
					checkNode(pp, page, child);
				}
				
				// Process all it's children
				child = element.getChild(i);
				if (!child.getIgnoreNode()) {
					filterHierarchy(pp, page, child);
				}
			}
		}

	}
	

}
