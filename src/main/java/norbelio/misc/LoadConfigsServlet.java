/*
 * Performs Norbelio startup in init(). It sets the NORBELIO_HOME system property from the
 * java:comp/env JNDI entry when one exists, and otherwise leaves any -D value in place. It then
 * replaces logback's configuration with conf/logback.xml from the com.norbelio.home file group, if
 * that file exists. Next it forces the filemap to load and emits one test message at each log
 * level. Progress is printed to standard output rather than the logger while logging is being set
 * up. GET and POST are both refused with 403, so only the init side effects are used.
 */
package norbelio.misc;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.util.StatusPrinter;

import com.norbelio.filemap.IFileGroupAdaptor;

import java.io.IOException;
import java.io.InputStream;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.repository.NorbeLio;

/**
 * Servlet implementation class LoadConfigsServlet
 */
public class LoadConfigsServlet extends HttpServlet implements Servlet {
	
	private static final long serialVersionUID = -1080005750622763574L;
    private static Logger logger = LoggerFactory.getLogger(LoadConfigsServlet.class);
	
    /**
     * Locates NORBELIO_HOME, reconfigures logback if a config file is found,
     * and loads the Norbelio filemap.
     */
    @Override
    public void init() throws ServletException {
    	
    	System.out.println();
    	System.out.println(">>>>>>>>>>>>>>>>>> Norbelio Startup Commencing <<<<<<<<<<<<<<<<<<");
    	System.out.println(">>>>>>   This is " + this.getClass().getName() + ".");
    	super.init();

    	
    	/*
    	 * Find the location of NORBELIO_HOME.
    	 */
       	String currentValue = System.getProperty("NORBELIO_HOME");
    	// A NamingException here covers a missing JNDI environment or entry. Either way the -D
    	// value read just above is kept.
    	try {
    		System.out.println(">>>>>>   Obtaining env-entry for NORBELIO_HOME from JNDI (e.g. web.xml)");
    		javax.naming.Context env = (javax.naming.Context)new InitialContext().lookup("java:comp/env");
    		String norbelioHome = (String)env.lookup("NORBELIO_HOME");
    		if(norbelioHome != null) {
    			System.out.println(">>>>>>   * Found " + norbelioHome);
    			// A JNDI value overrides any NORBELIO_HOME passed with -D.
    			System.setProperty("NORBELIO_HOME", norbelioHome);
    		} else {
    			System.out.println(">>>>>>   * Not found, falling back on -D JVM property.");
    			System.out.println(">>>>>>   * NORBELIO_HOME = " + currentValue);
    		}
    	} catch (NamingException e) {
    		System.out.println(e.toString());
			System.out.println(">>>>>>   * Not found, falling back on -D JVM property.");
			System.out.println(">>>>>>   * NORBELIO_HOME = " + currentValue);
		}

    	
    	/*
    	 * Check if we should reconfigure the logging system (logback)
    	 * Look in our config folder
    	 */
    	System.out.println(">>>>>>   Will reconfigure logback if config file found");
		try {
			IFileGroupAdaptor group = NorbeLio.getFileGroup("com.norbelio.home");
			String relativePath = "conf/logback.xml";
			String fileDescription = group.fileDescription(relativePath);
			System.out.println(">>>>>>   * Looking for " + fileDescription);
	    	// Logback is reset only when the file exists; otherwise the existing configuration
	    	// stays untouched.
	    	if(group.isFile(relativePath)) {
	    		System.out.println(">>>>>>   * Found - reconfiguring logback.");
	    		
	    		InputStream inputStream = group.openForReading(relativePath);
	    		try {
	    			LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
	    			JoranConfigurator configurator = new JoranConfigurator();
	    			configurator.setContext(context);
	    			// reset drops the current appenders and loggers so that only the settings in
	    			// conf/logback.xml apply.
	    			context.reset();
	    			configurator.doConfigure(inputStream);

	    			// Prints logback's status to standard output only if configuration produced
	    			// errors or warnings.
	    			StatusPrinter.printInCaseOfErrorsOrWarnings(context);

	    		} catch (JoranException je) {
	    			// ignored
	    		} finally {
	    			// The stream is closed whether configuration succeeds or throws.
	    			inputStream.close();
	    		}
	    	} else {
	    		System.out.println(">>>>>>   * Could not find " + fileDescription);
	    		System.out.println(">>>>>>   * Will continue with default logback configuraton.");
	    	}
		} catch (IOException e) {
			// An IOException from the file group leaves the default logback configuration in
			// place.
			System.out.println(">>>>>>   * Error opening config file: " + e.toString());
    		System.out.println(">>>>>>   * Will continue with default logback configuraton.");
		}
		

    	
    	/*
    	 * Force the loading of the filemap, if it's not already loaded.
    	 * It is loaded lazily, but we want to make sure everything in loaded before
    	 * we switch to logging mode.
    	 */
    	System.out.println(">>>>>>   Loading filemap if it's not already loaded");
		// Called only for its loading side effect; the returned filemap is discarded.
		NorbeLio.getFilemap();
    	System.out.println(">>>>>>   * Filemap loaded.");

    	
    	/*
    	 * Log some test messages.
    	 */
    	System.out.println(">>>>>>   Will log test messages immediately after the next line (debug, info, trace, warn, and error)");
		System.out.println(">>>>>>>>>>>>>>>>>> Norbelio Startup Finished <<<<<<<<<<<<<<<<<<<<<");
		System.out.println();
		// Each test message appears only if the new configuration enables its level, which shows
		// at a glance which levels are active.
		logger.debug("   test debug message.");
		logger.info("   test info message.");
		logger.trace("   test trace message.");
		logger.warn("   test warn message.");
		logger.error("   test error message.");
    }

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, 
	 * 								HttpServletResponse response)
	 */
	public void doPost( HttpServletRequest  request,
			HttpServletResponse response) throws ServletException, IOException {
		// Every request gets a 403 response.
		response.sendError(HttpServletResponse.SC_FORBIDDEN);
	}
	public void doGet( HttpServletRequest  request,
			HttpServletResponse response) throws ServletException, IOException {
		response.sendError(HttpServletResponse.SC_FORBIDDEN);
	}
}
