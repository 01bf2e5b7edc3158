package norbelio.repository;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Map;

/**
 * For the tests: a copy of the configuration home (NORBELIO_HOME) in a temporary folder, used as
 * NORBELIO_HOME until close(), so tests can change files without touching the shipped home.
 * Also a way to make servlet objects (request, session, ...) from a table of answers.
 */
public class HomeCopy {

	/**
	 * This is set during field initialisation, before the constructor switches the property, and
	 * close() puts it back. Nested copies must be closed in reverse order, since each one restores
	 * the value it found.
	 */
	private final String originalHome = System.getProperty(NorbeLio.NORBELIO_HOME);
	public final File dir;

	public HomeCopy() throws IOException {
		dir = Files.createTempDirectory("norbelio-home").toFile();
		final Path from = new File(originalHome).toPath();
		final Path to = dir.toPath();
		// Each directory is created before the files in it are visited. Empty directories are
		// copied too.
		Files.walkFileTree(from, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult preVisitDirectory(Path d, BasicFileAttributes a) throws IOException {
				Files.createDirectories(to.resolve(from.relativize(d)));
				return FileVisitResult.CONTINUE;
			}
			@Override
			public FileVisitResult visitFile(Path f, BasicFileAttributes a) throws IOException {
				Files.copy(f, to.resolve(from.relativize(f)), StandardCopyOption.REPLACE_EXISTING);
				return FileVisitResult.CONTINUE;
			}
		});
		// From here on, anything that reads NORBELIO_HOME gets the copy.
		System.setProperty(NorbeLio.NORBELIO_HOME, dir.getPath());
	}

	/** A file of the copy, by its path relative to NORBELIO_HOME. */
	public File file(String relativePath) {
		return new File(dir, relativePath);
	}

	public void write(String relativePath, String content) throws IOException {
		File f = file(relativePath);
		// Parent folders are created so tests can write to new paths. UTF-8 is explicit so
		// non-ASCII text is kept whatever the platform default is.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes("UTF-8"));
	}

	public String read(String relativePath) throws IOException {
		return new String(Files.readAllBytes(file(relativePath).toPath()), "UTF-8");
	}

	/** Goes back to the original NORBELIO_HOME and removes the copy. */
	public void close() throws IOException {
		System.setProperty(NorbeLio.NORBELIO_HOME, originalHome);
		// Files.delete fails on a directory that is not empty, so files go in visitFile and each
		// folder goes after its contents.
		Files.walkFileTree(dir.toPath(), new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult visitFile(Path f, BasicFileAttributes a) throws IOException {
				Files.delete(f);
				return FileVisitResult.CONTINUE;
			}
			@Override
			public FileVisitResult postVisitDirectory(Path d, IOException e) throws IOException {
				Files.delete(d);
				return FileVisitResult.CONTINUE;
			}
		});
	}

	/**
	 * An object of the interface whose methods answer from the table, by method name (a value
	 * that is an InvocationHandler is called). Other methods return null, false or 0.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T fake(Class<T> type, final Map<String, Object> answers) {
		return (T) Proxy.newProxyInstance(HomeCopy.class.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
				Object answer = answers.get(m.getName());
				// A handler answer gets the call and its arguments, so a test can record them.
				if (answer instanceof InvocationHandler) {
					return ((InvocationHandler) answer).invoke(proxy, m, args);
				}
				// A missing answer for a method that returns a primitive cannot be null, because
				// the proxy would throw; those calls get the defaults below.
				if (answer != null || !m.getReturnType().isPrimitive()) {
					return answer;
				}
				Class<?> r = m.getReturnType();
				// void also counts as primitive here and gets an Integer 0, which the proxy
				// discards.
				return (r == boolean.class) ? (Object) false : (r == long.class) ? (Object) 0L : (Object) 0;
			}
		});
	}
}
