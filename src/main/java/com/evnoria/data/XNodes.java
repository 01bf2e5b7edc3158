package com.evnoria.data;

import com.evnoria.misc.AltLang;

import java.util.List;

import org.w3c.dom.Node;

/**
 * A cursor over the nodes matched by a path, in document order. It starts before the first node,
 * so the usual loop is {@code while (nodes.next()) ...}. Paths given to it are XPath expressions
 * relative to the current node ("name", ".", "./*"); absolute paths still start at the document.
 */
public class XNodes
{
	private final List<Node> nodes;

	/** Index of the current node; -1 before the first, size() after the last. */
	private int pos = -1;

	XNodes(List<Node> nodes)
	{
		// The list is kept as given, not copied.
		this.nodes = nodes;
	}

	/** Rewinds to before the first node. */
	public void first()
	{
		pos = -1;
	}

	/** Moves to the next node; false when there is none. */
	public boolean next()
	{
		if (pos + 1 < nodes.size()) {
			pos++;
			return true;
		}
		// Past the end, pos stays at size, so later next calls keep returning false and
		// getCurrentNode throws.
		pos = nodes.size();
		return false;
	}

	/** Index of the current node, 0-based. */
	public int getPos()
	{
		return pos;
	}

	/**
	 * Makes node idx the current one, so next() moves to idx+1; -1 rewinds. Returns false, leaving
	 * the cursor where it was, when idx is out of range.
	 */
	public boolean setPos(int idx)
	{
		// idx equal to the size is rejected, although next() can leave pos there.
		if (idx < -1 || idx >= nodes.size()) {
			return false;
		}
		pos = idx;
		return true;
	}

	public int getNumNodes()
	{
		return nodes.size();
	}

	/** The node at that position in the list, or null when out of range. */
	public Node getNode(int idx)
	{
		return idx >= 0 && idx < nodes.size() ? nodes.get(idx) : null;
	}

	private Node current()
	{
		return pos >= 0 && pos < nodes.size() ? nodes.get(pos) : null;
	}

	/** The current node. Throws when the cursor is not on a node. */
	public Node getCurrentNode() throws XDataException
	{
		Node node = current();
		if (node == null) {
			throw new XDataException("No current node (position " + pos + " of " + nodes.size() + ")");
		}
		return node;
	}

	/** Tag name of the current node, or null when the cursor is not on a node. */
	public String getCurrentNodeTag()
	{
		Node node = current();
		return node == null ? null : node.getNodeName();
	}

	/** Same as getCurrentNodeTag. */
	public String getCurrentTagName()
	{
		return getCurrentNodeTag();
	}

	/** Text of the current node; "" when the cursor is not on a node. */
	public String getText()
	{
		Node node = current();
		return node == null ? "" : node.getTextContent();
	}

	/** Same as getText(). */
	public String getCurrentNodeValue()
	{
		return getText();
	}

	/**
	 * Text of the first match of the path from the current node; "." gives the current node's own
	 * text, without that of its child elements. A missing element, or a cursor not on a node,
	 * gives "". An invalid path is a programming error and throws unchecked.
	 */
	public String getText(String path)
	{
		Node node = current();
		if (node == null) {
			return "";
		}
		if (path.equals(".")) {
			// Example: for <a>x<b>y</b>z</a> this gives "xz"; the text inside b is skipped.
			StringBuilder text = new StringBuilder();
			for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
					text.append(n.getNodeValue());
				}
			}
			return text.toString();
		}
		try {
			List<Node> found = XData.select(node, path);
			return found.isEmpty() ? "" : found.get(0).getTextContent();
		} catch (XDataException e) {
			// Wrapped in an unchecked exception because this getText declares no checked
			// exception.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * The text in the language of lang: in the alternate language the text of path + "AltLang",
	 * else the text of path; when that is empty or missing, the other one ("" if both are).
	 */
	public String getText(AltLang lang, String path)
	{
		boolean alternate = lang.useAlternateLanguage();
		String text = getText(alternate ? path + "AltLang" : path);
		if (text.equals("")) {
			text = getText(alternate ? path : path + "AltLang");
		}
		return text;
	}

	/** A new cursor over the matches of the path from the current node. */
	public XNodes getNodes(String path) throws XDataException
	{
		// Throws when the cursor is not on a node, instead of searching from nothing.
		return new XNodes(XData.select(getCurrentNode(), path));
	}

	/** The idx-th match (0-based) of the path from the current node. */
	public Node getNode(String path, int idx) throws XDataNotFoundException, XDataException
	{
		List<Node> found = XData.select(getCurrentNode(), path);
		// A negative idx is reported as not found, just like one past the end.
		if (idx < 0 || idx >= found.size()) {
			throw new XDataNotFoundException("No node " + idx + " for path '" + path + "'");
		}
		return found.get(idx);
	}
}
