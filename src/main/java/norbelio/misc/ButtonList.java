package norbelio.misc;

import com.evnoria.data.XData;

import java.io.Serializable;
import java.util.Vector;

/**
 * Buttons to add to a generated section definition: 202 a button on each row of a list
 * (or a save/select button of an edit section), 203 a link button. setLabel and alignRight
 * apply to the button added last.
 */
public class ButtonList implements Serializable {
	private static final long serialVersionUID = 4471931086530188203L;

	/**
	 * Any other type value is written as a plain button in field XML and left out of table
	 * columns.
	 */
	public static final int BUTTON = 202;
	public static final int LINK = 203;

	private static class Button implements Serializable {
		private static final long serialVersionUID = 1L;
		int type;
		String name;
		String callback;
		String javascript;
		String label;
		boolean alignRight = false;
	}

	private Vector<Button> buttons = new Vector<Button>();

	public ButtonList() {
	}

	public void add(int type, String name, String callback) {
		add(type, name, callback, null);
	}

	/**
	 * Add a button. callback is the JavaScript function called when it is pressed (null: the
	 * page posts op=name to the module); javascript, if not null, is the function's code.
	 */
	public void add(int type, String name, String callback, String javascript) {
		Button b = new Button();
		b.type = type;
		b.name = name;
		b.callback = callback;
		b.javascript = javascript;
		// The label starts as the name until setLabel changes it.
		b.label = name;
		buttons.addElement(b);
	}

	/**
	 * With no buttons added yet, this does nothing.
	 */
	public void setLabel(String label) {
		if (buttons.size() > 0) {
			buttons.lastElement().label = label;
		}
	}

	public void alignRight() {
		if (buttons.size() > 0) {
			buttons.lastElement().alignRight = true;
		}
	}

	/**
	 * The buttons of type 202 as &lt;column&gt; elements of a table field.
	 */
	public String getColumnXml() {
		StringBuffer buf = new StringBuffer();
		for (Button b : buttons) {
			// Link buttons are left out of table columns.
			if (b.type != BUTTON) {
				continue;
			}
			buf.append("  <column>\n");
			buf.append(buttonXml(b, "   "));
			buf.append("  </column>\n");
		}
		return buf.toString();
	}

	/**
	 * The buttons as &lt;field&gt; elements of a section definition (an edit section).
	 */
	public String getFieldXml() {
		StringBuffer buf = new StringBuffer();
		// Every button is written here, whatever its type.
		for (Button b : buttons) {
			buf.append(" <field>\n");
			buf.append(buttonXml(b, "  "));
			buf.append(" </field>\n");
		}
		return buf.toString();
	}

	private static String buttonXml(Button b, String indent) {
		StringBuffer buf = new StringBuffer();
		buf.append(indent + "<name>" + XData.xmlFmt(b.name) + "</name>\n");
		// The label is used as both the heading and the label.
		buf.append(indent + "<heading>" + XData.xmlFmt(b.label) + "</heading>\n");
		buf.append(indent + "<type>" + (b.type == LINK ? "link" : "button") + "</type>\n");
		buf.append(indent + "<label>" + XData.xmlFmt(b.label) + "</label>\n");
		// Callback and javascript elements are written only when set.
		if (b.callback != null) {
			buf.append(indent + "<callback>" + XData.xmlFmt(b.callback) + "</callback>\n");
		}
		if (b.javascript != null) {
			buf.append(indent + "<javascript>" + XData.xmlFmt(b.javascript) + "</javascript>\n");
		}
		if (b.alignRight) {
			buf.append(indent + "<align>right</align>\n");
		}
		return buf.toString();
	}
}
