package norbelio.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.misc.NorbelioConfigFile;
import norbelio.misc.TtConfig;
import norbelio.repository.RepositoryException;

/**
 * Sends an image of the configuration's local-data directory, e.g. imagePath=workflow-pics/go.png
 * (the workflow designer uploads a button's image to local-data/workflow-pics of the top layer),
 * found in the layers from the top down, with the content type of its extension. A path with
 * ".." or naming no file (none found, or a folder) gives 404.
 */
public class ShowImageServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		String imagePath = req.getParameter("imagePath");
		try {
			// Any path containing "..", even a file name like a..b.png, gives 404 without a
			// lookup.
			NorbelioConfigFile file = (imagePath == null || imagePath.contains("..")) ? null : TtConfig.findConfigFile("local-data", imagePath);
			// A missing file or a folder gives 404, with the requested path as the message.
			if (file == null || !Files.isRegularFile(Paths.get(file.getPath()))) {
				res.sendError(HttpServletResponse.SC_NOT_FOUND, imagePath);
				return;
			}
			// An unknown extension is sent as application/octet-stream.
			String type = getServletContext().getMimeType(file.getName());
			res.setContentType(type == null ? "application/octet-stream" : type);
			Files.copy(Paths.get(file.getPath()), res.getOutputStream());
		} catch (RepositoryException e) {
			throw new ServletException(e);
		}
	}
}
