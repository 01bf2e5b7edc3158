/*
 * Builds a section definition through XmlSectionDefinition and a button list through ButtonList,
 * then reads the generated XML back through XData paths to check what each call produced. The
 * first test also checks that stripEverythingExceptFunctions keeps only the section-level
 * functions, dropping the fields and the appended mode XML.
 */
package norbelio.misc;

import static org.junit.Assert.assertEquals;

import com.evnoria.data.XData;

import org.junit.Test;

/**
 * The section definition XML as the section pages and ModuleHelper read it, and the button
 * lists the definition generators add to it.
 */
public class XmlSectionDefinitionTest {

	@Test
	public void fieldsFunctionsAndAppendedXml() throws Exception {
		XmlSectionDefinition fd = new XmlSectionDefinition();
		fd.appendSectionXml("<mode><name>m</name></mode>\n");
		// The asserts below tie the second argument to the field type: 8 gives fixed, 3 gives text
		// and 1 gives external.
		fd.startField("companyNo", 8);
		fd.saveAs("companyNo");
		fd.startField("qty", 3);
		// Added while qty is open, so the function nests inside that field; the asserts show that
		// 100 yields the onBlur event and 101 onClick.
		fd.addFunction("ttValidateInteger", 100, 1, null);
		fd.endField();
		// endField above closed qty, so this function sits directly under the definition with its
		// code. The code contains '<', and getText still returns it intact.
		fd.addFunction("section0_search", 101, 1, "function section0_search(){return a<b;}");
		fd.startField("searchButton", 1);
		fd.addFunction("listPageNumbers", 101, 1, null);
		// searchButton is never closed with endField, yet getDefinition still returns it as the
		// third field.
		XData def = fd.getDefinition();

		assertEquals("definition", def.getRootType());
		assertEquals("m", def.getText("/definition/mode/name"));
		assertEquals(3, def.getNodes("/definition/field").getNumNodes());
		assertEquals("fixed", def.getText("/definition/field[name='companyNo']/type"));
		assertEquals("companyNo", def.getText("/definition/field[name='companyNo']/saveAs"));
		assertEquals("onBlur", def.getText("/definition/field[name='qty']/function/event"));
		assertEquals("external", def.getText("/definition/field[name='searchButton']/type"));
		assertEquals("onClick", def.getText("/definition/field[name='searchButton']/function/event"));
		// A function added with no field open belongs to the section, with its code
		assertEquals("function section0_search(){return a<b;}", def.getText("/definition/function/javascript"));

		// Only the section's functions survive a strip; new fields then come first
		fd.stripEverythingExceptFunctions();
		// After the strip, the mode XML and all three fields are gone, so this is the only field,
		// and the kept function now comes after it.
		fd.startField("name", 3);
		def = fd.getDefinition();
		assertEquals(1, def.getNodes("/definition/field").getNumNodes());
		assertEquals("text", def.getText("/definition/field/type"));
		assertEquals("section0_search", def.getText("/definition/function/name"));
		assertEquals(0, def.getNodes("/definition/mode").getNumNodes());
	}

	@Test
	public void buttonListColumnsAndLinkFields() throws Exception {
		// setLabel and alignRight act on the button added just before them. Both buttons become
		// fields, but only the one added with a callback becomes a column.
		ButtonList buttons = new ButtonList();
		buttons.add(202, "selectButton", "selectUser");
		buttons.setLabel("Edit");
		// Added without a callback, this one yields a link field and no column, as the counts
		// below show.
		buttons.add(203, "linkButton0", null, null);
		buttons.alignRight();
		buttons.setLabel("Related <x> records");

		XData columns = new XData("<field>" + buttons.getColumnXml() + "</field>");
		assertEquals(1, columns.getNodes("/field/column").getNumNodes());
		assertEquals("button", columns.getText("/field/column/type"));
		assertEquals("selectUser", columns.getText("/field/column/callback"));
		assertEquals("Edit", columns.getText("/field/column/heading"));

		XData fields = new XData("<definition>" + buttons.getFieldXml() + "</definition>");
		assertEquals(2, fields.getNodes("/definition/field").getNumNodes());
		assertEquals("link", fields.getText("/definition/field[name='linkButton0']/type"));
		assertEquals("Related <x> records", fields.getText("/definition/field[name='linkButton0']/label"));
		assertEquals("right", fields.getText("/definition/field[name='linkButton0']/align"));
		// selectButton was added before alignRight, so its align is empty.
		assertEquals("", fields.getText("/definition/field[name='selectButton']/align"));
	}
}
