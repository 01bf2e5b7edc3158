package norbelio.crawlAndImport;

import norbelio.crawlAndImport.StdPageProcessor.GenerateMode;

/**
 * Filter for <a> elements: drops anchors with no usable href, records every kept link with the
 * crawler, and attaches a link generator unless the URL is on the ignored-links list.
 */
public class StdFilter_a extends Filter {

	private static final boolean DEBUG = false;
	
	public StdFilter_a() {
		super.setCheckElements("a");
	}

	@Override
	public void checkNode(PageProcessor pageProcessor, Page page, Node node) {
		StdPageProcessor spp = (StdPageProcessor) pageProcessor;
		ElementNode element = (ElementNode) node;
		
		
		// Get the URL being referenced.
		String href  = element.getAttribute("href");
		// An anchor without an href (a named target) produces no link, so it is dropped from the
		// output entirely.
		if (href == null || href.equals("")) {
			element.setIgnoreNode(true);
			return;
		}
		
		
		// In some cases, we create linked-to pages. We need to reference
		// these externally, and they look something like:
		//	<a href="#" onclick="MM_openBrWindow('linked-page.html','','scrollbars=yes,width=400,height=400')">...></a>
		// In these cases extract the real URL for our purposes.
		if (href.startsWith("#")) {
			String onclick = element.getAttribute("onclick");
			String jsPageOpenPrefix = "MM_openBrWindow('";
			// A "#" href with no recognised onclick is a same-page anchor and carries nothing to
			// import.
			if (onclick==null || !onclick.startsWith(jsPageOpenPrefix)) {
				element.setIgnoreNode(true);
				return;
			} else {
				href = onclick.substring(jsPageOpenPrefix.length());
				int pos = href.indexOf("'");
				// If no closing quote follows, the rest of the onclick text is kept as the URL.
				if (pos > 0) {
					href = href.substring(0, pos);
				}
			}
		}

		
		// Add the link to the page, so we know what's referenced.
		String fullUrl = pageProcessor.getCrawler().fullUrl(page.resolveRelativeUrl(href));
		// The link is defined before the ignore check, so ignored links still appear in the page's
		// link list.
		if (fullUrl != null && !pageProcessor.ignoreUrl(fullUrl)) {
			String possibleTitle = node.getStringValue();
			// NOTE: These should be one regular expression and pattern!!!! *****
			possibleTitle = possibleTitle.replace("\n", " ");
			possibleTitle = possibleTitle.replace("\r", " ");
			possibleTitle = possibleTitle.replace("\t", " ");
			possibleTitle = possibleTitle.replace("&ldquo;", " ");
			possibleTitle = possibleTitle.replace("&rdquo;", " ");
			possibleTitle = possibleTitle.replace("&#8211;", "-");
			possibleTitle = possibleTitle.replace("&ndash;", "-");
			possibleTitle = possibleTitle.replace("&#65293;", "-");
			possibleTitle = possibleTitle.replace("&amp;", "&");
			possibleTitle = possibleTitle.replace("&gt;", ">");
			// Collapsing 8, then 4, then 2 spaces is one pass each, so a long run can still leave
			// two spaces behind. For example, 3 spaces become 2.
			possibleTitle = possibleTitle.replace("        ", " ");		// 8 spaces
			possibleTitle = possibleTitle.replace("    ", " ");			// 4 spaces
			possibleTitle = possibleTitle.replace("  ", " ");			// 2 spaces

			// Define the link
			pageProcessor.getCrawler().definePageLink(page, "", possibleTitle, fullUrl);
			
			// An ignored link drops the whole <a> element, including its text, not just the href.
			if (spp.ignoreLink(fullUrl)) {
				element.setIgnoreNode(true);
				
			} else {
				// Specify how the node is to handle its content.
				NodeCodeGenerator ncg = new StdNcg_a(element, fullUrl);
				// One generator instance is shared across all three modes; it holds no per-mode
				// state.
				node.addCodeGenerator(ncg, GenerateMode.DEBUG);
				node.addCodeGenerator(ncg, GenerateMode.SHOW_HTML);
				node.addCodeGenerator(ncg, GenerateMode.WBDIMPORT);
			}
		}
	}
}
