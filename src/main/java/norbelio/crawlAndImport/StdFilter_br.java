/*
 * Registers br elements for checking, and checkNode gives each such node a new StdNcg_br generator
 * that is registered for the DEBUG, SHOW_HTML and WBDIMPORT modes alike.
 */
package norbelio.crawlAndImport;

import norbelio.crawlAndImport.StdPageProcessor.GenerateMode;

public class StdFilter_br extends Filter {

	public StdFilter_br() {
		super.setCheckElements("br");
	}

	@Override
	public void checkNode(PageProcessor pageProcessor, Page page, Node node) {
		
		// Specify how the node is to handle its content.
		NodeCodeGenerator ncg = new StdNcg_br();
		node.addCodeGenerator(ncg, GenerateMode.DEBUG);
		node.addCodeGenerator(ncg, GenerateMode.SHOW_HTML);
		node.addCodeGenerator(ncg, GenerateMode.WBDIMPORT);
	}
}
