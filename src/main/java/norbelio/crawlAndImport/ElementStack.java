/*
 * Tracks the currently open elements while tags are read. Start tags are pushed unless they are
 * void HTML tags, and end tags pop back to the nearest matching element. depth and indent report
 * how deeply nested the current position is.
 */
package norbelio.crawlAndImport;

import java.util.Vector;

public class ElementStack {
	
	private Vector<DefaultElementNode> stack = new Vector<DefaultElementNode>();
	

	/**
	 * Void HTML elements such as meta, br, img and area have no end tag, so pushing them would
	 * leave entries that no end tag removes. Tags are already lower-cased by ElementNode, so plain
	 * equals works.
	 */
	public void pushIfNecessary(DefaultElementNode token) {
		if (token.isStart()) {
			if (token.getTag().equals("meta")) {
				return;
			}
			if (token.getTag().equals("br")) {
				return;
			}
			if (token.getTag().equals("img")) {
				return;
			}
			if (token.getTag().equals("area")) {
				return;
			}
			// Push the node
			stack.add(token);
		}		
	}


	public int depth() {
		return stack.size();
	}

	/**
	 * Searches downward from the top for the nearest element with this tag and removes it along
	 * with everything above it. For example, with [html, body, div, p] and tag "div", cnt reaches
	 * 2 at index 2, two entries are popped, and [html, body] is left. The loop stops at index 1,
	 * so the bottom element is never matched or removed.
	 */
	public void popIfNecessary(String tag) {
		int cnt = 1;
		while (true) {
			int index = stack.size() - cnt;
			if (index < 1) {
				System.out.println("EEEEEEEEEEEEEEE Ignoring unmatched end tag: " + tag);
				return;
			}
			DefaultElementNode tmpToken = stack.elementAt(index);
			if (tmpToken.getTag().equals(tag)) {
				while (cnt-- > 0) {
					// Pop off the matching element and everything above it
					stack.remove(stack.size() - 1);
				}
				return;
				
			} else {
				// Have not found a match
				cnt++;
			}
		}
	}

	/**
	 * Two spaces per open element, so a depth of 3 gives six spaces.
	 */
	public String indent() {
		String s = "";
		for (int i = stack.size(); i > 0; i--) {
			s += "  ";
		}
		return s;
	}

	@Override
	public String toString() {
		String s = "";
		String sep = "";
		// Lists tags from the top of the stack down, one per line.
		for (int i = stack.size() - 1; i >= 0; i--) {
			DefaultElementNode token = stack.elementAt(i);
			s = s + sep + token.getTag();
			sep = "\n";
		}
		return s;
	}

	public DefaultElementNode current() {
		if (stack.isEmpty()) {
			return null;
		}
		return stack.lastElement();
	}	

}
