/*
 * Generates the children of a title element with the output processor's in-title flag set, and
 * clears the flag afterwards.
 */
package norbelio.crawlAndImport;

public class StdNcg_title extends NodeCodeGenerator {

	public StdNcg_title() {
		super();
	}

	@Override
	public void generate(OutputProcessor op, Node node) throws CaiException {
		
		// Process the normal child nodes
		op.setInTitleTag(true);
		op.generateChildren(node);
		op.setInTitleTag(false);
	}
}
