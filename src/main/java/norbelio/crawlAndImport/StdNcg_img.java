/*
 * Turns an image element into an external-image output node that carries the URL chosen by
 * StdFilter_img, which may be a replacement URL, plus the element's width, height, align and
 * valign attributes. DEBUG mode prints the node definition and generates the children.
 */
package norbelio.crawlAndImport;

import norbelio.crawlAndImport.StdPageProcessor.GenerateMode;

public class StdNcg_img extends NodeCodeGenerator {
	private String _fullUrl;
	private boolean _isBullet;

	public StdNcg_img(String fullUrl, boolean isBullet) {
		this._fullUrl = fullUrl;
		this._isBullet = isBullet;
	}

	@Override
	public void generate(OutputProcessor op, Node node) throws CaiException {
		ElementNode element = (ElementNode) node;
		
		String indent = op.indent();
		if (op.getMode() == GenerateMode.DEBUG) {
			
			System.out.println(indent + "Image: " + node.getDefinition());
			op.generateChildren(node);
		} else {
			
			// Pass the image's own size and alignment attributes through to the output.
			String width = element.getAttributeNotNull("width");
			String height = element.getAttributeNotNull("height");
			String align = element.getAttributeNotNull("align");
			String valign = element.getAttributeNotNull("valign");
			OutputNode_externalImage no = new OutputNode_externalImage(_fullUrl, width, height, align, valign);
			// Unlike the DEBUG branch, this branch doesn't generate the element's children, and
			// the bullet flag is passed along with the node.
			op.addToOutput(no, _isBullet);
		}
	}
}
