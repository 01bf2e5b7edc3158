/*
 * Servlet that exercises entity editing on GET: it loads one editable entity, changes properties
 * of one attribute, reports and saves pending changes, lists the attributes with their
 * inheritance, then prints an EntityEditor grid of attributes per layer as plain text.
 */
package norbelio.repository;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.workbench.EntityEditor;

/**
 * Test servlet that edits an entity and prints its attributes.
 */
public class PhilsTestServlet extends HttpServlet {
	private static final long serialVersionUID = 2676374333864271010L;

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException
	{
		PrintWriter w = res.getWriter();
		w.println("All is ok");
		try {

			// Scope type, scope and entity name are fixed; a missing entity ends the response
			// early.
			DDEntity entity = NorbeLio.findEditableEntity("D", "phinza", "coCompany");
			if (entity == null) {
				w.println("Entity not found");
				return;
			}
			w.println("Entity in layer " + entity.getLayer().getName());
			DDAttribute tmp = entity.findAttribute("companyNo");
			tmp.setProperty(DDAttribute.PROPERTY_DESCRIPTION, "");
			tmp.setProperty(DDAttribute.PROPERTY_SEQUENCE, "");

			tmp.setProperty(DDAttribute.PROPERTY_SEQUENCE, "5");
			w.println();

			// Checked before saveToFile, so it shows whether the property changes above left
			// anything unsaved.
			if (entity.isSomethingToSave()) {
				w.println("Something to save");
			} else {
				w.println("Nothing to save");
			}
			w.println();

			entity.saveToFile(true);

			for (DDAttribute attrib : entity.attributes()) {
				DDAttribute inheritFrom = attrib.getInheritFrom();
				// An inheriting attribute is shown with an arrow and the attribute it inherits
				// from.
				String s = (inheritFrom == null) ? "" : " -> " + inheritFrom.toString();
				w.println("- " + attrib.getName() + "  (" + attrib.g_Description() + ")" + s);
			}
			w.println();

			EntityEditor table = new EntityEditor(entity.getScopeType(), entity.getScope(), entity.getName());
			int numCols = table.getNumColumns();
			int numRows = table.getNumRows();

			String sep = "";
			for (int col = 0; col < numCols; col++) {
				// A column header shows its entity when there is one, else the layer name.
				TProject layer = table.getColumnLayer(col);
				DDEntity e = table.getColumnEntity(col);
				if (e != null) {
					w.print(sep + e.toString());
				} else {
					w.print(sep + layer.getName());
				}
				sep = ", ";
			}
			w.println();
			for (int r = 0; r < numRows; r++) {

				sep = "";
				for (int c = 0; c < numCols; c++) {
					// A null cell prints nothing between separators; (*) marks attributes with
					// unsaved changes.
					DDAttribute attrib = table.getAttribute(r, c);
					w.print(sep);
					if (attrib != null) {
						w.print(attrib.getName());
						w.print(" [" + attrib.g_Sequence() + "]");
						if (attrib.isSomethingToSave()) {
							w.print("(*)");
						}
					}
					sep = ", ";
				}
				w.println();
			}
			
		}
		catch (RepositoryException e) {
			// Message and stack trace are copied so the container reports where the repository
			// call failed.
			ServletException exception = new ServletException(e.getMessage());
			exception.setStackTrace(e.getStackTrace());
			throw exception;

		}
	}
}
