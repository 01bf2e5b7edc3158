package norbelio.crawlAndImport;

/**
 * Strip out the javascript nodes and their children.
 */
public class StdFilter_ignoreJavascript extends Filter {

	/**
	 * Marking the <script> node as ignored also drops its children, so script text never reaches
	 * the string filter.
	 */
	public StdFilter_ignoreJavascript() {
		setCheckElements("script");
	}

	@Override
	public void checkNode(PageProcessor pageProcessor, Page page, Node node) {
		// We don't need any custom generators, just mark the node as to be ignored,
		// and don't bother even generating the debug output.
		ElementNode element = (ElementNode) node;
		element.setIgnoreNode(true);
	}
}
