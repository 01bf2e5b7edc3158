/*
 * Holds an image file with its size and alignment strings, and renders them as a single image
 * widget XML block for the wbd import output processor. It never merges with other output nodes.
 */
package norbelio.crawlAndImport;

import com.evnoria.data.XData;

/**
 * This node holds an image file that will be rendered
 * as an image widget.
 *
 */
public class OutputNode_externalImage extends OutputNodeProcessor {

	private String _imageFile;
	private String _width;
	private String _height;
	private String _align;
	private String _valign;
	
	/**
	 * Constructor. Create a node to hold an image.
	 * @param imageFile The image file for this node
	 */
	public OutputNode_externalImage(String imageFile, String width, String height, String align, String valign) {
		_imageFile = imageFile;
		_width = width;
		_height = height;
		_align = align;
		_valign = valign;
	}
	
	@Override
	public boolean canAppend(OutputNodeProcessor node) {
		// Because this always returns false, a grid cell holding an image never takes more
		// content, so OutputProcessor moves to a new cell before adding the next node.
		return false;
	}
	
	@Override
	public boolean append(OutputNodeProcessor node) {
		return false;
	}
	
	/**
	 * Return the value of this node
	 * @return
	 */
	public String getValue() {
		return _imageFile;
	}

	@Override
	public String getWidgetDefinition(OutputProcessor op) throws CaiException {
		// Only the wbd import processor is handled, and any other processor raises CaiException.
		// nextId is called once for this widget.
		if (op instanceof OutputProcessor_wbdImport) {
			OutputProcessor_wbdImport op2 = (OutputProcessor_wbdImport)op;
			StringBuilder buf = new StringBuilder();
			buf.append("<widget>\n");
			buf.append("  <widgetClass>norbelio.wbd.ImageWidget</widgetClass>\n");
			buf.append("  <idWithinRootWidget>" + op2.nextId() + "</idWithinRootWidget>\n");
			buf.append("  <linkedWidget>toolbox.image</linkedWidget>\n");
			// Every attribute, including the empty strings, passes through XData.xmlFmt before it
			// is placed in its element.
			buf.append("  <imageFile>" + XData.xmlFmt(_imageFile) + "</imageFile>\n");
			buf.append("  <width>" + XData.xmlFmt(_width) + "</width>\n");
			buf.append("  <height>" + XData.xmlFmt(_height) + "</height>\n");
			buf.append("  <align>" + XData.xmlFmt(_align) + "</align>\n");
			buf.append("  <valign>" + XData.xmlFmt(_valign) + "</valign>\n");
			buf.append("  <description>Image File</description>\n");
			buf.append("</widget>\n");
			return buf.toString();
		} else {
			throw new CaiException("Node cannot work with " + op.getClass().getName());
		}
	}
	
	@Override
	public String toString() {
		return "{img:" + _imageFile + "}";
	}
}
