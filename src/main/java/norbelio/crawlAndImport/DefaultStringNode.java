/*
 * A leaf node holding one run of text, which it returns unchanged as its string value and prints
 * at the given indent when the hierarchy is shown.
 */
package norbelio.crawlAndImport;

public class DefaultStringNode extends Node {

	String _string;

	public DefaultStringNode(String string) {
		super(string);
		_string = string;
	}
	
	@Override
	public String toString(String indent) {
		return indent + "String: " + _string;
	}

	@Override
	public void showHierarchy(String indent) {
		System.out.println(indent + _string);
	}
	
	public String getValue() {
		return _string;
	}
	
	public void setValue(String string) {
		_string = string;
	}

	@Override
	public String getStringValue() {
		return _string;
	}
}
