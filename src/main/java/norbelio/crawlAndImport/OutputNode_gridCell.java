/*
 * One grid cell at a fixed column and row, holding at most one output node; appended nodes are
 * merged into that node when it accepts them. Rendering emits a cell element with its index, any
 * non-empty size and alignment values, a fixed wrap value, and the content's own widget XML nested
 * inside.
 */
package norbelio.crawlAndImport;

public class OutputNode_gridCell extends OutputNodeProcessor {

	private int col = 0;
	private int row = 0;
	private String width = "";
	private String height = "";
	private String align = "";
	private String valign = "";
	
	private OutputNodeProcessor content = null;
	
	public OutputNode_gridCell(int col, int row) {
		this.col = col;
		this.row = row;
	}

	public String getWidgetDefinition(OutputProcessor outputProcessor) throws CaiException {

		StringBuffer buf = new StringBuffer();
		buf.append("    <cell>\n");
		buf.append("      <index>" + col + "," + row + "</index>\n");
			
		if (width != null && !width.equals("")) {
			buf.append("      <width>" + width + "</width>\n");
		}
		if (height != null && !height.equals("")) {
			buf.append("      <height>" + height + "</height>\n");
		}
		if (align != null && !align.equals("")) {
			buf.append("      <align>" + align + "</align>\n");
		}
		if (valign != null && !valign.equals("")) {
			buf.append("      <valign>" + valign + "</valign>\n");
		}
		// wrap is written for every cell, whatever the other settings.
		buf.append("      <wrap>wrap</wrap>\n");
			if (content != null) {
			buf.append(content.getWidgetDefinition(outputProcessor));
		}
		buf.append("    </cell>\n");
			
		return buf.toString();
	}
	
	@Override
	public boolean canAppend(OutputNodeProcessor node) {
		// An empty cell accepts any node; otherwise the content decides, so rich text accepts more
		// rich text but an image accepts nothing.
		if (content == null) {
			return true;
		}
		return content.canAppend(node);
	}
	
	@Override
	public boolean append(OutputNodeProcessor node) {
		// The first node becomes the content itself; after that, the content's append decides
		// whether the node is merged, and its result is returned.
		if (content == null) {
			content = node;
			return true;
		}
		return content.append(node);
	}
	
	
	public OutputNodeProcessor getContent() {
		return content;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getAlign() {
		return align;
	}

	public void setAlign(String align) {
		this.align = align;
	}

	public String getValign() {
		return valign;
	}

	public void setValign(String valign) {
		this.valign = valign;
	}

	public int getCol() {
		return col;
	}

	public int getRow() {
		return row;
	}

	/**
	 * Replaces any existing content without merging it.
	 */
	public void setContent(OutputNodeProcessor content) {
		this.content = content;
	}
		
	public String toString() {
		String str = content == null ? "-" : content.toString();
		return "[" + col + "," + row + ":" + str + "]";
	}
	
	

}
