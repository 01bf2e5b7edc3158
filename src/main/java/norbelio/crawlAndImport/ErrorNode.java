/*
 * A parse error kept in the node tree. It adds nothing to an element's string value, and it prints
 * its message without indentation or, through toString, followed by a long marker so it stands
 * out.
 */
package norbelio.crawlAndImport;

/**
 * This represents an error found while parsing.
 */
public class ErrorNode extends Node {

	private String _error;
	
	public ErrorNode(String error) {
		super(error);
		this._error = error;
	}
	
	public String getError() {
		return _error;
	}
	
	@Override
	public String toString(String indent) {
		return indent + "Error: " + _error + "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<";
	}

	@Override
	public void showHierarchy(String indent) {
		System.out.println(_error);
	}

	@Override
	public String getStringValue() {
		return "";
	}

}
