/*
 * Runs ProcessXMI with no arguments after writing a small XMI file at the absolute path the tool
 * reads, then checks the entity file written into its absolute entities directory. The XMI holds
 * one table and one view; only the table yields a file, and only its dbColumn elements become
 * attributes. Paths are recorded for deletion before anything is created, so cleanUp removes them
 * whether the test passes or fails.
 */
package norbelio.workbench;

import static norbelio.testutil.MainRunner.firstMissing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import norbelio.testutil.MainRunner;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * ProcessXMI reads the UML export at its fixed path and writes one entity file per dbTable into
 * its fixed entities directory; the test creates both paths and removes what it created.
 */
public class ProcessXMITest {

	/**
	 * Absolute paths the tool uses as they stand; the test needs write access to both.
	 */
	private static final File XMI = new File("/Users/devuser/Documents/phinza/presales/sample.xmi");
	private static final File ENTITIES = new File("/norbelio/phinza_mactel_core_v0.1/devel/devuser/config/entities");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Filled before the test creates anything, then deleted by cleanUp.
	 */
	private List<File> created = new ArrayList<File>();

	@After
	public void cleanUp() {
		for (File f : created) {
			// Runs even when the test fails, as every @After method does.
			MainRunner.deleteTree(f);
		}
	}

	@Test
	public void writesAnEntityFilePerTable() throws Exception {
		File entity = new File(ENTITIES, "entity.phinza.D.coCustomer.xml");
		File view = new File(ENTITIES, "entity.phinza.D.vwCustomer.xml");
		// firstMissing is called before mkdirs and write, so it sees the directories as they were
		// before the test.
		created.add(firstMissing(XMI.getParentFile()));
		created.add(firstMissing(ENTITIES));
		created.add(entity);
		ENTITIES.mkdirs();
		// Four columns plus a note: the note's type is not dbColumn, so four attribute elements
		// are expected.
		MainRunner.write(XMI, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<xmi:XMI xmlns:xmi=\"http://schema.omg.org/spec/XMI/2.1\">\n"
				+ " <ownedMember xmi:type=\"dbTable\" name=\"coCustomer\">\n"
				+ "  <ownedAttribute xmi:type=\"dbColumn\" name=\"customerNo\" type=\"9\" idGenerator=\"identity\" primaryKey=\"true\" unique=\"true\"/>\n"
				+ "  <ownedAttribute xmi:type=\"dbColumn\" name=\"description\" type=\"27\" length=\"40\" primaryKey=\"false\"/>\n"
				+ "  <ownedAttribute xmi:type=\"dbColumn\" name=\"custDesc\" type=\"42\" unique=\"false\"/>\n"
				+ "  <ownedAttribute xmi:type=\"dbColumn\" name=\"created\" type=\"17\"/>\n"
				+ "  <ownedAttribute xmi:type=\"note\" name=\"notAColumn\"/>\n"
				+ " </ownedMember>\n"
				+ " <ownedMember xmi:type=\"dbView\" name=\"vwCustomer\"/>\n"
				+ "</xmi:XMI>\n");

		MainRunner r = MainRunner.run(tmp.getRoot(), null, null, "norbelio.workbench.ProcessXMI");

		assertEquals(r.err, 0, r.exitCode);
		// Both members are counted, but only the table's file name is printed.
		assertTrue(r.out, r.out.startsWith("ownedMember = 2\nentity.phinza.D.coCustomer.xml\n"));
		assertFalse(view.exists());
		String xml = MainRunner.read(entity);
		// Parsing confirms well-formed XML with entity as the root element.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(entity);
		assertEquals("entity", doc.getDocumentElement().getTagName());
		assertEquals(4, doc.getElementsByTagName("attribute").getLength());
		// The table name fills tableName, longName, heading and description alike.
		assertTrue(xml, xml.startsWith("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>\n<entity>\n"
				+ "\t<tableName>coCustomer</tableName>\n\t<longName>coCustomer</longName>\n"
				+ "\t<heading>coCustomer</heading>\n\t<description>coCustomer</description>\n"));
		assertTrue(xml, xml.contains("\t\t<name>customerNo</name>\n"));
		// A primary key column is also put in the search list and made searchable.
		assertTrue(xml, xml.contains("\t\t<typeAttribute>IDENTITY</typeAttribute>\n"
				+ "\t\t<primaryKey>Y</primaryKey>\n\t\t<inSearchList>Y</inSearchList>\n\t\t<searchable>Y</searchable>\n"
				+ "\t\t<uniqueKey>Y</uniqueKey>\n\t</attribute>\n"));
		assertTrue(xml, xml.contains("\t\t<databaseColumn>description</databaseColumn>\n"
				+ "\t\t<isDescription>Y</isDescription>\n\t\t<inSearchList>Y</inSearchList>\n"));
		// The length 40 fills both fieldLength and columnLength.
		assertTrue(xml, xml.contains("<typeAttribute>VARCHAR</typeAttribute>\n"
				+ "\t\t<fieldLength>40</fieldLength>\n\t\t<columnLength>40</columnLength>\n\t\t<primaryKey>N</primaryKey>\n"));
		assertTrue(xml, xml.contains("<name>custDesc</name>"));
		assertTrue(xml, xml.contains("<typeAttribute>CHARACTER</typeAttribute>\n\t\t<uniqueKey>N</uniqueKey>\n"));
		// uniqueKey appears only for columns that set unique: created sets neither unique nor
		// primaryKey, so its attribute closes right after its type.
		assertTrue(xml, xml.contains("<typeAttribute>DATETIME</typeAttribute>\n\t</attribute>\n</entity>\n"));
		assertFalse(xml, xml.contains("notAColumn"));
	}
}
