package com.evnoria.xpc;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.ui.UimHelper;
import com.evnoria.xpc.backend.XpcInternal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

import norbelio.repository.NorbeLio;
import norbelio.repository.RepositoryException;
import norbelio.repository.TProject;

/**
 * Runs XPC requests under a login:
 * <pre>
 *   &lt;xpc&gt;&lt;TYPE method="select"&gt;...&lt;/TYPE&gt;&lt;/xpc&gt;
 * </pre>
 * The work is done by XpcInternal. The name of this class matters: UpdatePluggin takes the
 * stack frame just outside the first "Xpc" frame as the audit's source module, so op() must
 * not call itself.
 */
public class Xpc {
	/**
	 * Shared by every op() call. Only the request builder below changes, so one Xpc should not
	 * build two requests at once.
	 */
	private XpcSecurity securityDetails;
	/**
	 * Null except between start() and run(). attrib() and run() need start() first.
	 */
	private StringBuffer request = null;
	private String requestType = null;

	public Xpc(XpcSecurity securityDetails) {
		this.securityDetails = securityDetails;
	}

	/**
	 * Run a request and return the reply.
	 */
	public XData op(XData input) throws EvnoriaException {
		// Each overload builds its own XpcInternal instead of calling the other, so only one Xpc
		// frame is on the stack (see the class comment).
		return new XpcInternal(securityDetails).op(input, null);
	}

	/**
	 * Run a request, and check the root of the reply is one of expectedRoots
	 * (semicolon separated, compared ignoring case; null accepts any).
	 */
	public XData op(XData input, String expectedRoots) throws EvnoriaException {
		return new XpcInternal(securityDetails).op(input, expectedRoots);
	}

	// Request builder
	////////////////////

	/**
	 * Start building a request for one entity type and method.
	 */
	public void start(String type, String method) {
		requestType = type;
		request = new StringBuffer();
		// The method is escaped with xmlFmt. The type becomes the element name as given, and run()
		// repeats it in the closing tag.
		request.append("<xpc>\n  <").append(type).append(" method=\"").append(XData.xmlFmt(method)).append("\">\n");
	}

	/**
	 * Add a field to the request being built.
	 */
	public void attrib(String name, String value) {
		request.append("    <").append(name).append(">").append(XData.xmlFmt(value)).append("</").append(name).append(">\n");
	}

	/**
	 * Run the request built with start() and attrib() through the module's helper.
	 *
	 * @param uh				The helper of the module making the call.
	 * @param expectedRoots		Accepted roots of the reply (see op).
	 * @param saveAs			If not null, the reply is also kept in the module's data under this name.
	 */
	public XData run(UimHelper uh, String expectedRoots, String saveAs) throws EvnoriaException {
		if (request == null) {
			throw new XpcException("Xpc.run: no request started");
		}
		request.append("  </").append(requestType).append(">\n</xpc>");
		XData input = new XData(request.toString());
		// Cleared before the call, so the builder is single use even if the call throws. A second
		// run() needs a new start().
		request = null;
		return uh.xpc(input, expectedRoots, saveAs);
	}

	// Logging
	////////////

	/**
	 * Write a request to a new file in the top layer's xpc-log directory.
	 *
	 * @return The path of the log file, for LogXpcResult.
	 */
	public static String LogXpcInput(XData input, String user) throws EvnoriaException, IOException {
		TProject topLayer = NorbeLio.getCurrentWebapp().getTopLayer();
		String dir = topLayer.configDirectory(XDS.XPC_LOG_DIRECTORY, true);
		// The millisecond stamp makes file names sort in the order the requests were logged.
		String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date());
		// Only letters, digits, '_', '.' and '-' are kept. For example "a b/c" becomes "a_b_c". A
		// null user gives an empty part, as in "stamp-.xml".
		String safeUser = (user == null ? "" : user).replaceAll("[^A-Za-z0-9_.-]", "_");
		File file = new File(dir, stamp + "-" + safeUser + ".xml");
		// Two requests in the same millisecond for the same user get the suffixes -1, -2 and so on
		// instead of overwriting each other.
		for (int i = 1; file.exists(); i++) {
			file = new File(dir, stamp + "-" + safeUser + "-" + i + ".xml");
		}
		Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try {
			out.write("<!-- user: " + safeUser + " -->\n");
			out.write(input.getXml());
			out.write("\n");
		} finally {
			out.close();
		}
		return file.getPath();
	}

	/**
	 * Append the outcome of a logged request to its log file.
	 */
	public static void LogXpcResult(String logfile, String status) throws IOException {
		// A null log file means the request was not logged, so there is nothing to append to.
		if (logfile == null) {
			return;
		}
		Writer out = new OutputStreamWriter(new FileOutputStream(logfile, true), "UTF-8");
		try {
			// "--" may not appear inside an XML comment, so it is broken up as "- -".
			out.write("<!-- result: " + status.replace("--", "- -") + " -->\n");
		} finally {
			out.close();
		}
	}

	// Snapshots
	//////////////

	public static String snapshotInPath(String entityName, String method, String snapshotName) throws RepositoryException {
		return XDS.snapshotInPath(entityName, method, snapshotName);
	}

	public static String snapshotOutPath(String entityName, String method, String snapshotName) throws RepositoryException {
		return XDS.snapshotOutPath(entityName, method, snapshotName);
	}
}
