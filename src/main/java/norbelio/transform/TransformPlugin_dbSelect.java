package norbelio.transform;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XNodes;
import com.evnoria.xpc.XpcLogin;
import com.evnoria.xpc.XpcSecurity;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

import norbelio.misc.Context;
import norbelio.misc.MiscInternal;

/**
 * This class selects rows from a database table into a new transform file.
 */
public class TransformPlugin_dbSelect implements TransformPlugin {

	
	/**
	 * Reads every row of one table, either the listed columns or all of them, into outputs[0],
	 * taking each value as a string.
	 */
	@Override
	public String transform(XNodes def, TransformParams files) throws TransformException {
		
		try {
			// Log in and get a database connection.
			XpcSecurity securityDetails = XpcLogin.login("norbelio.admin", "administrator", "administrator");
			Context context = MiscInternal.getContextFromSecurity(securityDetails);
			if (context == null) {
				throw new TransformException("Error: could not get database context");
			}
			Connection connection = context.getConnection();
			

			
			/*
			 * <transform type="dbSelect" name="select1">
			 *   <table>skUser</table>
			 *   <column>userId</column>
			 *   <column>firstName</column>
			 *   <column>lastName</column>
			 * </transform>
			 */
			//
			// Select the columns we are interested in
			//== Table name
			String table = def.getText("./table");
			DatabaseMetaData dbMetaData = connection.getMetaData();
			//== Columns
			String sql = "select ";
			XNodes columnNames = def.getNodes("./column");
			boolean haveColumn = false;
			String sep = "";
			// Each name goes through quoteIdentifier. With no <column> entries the query selects
			// *.
			while (columnNames.next()) {
				String column = columnNames.getText(".");
				sql += sep + quoteIdentifier(dbMetaData, column);
				haveColumn = true;
				sep = ", ";
			}
			if (!haveColumn) {
				sql += "*";
			}
			// "where 1 = 1" keeps every row.
			sql += " from " + quoteIdentifier(dbMetaData, table) + " where 1 = 1";
			
			Statement statement = connection.createStatement();
			ResultSet rs = statement.executeQuery(sql);
			
			// Get the number and names of the columns
			ResultSetMetaData metaData = rs.getMetaData();
			int numColumns = metaData.getColumnCount();
			String[] columns = new String[numColumns];
			for (int num = 0; num < numColumns; num++) {
				// JDBC column indexes start at 1.
				String dbColumnName = metaData.getColumnName(num + 1); // From 1 to n
				columns[num] = dbColumnName;
			}
		
			// Create a new transform file
			TransformData newData = new TransformData(columns);
			
			// Copy the rows from the DB to the page
			int row = 0;
			while (rs.next()) {
				for (int col = 0; col < numColumns; col++) {
					String value = rs.getString(col + 1); // From 1 to n
					newData.setValue(row, col, value);
				}
				row++;
			}
			
			// Free up resources.
			rs.close();
			statement.close();
			
			// Return the new data as the output
			files.outputs[0] = newData;
			
		
			return "done";
		} catch (EvnoriaException e) {
			throw new TransformException("dbSelect error: " + e);
		} catch (SQLException e) {
			throw new TransformException("dbSelect error: " + e);
		}
	}

	/**
	 * Quote a (possibly qualified) table or column name for use in SQL,
	 * folding its case the same way the database folds unquoted names.
	 */
	private static String quoteIdentifier(DatabaseMetaData meta, String name) throws SQLException {
		String quote = meta.getIdentifierQuoteString();
		// JDBC reports a space when the database does not support quoting, so a blank quote string
		// throws rather than producing an unquoted name.
		if (name == null || quote == null || quote.trim().length() == 0) {
			throw new SQLException("Cannot quote identifier: " + name);
		}
		quote = quote.trim();
		StringBuilder sb = new StringBuilder();
		// The limit of -1 keeps empty parts, so "a..b" or a trailing dot gives an empty quoted
		// part. For example, "public.skUser" with quote " in a lower-case database becomes
		// "public"."skuser".
		String[] parts = name.trim().split("\\.", -1);
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i].trim();
			// A quoted name is matched case-sensitively, so each part is folded the way the
			// database stores unquoted names.
			if (meta.storesLowerCaseIdentifiers()) {
				part = part.toLowerCase(Locale.ROOT);
			} else if (meta.storesUpperCaseIdentifiers()) {
				part = part.toUpperCase(Locale.ROOT);
			}
			if (i > 0) {
				sb.append('.');
			}
			// Quote characters inside a part are doubled, so a"b becomes "a""b".
			sb.append(quote).append(part.replace(quote, quote + quote)).append(quote);
		}
		return sb.toString();
	}
	
}
