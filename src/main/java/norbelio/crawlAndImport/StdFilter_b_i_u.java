/*
 * Registers the b, i, u, strong, sup and em elements for checking, and checkNode attaches a new
 * StdNcg_b_i_u generator to the node under the DEBUG, SHOW_HTML and WBDIMPORT modes.
 */
package norbelio.crawlAndImport;

import norbelio.crawlAndImport.StdPageProcessor.GenerateMode;

public class StdFilter_b_i_u extends Filter {

	public StdFilter_b_i_u() {
		super.setCheckElements("b");
		super.setCheckElements("i");
		super.setCheckElements("u");
		super.setCheckElements("strong");
		super.setCheckElements("sup");
		super.setCheckElements("em");

	}

	@Override
	public void checkNode(PageProcessor pageProcessor, Page page, Node node) {
		
		// Specify how the node is to handle its content.
		NodeCodeGenerator ncg = new StdNcg_b_i_u();
		// The same generator instance serves every mode, because its generate method branches on
		// op.getMode() itself.
		node.addCodeGenerator(ncg, GenerateMode.DEBUG);
		node.addCodeGenerator(ncg, GenerateMode.SHOW_HTML);
		node.addCodeGenerator(ncg, GenerateMode.WBDIMPORT);
	}
}
