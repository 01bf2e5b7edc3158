package norbelio.crawlAndImport;

import norbelio.crawlAndImport.StdPageProcessor.GenerateMode;

/**
 * Emits an anchor whose href is rewritten for the site's runtime path.
 */
public class StdNcg_a extends NodeCodeGenerator {
	private String _href;

	/**
	 * nodeToClone is not kept; only the href is stored.
	 */
	public StdNcg_a(ElementNode nodeToClone, String href) {
		super();
		this._href = href;
	}

	@Override
	public void generate(OutputProcessor op, Node node) throws CaiException {
		String indent = op.indent();

		if (op.getMode() == GenerateMode.DEBUG) {
			
			System.out.println(indent + "Link: " + node.getDefinition());
			op.generateChildren(node);
			System.out.println(indent + "</a>");
		} else {
			
			String url = _href;

			// Now we have a URL, we should map it to the WB content.
			String domain = "http://www.customer-site.example/";
			if (url.startsWith(domain)) {
				url = "/"+url.substring(domain.length());
				
				// At runtime, the URL will begin with /ttsvr/
				url = "/ttsvr"+url;
			}
			
			// Create and add the "<a href>" element
			String element = "<a href=\""+escapeAttribute(url)+"\">";
			OutputNode_richText string = new OutputNode_richText(element);
			op.addToOutput(string);
			
			//  Generate the contents
			op.generateChildren(node);
			
			// Create and add the "</a>" element
			string = new OutputNode_richText("</a>");
			op.addToOutput(string);
			
			// Start a new section for the next string.
			// We defer this until we really have a new string.
			op.justAddedToSection();
		}
	}

	/**
	 * Escapes the five HTML-special characters. For example, a&"b becomes a&amp;&quot;b.
	 */
	private static String escapeAttribute(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
