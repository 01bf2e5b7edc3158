package norbelio.testutil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Runs a class's main in its own JVM (so System.exit and relative file names behave as on the
 * command line), in a given working directory, with stdin fed and stdout/stderr captured.
 */
public final class MainRunner {

	public final int exitCode;
	public final String out;
	public final String err;

	private MainRunner(int exitCode, String out, String err) {
		this.exitCode = exitCode;
		this.out = out;
		this.err = err;
	}

	/** props are "-Dname=value" options; stdin may be null. */
	public static MainRunner run(File dir, String stdin, String[] props, String mainClass, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		// Uses the running JVM's own java binary, so the child runs the same Java.
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		// Fixes the child's default encoding to UTF-8, matching how exec writes stdin and read
		// decodes output.
		cmd.add("-Dfile.encoding=UTF-8");
		if (props != null) {
			for (String p : props) {
				cmd.add(p);
			}
		}
		// Options must come before -cp and the main class. Anything after the class name reaches
		// main as an argument.
		cmd.add("-cp");
		cmd.add(classpath());
		cmd.add(mainClass);
		for (String a : args) {
			cmd.add(a);
		}
		return exec(dir, stdin, cmd, 180);
	}

	static MainRunner exec(File dir, String stdin, List<String> cmd, int timeoutSeconds) throws Exception {
		// Output goes to temp files, not pipes. A child that fills a pipe nobody reads would block
		// until the timeout.
		File outFile = File.createTempFile("main-out", ".txt");
		File errFile = File.createTempFile("main-err", ".txt");
		try {
			ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir)
					.redirectOutput(outFile).redirectError(errFile);
			Process p = pb.start();
			if (stdin != null) {
				p.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
			}
			// stdin is closed even when nothing was written, so a main that reads it sees end of
			// input instead of waiting.
			p.getOutputStream().close();
			if (!p.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
				// On timeout the child is killed, and whatever output it wrote goes into the
				// error.
				p.destroyForcibly();
				throw new AssertionError("timed out: " + cmd + "\n" + read(outFile) + read(errFile));
			}
			return new MainRunner(p.exitValue(), read(outFile), read(errFile));
		} finally {
			// The temp files are removed in every case, after they have been read.
			outFile.delete();
			errFile.delete();
		}
	}

	/** The test JVM's class path, plus the jars of the libraries the tools load. */
	public static String classpath() {
		Set<String> parts = new LinkedHashSet<String>();
		// surefire's path comes first. LinkedHashSet keeps first-seen order and drops entries
		// repeated by the second property or by the anchors.
		for (String prop : new String[] {"surefire.test.class.path", "java.class.path"}) {
			String v = System.getProperty(prop);
			if (v != null && !v.isEmpty()) {
				for (String s : v.split(File.pathSeparator)) {
					parts.add(s);
				}
			}
		}
		String[] anchors = {"norbelio.util.GenerateServletDefs", "norbelio.testutil.MainRunner",
				"org.apache.commons.httpclient.HttpClient", "org.apache.commons.logging.LogFactory",
				"org.apache.commons.codec.DecoderException", "org.slf4j.LoggerFactory",
				"ch.qos.logback.classic.Logger", "ch.qos.logback.core.Appender"};
		for (String a : anchors) {
			try {
				// Adds the jar or directory each anchor class was loaded from. LinkageError is
				// caught too, so a class that fails to load is skipped like a missing one.
				parts.add(new File(Class.forName(a).getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
			} catch (Exception | LinkageError e) {
				// Not on this class path; the tool that needs it will say so.
			}
		}
		return String.join(File.pathSeparator, parts);
	}

	public static File write(File f, String content) throws IOException {
		// The absolute form gives a bare file name a parent to create.
		f.getAbsoluteFile().getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	public static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** The outermost ancestor of dir (or dir itself) that does not exist yet, or null. */
	public static File firstMissing(File dir) {
		File missing = null;
		// Example: for a/b/c where only a exists, this returns a/b, the top of what mkdirs would
		// create. It returns null when dir exists.
		for (File d = dir.getAbsoluteFile(); d != null && !d.exists(); d = d.getParentFile()) {
			missing = d;
		}
		return missing;
	}

	public static void deleteTree(File f) {
		if (f == null) {
			return;
		}
		// listFiles is null for a plain file. Children go first, since a non-empty directory is
		// not deleted.
		File[] kids = f.listFiles();
		if (kids != null) {
			for (File k : kids) {
				deleteTree(k);
			}
		}
		f.delete();
	}
}
