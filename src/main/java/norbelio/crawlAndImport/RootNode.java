package norbelio.crawlAndImport;

/**
 * This is the root node of the entire story page - it contains all the other nodes
 * below it.
 * 
 *
 */
public class RootNode extends DefaultElementNode {
	public RootNode() {
		// Flagged both start and end, so the root is a self-contained element with no closing tag.
		super("<root>", "root", true, true);
	}
	public String toString(int indent) {
		return "<root>";
	}

	
}
