/*
 * Runs MTUtility in a separate JVM against a local translation service started from
 * stubs/translation, then checks the MTOUT strings file it writes and the lines it prints. The
 * service prints its address as the first output line, and that address becomes the mt.serviceUrl
 * property of the run.
 */
package norbelio.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import norbelio.testutil.MainRunner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MTUtility against the stand-in translation service in stubs/translation, started on 127.0.0.1.
 */
public class MTUtilityTest {

	// The tool's Windows paths are plain file names on Linux, relative to the working dir.
	private static final String DIR = "c:\\itasm\\itasmCore_win_b7\\devel\\config_core\\strings\\";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void translatesEachStringThroughTheService() throws Exception {
		File stub = new File(System.getProperty("basedir", "."), "stubs/translation/TranslationStub.java");
		// stderr is merged into stdout, so if the service fails to start, its message is the line
		// that the ready assert prints.
		Process service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", stub.getAbsolutePath(), "0")
				.redirectErrorStream(true).start();
		try {
			String ready = new BufferedReader(new InputStreamReader(service.getInputStream(), "UTF-8")).readLine();
			assertTrue(ready, ready != null && ready.startsWith("listening on http://127.0.0.1:"));
			// Keeps only the address after the prefix, to pass as mt.serviceUrl.
			String url = ready.substring("listening on ".length());

			File dir = tmp.getRoot();
			// Three entries in the text:translation:source form, where escaped colons and newlines
			// stay part of the text. The middle line has no separators, so the run reports it and
			// leaves it out of MTOUT.
			MainRunner.write(new File(dir, DIR + "strings.core.ja_JP.xml"),
					"Delete the record\\: customer:old text:workflow/approve.xml\nno separators here\nSave\\nrecord:old:x.jsp\n");

			MainRunner r = MainRunner.run(dir, null, new String[] {"-Dmt.serviceUrl=" + url}, "norbelio.repository.MTUtility");

			assertEquals(r.err, 0, r.exitCode);
			assertEquals("Delete the record\\: customer:\u522a\u9664\u8a18\u9304\\: \u5ba2\u6236:workflow/approve.xml\n"
					+ "Save\\nrecord:\u5132\u5b58\u8a18\u9304:x.jsp\n",
					MainRunner.read(new File(dir, DIR + "strings.core.MTOUT.xml")));
			// The line without separators is reported right after the count for the second line,
			// and it is missing from the expected MTOUT content above.
			assertTrue(r.out, r.out.contains("Count is [1]\nError in strings file for . for 'no separators here'"));
			assertTrue(r.out, r.out.startsWith("Count is [0]\n"));
		} finally {
			// In finally, so the child process is stopped even when an assert fails.
			service.destroy();
		}
	}
}
