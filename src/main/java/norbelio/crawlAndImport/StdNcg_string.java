package norbelio.crawlAndImport;

import norbelio.crawlAndImport.StdPageProcessor.GenerateMode;

/**
 * Outputs either a fixed override string or the node's own text.
 */
public class StdNcg_string extends NodeCodeGenerator {
	private String _overrideString;

	public StdNcg_string() {}

	public StdNcg_string(String overrideString) {
		_overrideString = overrideString;
	}

	@Override
	public void generate(OutputProcessor op, Node node) throws CaiException {

		// Extract the required information from the node.
		String indent = op.indent();
		
		// If another string is to be used, from the node
		String str = _overrideString;
		// If there is no override and the node is not a DefaultStringNode, str stays null.
		if (_overrideString == null) {
			if (node instanceof DefaultStringNode) {
				DefaultStringNode stringNode = (DefaultStringNode) node;
				str = stringNode.getValue();
			}
		}
		
		// Generate the code.
		if (op.getMode() == GenerateMode.DEBUG) {
			
			System.out.println(indent + "{\""+str+"\"}");
		} else {
			
			OutputNode_richText string = new OutputNode_richText(str);
			op.addToOutput(string);
		}
	}
}
