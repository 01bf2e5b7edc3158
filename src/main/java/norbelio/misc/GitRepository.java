package norbelio.misc;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.FetchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.InvalidRemoteException;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.api.errors.TransportException;
import org.eclipse.jgit.errors.NoWorkTreeException;
import org.eclipse.jgit.lib.ConfigConstants;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.lib.TextProgressMonitor;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.repository.RepositoryException;
import norbelio.repository.TWebapp;
import norbelio.repository.NorbeLio;

/**
 * Class that is used by the integration mechanism to interact with GIT repositories
 * to git from and push to remote servers
 * 
 *
 */
public class GitRepository {
	private Logger logger = LoggerFactory.getLogger(GitRepository.class);
	private static String gitSyncObject = "";

	@Deprecated
	private Git git;
	private String commitMessage, username, password, directory;
	private UsernamePasswordCredentialsProvider userCredentials;
	private final static String COMMIT_MESSAGE_DEFAULT = "Sync with repository";
	private final static String SYNC_SCRIPT = "syncWithGit.rb";
	private final static String PROMOTE_SCRIPT = "promoteWebdesign.rb";
	
	// Constants used for writing configuration settings
	private static final String CONFIG_ORIGIN_SECTION = "origin";
	private static final String CONFIG_KEY_FETCH = "fetch";
	private static final String CONFIG_KEY_MIRROR = "mirror";
	
	// Constants used for writing log files
	private static final String CLONE_LOG_FILE = "clone_";
	private static final String FETCH_LOG_FILE = "fetch_";
	

	/**
	 * Creates an object to access a Git repository
	 * 
	 * @param directory The directory which holds the git repository
	 * @param username The username of the user accessing the repository to perform commit, push, pull (usually local)
	 * @param password The password of the user accessing the repository to perform commit, push, pull (usually local)
	 */
	public GitRepository(String directory, String username, String password) throws JGitInternalException {
		this.username = username;
		this.password = password;

		if (this.username != null && this.password != null) {
			userCredentials = new UsernamePasswordCredentialsProvider(this.username, this.password);
		}

		this.directory = directory;
	}

	/**
	 * Initializes the git repository only if needed and when the object
	 * is user on command line throws JGitInternalException if 
	 * no git repository in specified directory location
	 * 
	 * @throws JGitInternalException if the git repository is not found in specified directory
	 */
	private void checkIfInitialize() throws JGitInternalException {

		// Check if user credentials were defined
		if (username == null || password == null || username.equals("") || password.equals("")) {
			throw new JGitInternalException("User credentials not defined. ");
		}

		// If git repository not defined
		if (!(git instanceof Git)) {

			try {
				logger.info("Git repository is " + directory);

				// Check if the repository exists and if it does not throw exception
				File file = new File(directory);
				boolean isGitExist = file.exists();

				if (!isGitExist) {
					throw new JGitInternalException("Not a git repository (or any of the parent directories)");
				}

				// Define the git repository object
				git = Git.open(new File(directory));
			} catch (IOException e) {
				logger.error("checkIfInitialize() " + e.fillInStackTrace());
				throw new JGitInternalException("Not a git repository (or any of the parent directories)");
			}
		}
	}

	/**
	 * Create a progress monitor so that the logs of any
	 * remote operation is written onto a file.
	 * 
	 * @param logPrefix prefix of the log file
	 * @return
	 */
	private TextProgressMonitor createProgressMonitor(String logPrefix) {
		String gitDir = directory.substring(directory.lastIndexOf("/")+1);
		String logDir = directory.substring(0, directory.lastIndexOf("/")+1) + gitDir + "-log";
		File fileLogDir = new File(logDir);
		if(!fileLogDir.exists()) {
			fileLogDir.mkdir();
		}
		String logName = logDir + "/" + logPrefix + System.currentTimeMillis() + ".log";
		File log = new File(logName);

		TextProgressMonitor progressMonitor = null;

		if(!log.exists()) { 
			try {
				log.createNewFile();
				progressMonitor = new TextProgressMonitor(new PrintWriter(log));
			} catch (IOException e) {
				logger.error("createProgressMonitor() " + e.fillInStackTrace());				
				throw new JGitInternalException(e.getMessage());
			}
		}
		return progressMonitor;
	}


	/**
	 * Clone git repository
	 * @param uri URI of the repository
	 * @param isBare If true, the repository will not have a working directory, just the .git directory (GIT_DIR). 
	 * @return
	 * @throws IOException
	 * @throws JGitInternalException
	 * @throws InvalidRemoteException
	 * @throws TransportException
	 * @throws GitAPIException
	 */
	public Git clone(String uri, boolean isBare) throws IOException, JGitInternalException, InvalidRemoteException, TransportException, GitAPIException {

		CloneCommand cloneRep = Git.cloneRepository();
		
		cloneRep.setProgressMonitor(createProgressMonitor(CLONE_LOG_FILE));

		try {			
			git = cloneRep
					.setURI(uri)
					.setDirectory(new File(directory))
					.setBare(isBare)
					.setCredentialsProvider(userCredentials)
					.call();

		} catch (JGitInternalException e) {
			logger.error("clone() " + e.fillInStackTrace());
			throw new JGitInternalException(e.getCause() == null ? e.getMessage() : e.getCause().getMessage());
		} 
		
		// Set the mirror property
		if(isBare) {
			StoredConfig config = git.getRepository().getConfig();
			config.setBoolean(ConfigConstants.CONFIG_REMOTE_SECTION, CONFIG_ORIGIN_SECTION, CONFIG_KEY_MIRROR, true);
			config.setString(ConfigConstants.CONFIG_REMOTE_SECTION, CONFIG_ORIGIN_SECTION, CONFIG_KEY_FETCH, "+refs/*:refs/*");
			config.save();
		}
		
		return git;
	}


	/**
	 * @return The git object which corresponds to the current repository
	 */
	public Git getGit() {
		checkIfInitialize();
		return git;
	}

	/**
	 * Get the The list of changes to synchronize (i.e. promote/publish) (from git to norbelio)
	 */
	public List<String> getSyncList(String source_branch, String destination_branch, StringBuffer output) throws RepositoryException {

		List<String> list;
		synchronized(gitSyncObject) { // Prevent git to be used in two or more threads while executing a git command 

			// Not declared in constructor because sometimes it is not needed depending 
			// on the type of actio being executed
			// TODO Should check if is working ok is such an event
			checkIfInitialize();

			String command;
			TWebapp currentWebapp = NorbeLio.getCurrentWebapp();
			
			// If source_branch specified execute command that operates for promoting webdesign
			// from the source branch to the destination branch
			if(source_branch!=null && !source_branch.equals("")) {
				String scriptPath = currentWebapp.cfgFilename("bin", PROMOTE_SCRIPT);
				if(scriptPath==null) {
					throw new RepositoryException("Could not find bin/" + PROMOTE_SCRIPT);
				}
				command = "ruby " + scriptPath + " " + directory + " list " +  source_branch + " " +destination_branch;
				
			} else {
				
				// Operate to pull & push
				String scriptPath = currentWebapp.cfgFilename("bin", SYNC_SCRIPT);
				if(scriptPath==null) {
					throw new RepositoryException("Could not find bin/" + SYNC_SCRIPT);
				}						
				command ="ruby " + scriptPath + " " + directory + " list";		
			}
			
			logger.info(command);
			System.out.println("$ " + command); // TODO: Remove

			list = new ArrayList<String>();
			try {
				Process proc = Runtime .getRuntime() .exec(command, null);

				InputStream stdout = proc.getInputStream();
				InputStream stderr = proc.getErrorStream();

				// stderr is read on a thread of its own while stdout is read below; its lines still go
				// into output ahead of those of stdout.
				StringBuffer errors = new StringBuffer();
				int start = output.length();
				Thread stderrReader = readStderr(stderr, errors);


				InputStreamReader bufferedStdout = new InputStreamReader(stdout);
				BufferedReader brR = new BufferedReader(bufferedStdout);
				String line = null;
				boolean reachedTheEnd = false;
				while (( line = brR.readLine()) != null) { 
					logger.info("stdout: " + line);
					output.append(line + "\n");
					line = line.trim();
					if(line.startsWith("ITEM widgets/")
							|| line.startsWith("ITEM ^widgets/") 
							|| line.startsWith("ITEM pageData/")
							|| line.startsWith("ITEM ^pageData/")
							|| line.startsWith("ITEM navpoints/")
							|| line.startsWith("ITEM ^navpoints/")
							|| line.startsWith("ITEM themes/")
							|| line.startsWith("ITEM ^themes/")) {

						// e.g. ITEM widgets/AccordionChoice
						// e.g. ITEM ^widgets/AccordionChoice
						String item = line.substring("ITEM ".length());
						list.add(item);

					} else if(line.startsWith("END-OF-DATA")) {
						reachedTheEnd = true;
						break;
					}
				}

				stderrReader.join();
				output.insert(start, errors);
				int exitStatus = proc.waitFor();
				if(exitStatus != 0) {
					logger.error("Error in getSyncList(): exit-status=" + exitStatus + "\noutput=" + output.toString());
					throw new RepositoryException("Error in getSyncList(): Command ended with status " + exitStatus + ".");
				}
				
				if(!reachedTheEnd) {
					logger.error("Error in getSyncList(): did not find END-OF-DATA marker." + "\noutput=" + output.toString());
					throw new RepositoryException("Error in getSyncList(): did not find END-OF-DATA marker.");
				}
				
			} catch (IOException ex) {
				logger.error("Error in getSyncList(): " + ex.fillInStackTrace());
				RepositoryException exception = new RepositoryException(ex.toString());
				exception.setStackTrace(ex.getStackTrace());
				throw exception;
			} catch (InterruptedException ex) {
				logger.error("Error in getSyncList(): " + ex.fillInStackTrace());
				RepositoryException exception = new RepositoryException(ex.toString());
				exception.setStackTrace(ex.getStackTrace());
				throw exception;
			}

			Collections.sort(list);

		}
		return list;
	}


	/**
	 * Sync changes from git to norbelio
	 */
	public int sync(String sourceBranch, String destinationBranch, String widgetList, String navpointList,
			String pagedataList, String themesList, StringBuffer output) throws RepositoryException {

		synchronized(gitSyncObject) { // Prevent git to be used in two or more threads while executing a git command 

			// Not declared in constructor because sometimes it is not needed depending 
			// on the type of actio being executed
			// TODO Should check if is working ok is such an event
			checkIfInitialize();

			String command;
			
			if(sourceBranch!=null && !sourceBranch.equals("")) {
				// Make command to promote from the source branch to the destination branch
				String scriptPath = NorbeLio.getCurrentWebapp().cfgFilename("bin", PROMOTE_SCRIPT);
				command = "ruby " + scriptPath + " " + directory + " promote " +  sourceBranch + " " + destinationBranch;
				
				if(widgetList!=null && !widgetList.equals("")) {
					// Set widgets to be promoted
					if(widgetList.equals("all"))
						command += " --all-widgets";
					else 
						command += " --widgets " + widgetList;		
				}
			} else {
				// Make command to pull & push
				String scriptPath = NorbeLio.getCurrentWebapp().cfgFilename("bin", SYNC_SCRIPT);
				command ="ruby " + scriptPath + " " + directory + " sync";		
			}
			
			if(navpointList!=null && !navpointList.equals("")) {
				// Set pages to be synced
				if(navpointList.equals("all"))
					command += " --all-navpoints";
				else 
					command += " --navpoints " + navpointList;		
			}
			if(pagedataList!=null && !pagedataList.equals("")) {
				// Set pagedata to be synced
				if(pagedataList.equals("all"))
					command += " --all-pagedata";
				else 
					command += " --pagedata " + pagedataList;		
			}

			if(themesList!=null && !themesList.equals("")) {
				// Set themes to be synced
				if(themesList.equals("all"))
					command += " --all-themes";
				else 
					command += " --themes " + themesList;		
			}
			
			// Batch commands and sync them altogether

			logger.info(command);

			try {
				Process proc = Runtime.getRuntime().exec(command, null);

				InputStream stdout = proc.getInputStream();
				InputStream stderr = proc.getErrorStream();

				// stderr is read on a thread of its own while stdout is read below; its lines still go
				// into output ahead of those of stdout.
				StringBuffer errors = new StringBuffer();
				int start = output.length();
				Thread stderrReader = readStderr(stderr, errors);


				InputStreamReader bufferedStdout = new InputStreamReader(stdout);
				BufferedReader brR = new BufferedReader(bufferedStdout);
				String line = null;
				while (( line = brR.readLine()) != null) { 
					logger.info("stdout: " + line);
					output.append(line + "\n");				
				}

				stderrReader.join();
				output.insert(start, errors);
				int exitStatus = proc.waitFor();
				
				if(exitStatus != 0) {
					logger.error("Error in sync(): exit-status=" + exitStatus + "\noutput=" + output.toString());
					throw new RepositoryException("Error in sync(): Command ended with status " + exitStatus);
				}
				
			} catch (IOException ex) {
				logger.error("Error in sync(): " + ex.fillInStackTrace());
				RepositoryException exception = new RepositoryException(ex.toString());
				exception.setStackTrace(ex.getStackTrace());
				throw exception;
			} catch (InterruptedException ex) {
				logger.error("Error in sync(): " + ex.fillInStackTrace());
				RepositoryException exception = new RepositoryException(ex.toString());
				exception.setStackTrace(ex.getStackTrace());
				throw exception;
			}

		}		
		return 0;
	}
	
	/**
	 * Method to add pattern matching files to the next commit.
	 * Handles added, changed, removed, modified, missing, untracked files.
	 * If files have no matches are ignored from staging as they were not changed by the add command
	 *  
	 * @param pattern The pattern matching the filenames that will be included in the staged area
	 * @return true if some files were added as they are dirty
	 * @throws IOException
	 * @throws NoWorkTreeException
	 * @throws GitAPIException
	 */
	public boolean addZZ(String pattern) throws IOException, NoWorkTreeException, GitAPIException {
		checkIfInitialize();
		logger.info("Add and remove files matching pattern: " + pattern + ".");
		boolean isChange = false;

		// Get status of the repository
		Status status = git.status().call();

		// Go through added files and add them to staging if pattern found 
		
		// New files were added to index
		for (Iterator<String> iterator = status.getAdded().iterator(); iterator.hasNext();) {
			String file = iterator.next();

			if(pattern.equals("*") ||  file.contains(pattern)) {
				logger.info("adding new file " + file);
				git.add().addFilepattern(file).call();
				isChange = true;
			}
		}
		// New files not in index
		for (Iterator<String> iterator = status.getUntracked().iterator(); iterator.hasNext();) {
			String file = iterator.next();

			if(pattern.equals("*") ||  file.contains(pattern)) {
				logger.info("adding untracked file " + file);
				git.add().addFilepattern(file).call();
				isChange = true;
			}
		} 
		// Files changed and in index
		for (Iterator<String> iterator = status.getModified().iterator(); iterator.hasNext();) {
			String file = iterator.next();

			if(pattern.equals("*") ||  file.contains(pattern)) {
				logger.info("adding modified file " + file);
				git.add().addFilepattern(file).setUpdate(true).call();
				isChange = true;
			}
		} 
		for (Iterator<String> iterator = status.getChanged().iterator(); iterator.hasNext();) {
			String file = iterator.next();

			if(pattern.equals("*") ||  file.contains(pattern)) {
				logger.info("adding changed file " + file);
				git.add().addFilepattern(file).setUpdate(true).call();
				isChange = true;
			}
		} 				
		// Files deleted from file system but are in index
		for (Iterator<String> iterator = status.getRemoved().iterator(); iterator.hasNext();) {
			String file = iterator.next();

			if(pattern.equals("*") ||  file.contains(pattern)) {
				logger.info("removing file " + file);
				git.rm().addFilepattern(file).call();
				isChange = true;
			}
		} 
		// Deleted files removed from working directory
		for (Iterator<String> iterator = status.getMissing().iterator(); iterator.hasNext();) {
			String file = iterator.next();

			if(pattern.equals("*") ||  file.contains(pattern)) {
				logger.info("removing file " + file);
				git.rm().addFilepattern(file).call();
				isChange = true;
			}
		}		
		
		return isChange;
	}


	/**
	 * Checks that the repository can be accessed; no commit is performed.
	 * @return true if the repository is available otherwise false
	 */
	public boolean commitZZ(String message) {

		try{
			checkIfInitialize();
		} catch(Exception e) {
			logger.error("Error committing to git: " + e);
			return false;
		}
		return true;
	}


	/**
	 * Pushes to remote so that changes can be reflected to the server
	 * @return true if Push was successful otherwise false
	 */
	public boolean pushZZ() {

		checkIfInitialize();

		logger.info("Pushing to remote repository...");

		String scriptPath = null;
		try {
			scriptPath = NorbeLio.getCurrentWebapp().cfgFilename("bin", SYNC_SCRIPT);
		} catch (RepositoryException e) {
			logger.error("Could not find script: " + SYNC_SCRIPT);
			return false;
		}

		// Use a ruby script to push changes
		String command ="ruby " + scriptPath + " --push " + directory + " origin master";		

		logger.info(command); 

		try {
			Process proc = Runtime.getRuntime().exec(command, null);
			
			InputStream isRes = proc.getInputStream();
			InputStream isErr = proc.getErrorStream();

			// stderr is read on a thread of its own while stdout is read below
			Thread stderrReader = readStderr(isErr, null);

			InputStreamReader isrRes = new InputStreamReader(isRes);
			BufferedReader brR = new BufferedReader(isrRes);
			String line = null;
			while (( line = brR.readLine()) != null)
				logger.info("stdout: " + line);

			stderrReader.join();
			int exitStatus = proc.waitFor();
			if(exitStatus == 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			logger.error("Push failed: " + ex.fillInStackTrace());
			return false;
		}
	}

	/**
	 * Pulls changes from the remote
	 * @return true if Pull was successful otherwise false
	 * @throws JGitInternalException
	 */
	public boolean pullZZ() throws JGitInternalException {

		checkIfInitialize();

		logger.info("Pull from remote repository...");

		String scriptPath = null;
		try {
			scriptPath = NorbeLio.getCurrentWebapp().cfgFilename("bin", SYNC_SCRIPT);
		} catch (RepositoryException e) {
			logger.error("Could not find script: " + SYNC_SCRIPT);
		}

		// Use a ruby script to pull changes
		String command ="ruby " + scriptPath + " --pull " + directory + " origin master";		
		logger.info(command);
		try {
			Process proc = Runtime .getRuntime() .exec(command, null);
			InputStream isRes = proc.getInputStream();
			InputStream isErr = proc.getErrorStream();

			// stderr is read on a thread of its own while stdout is read below
			Thread stderrReader = readStderr(isErr, null);

			InputStreamReader isrRes = new InputStreamReader(isRes);
			BufferedReader br = new BufferedReader(isrRes);
			String line = null;
			while (( line = br.readLine()) != null)
				logger.info("stdout: " + line);

			stderrReader.join();
			int exitStatus = proc.waitFor();
			if(exitStatus == 0) {
				return true;
			} else {
				return false;
			}

		} catch (Exception ex) {
			logger.error("Error running git pull: " + ex);
			return false;
		}
	}


	/**
	 * Fetches the latest changes from the remote
	 * @throws JGitInternalException
	 * @throws InvalidRemoteException
	 */
	public boolean fetch() throws JGitInternalException, InvalidRemoteException {
		checkIfInitialize();
		logger.info("fetch() start...");
		try {
			// Run fetch
			FetchCommand fetch = git.fetch();
			fetch.setProgressMonitor(createProgressMonitor(FETCH_LOG_FILE));
			fetch.call();
			return true;
		} catch (Exception e) {

			Throwable cause = e.getCause();
			String message = (cause == null) ? null : cause.getMessage();

			if("Nothing to fetch.".equals(message)) {
				logger.info("Nothing to fetch.");
				return true;
			} else {
				logger.error("fetch() " + e.fillInStackTrace());
				return false;
			}
		} finally {
			logger.info("fetch() end...");
		}

	}


	/**
	 * Checks if there are any changes on local missing committing
	 * @return true if no changes were detected otherwise false
	 * @throws NoWorkTreeException
	 * @throws IOException
	 * @throws GitAPIException
	 */
	public boolean isClean() throws NoWorkTreeException, IOException, GitAPIException {
		checkIfInitialize();
		// Get status of the repository
		Status status = git.status().call();
		return status.isClean();
	}

	/**
	 * @return list of git branches for this repository
	 * @throws GitAPIException
	 */
	public List<Ref> getBranchList() throws GitAPIException {
		checkIfInitialize();
		return git.branchList().call();
	}

	/**
	 * @return the commit logs for the git repository
	 * @throws JGitInternalException
	 * @throws GitAPIException
	 */
	public Iterable<RevCommit> getLogs() throws JGitInternalException, GitAPIException {
		checkIfInitialize();
		// Get the git commit logs
		return git.log().call();
	}

	/**
	 * Reads a child's stderr on a thread of its own, logging each line and adding it to lines (where
	 * given), so that a child filling its stdout pipe never waits on a reader blocked on stderr.
	 */
	private Thread readStderr(final InputStream stderr, final StringBuffer lines) {
		Thread reader = new Thread() {
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(stderr));
					String line = null;
					while (( line = in .readLine()) != null) { 
						logger.info("stderr: " + line);
						if (lines != null) {
							lines.append(line + "\n");
						}
					}
				} catch (IOException ex) {
					logger.error("Error reading stderr: " + ex);
				}
			}
		};
		reader.start();
		return reader;
	}

	/**
	 * Set the commit message
	 * @param commitMsg
	 */
	public void setCommitMsg(String commitMsg) {
		checkIfInitialize();
		this.commitMessage = commitMsg;
	}

	/**
	 * @return the directory of the git repository
	 */
	public String getDirectory() {
		return directory;
	}

	/**
	 * @return the username for the user accessing the git repository
	 */
	protected String getUsername() {
		return username;
	}

	/**
	 * @return the password for accessing the git repository
	 */
	protected String getPassword() {
		return password;
	}

	/**
	 * @return the commitMessage
	 */
	protected String getCommitMessage() {
		return commitMessage == null ? COMMIT_MESSAGE_DEFAULT : commitMessage;
	}
}
