/*
 * Registers tr elements and attaches a StdNcg_tr generator in every mode, which outside DEBUG
 * finishes the previous output section before it generates each row's children.
 */
package norbelio.crawlAndImport;

import norbelio.crawlAndImport.StdPageProcessor.GenerateMode;

public class StdFilter_tr extends Filter {

	public StdFilter_tr() {
		super.setCheckElements("tr");
	}

	@Override
	public void checkNode(PageProcessor pageProcessor, Page page, Node node) {
		
		// Specify how the node is to handle its content.
		NodeCodeGenerator ncg = new StdNcg_tr();
		node.addCodeGenerator(ncg, GenerateMode.DEBUG);
		node.addCodeGenerator(ncg, GenerateMode.SHOW_HTML);
		node.addCodeGenerator(ncg, GenerateMode.WBDIMPORT);
	}
}
