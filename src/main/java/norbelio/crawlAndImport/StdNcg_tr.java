/*
 * Starts each table row in a new output section by finishing the previous section first. DEBUG
 * mode only generates the children.
 */
package norbelio.crawlAndImport;

import norbelio.crawlAndImport.StdPageProcessor.GenerateMode;

public class StdNcg_tr extends NodeCodeGenerator {

	public StdNcg_tr() {
		super();
	}

	@Override
	public void generate(OutputProcessor op, Node node) throws CaiException {
		
		if (op.getMode() == GenerateMode.DEBUG) {
			op.generateChildren(node);
		} else {

			op.finishPreviousSection();

			// Process the normal child nodes
			op.generateChildren(node);
		}
	}
}
