package norbelio.misc;

import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DownloadFileServlet extends HttpServlet {

	private static final long serialVersionUID = 7835209542556031445L;

	public DownloadFileServlet() throws UiModuleException {
		super();
	}

	/**
	 * This method is called by a GET request to the servlet.
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

		// GET is handled exactly like POST, so both read the same request parameters.
		doPost(req, res);

	}

	/**
	 * This mehod is called by a POST request to the servlet.
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

		try {
			
			String documentPath = UimHelper.getRequestValue(req, "documentPath");
			String isEncoded = UimHelper.getRequestValue(req, "isEncoded");

			// Write the response stream
			res.setContentType("application/octet-stream");
			
			// Decode the path specified by the client, if required
			if (!"true".equals(isEncoded)) {
				// The path is unescaped unless isEncoded is exactly "true"; a missing parameter
				// also causes unescaping.
				documentPath = UrlUTF8Util.unescape(documentPath);
			}

			// This runs after unescaping, so an escaped parent segment is caught too. The
			// IOException is turned into a ServletException by the catch below.
			if (hasParentSegment(documentPath)) {
				throw new IOException("Invalid document path: " + documentPath);
			}

			// The document path is resolved under the "local-data" configuration location.
			String filePath = TtConfig.cfgFilename("local-data", documentPath);
			File uFile = new File(filePath);

			// First check  get filename
			String documentName = req.getParameter("documentName");
			// A missing or empty documentName falls back to the last name of the resolved file
			// path.
			if (documentName == null || documentName.equals("")) {
				documentName = uFile.getName();
			}
			res.setHeader("Content-Disposition", "attachment; filename=" + documentName);
			
			// Open file
			FileInputStream fis = new FileInputStream(uFile);
			PrintWriter pw = res.getWriter();
			int c = -1;
			while ((c = fis.read()) != -1) {
				pw.print((char) c);
			}

			// Close the stream.
			fis.close();
			pw.flush();
			pw = null;

		} catch (Exception e) {
			// Every failure, including a missing file or a rejected path, becomes a
			// ServletException that carries only the original exception's text.
			throw new ServletException("Could download document: " + e);
		}
	}

	/**
	 * Returns true if the path contains a ".." segment that would leave the base directory.
	 */
	private static boolean hasParentSegment(String path) {
		// A null path has no segments, so it passes this check.
		if (path == null) {
			return false;
		}
		// Splits on both '/' and '\'. Each segment is trimmed first, so " .. " also counts as a
		// parent segment.
		for (String segment : path.split("[/\\\\]")) {
			if (segment.trim().equals("..")) {
				return true;
			}
		}
		return false;
	}

}
