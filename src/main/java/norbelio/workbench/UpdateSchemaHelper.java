package norbelio.workbench;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

import norbelio.misc.Context;
import norbelio.repository.DDEntity;
import norbelio.repository.NorbeLio;

/**
 * The schema update of the workbench tab: compares the data-dictionary entities with the
 * database tables, using the column checks of norbelio.util.UpdateSchemaServlet.
 * <p>
 * Modes: MODE_SHOW_CHANGES lists the changes with a checkbox each, MODE_DO_UPDATE makes the
 * changes whose checkboxes are ticked in the request, MODE_SQL writes the DDL of every change
 * to the print writer instead of running it.
 */
public class UpdateSchemaHelper extends norbelio.util.UpdateSchemaServlet
{
	private static final long serialVersionUID = 1796260434617350416L;

	public static final int MODE_SHOW_CHANGES = 101;
	public static final int MODE_DO_UPDATE = 102;
	public static final int MODE_SQL = 103;

	/**
	 * Until setModeFlag is called, the helper only lists changes and runs no DDL.
	 */
	private int modeFlag = MODE_SHOW_CHANGES;
	private PrintWriter printWriter;
	private JspWriter jspWriter;

	public UpdateSchemaHelper() {
	}

	public void setModeFlag(int modeFlag) {
		this.modeFlag = modeFlag;
	}

	public void setPrintWriter(PrintWriter printWriter) {
		this.printWriter = printWriter;
	}

	public void setJspWriter(JspWriter jspWriter) {
		this.jspWriter = jspWriter;
	}

	/**
	 * Check (and in MODE_DO_UPDATE change) the tables of the listed entity ids, or of every
	 * data-model entity when the list is null or empty.
	 *
	 * @param connection The database connection, or null to open one for the current webapp.
	 */
	public void updateSchema(HttpServletRequest req, HttpServletResponse res, Vector<String> entityIds, Connection connection)
			throws EvnoriaException, IOException
	{
		// Stays null when the caller passes a connection, so the finally block releases only a
		// connection opened here and leaves the caller's open.
		Context context = null;
		if (connection == null) {
			context = new Context();
			connection = context.getConnection();
		}
		try {
			// Where the report goes
			PrintWriter writer;
			if (modeFlag == MODE_SQL) {
				// The report is not wanted; the DDL goes to the print writer
				writer = new PrintWriter(new OutputStream() {
					public void write(int b) {
					}
				});
				// The wrapper answers "on" for any parameter name, so each change counts as ticked
				// and reaches executeDdl.
				req = new HttpServletRequestWrapper(req) {
					@Override
					public String getParameter(String name) {
						return "on";	// every change is selected
					}
				};
			} else if (jspWriter != null) {
				writer = new PrintWriter(jspWriter);
			} else {
				// Outside MODE_SQL, either a JSP writer or a print writer must be set. The JSP
				// writer wins when both are.
				writer = printWriter;
			}
			// MODE_SQL counts as an update as well, so changes reach executeDdl, which then prints
			// them instead of running them.
			boolean doUpdate = modeFlag != MODE_SHOW_CHANGES;

			for (DDEntity entity : entities(entityIds)) {
				try {
					checkEntity(req, res, doUpdate, writer, connection, entity);
				} catch (SQLException e) {
					// e.g. no table yet: report the entity (in the SQL file as a comment line) and go on with the rest
					if (modeFlag == MODE_SQL) {
						// In MODE_SQL the print writer must be set. The error goes in as a "--"
						// line, so the script stays runnable.
						printWriter.println("-- Error: " + entity.getName() + ": " + e.getMessage());
					} else {
						writer.println("<B><FONT color='#ff0000'>Error: " + entity.getName() + ": " + XData.quotedString(e.getMessage()) + "</FONT></B><BR>");
					}
				}
			}
			writer.flush();
		} finally {
			if (context != null) {
				context.releaseConnection(connection);
			}
		}
	}

	/**
	 * The entities of the ids, or all the plain data-model entities ("D") in name order.
	 */
	private static Vector<DDEntity> entities(Vector<String> entityIds) throws EvnoriaException
	{
		Vector<DDEntity> list = new Vector<DDEntity>();
		// An id whose entity is not found is skipped without notice. A null or empty list means
		// all entities.
		if (entityIds != null && entityIds.size() > 0) {
			for (String id : entityIds) {
				DDEntity entity = NorbeLio.findEntity(DDEntity.getScopeTypeFromId(id), DDEntity.getScopeFromId(id), DDEntity.getNameFromId(id));
				if (entity != null) {
					list.add(entity);
				}
			}
			return list;
		}
		Enumeration<DDEntity> enumx = NorbeLio.getEntitiesInAlphabeticOrder();
		while (enumx.hasMoreElements()) {
			DDEntity entity = enumx.nextElement();
			// Only entities of scope type "D" are checked when no ids are given.
			if (entity.getScopeType().equals("D")) {
				list.add(entity);
			}
		}
		return list;
	}

	/**
	 * In MODE_SQL writes the DDL as a statement line instead of running it.
	 */
	@Override
	protected void executeDdl(Connection connection, String ddl) throws SQLException
	{
		if (modeFlag == MODE_SQL) {
			// One statement per line, each ending in ";", e.g. "alter table x add y int;".
			printWriter.println(ddl + ";");
		} else {
			super.executeDdl(connection, ddl);
		}
	}
}
