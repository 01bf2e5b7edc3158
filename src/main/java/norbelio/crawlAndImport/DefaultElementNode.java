package norbelio.crawlAndImport;

/**
 * This is a class that represents a tag, with flags for whether it
 * is a starting and/or ending tag.
 */
public class DefaultElementNode extends ElementNode {

	private boolean _isStart;
	private boolean _isEnd;
	
	public DefaultElementNode(final String definition, final String tagName, final boolean isStart, final boolean isEnd) {
		super(definition, tagName);
		_isStart = isStart;
		_isEnd = isEnd;
	}
	
	public DefaultElementNode(DefaultElementNode nodeToClone) {
		super(nodeToClone);
		this._isStart = nodeToClone._isStart;
		this._isEnd = nodeToClone._isEnd;
	}
	
	public boolean isStart() {
		return _isStart;
	}
	
	public boolean isEnd() {
		return _isEnd;
	}

	
	@Override
	public String getStringValue() {
		
		// Concatenate the string values of the children that contain
		// something other than whitespace.
		StringBuilder builder = new StringBuilder();
		
		// Children that are whitespace only are dropped completely; a child holding any other
		// character is added whole, with its own spaces kept.
		for (Node child : getChildren()) {
			String s = child.getStringValue();
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
					continue;
				}
				// Computes the child's value a second time; the result is the same as s.
				builder.append(child.getStringValue());
				break;
			}
		}
		return builder.toString();
	}
}
