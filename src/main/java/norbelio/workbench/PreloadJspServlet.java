package norbelio.workbench;

import com.evnoria.ui.UimHelper;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Requests every .jsp under the webapp root over HTTP so the container compiles it, then reports
 * the counts and any compile errors as an HTML page.
 */
public class PreloadJspServlet extends HttpServlet {
	private static final long serialVersionUID = -4988326315453486942L;
	private static final int DEFAULT_TIMEOUT_SECS = 300;	// 5 minutes
	
	/**
	 * Directories pass the filter so checkDirectory can recurse into them. The suffix test is
	 * case-sensitive, so a file named "A.JSP" is not loaded.
	 */
	private class JspOnly implements FileFilter
	{
		@Override
		public boolean accept(File file)
		{
            // Accept directories, so we recurse down through the tree
			if (file.isDirectory()) return true;
						
			// Only accept .jsp files
			return file.getName().endsWith(".jsp");
		}
	}
	
	/**
	 * Does all of its work inside the constructor, writing straight to the response. Make one
	 * instance per request, since the counters and the deadline start fresh each time.
	 */
	private class PreLoader
	{
		PrintWriter out;
        String urlPrefix;
		HttpClient client;
		boolean showProgress;
		int timeoutSecs;
		/**
		 * Absolute wall-clock deadline in milliseconds, set once in the constructor.
		 */
		long timeoutTime = 0; 
		int numFiles = 0;
		int numErrors = 0;
		String webappDir;
		
		/**
		 * Builds the URL prefix and deadline, then walks the tree and writes the summary page.
		 */
		PreLoader(HttpServletRequest req, HttpServletResponse res, boolean showProgress, int timeoutSecs) throws IOException
		{
			this.out = res.getWriter();
			this.timeoutSecs = timeoutSecs;
			this.showProgress = showProgress;
			// This prefix is later cut off each file's absolute path, so files must be found under
			// this same absolute path.
			this.webappDir = new File(getServletContext().getRealPath("/")).getAbsolutePath();	// this webapp's JSP folder
            
            urlPrefix = "http://";
            
            if (req.isSecure()) {
                urlPrefix = "https://";
            }
            // Address the JSPs through the interface and port this request arrived on
            String localHost = req.getLocalName();
            // An IPv6 literal contains colons and has to be bracketed in a URL, e.g. ::1 becomes
            // [::1].
            if (localHost.indexOf(':') >= 0 && !localHost.startsWith("[")) {
                localHost = "[" + localHost + "]";
            }
            int localPort = req.getLocalPort();
            // Ports 80 and 443 are left out of the URL. Any other port is appended, e.g. 8080
            // gives host:8080.
            if (localPort == 80) {
                urlPrefix = urlPrefix + localHost;
            } else if (localPort == 443) {
                urlPrefix = urlPrefix + localHost;
            } else {
               urlPrefix = urlPrefix + localHost + ":" + localPort; 
            }
            
            // The prefix always ends in "/", so a relative JSP path can be appended directly.
            urlPrefix = urlPrefix + req.getContextPath() + "/";
            
			// Calculate the timeout time
			timeoutTime = System.currentTimeMillis() + timeoutSecs * 1000;
			
			
			// Start at the root of the web app directory
			File rootDir = new File(webappDir);
			// When the root is missing, only this line is written and no HTML page is produced.
			if (!rootDir.exists()) {
				out.println("Error: unknown directory " + webappDir);
				return;
			}
			client = new HttpClient();
			
			out.println("<HTML>");
			out.println("<HEAD>");
			out.println("<link href=\"/ttsvr/norbelio/workbenchstylesheet.css\" rel=\"stylesheet\" type=\"text/css\">");
			out.println("<TITLE>Preloading JSPs</TITLE>");
			out.println("</HEAD>");
			out.println("<BODY class='label'>");
			out.println("<span class='menu'>Preloading JSP files</span><br>");
			out.println("<span class='content'>Timeout is " + timeoutSecs + " seconds</span><br>");
			out.println("<span class='label'>");
			// checkDirectory returns true only when the deadline passed, which selects the
			// partial-run message.
			if (checkDirectory(rootDir)) {
				out.println();
				out.println("<br><B>Timeout after " + timeoutSecs + " seconds<BR>Note: Not all JSPs were preloaded</B><br>");
			} else {
				out.println();
				out.println("<br><B>Note: preloaded " + numFiles + " files.</B><br>");
			}

			out.println("There were " + numErrors + " errors.");
			out.println("</span>");
			out.println("</BODY>");
			out.println("</HTML>");
		}
		
		/**
		 * Preload this JSP.
		 * 
		 * @param file
		 */
		private void preloadJsp(File file)
		{
			// Calculate the url path

            String path = file.getAbsolutePath();
			// The leading separator survives the cut and is removed below.
			String name = path.substring(webappDir.length()); 	// eg -/norbelio/workbench/stringList.jsp
			// The separator left at the front depends on the platform, so both forms are tried.
			String[] dirs = { "/", "\\" };
			String url = null;
			for (int i = 0; i < dirs.length; i++) {
				if (name.startsWith(dirs[i])) {
					name = name.substring(dirs[i].length());		// Eg - WEB-INF/jsp/stringList.jsp
					url = urlPrefix + name;
					break;
				}
			}
			// A name that does not start with a separator gets no URL. It is not counted in
			// numFiles.
			if (url == null) {
				if (showProgress) {
					out.println("" + name + " - skipped<br>");
					out.flush();
				}
				return;
			}
			
			// Call the JSP file
			numFiles++;

			if (showProgress) {
				out.print("" + name + "...");
				out.flush();
			}
			GetMethod method = new GetMethod(url);
            String responseBody = null;
			try {
				client.executeMethod(method);
				responseBody = method.getResponseBodyAsString();
			} catch (HttpException he) {
				// Connection failures are reported but not counted in numErrors.
				out.println("Http error connecting to '" + url + "'<br>");
				return;
			} catch (IOException ioe) {
				out.println("Unable to connect to '" + url + "'<br>");
				return;
			}

			// A JSP that fails to compile returns the compiler's error page
			if (responseBody.indexOf("Generated servlet error:") > 0) {
				numErrors++;
				if (showProgress) {
					out.println("<span class='error'>compile error</span>");
					out.println("<A href=\"" + url + "\">");
					out.println("<IMG border=\"0\" src=\"/ttsvr/norbelio/images/b_edit.png\" width=\"16\" height=\"16\">");
					out.println("</A><br>");
				} else {
					out.println();
					out.println("<span class='error'>" + url + " - compile error</span>");
					out.println("<A href=\"" + url + "\">");
					out.println("<IMG border=\"0\" src=\"/ttsvr/norbelio/images/b_edit.png\" width=\"16\" height=\"16\">");
					out.println("</A><br>");
				}
			} else {
				if (showProgress) {
					out.println("loaded<br>");
				} else {
					out.print(".");
					// In compact mode, one dot is printed per file, with a line break every 50
					// files.
					if (numFiles % 50 == 0) out.println();
				}
			}
			out.flush();
	        // Returns the connection to the client so the next GET can reuse it.
	        method.releaseConnection();
	        method.recycle();
		}
		
		
		/**
		 * Preload the JSPs in the specified directory (and all its sub directories)
		 * 
		 * @param dir
		 * @return Return TRUE if the transaction timed out.
		 */
		boolean checkDirectory(File dir)
		{
			File[] files = dir.listFiles(new JspOnly());
			if (files == null) {
				// Directory could not be read
				return false;
			}
			// The deadline is checked only between entries, so one slow request can run past it.
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					// Recursively check all its sub directories
					if (checkDirectory(files[i])) {
						return true;
					}
				} else {
					// Preload this file
					preloadJsp(files[i]);
				}
				
				// If the timeout has expired, stop the process
				if (System.currentTimeMillis() > timeoutTime) {
					return true;
				}
			}
			
			// Normal exit, no timeout
			return false;
		}
	}

	/**
	 * Check all the JSPs for changes.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		
		// Progress lines are shown only when the parameter is absent. Any value, even "true",
		// switches to compact dot output.
		boolean showProgress = (UimHelper.getRequestValue(req, "showProgress") == null);
		
		// Get the timeout period
		int timeout = DEFAULT_TIMEOUT_SECS;
		// A non-numeric value keeps the default. A value of 0 or less is accepted and ends the run
		// at the first check after one entry.
		try {
			String str = UimHelper.getRequestValue(req, "timeout");
			if (str != null) timeout = Integer.parseInt(str);
		} catch (NumberFormatException e) { /* ignore and leave timeout at default value */ }
		
		// Create and start the preloader
		new PreLoader(req, res, showProgress, timeout);
	}

	/**
	 * POST is handled exactly like GET.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		doGet(req, res);
	}
}
