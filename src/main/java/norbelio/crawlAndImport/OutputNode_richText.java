package norbelio.crawlAndImport;

import com.evnoria.data.XData;

/**
 * This node is a container for text that will be rendered
 * as a rich text widget.
 *
 */
public class OutputNode_richText extends OutputNodeProcessor {

	private String value;
	
	
	/**
	 * Constructor. Create a container to hold rich text.
	 * The text may be appended later, if subsequent nodes want
	 * to add to it.
	 * @param str The text for this node
	 */
	public OutputNode_richText(String str) {
		this.value = str;
	}
	
	@Override
	public boolean canAppend(OutputNodeProcessor node) {
		if (node instanceof OutputNode_richText) {
			return true;
		}
		return false;
	}
	
	@Override
	public boolean append(OutputNodeProcessor node) {
		if (node instanceof OutputNode_richText) {
			OutputNode_richText other = (OutputNode_richText)node;
			// Text is joined as-is, with no separator between the pieces.
			this.value += other.getValue();
			return true;
		}
		return false;
	}
	
	/**
	 * Return the value of this node
	 * @return
	 */
	public String getValue() {
		return value;
	}

	@Override
	public String getWidgetDefinition(OutputProcessor op) throws CaiException {
		if (op instanceof OutputProcessor_wbdImport) {
			StringBuilder buf = new StringBuilder();
			// Empty text produces no widget and uses no id.
			if (!this.value.equals("")) {
				OutputProcessor_wbdImport op2 = (OutputProcessor_wbdImport)op;
				buf.append("<widget>\n");
				buf.append("  <widgetClass>norbelio.wbd.RichTextWidget</widgetClass>\n");
				buf.append("  <idWithinRootWidget>" + op2.nextId() + "</idWithinRootWidget>\n");
				buf.append("  <linkedWidget>toolbox.richText</linkedWidget>\n");
				buf.append("  <text>" + XData.xmlFmt(this.value) + "</text>\n");

				buf.append("</widget>\n");
			}
			return buf.toString();
		} else {
			throw new CaiException("Node cannot work with " + op.getClass().getName());
		}
	}
	
	@Override
	public String toString() {
		return "{" + value + "}";
	}
}
