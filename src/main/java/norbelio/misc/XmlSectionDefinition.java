package norbelio.misc;

import com.evnoria.data.XData;

import java.io.Serializable;

/**
 * Builds the definition of the fields of a section, as read by the section pages and
 * ModuleHelper (definition/field with name, type, saveAs, and the JavaScript functions
 * bound to the field's events):
 * <pre>
 * &lt;definition&gt;
 *   &lt;field&gt;
 *     &lt;name&gt;searchButton&lt;/name&gt;
 *     &lt;type&gt;external&lt;/type&gt;
 *     &lt;saveAs&gt;...&lt;/saveAs&gt;
 *     &lt;function&gt;&lt;name&gt;search&lt;/name&gt;&lt;event&gt;onClick&lt;/event&gt;&lt;callType&gt;1&lt;/callType&gt;&lt;javascript&gt;...&lt;/javascript&gt;&lt;/function&gt;
 *   &lt;/field&gt;
 *   &lt;function&gt;...&lt;/function&gt;   (added while no field is open: a function of the section)
 *   ...                            (XML added with appendSectionXml, e.g. &lt;mode&gt; or a table &lt;field&gt;)
 * &lt;/definition&gt;
 * </pre>
 */
public class XmlSectionDefinition implements Serializable {
	private static final long serialVersionUID = -2693104856123517830L;

	/** Field types, by the number passed to startField. */
	private static final String[] FIELD_TYPES = {
		null, "external", "textarea", "text", "label", "select", "checkbox", "image", "fixed", "hidden"
	};

	/** Events, by the number passed to addFunction (100 upwards). */
	private static final String[] EVENTS = { "onBlur", "onClick", "onFocus", "onChange" };

	/**
	 * body holds the closed fields, the section functions and appended XML in the order they were
	 * added; the open field is kept apart until endField.
	 */
	private StringBuffer body = new StringBuffer();
	/**
	 * A second copy of each section function, so stripEverythingExceptFunctions can rebuild body
	 * from it.
	 */
	private StringBuffer sectionFunctions = new StringBuffer();
	/**
	 * Non-null only while a field is open; addFunction and saveAs(name) write into it.
	 */
	private StringBuffer field = null;
	private boolean saveFieldsUnderTheirNames = false;

	public XmlSectionDefinition() {
	}

	/**
	 * The type name written for a field type number (1 external, i.e. a button or other
	 * element of the page itself, 2 textarea, 3 text, 4 label, 5 select, 6 checkbox,
	 * 7 image, 8 fixed, 9 hidden).
	 */
	public static String fieldTypeName(int type) {
		// Index 0 is null, so 0, negatives and numbers past 9 come back as the number itself, e.g.
		// 12 gives "12".
		if (type > 0 && type < FIELD_TYPES.length) {
			return FIELD_TYPES[type];
		}
		return "" + type;
	}

	/**
	 * The event name for an event number (100 onBlur, 101 onClick, 102 onFocus, 103 onChange).
	 */
	public static String eventName(int event) {
		// Outside 100-103 the number is written as it is, e.g. 104 gives "104".
		if (event >= 100 && event < 100 + EVENTS.length) {
			return EVENTS[event - 100];
		}
		return "" + event;
	}

	/**
	 * Start the definition of a field (ending any field in progress).
	 */
	public void startField(String name, int type) {
		endField();
		field = new StringBuffer();
		field.append(" <field>\n");
		field.append("  <name>" + XData.xmlFmt(name) + "</name>\n");
		field.append("  <type>" + fieldTypeName(type) + "</type>\n");
		if (saveFieldsUnderTheirNames) {
			saveAs(name);
		}
	}

	/**
	 * Each field started after this call is sent to XPC under its own name.
	 */
	public void saveAs() {
		// Only fields started afterwards are affected; the field open at this call gets no saveAs.
		saveFieldsUnderTheirNames = true;
	}

	/**
	 * The value of the current field is sent to XPC under this element name.
	 */
	public void saveAs(String name) {
		// With no field open the name is dropped.
		if (field != null) {
			field.append("  <saveAs>" + XData.xmlFmt(name) + "</saveAs>\n");
		}
	}

	/**
	 * Bind a JavaScript function to an event of the current field, or, if no field is in
	 * progress, add a function to the section. When javascript is null the function is
	 * one already present in the page or its scripts.
	 */
	public void addFunction(String name, int event, int callType, String javascript) {
		StringBuffer buf = new StringBuffer();
		buf.append("  <function>\n");
		buf.append("   <name>" + XData.xmlFmt(name) + "</name>\n");
		buf.append("   <event>" + eventName(event) + "</event>\n");
		buf.append("   <callType>" + callType + "</callType>\n");
		if (javascript != null) {
			buf.append("   <javascript>" + XData.xmlFmt(javascript) + "</javascript>\n");
		}
		buf.append("  </function>\n");
		if (field != null) {
			field.append(buf);
		} else {
			// Written to both, so a section function survives stripEverythingExceptFunctions and
			// keeps its place among the fields in body.
			body.append(buf);
			sectionFunctions.append(buf);
		}
	}

	/**
	 * Finish the field in progress, if any.
	 */
	public void endField() {
		if (field != null) {
			field.append(" </field>\n");
			body.append(field);
			field = null;
		}
	}

	/**
	 * Add XML directly inside the definition (after the fields defined so far).
	 */
	public void appendSectionXml(String xml) {
		endField();
		// The XML is appended unescaped, so it must be well-formed on its own.
		body.append(xml);
	}

	/**
	 * Drop all the fields and other XML, keeping only the functions of the section.
	 */
	public void stripEverythingExceptFunctions() {
		// The open field is discarded, not closed into body.
		field = null;
		body = new StringBuffer(sectionFunctions.toString());
	}

	/**
	 * The definition built so far.
	 */
	public XData getDefinition() {
		// This closes the open field, so an addFunction after it goes to the section, not to that
		// field.
		endField();
		return new XData("<definition>\n" + body + "</definition>\n");
	}
}
