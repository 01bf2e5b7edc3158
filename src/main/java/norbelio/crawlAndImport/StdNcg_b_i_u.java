/*
 * Wraps the generated children of an element in opening and closing tags named after that element,
 * dropping its attributes. DEBUG mode prints the tags to standard output, and other modes add them
 * as rich-text output nodes.
 */
package norbelio.crawlAndImport;

import norbelio.crawlAndImport.StdPageProcessor.GenerateMode;

public class StdNcg_b_i_u extends NodeCodeGenerator {

	public StdNcg_b_i_u() {
		super();
	}

	@Override
	public void generate(OutputProcessor op, Node node) throws CaiException {
		
		ElementNode element = (ElementNode) node;
		
		String indent = op.indent();
		String tag = element.getTag();
		if (op.getMode() == GenerateMode.DEBUG) {
			
			System.out.println(indent + "<"+tag+">");
			op.generateChildren(node);
			System.out.println(indent + "</"+tag+">");
		} else {
			OutputNode_richText s1 = new OutputNode_richText("<"+tag+">");
			op.addToOutput(s1);

			op.generateChildren(node);

			OutputNode_richText s2 = new OutputNode_richText("</"+tag+">");
			op.addToOutput(s2);
		}
	}
}
