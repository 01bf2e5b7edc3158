/*
 * Runs each command-line XPC client as a separate process through MainRunner, with the request XML
 * on stdin and this JVM's NORBELIO_HOME passed on, after the database is reset. Log files written
 * during the run are told apart from older ones by comparing the directory listing with the set
 * taken at class start. The new files are then read and deleted, and the class removes them all
 * again at the end.
 */
package com.evnoria.xpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import norbelio.repository.NorbeLio;
import norbelio.testutil.MainRunner;

/**
 * The command-line clients, each run by its own main with the request on stdin.
 */
public class XpcCommandLineTest {
	static final String ECHO = "<xpc><norbelio.echo method=\"loopback\"/></xpc>";
	static final String SELECT = "<xpc><phinza.D.sysRoles method=\"select\"><roleCode>ADMIN</roleCode></phinza.D.sysRoles></xpc>";

	/** XpcCommandLineClient logs each request in the top layer's xpc-log directory. */
	static File LOG_DIR;
	static Set<String> oldLogs;

	@BeforeClass
	public static void freshDatabase() throws Exception {
		XpcTestSupport.resetDatabase();
		// configDirectory is called with false, so the directory may not exist yet, and logs()
		// allows for that.
		LOG_DIR = new File(NorbeLio.getCurrentWebapp().getTopLayer().configDirectory(XDS.XPC_LOG_DIRECTORY, false));
		oldLogs = logs();
	}

	static Set<String> logs() {
		String[] names = LOG_DIR.list();
		// File.list returns null for a missing directory, which counts as no logs.
		return new HashSet<String>(names == null ? Arrays.<String>asList() : Arrays.asList(names));
	}

	/** The text of the log files written since the tests started; they are deleted. */
	static String newLogs() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (String name : logs()) {
			// Only names absent at class start are new. Each is read and then deleted, so the next
			// call sees only what was written after this one.
			if (!oldLogs.contains(name)) {
				File f = new File(LOG_DIR, name);
				sb.append(MainRunner.read(f));
				f.delete();
			}
		}
		return sb.toString();
	}

	@AfterClass
	public static void removeLogs() throws Exception {
		newLogs();
		LOG_DIR.delete(); // only if the tests made it and left it empty
	}

	static MainRunner run(String stdin, String mainClass, String... args) throws Exception {
		String home = System.getProperty("NORBELIO_HOME");
		// The child process runs in the current directory with the same NORBELIO_HOME as this JVM.
		return MainRunner.run(new File("."), stdin, new String[] {"-DNORBELIO_HOME=" + home}, mainClass, args);
	}

	@Test
	public void xpcCommandLineClientPrintsTheReply() throws Exception {
		MainRunner r = run(SELECT, "norbelio.command_line.XpcCommandLineClient", "adm", "PASSWORD_PLACEHOLDER");
		assertEquals(r.err, 0, r.exitCode);
		assertTrue(r.out, r.out.contains("<name>Administrator</name>"));
	}

	@Test
	public void xpcCommandLineClientRefusesWrongPassword() throws Exception {
		// Clears logs left by earlier tests so that the check below sees only this run's log.
		newLogs();
		MainRunner r = run(ECHO, "norbelio.command_line.XpcCommandLineClient", "adm", "wrong");
		assertTrue(r.out, !r.out.contains("All is well"));
		String log = newLogs();
		assertTrue(log, log.contains("norbelio.echo") && log.contains("result: Error") && log.contains("login refused"));
		// Without the password argument, the client exits with code 1.
		MainRunner usage = run(ECHO, "norbelio.command_line.XpcCommandLineClient", "adm");
		assertEquals(1, usage.exitCode);
	}

	@Test
	public void xpcCliPrintsTheReply() throws Exception {
		MainRunner r = run(ECHO, "norbelio.util.XpcCLI");
		assertTrue(r.out + r.err, r.out.contains("<output>All is well</output>"));
		// A root element other than xpc is answered with an error element on stdout.
		MainRunner bad = run("<select/>", "norbelio.util.XpcCLI");
		assertTrue(bad.out, bad.out.contains("<error>") && bad.out.contains("must be named 'xpc'"));
	}
}
