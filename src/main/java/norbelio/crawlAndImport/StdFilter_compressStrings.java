package norbelio.crawlAndImport;

/**
 * Combines adjacent string nodes. The text of each following string sibling is appended to the
 * first string node of the run, and the sibling is marked as ignored, so the run is generated as
 * a single string. Siblings that are already ignored produce no output, so they don't break a run.
 */
public class StdFilter_compressStrings extends Filter {

	public StdFilter_compressStrings() {
		// checkNode casts to DefaultStringNode, so this filter must only be given string nodes.
		super.setCheckStrings();
	}

	@Override
	public void checkNode(PageProcessor pageProcessor, Page page, Node node) {
		DefaultStringNode stringNode = (DefaultStringNode) node;
		ElementNode parent = node.getParent();
		if (parent == null) {
			return;
		}
		
		// Find this node within its parent
		int pos = -1;
		for (int i = 0; i < parent.numChildren(); i++) {
			// Compared by identity, since equal but distinct nodes may sit in the same parent.
			if (parent.getChild(i) == node) {
				pos = i;
				break;
			}
		}
		
		// Absorb the string nodes that follow it.
		for (int i = pos + 1; i < parent.numChildren(); i++) {
			Node sibling = parent.getChild(i);
			if (sibling.getIgnoreNode()) {
				continue;
			}
			if (!(sibling instanceof DefaultStringNode)) {
				break;
			}
			DefaultStringNode next = (DefaultStringNode) sibling;
			stringNode.setValue(stringNode.getValue() + next.getValue());
			// Marked ignored so its text, now part of stringNode, is not generated a second time.
			next.setIgnoreNode(true);
		}
	}
}
