/*
 * Handles a GET by walking every entity in alphabetic order, skipping any whose scope type is not
 * "D", and writing one CSV row for each attribute that links to another entity into a single file
 * at a fixed path. The browser gets only a short HTML page naming that path. A RepositoryException
 * from the entity lookup is rethrown as a ServletException.
 */
package norbelio.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.RepositoryException;
import norbelio.repository.NorbeLio;

/**
 * Generate a csv file showing entity links between tables.
 */
public class EntityLinksCsvServlet extends HttpServlet {
	private static final long serialVersionUID = 6789017363337827824L;

	@SuppressWarnings("unchecked")
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException,
			IOException {
		
		try {
			PrintWriter pw = res.getWriter();
			pw.println("<HTML>");

			// FileOutputStream opened without append mode truncates the file, so each request
			// replaces the whole previous list.
			String path = "/Users/devuser/Temporary/entityDocs/entityLinks.csv";
			FileOutputStream os = new FileOutputStream(path);
			if (os == null)
				throw new ServletException("Could not open/create '" + path + "'");
			OutputStreamWriter out = new OutputStreamWriter(os);
			PrintWriter fpw = new PrintWriter(out);
			
			Enumeration<DDEntity> enumx = NorbeLio.getEntitiesInAlphabeticOrder();
			while (enumx.hasMoreElements()) {
				DDEntity entity = enumx.nextElement();

				// If this is a class scope (eg "W") entity, skip it.
				if (!entity.getScopeType().equals("D")) {

					continue;
				}

				Enumeration<DDAttribute> attributes = entity.getAttributes();
				while (attributes.hasMoreElements()) {
					DDAttribute attribute = attributes.nextElement();

					// Attributes with no linked entity produce no row, so the file holds only
					// linking attributes.
					DDEntity linkedEntity = attribute.findLinkedEntity(true);
					if (linkedEntity == null) {
						continue;
					}
					// No header row is written; each row is owner entity, linked entity,
					// attribute, e.g. "ORDER","CUSTOMER","CUSTOMER_ID".
					fpw.println("\"" + entity.getName() + "\",\"" + linkedEntity.getName() + "\",\"" + attribute.getName() + "\"");
				}
			}
			// Closing the PrintWriter first flushes its buffered rows down to the stream. The
			// success message below prints only once the file is complete.
			fpw.close();
			out.close();
			os.close();
			pw.println("Wrote to " + path + "<br/>");
			pw.println("</HTML>");

		} catch (RepositoryException e) {
			// Only the exception's text is kept, not the exception itself as a cause.
			throw new ServletException("Error: " + e.toString());
		}
	}
}
