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
 * Generate entity docs into 1 file per table.
 */
public class EntityDocsServlet extends HttpServlet {
	private static final long serialVersionUID = -4001090064513765796L;

	/**
	 * Renders every data-scope entity as its own CSV file under a fixed directory; an existing
	 * file of the same name is overwritten on each request.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException,
			IOException {
		
		try {
			PrintWriter pw = res.getWriter();
			pw.println("<HTML>");

			pw.println("Hello<br/>");
			Enumeration<DDEntity> enumx = NorbeLio.getEntitiesInAlphabeticOrder();
			while (enumx.hasMoreElements()) {
				DDEntity entity = enumx.nextElement();

				// If this is a class scope (eg "W") entity, skip it.
				if (!entity.getScopeType().equals("D")) {

					continue;
				}

				pw.println();
				pw.println("Entity " + entity.getName() + "<br/>");
				
				// The file name is the entity name, so two entities with the same name would write
				// to the same file and the later one would win.
				String path = "/Users/devuser/Temporary/entityDocs/" + entity.getName()
						+ ".csv";
				FileOutputStream os = new FileOutputStream(path);
				if (os == null)
					throw new ServletException("Could not open/create '" + path + "'");
				OutputStreamWriter out = new OutputStreamWriter(os);
				PrintWriter fpw = new PrintWriter(out);
				// Header row; each data row written below must keep these same five columns in
				// this order.
				fpw.println("\"attribute\",\"label\",\"technical description\",\"user description\",\"note\"");

				Enumeration<DDAttribute> attributes = entity.getAttributes();
				while (attributes.hasMoreElements()) {
					DDAttribute attribute = attributes.nextElement();

					// The linked entity fills only the "note" column; when there is none, that
					// column is left empty.
					DDEntity linkedEntity = attribute.findLinkedEntity(true);

					String col1 = attribute.getName();
					String col2 = attribute.g_Heading();
					
					// List the default technical description here.
					String col3 = attribute.g_Description();
					
					// List any specific user requirements in this column.
					String col4 = ""; // user description
					
					// Eg "Links to TW_USER_CLIENTAPP"
					String col5 = (linkedEntity == null)? "" : "Links to " + linkedEntity.getName();

					// Output the required info in CSV format
					csv(fpw, col1);
					fpw.write(",");
					csv(fpw, col2);
					fpw.write(",");
					csv(fpw, col3);
					fpw.write(",");
					csv(fpw, col4);
					fpw.write(",");
					csv(fpw, col5);
					fpw.write("\n");
				}

				// Finish off the output file
				fpw.close();
				out.close();
				os.close();
			}

			pw.println("</HTML>");

		} catch (RepositoryException e) {
			throw new ServletException("Error: " + e.toString());
		}
	}

	/**
	 * Writes one value wrapped in double quotes. An embedded double quote is not doubled; it is
	 * replaced instead, so the field never closes early.
	 */
	private void csv(PrintWriter pw, String string) {
		pw.write("\"");
		char[] arr = string.toCharArray();
		for (int i = 0; i < arr.length; i++) {
			char b = arr[i];
			// PrintWriter.write(int) writes one char, so these three values go through the
			// writer's charset as three separate characters; the result is the intended mark only
			// when that encoding maps each value to the same byte.
			if (b == '"') {
				// Replace a double quote with the bytes of a UTF-8 right double quotation mark
				pw.write(0xE2);
				pw.write(0x80);
				pw.write(0x9D);
			} else {

				pw.write(b);
			}
		}
		pw.write("\"");
	}
}
