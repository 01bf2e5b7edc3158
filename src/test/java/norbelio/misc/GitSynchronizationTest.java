/*
 * Tests GitSynchronization and GitRepository against a repository that setUp initialises in a
 * fresh temporary folder, with one commit of widgets/a.xml, its file URI serving as the remote.
 * The clone test polls for the cloned file, then checks logs, branches, the work-log folder and a
 * fetch of a commit made afterwards. Other tests cover a bare mirror clone, a sync script whose
 * output exceeds a pipe buffer, and the errors for missing credentials or a missing repository.
 */
package norbelio.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import norbelio.repository.NorbeLio;
import norbelio.testutil.MainRunner;

/**
 * Git synchronisation against a local repository made for the test (file URI, no server).
 */
public class GitSynchronizationTest {

	/**
	 * JUnit gives each test a new root and deletes it afterwards, so no folder carries over
	 * between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Source repository and its Git handle, set by setUp and used by commit() for later commits.
	 */
	private File source;
	private Git sourceGit;

	@Before
	public void setUp() throws Exception {
		source = tmp.newFolder("source");
		sourceGit = Git.init().setDirectory(source).call();
		commit("widgets/a.xml", "<widget/>", "First widget");
	}

	/**
	 * Writes the file under source, stages only that path and commits with a fixed author; the
	 * returned commit lets a test compare what a fetch brought.
	 */
	private RevCommit commit(String path, String content, String message) throws Exception {
		MainRunner.write(new File(source, path), content);
		sourceGit.add().addFilepattern(path).call();
		return sourceGit.commit().setMessage(message).setAuthor("dev", "dev@mail.example").call();
	}

	@Test
	public void cloneInBackgroundThenFetchNewCommits() throws Exception {
		File dir = new File(tmp.getRoot(), "work");
		GitSynchronization sync = new GitSynchronization(dir.getPath(), "dev", "secret");
		sync.clone(source.toURI().toString(), false);
		File widget = new File(dir, "widgets/a.xml");
		// Polls up to 200 times at 50 ms, about 10 seconds, for the cloned file to appear.
		for (int i = 0; i < 200 && !widget.exists(); i++) {
			Thread.sleep(50);
		}
		assertTrue("clone did not finish", widget.exists());
		// Gives the clone time to finish after that file is written, before the repository is
		// read.
		Thread.sleep(200);

		GitRepository repo = new GitRepository(dir.getPath(), "dev", "secret");
		assertEquals("First widget", repo.getLogs().iterator().next().getFullMessage());
		assertEquals("refs/heads/master", repo.getBranchList().get(0).getName());
		assertTrue(new GitRepository(dir.getPath(), "dev", "secret").isClean());
		// work-log sits beside the work folder and must hold at least one entry after the clone.
		assertTrue(new File(tmp.getRoot(), "work-log").list().length > 0);

		RevCommit second = commit("navpoints/home.xml", "<navpoint/>", "Second");
		// fetch returns true and origin/master then points at the second commit, so commits made
		// in source after the clone arrive.
		assertTrue(repo.fetch());
		ObjectId fetched = repo.getGit().getRepository().resolve("refs/remotes/origin/master");
		assertEquals(second.getId(), fetched);
	}

	@Test
	public void bareCloneIsConfiguredAsMirror() throws Exception {
		File dir = new File(tmp.getRoot(), "mirror.git");
		// A bare clone is set up as a mirror: origin has mirror true and fetches every ref onto
		// itself.
		Git git = new GitRepository(dir.getPath(), "dev", "secret").clone(source.toURI().toString(), true);
		assertTrue(git.getRepository().isBare());
		assertTrue(git.getRepository().getConfig().getBoolean("remote", "origin", "mirror", false));
		assertEquals("+refs/*:refs/*", git.getRepository().getConfig().getString("remote", "origin", "fetch"));
		// A clone into a folder that isn't empty reports why
		try {
			// The folder now holds the first clone, so a second clone into it throws.
			new GitRepository(dir.getPath(), "dev", "secret").clone(source.toURI().toString(), true);
			fail();
		} catch (JGitInternalException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("not an empty directory"));
		}
	}

	/**
	 * The timeout fails the test rather than letting it hang while the script runs.
	 */
	@Test(timeout = 30000)
	public void syncScriptWritingMoreThanAPipeHoldsEnds() throws Exception {
		NorbeLio.getCurrentWebapp();
		File script = new File(TtConfig.cfgFilenameForWriting("bin", "syncWithGit.rb"));
		try {
			// One stderr line, then 5000 lines of 15 bytes each ("ITEM widgets/a" plus newline),
			// 75000 bytes, more than 65536, and a closing END-OF-DATA.
			MainRunner.write(script, "$stderr.puts 'syncing'\n5000.times { puts 'ITEM widgets/a' }\nputs 'END-OF-DATA'\n");
			GitRepository repo = new GitRepository(source.getPath(), "dev", "secret");
			StringBuffer output = new StringBuffer();
			// sync returns 0, and output begins with the stderr line followed by the stdout lines.
			assertEquals(0, repo.sync(null, null, null, null, null, null, output));
			assertTrue(output.toString().startsWith("syncing\nITEM widgets/a\n") && output.length() > 65536);
			// getSyncList gives one entry for each of the 5000 ITEM lines.
			assertEquals(5000, repo.getSyncList(null, null, new StringBuffer()).size());
		} finally {
			// The script is removed, then its bin folder, which File.delete removes only if it is
			// empty.
			script.delete();
			script.getParentFile().delete();
		}
	}

	@Test
	public void credentialsAndRepositoryAreRequired() throws Exception {
		try {
			// Empty user and password fail with the credentials message.
			new GitRepository(source.getPath(), "", "").getLogs();
			fail();
		} catch (JGitInternalException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("User credentials not defined"));
		}
		try {
			// A folder that doesn't exist fails as not a git repository.
			new GitRepository(new File(tmp.getRoot(), "none").getPath(), "dev", "secret").getBranchList();
			fail();
		} catch (JGitInternalException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Not a git repository"));
		}
	}
}
