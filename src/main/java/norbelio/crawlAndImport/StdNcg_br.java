/*
 * Emits a br tag and then generates any children after it, with no closing tag. DEBUG mode prints
 * the tag, and other modes add it as a rich-text output node.
 */
package norbelio.crawlAndImport;

import norbelio.crawlAndImport.StdPageProcessor.GenerateMode;

public class StdNcg_br extends NodeCodeGenerator {

	public StdNcg_br() {
		super();
	}

	@Override
	public void generate(OutputProcessor op, Node node) throws CaiException {
		
		String indent = op.indent();
		if (op.getMode() == GenerateMode.DEBUG) {
			
			System.out.println(indent + "<br>");
			op.generateChildren(node);
		} else {
			
			OutputNode_richText string = new OutputNode_richText("<br>");
			op.addToOutput(string);

			op.generateChildren(node);
		}
	}
}
