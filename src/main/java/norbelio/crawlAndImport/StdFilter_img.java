package norbelio.crawlAndImport;

import norbelio.crawlAndImport.StdPageProcessor.GenerateMode;

/**
 * Filter for <img>: applies per-URL replacement instructions, which are "", "use", "ignore",
 * "bullet", "bullet:<rest>", "replace:<url>" or literal text.
 */
public class StdFilter_img extends Filter {

	private static final boolean DEBUG = false;
	
	public StdFilter_img() {
		super.setCheckElements("img");
	}

	@Override
	public void checkNode(PageProcessor pageProcessor, Page page, Node node) {
		StdPageProcessor spp = (StdPageProcessor) pageProcessor;
		ElementNode element = (ElementNode) node;
		
		// Get the image being referenced.
		String src  = element.getAttribute("src");
		// With no src, no generator is attached and the node is not marked as ignored.
		if (src == null || src.equals("")) {
			return;
		}
		
		// Add the image to the page, so we know what's referenced.
		String relativeUrl = page.resolveRelativeUrl(src);
		if (relativeUrl!=null) {
			
			String fullUrl = pageProcessor.getCrawler().fullUrl(relativeUrl);
			
			// Some images are to be replaced by text
			String replacement = spp.findImageReplacement(fullUrl);
			if (replacement == null) {
				replacement = "";			// Default is to use the image
			}
			
			boolean isBullet = false;
			if (replacement.startsWith("bullet:")) {
				isBullet = true;
				// "bullet:" is 7 characters. For example, "bullet:replace:x.gif" leaves
				// "replace:x.gif" to be handled next.
				replacement = replacement.substring(7);
			} else if (replacement.equals("bullet")) {
				isBullet = true;
				replacement = replacement.substring(6);
			}
			if (replacement.startsWith("replace:")) {
				// "replace:" is 8 characters; the remainder becomes the image URL used and
				// recorded, in place of the original.
				fullUrl = replacement.substring(8);
				replacement = "";			// Default is to use the image
			}
			
			if (replacement.equals("") || replacement.equals("use")) {
				NodeCodeGenerator ncg = new StdNcg_img(fullUrl, isBullet);
				node.addCodeGenerator(ncg, GenerateMode.DEBUG);
				node.addCodeGenerator(ncg, GenerateMode.SHOW_HTML);
				node.addCodeGenerator(ncg, GenerateMode.WBDIMPORT);

				// Add the image to list of used images
				pageProcessor.getCrawler().useImage(page, fullUrl);

			} else {
				if (replacement.equals("ignore")) {
					element.setIgnoreNode(true);
				} else {
					// Any other value is emitted as text in place of the image.
					StdNcg_string ncg = new StdNcg_string(replacement);
					node.addCodeGenerator(ncg, GenerateMode.DEBUG);
					node.addCodeGenerator(ncg, GenerateMode.SHOW_HTML);
					node.addCodeGenerator(ncg, GenerateMode.WBDIMPORT);
				}
			}
			
		}
	}
}
