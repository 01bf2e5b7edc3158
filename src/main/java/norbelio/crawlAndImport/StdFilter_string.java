/*
 * Uses setCheckStrings instead of element names, and attaches a StdNcg_string with no override
 * string in every mode, so each string node emits its own text.
 */
package norbelio.crawlAndImport;

import norbelio.crawlAndImport.StdPageProcessor.GenerateMode;

public class StdFilter_string extends Filter {

	public StdFilter_string() {
		super.setCheckStrings();
	}

	@Override
	public void checkNode(PageProcessor pageProcessor, Page page, Node node) {
		
		// Specify how the node is to handle its children.
		NodeCodeGenerator ncg = new StdNcg_string();
		node.addCodeGenerator(ncg, GenerateMode.DEBUG);
		node.addCodeGenerator(ncg, GenerateMode.SHOW_HTML);
		node.addCodeGenerator(ncg, GenerateMode.WBDIMPORT);
	}
}
