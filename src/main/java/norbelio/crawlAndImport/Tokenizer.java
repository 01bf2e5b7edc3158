package norbelio.crawlAndImport;

import java.util.Hashtable;

/**
 * Tokenise a string.
 */
public class Tokenizer
{
	/**
	 * Characters of the input, scanned from pos; pos only moves forward and may end equal to
	 * buf.length, which pastEnd() treats as the end.
	 */
	private char buf[];
	private int pos;

	public Tokenizer(String data)
	{
		this.buf = data.toCharArray();
		this.pos = 0;
	}
	
	
	/**
	 * Return the next token contained in the string.
	 * 
	 * @return The next token, or null if at the end of the string.
	 */
	public Node nextToken()
	{
	
		/*
		 * Get a text item, if we're not at the beginning of the string.
		 */
		String remainder = new String(buf, pos, buf.length - pos);
		// Text before a tag runs from here, so any leading whitespace skipped below stays part of
		// the returned string.
		int startString = pos;
		skipSpaces();
		// Input that is empty or only whitespace from here on yields null, which ends tokenising.
		if (pastEnd()) {
			return null;
		}
		// Text with no following '<' runs to the end of the input and is returned as it stands.
		try {
			while (!pastEnd()) {
				char c = buf[pos];
				if (buf[pos] == '<') {
					break;
				}
				pos++;
			}
			int length = pos - startString;
			String string = new String(buf, startString, length);
			// Text that is only whitespace or "&nbsp;" entities yields no string node, and
			// tokenising carries on with the tag at pos.
			if (!onlySpaces(string)) {
				return new DefaultStringNode(string);
			}
		} catch (Exception e) {
			int abc  = 123;
			int def = abc;
		}
		
		/*
		 * Check for a comment.
		 */
		if (pos + 4 <= buf.length 
				&& buf[pos+1] == '!'
				&& buf[pos+2] == '-'
				&& buf[pos+3] == '-') {
			
			/* Skip past the comment */
			pos += 4;
			// Scans for "-->" a character at a time; for "<!-- a -->" the search starts at the
			// space after the dashes.
			while (pos + 2 < buf.length) {
				if (buf[pos] == '-'
						&& buf[pos+1] == '-'
						&& buf[pos+2] == '>') {
					pos += 3;
					// A comment yields no node of its own: the next token after it is returned, so
					// consecutive comments recurse once each.
					return nextToken(); // Keep on going
				}
				pos++;
			}
			return new ErrorNode("Unterminated comment (err #5)");
		}
		
		
		/*
		 * Get a tag.
		 */
		if (pastEnd()) {
			return null;
		}
		remainder = new String(buf, pos, buf.length - pos);
		int startElement = pos;
		boolean isStart = true;
		boolean isEnd = false;
		// Steps past the '<'; startElement keeps its position so the whole tag text, "<" to ">",
		// becomes the definition.
		pos++;
		
		// Check for the end of a document space.
		if (pastEnd()) {
			return new ErrorNode("Expected element name (err #1)");
		}
		if (buf[pos] == '/') {
			// This is the end of an element.
			isStart = false;
			isEnd = true;
			pos++;
		}
		
		// Get the element name.
		int startName = pos;
		// An empty name is accepted here, so input like "< >" produces an element with name "".
		skipName();
		// !!! Should check the name is only alpha-numeric chars
		if (pastEnd()) {
			return new ErrorNode("Expected element name (err #3)");
		}
		int nameLen = pos - startName;
		String name = new String(buf, startName, nameLen);
		
		// Get the attributes
		Hashtable<String,String>attributes = new Hashtable<String,String>();
		for (;;) {
			String attname;
			skipSpaces();
			remainder = new String(buf, pos, buf.length - pos);
			if (pastEnd()) {
				return new ErrorNode("Incomplete element (err #1)");
			}
			char c = buf[pos];
			
			// If this is an empty element (eg <br/>), expect to be followed by '/>'.
			if (c == '/') {
				// Both flags true marks a self-closing element such as <br/>; any attributes read
				// so far are copied onto it.
				isStart = true;
				isEnd = true;
				pos++;
				skipSpaces();
				if (pastEnd() || buf[pos] != '>') {
					return new ErrorNode("Incomplete element (err #4)");
				}
				pos++;
				int elementLength = pos - startElement;
				String definition = new String(buf, startElement, elementLength);
				DefaultElementNode elementNode = new DefaultElementNode(definition, name, isStart, isEnd);
				for (String attname2 : attributes.keySet()) {
					elementNode.setAttribute(attname2, attributes.get(attname2));
				}
				return elementNode;
			}
			
			// If this is the end of the element, return it.
			if (c == '>') {
				pos++;
				int elementLength = pos - startElement;
				String definition = new String(buf, startElement, elementLength);
				DefaultElementNode element = new DefaultElementNode(definition, name, isStart, isEnd);
				for (String attname2 : attributes.keySet()) {
					element.setAttribute(attname2, attributes.get(attname2));
				}
				return element;
			}
			
			// Must be an attribute
			if (!nameChar(c, true)) {
				break;
			}
			startName = pos;
			skipName();
			int nameLength = pos - startName;
			skipSpaces();
			if (pastEnd()) {
				return new ErrorNode("Invalid attribute definition at EOF (err #6)");
			}
			attname = new String(buf, startName, nameLength);
			// An attribute with '=' takes a double-quoted, single-quoted or bare value; a repeated
			// attribute name keeps the last value.
			if (buf[pos] == '=') {
				pos++;
				skipSpaces();
				if (buf[pos] == '\"') {
					String value = skipQuotedString();
					if (value == null) {
						return new ErrorNode("EOF in attribute string (err #7)");
					}
					attributes.put(attname, value);
					
				} else if (buf[pos] == '\'') {
					String value = skipQuotedString();
					if (value == null) {
						return new ErrorNode("EOF in attribute string (err #9)");
					}
					attributes.put(attname, value);
					
				} else {                                // Attribute has an unquoted value
					int startPos = pos;
					for (;;) {
						if (pastEnd()) {
							return new ErrorNode("Invalid value for attribute '" + attname + "': EOF (err #10)");
						}
						c = buf[pos];
						if(c == '\n') {
							return new ErrorNode("Invalid value for attribute '" + attname + "': EOL (err #10)");
						}
						// A bare value ends at a space, a '/' just before '>', or '>'; tab and
						// carriage return stay in the value, while a newline is an error.
						if(c == ' ' || c == '>' || (c == '/' && pos + 1 < buf.length && buf[pos+1] == '>')) {
							break;
						}
						pos++;
					}
					int len = pos - startPos;
					String value = new String(buf, startPos, len);
					attributes.put(attname, value);
				}
				
			} else {                                    // Attribute without a value
				attributes.put(attname, "");
			}
			
		}
		while (!pastEnd() && buf[pos] != '>') {
			pos++;
		}
		return new ErrorNode("Expected attribute definition (err #8)");
	}
	
	/**
	 * Skip a single or double-quoted string that starts in the current position
	 * until another quote of the same type is found. The skipped string is returned.  <p>
	 * On output, the current position will point just past the quoted string.
	 *
	 * @return Skipped string (chars between the quotes) or null if EOF found.
	 */
	private String skipQuotedString()
	{
		// The opening quote decides the closing one, so a double-quoted value may contain single
		// quotes and the reverse.
		char endChar = buf[pos];
		pos++;
		StringBuffer str = new StringBuffer();
		for (;;) {
			if (pastEnd()) {
				return null;                                // EOF
			}
			
			char c = buf[pos];
			if (c == endChar) {
				pos++;
				return str.toString();
			}
			// Backslash escapes \n, \r and \t map to control characters; any other escaped
			// character, including a quote or backslash, is kept as is.
			if (c == '\\') {
				pos++;
				if (pastEnd()) {
					return null;
				}
				char c2 = buf[pos];
				if (c2 == 'n') {
					str.append('\n');
				} else if (c2 == 'r') {
					str.append('\r');
				} else if (c2 == 't') {
					str.append('\t');
				} else {
					str.append(c2);
				}
			} else {
				str.append(c);
			}
			pos++;
		}
	}
	
	/**
	 * Skip all name characters starting in the current position.
	 */
	private void skipName()
	{
		boolean first = true;
		
		while(!pastEnd()) {
			char c = buf[pos];
			if(!nameChar(c, first)) {
				return;
			}
			first = false;
			pos++;
		}
	}
	
	/**
	 * Returns true is the character is an alphabetic character, underscore, or
	 * if it is a numeric character or a minus sign if it is not the first character
	 * in the string.
	 *
	 * @param c Character to test.
	 * @param first True if this is the first character in a string.
	 */
	private boolean nameChar(char c, boolean first)
	{
		// Letters and underscore may start a name; digits and '-' are only allowed after the first
		// character, so "data-1" is a name but "1a" is not.
		if ((c == '_') ||
				((c >= 'a') && (c <= 'z')) ||
				((c >= 'A') && (c <= 'Z'))) {
			
			return true;
		} else if ((first) || ((c < '0' || c > '9') && (c != '-'))) {
			return false;
		} else {
			return true;
		}
	}
	
	private void skipSpaces()
	{
		// Whitespace here is space, tab, newline and carriage return only; pos stops on the first
		// other character or at the end.
		if (pastEnd()) {
			return;
		}
		for (;;) {
			if (buf[pos] != ' '
					&& buf[pos] != '\t'
					&& buf[pos] != '\n'
					&& buf[pos] != '\r') {
				return;
			}
			pos++;
			if(pastEnd()) {
				return;
			}
		}
	}
	
	/**
	 * Returns true if we are past the end of the input string.
	 * @return True if the current position is past the end of the input.
	 */
	private boolean pastEnd()
	{
		if (pos >= buf.length) {
			return true;
		}
		return false;
	}
	
	static boolean onlySpaces(String str)
	{
		// "&nbsp;" counts as whitespace, so text made only of spaces and such entities counts as
		// empty.
		String s = str.replace("&nbsp;", "").trim();
		return s.equals("");
	}
}
