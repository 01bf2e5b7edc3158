/*
 * Registers title elements and attaches a StdNcg_title generator for all three modes, which flags
 * the output processor as inside a title while the children are generated.
 */
package norbelio.crawlAndImport;

import norbelio.crawlAndImport.StdPageProcessor.GenerateMode;

public class StdFilter_title extends Filter {

	public StdFilter_title() {
		super.setCheckElements("title");
	}

	@Override
	public void checkNode(PageProcessor pageProcessor, Page page, Node node) {
		
		// Specify how the node is to handle its content.
		NodeCodeGenerator ncg = new StdNcg_title();
		node.addCodeGenerator(ncg, GenerateMode.DEBUG);
		node.addCodeGenerator(ncg, GenerateMode.SHOW_HTML);
		node.addCodeGenerator(ncg, GenerateMode.WBDIMPORT);
	}
}
