/*
 * Exercises XData and its node cursor XNodes against the shared document DEF and small inline
 * documents. The tests cover path lookups on the whole document, cursor movement with lookups
 * relative to the current node, what missing paths give, parse errors that are reported late,
 * escaping, edits that must appear in getXml, and stable sorting. Each test builds its own XData,
 * so the only thing the tests share is the constant DEF.
 */
package com.evnoria.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.w3c.dom.Element;

public class XDataTest
{
	/**
	 * Two fields with different answers for positional and predicate lookups: a is text, and b is
	 * a table with a sortKey and two columns. The empty element and the dotted tag name cover
	 * those edge cases.
	 */
	private static final String DEF =
		"<definition>\n"
		+ "  <label>Users</label>\n"
		+ "  <empty/>\n"
		+ "  <field><type>text</type><name>a</name></field>\n"
		+ "  <field><type>table</type><name>b</name>\n"
		+ "    <sortKey><column>x</column><isNumber>Y</isNumber></sortKey>\n"
		+ "    <column><name>c1</name></column><column><name>c2</name></column>\n"
		+ "  </field>\n"
		+ "  <phinza.V.wfDetails><step>3</step></phinza.V.wfDetails>\n"
		+ "</definition>";

	@Test
	public void pathLookups() throws Exception {
		XData x = new XData(DEF);
		assertEquals("definition", x.getRootType());
		assertEquals("Users", x.getText("/*/label"));
		assertEquals("Users", x.getText("label"));			// relative to the root element
		// An element with no content reads as the empty string, not null.
		assertEquals("", x.getText("/definition/empty"));
		// With //, the first match in document order is returned, so c1 comes before c2.
		assertEquals("c1", x.getText("//column/name"));
		assertEquals("Y", x.getText("/*/field[type='table']/sortKey/isNumber"));
		assertEquals("3", x.getText("/*/phinza.V.wfDetails/step"));
		// getNode takes a zero-based index over the matches, so 1 picks the second field, named b.
		assertEquals("b", ((Element) x.getNode("/*/field", 1)).getElementsByTagName("name").item(0).getTextContent());
		assertEquals("3", XData.getText(x.getNode("//step", 0)));
		assertEquals(2, x.getNodeList("/*/field").getLength());
		// The stream constructor parses the same way, and '.' addresses the root element itself.
		assertEquals("5", new XData(new ByteArrayInputStream("<a>5</a>".getBytes(StandardCharsets.UTF_8))).getText("."));
	}

	@Test
	public void cursor() throws Exception {
		XNodes fields = new XData(DEF).getNodes("/*/field");
		assertEquals(2, fields.getNumNodes());
		// A new cursor sits before the first node, at -1, so the first next() moves it to index 0.
		assertEquals(-1, fields.getPos());
		assertTrue(fields.next());
		assertEquals(0, fields.getPos());
		assertEquals("a", fields.getText("name"));
		assertEquals("field", fields.getCurrentNodeTag());
		assertTrue(fields.next());
		assertEquals("table", fields.getText("./type"));
		XNodes cols = fields.getNodes("./column");			// relative to the current node
		assertEquals(2, cols.getNumNodes());
		// getNode on a cursor is also relative to the current node, and index 1 picks the second
		// column's name, c2.
		assertEquals("c2", XData.getText(fields.getNode("column/name", 1)));
		// Past the last node, next() returns false and keeps returning false on repeated calls.
		assertFalse(fields.next());
		assertFalse(fields.next());

		// first() rewinds to before the first node, the same state as a new cursor.
		fields.first();
		assertTrue(fields.next());
		assertEquals("a", fields.getText("name"));

		assertTrue(fields.setPos(0));						// next() then lands on index 1
		assertTrue(fields.next());
		assertEquals("b", fields.getText("name"));
		// -1 is accepted as well and restores the initial position.
		assertTrue(fields.setPos(-1));
		assertTrue(fields.next());
		assertEquals(0, fields.getPos());
		// An index equal to the node count is refused, and the position stays at 0.
		assertFalse(fields.setPos(2));
		assertEquals(0, fields.getPos());
	}

	@Test
	public void missingPaths() throws Exception {
		XData x = new XData(DEF);
		assertEquals("", x.getText("/*/nothing"));			// optional elements read as empty
		try {
			// Only two fields exist, so index 2 throws XDataNotFoundException, while getText on a
			// missing path gives the empty string.
			x.getNode("/*/field", 2);
			fail();
		} catch (XDataNotFoundException e) {
			// expected
		}
		XNodes fields = x.getNodes("/*/field");
		assertEquals("", fields.getText("name"));			// not on a node yet
		fields.next();
		assertEquals("", fields.getText("nothing"));
		try {
			// On the cursor, getNode for a missing path throws just as XData.getNode does.
			fields.getNode("nothing", 0);
			fail();
		} catch (XDataNotFoundException e) {
			// expected
		}
		assertEquals(0, x.getNodes("/*/nothing").getNumNodes());
		// getChildValue is the one lookup here that answers null for a missing child.
		assertEquals(null, XData.getChildValue(x.getRootElement(), "nothing"));
	}

	@Test
	public void badXmlIsReportedWhenParsed() {
		XData x = new XData("<a><b></a>");						// no exception until it is used
		try {
			x.checkParsed();
			fail();
		} catch (XDataException e) {
			// Malformed XML raises a plain XDataException, kept apart from the not-found subclass
			// that missing paths raise.
			assertFalse(e instanceof XDataNotFoundException);
		}
	}

	@Test
	public void escaping() throws Exception {
		String nasty = "a & b < c > d \"e\" 'f'";
		// All five XML special characters are escaped, and the next line checks that parsing the
		// escaped text gives the original back.
		assertEquals("a &amp; b &lt; c &gt; d &quot;e&quot; &apos;f&apos;", XData.xmlFmt(nasty));
		assertEquals(nasty, new XData("<v>" + XData.xmlFmt(nasty) + "</v>").getText("/v"));
		assertEquals("42", XData.xmlFmt(42L));
		assertEquals("&lt;b&gt;&quot;x&quot; &amp;", XData.quotedString("<b>\"x\" &"));
		assertEquals("&lt;/TEXTAREA&gt;", XData.textareaString("</TEXTAREA>"));
	}

	@Test
	public void editsShowInXml() throws Exception {
		XData x = new XData("<select>\n<row><id>1</id></row>\n</select>");
		XNodes rows = x.getNodes("/*/row");
		rows.next();
		x.replace(rows.getCurrentNode(), "id", "2");			// existing child
		x.replace(rows.getCurrentNode(), "flag", "Y");			// created when missing
		XData.createChild(x.getRootElement(), "note", "a<b");
		// notifyDocumentChanged is called after the direct DOM edit through createChild and before
		// getXml reads the text.
		x.notifyDocumentChanged();
		String xml = x.getXml();
		assertTrue(xml, xml.contains("<id>2</id>") && xml.contains("<flag>Y</flag>"));
		assertTrue(xml, xml.contains("<note>a&lt;b</note>"));
		// Reparsing the output shows that createChild escaped the '<' in its value.
		XData copy = new XData(xml);
		assertEquals("a<b", copy.getText("/*/note"));

		x.replace("/*/row/id", "3");
		assertEquals("3", new XData(x.getXml()).getText("/*/row/id"));

		XData params = new XData("<inputData><p1>x</p1><p2>y</p2></inputData>");
		XData input = new XData("<inputData><own>z</own></inputData>");
		// Inserting at index 0 places the copied p1 and p2 before the existing own element, as the
		// expected name order shows.
		input.insert("/inputData", 0, params, "/inputData/*");
		XNodes all = new XData(input.getXml()).getNodes("/inputData/*");
		StringBuilder names = new StringBuilder();
		while (all.next()) {
			names.append(all.getCurrentTagName()).append(' ');
		}
		assertEquals("p1 p2 own ", names.toString());

		XData data = new XData("<select/>");
		data.insert("/select", x.getNode("/*/row", 0));		// a copy from another document
		assertEquals("3", new XData(data.getXml()).getText("/select/row/id"));
		// The source document is left as it was; its row still has id 3.
		assertEquals("3", x.getText("/*/row/id"));

		// An XData built from a node takes that node as its root, and its XML starts with an XML
		// declaration.
		assertEquals("note", new XData(x.getNode("/*/note", 0)).getRootType());
		assertTrue(new XData(x.getNode("/*/row", 0)).getXml().startsWith("<?xml"));
	}

	@Test
	public void sortIsStableAndHonoursNumericKeys() throws Exception {
		XData x = new XData("<select>"
			+ "<r><n>10</n><s>b</s><id>1</id></r>"
			+ "<r><n>9</n><s>a</s><id>2</id></r>"
			+ "<r><n>10</n><s>a</s><id>3</id></r>"
			+ "<r><n>2</n><s>b</s><id>4</id></r>"
			+ "</select>");
		// A '#' before the key name compares numerically.
		x.sortElements("/*/r", "#n", true);
		assertEquals("4 2 1 3 ", ids(x));						// 2 < 9 < 10, ties keep order
		x.sortElements("/*/r", "n", true);
		assertEquals("1 3 4 2 ", ids(x));						// as text "10" < "2" < "9"

		// Multi-key sort, least significant key first: by s, then by numeric n.
		x.sortElements("/*/r", "#n", true);
		// Trace: after the numeric sort, the order is ids 4(b), 2(a), 1(b), 3(a). A stable sort on
		// s keeps a's 2, 3 and then b's 4, 1, which gives 2 3 4 1.
		x.sortElements("/*/r", "s", true);
		assertEquals("2 3 4 1 ", ids(x));
		// Reparsing the XML shows that the sort moved the elements in the document, not just in a
		// view.
		assertEquals("2 3 4 1 ", ids(new XData(x.getXml())));
	}

	/**
	 * Collects each r element's id in document order, separated by spaces and with a trailing
	 * space.
	 */
	private static String ids(XData x) throws XDataException {
		StringBuilder sb = new StringBuilder();
		XNodes rows = x.getNodes("/*/r");
		while (rows.next()) {
			sb.append(rows.getText("id")).append(' ');
		}
		return sb.toString();
	}
}
