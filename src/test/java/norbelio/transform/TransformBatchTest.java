/*
 * Runs transform batches through TransformBatchRun and reads the first output spreadsheet back
 * with jxl, comparing its cells as one string. setUp writes the zzSort definition once for the
 * class under the configuration's transform directory: two literal steps, then a sort of the first
 * step's output by age. Other tests write their own definitions beside it, for an entity select
 * and for a join that fails, and delete them in finally. tearDown removes the run folder, zzSort
 * and the transform folder.
 */
package norbelio.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evnoria.xpc.XpcTestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import norbelio.misc.TtConfig;
import norbelio.repository.NorbeLio;
import norbelio.testutil.MainRunner;

/**
 * The transform batch engine: a batch definition (transform/&lt;batch&gt;.transform) is run step by
 * step (literal rows, then sorted), its step files and output written as spreadsheets under
 * transform-run/&lt;batch&gt;.
 */
public class TransformBatchTest {

	/**
	 * Path of zzSort; its folder also locates the other definitions and the run folder.
	 */
	private static File definition;

	@BeforeClass
	public static void setUp() throws Exception {
		NorbeLio.getCurrentWebapp();
		definition = new File(TtConfig.cfgFilenameForWriting(TransformBatch.TRANSFORM_DIRECTORY, "zzSort" + TransformBatch.TRANSFORM_SUFFIX));
		OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(definition), "UTF-8");
		// sorted reads people.1, the first output of people, so the Dan row of others must not
		// appear; the batch output is sorted.1.
		w.write("<transform>"
				+ "<step><name>people</name><type>literal</type>"
				+ "<row><name>Carol</name><age>41</age></row><row><name>alice</name><age>30</age></row><row><name>Bob</name><age>9</age></row>"
				+ "<output>people</output></step>"
				+ "<step><name>others</name><type>literal</type><row><name>Dan</name><age>0</age></row><output>others</output></step>"
				+ "<step><name>sorted</name><type>sort</type><input>people.1</input><column>age</column><output>sorted</output></step>"
				+ "<output><source>sorted.1</source></output>"
				+ "</transform>");
		w.close();
	}

	@AfterClass
	public static void tearDown() {
		// The run folder sits beside the transform folder under their shared parent; it is removed
		// before the definition and then the transform folder.
		File dir = new File(definition.getParentFile().getParentFile(), TransformBatch.TRANSFORM_BATCH_DIRECTORY);
		MainRunner.deleteTree(dir);
		definition.delete();
		definition.getParentFile().delete();
	}

	/** The first output's cells, ',' between columns and ';' after each row. */
	private static String output(TransformBatchRun run) throws Exception {
		// outputFilename(1) is the batch's first output file; only sheet 0 is read.
		Workbook book = Workbook.getWorkbook(new File(run.outputFilename(1)));
		Sheet sheet = book.getSheet(0);
		StringBuilder b = new StringBuilder();
		for (int r = 0; r < sheet.getRows(); r++) {
			for (int c = 0; c < sheet.getColumns(); c++) {
				// A ',' follows each cell but the row's last, which gets ';', so rows "a b" and "c
				// d" give "a,b;c,d;".
				b.append(sheet.getCell(c, r).getContents()).append(c + 1 < sheet.getColumns() ? "," : ";");
			}
		}
		book.close();
		return b.toString();
	}

	@Test
	public void literalRowsAreSortedIntoTheOutput() throws Exception {
		TransformBatchRun run = new TransformBatchRun("zzSort", "1");
		// Ages compared as text would order 30, 41, 9; the expected 9, 30, 41 shows they are
		// sorted as numbers.
		run.run();
		assertEquals("done", run.findStatus());
		// The output's description, the column names, then the rows of "people" (not of the step
		// before) by age as numbers
		assertEquals("sorted,;age,name;,;9,Bob;30,alice;41,Carol;", output(run));
		// A second run skips the finished steps
		File step1 = new File(run.stepDataFile(1, "output", 1));
		// The first step's output file is deleted; after the second run it is still missing, so a
		// finished step is not run again even when its file is gone.
		assertTrue(step1.delete());
		run.run();
		assertFalse(step1.exists());
	}

	@Test
	public void itasmSelectReadsTheEntitysTable() throws Exception {
		// The reset database gives coCompany rows whose short names are ACME, BORE and CLOS.
		XpcTestSupport.resetDatabase();
		// MainRunner.write returns the file it wrote, so finally can delete it.
		File select = MainRunner.write(new File(definition.getParentFile(), "zzSelect" + TransformBatch.TRANSFORM_SUFFIX),
				"<transform><step><name>companies</name><type>itasmSelect</type><entity>coCompany</entity>"
				+ "<attribute>shortName</attribute><output>companies</output></step><output><source>companies.1</source></output></transform>");
		try {
			TransformBatchRun run = new TransformBatchRun("zzSelect", "1");
			run.run();
			assertEquals("done", run.findStatus());
			// The output's description, the column name, then the rows
			assertEquals("companies;shortName;;ACME;BORE;CLOS;", output(run));
		} finally {
			select.delete();
		}
	}

	@Test
	public void aFailedStepFailsTheBatchThoughALaterStepIsDone() throws Exception {
		// The join looks up each people name in known; Eve has no match, and invalidKeyMode fail
		// makes the join step fail while the later literal step still runs.
		File failing = MainRunner.write(new File(definition.getParentFile(), "zzFail" + TransformBatch.TRANSFORM_SUFFIX),
				"<transform><step><name>people</name><type>literal</type><row><name>Carol</name></row><row><name>Eve</name></row><output>people</output></step>"
				+ "<step><name>known</name><type>literal</type><row><name>Carol</name></row><output>known</output></step>"
				+ "<step><name>joined</name><type>join</type><input>people.1</input><input>known.1</input><foreignKey>name</foreignKey>"
				+ "<key>name</key><invalidKeyMode>fail</invalidKeyMode><output>joined</output></step>"
				+ "<step><name>last</name><type>literal</type><row><name>Dan</name></row><output>last</output></step></transform>");
		try {
			TransformBatchRun run = new TransformBatchRun("zzFail", "1");
			run.run();
			// The batch reports failed even though its last step was done.
			assertEquals("failed", run.findStatus());
		} finally {
			failing.delete();
		}
	}
}
