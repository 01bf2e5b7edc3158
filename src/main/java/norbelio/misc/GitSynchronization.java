/*
 * Runs a Git clone or fetch on a background thread. The clone overloads store the URI, bare flag,
 * method tag and thread name in fields, then start() launches a thread over this object. That
 * thread's run() reads those fields and calls the parent class's clone or fetch. Errors are only
 * logged there, and the two-argument clone returns null at once without waiting. Each call
 * overwrites the fields the previous call set.
 */
package norbelio.misc;

import java.io.IOException;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.InvalidRemoteException;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.api.errors.NoFilepatternException;
import org.eclipse.jgit.api.errors.TransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GitSynchronization extends GitRepository implements Runnable {

	private static Logger logger = LoggerFactory.getLogger(GitSynchronization.class);
	
    private static final String CLONE_METHOD = "clone";
    private static final String FETCH_METHOD = "fetch";
    private Thread synchronizer;
	
	private String uri;
	private boolean isBare;
	/**
	 * Set to CLONE_METHOD by clone. run() does nothing when the value matches neither constant.
	 */
	private String method;
	private String name;
	
	public GitSynchronization(String directory, String username, String password) throws IOException {
		super(directory, username, password);
	}
	
	@Override
	public synchronized void run() {
		try {
			
			if (method.equals(CLONE_METHOD)) {
				
				super.clone(uri, isBare);
				
			} else if (method.equals(FETCH_METHOD)) {
				
				super.fetch();
				
			}
			
		} catch (NoFilepatternException e) {
			logger.error("run() " + e.fillInStackTrace());
		} catch (IOException e) {
			logger.error("run() " + e.fillInStackTrace());
		} catch (JGitInternalException e) {
			logger.error("run() " + e.fillInStackTrace());
		} catch (InvalidRemoteException e) {
			logger.error("run() " + e.fillInStackTrace());
		} catch (TransportException e) {
			logger.error("run() " + e.fillInStackTrace());
		} catch (GitAPIException e) {
			logger.error("run() " + e.fillInStackTrace());
		}
		
	}
	
	@Override
	public Git clone(String uri, boolean isBare) throws IOException, NoFilepatternException {
		// Passes the repository directory as the third argument, so the worker thread is named
		// after it.
		return clone(uri, isBare, this.getDirectory());
	}
	
	public Git clone(String uri, boolean isBare, String name) throws IOException, NoFilepatternException {
		this.uri = uri;
		this.isBare = isBare;
		this.method = CLONE_METHOD;
		this.name = name;
		// The Git operation runs on the new thread, so there is no Git handle to return here.
		start();
		return null;
	}
	
	private void start() {
		
		// Falls back to the directory when the three-argument clone was given a null name.
		if (this.name == null) this.name = this.getDirectory();
		
		this.synchronizer = new Thread(this, this.name);
		// Minimum priority lets the synchronization run behind the application's other threads.
		this.synchronizer.setPriority(Thread.MIN_PRIORITY);
		this.synchronizer.start();
		
	}

}
