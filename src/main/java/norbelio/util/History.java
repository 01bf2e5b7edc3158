/*
 * writeRecord inserts one row into fsa_history holding the current user's name, a category, a
 * description and four free values. When value2 equals WORKFLOW_STATUS_CHANGE, the same seven
 * values are also inserted into wf_status_history. The SQL depends on the database type: Oracle
 * takes the ID from FSA_HISTORY_SEQ, and other types leave ID out of the column list. A connection
 * is borrowed from the context and handed back in the finally block, and SQLException is rethrown
 * as EvnoriaException.
 */
package norbelio.util;

import com.evnoria.EvnoriaException;
import com.evnoria.sql.DatabaseContext;
import com.evnoria.xpc.XpcSecurity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The purpose of this file is to manage the history records, which
 * are written to the fsa_history table.
 */
public class History {

	/**
	 * Values for the category argument; CATEGORY_UNKNOWN is substituted when the category is null.
	 */
	public static final String CATEGORY_WORKFLOW = "workflow";
	public static final String CATEGORY_UNKNOWN = "?";

	/**
	 * Passed as value2; only WORKFLOW_STATUS_CHANGE alters behaviour here, adding the second
	 * insert.
	 */
	public static final String WORKFLOW_STATUS_CHANGE = "statusChange";
	public static final String WORKFLOW_VALUE_CHANGE = "valueChange";
	public static final String WORKFLOW_ACTIVE_CHANGE = "activeChange";
	public static final String WORKFLOW_STEP_VALUE_CHANGE = "stepValueChange";
	public static void writeRecord(XpcSecurity security, DatabaseContext context, String category,
			String description, String value1, String value2, String value3, String value4)
			throws EvnoriaException {
		
		// Nulls become empty strings so every bound parameter is non-null and value2.equals below
		// cannot throw.
		if (category == null) category = CATEGORY_UNKNOWN;
		if (description == null) description = "";
		if (value1 == null) value1 = "";
		if (value2 == null) value2 = "";
		if (value3 == null) value3 = "";
		if (value4 == null) value4 = "";
		
		// Insert a record into the history.
		Connection connection = null;
		try {
			String userName = security.getUserName();

			// Prepare the "insert" statement for the history table
			String sql = "";
			String sql2 = "";
			// On Oracle both tables draw from the same sequence, so a status change gets two
			// distinct IDs.
			if (context.getDbType() == DatabaseContext.ORACLE_DB) {
				// This database type takes the ID from a sequence
				sql = "insert into fsa_history (ID,USERCODE,CATEGORY,DESCRIPTION,VALUE1,VALUE2,VALUE3,VALUE4)"
						+ " values (FSA_HISTORY_SEQ.nextval,?,?,?,?,?,?,?)";
				if (value2.equals(History.WORKFLOW_STATUS_CHANGE)) {
					sql2 = "insert into wf_status_history (ID,USERCODE,CATEGORY,DESCRIPTION,VALUE1,VALUE2,VALUE3,VALUE4)"
							+ " values (FSA_HISTORY_SEQ.nextval,?,?,?,?,?,?,?)";
				}
				
			} else {
				sql = "insert into fsa_history (USERCODE,CATEGORY,DESCRIPTION,VALUE1,VALUE2,VALUE3,VALUE4) values (?,?,?,?,?,?,?)";
				if (value2.equals(History.WORKFLOW_STATUS_CHANGE)) {
					sql2 = "insert into wf_status_history (USERCODE,CATEGORY,DESCRIPTION,VALUE1,VALUE2,VALUE3,VALUE4) values (?,?,?,?,?,?,?)";
				}
			}
			
			// Now add it to the database
			connection = context.getConnection();
			PreparedStatement statement = connection.prepareStatement(sql);
			// Binding order must match the column list USERCODE through VALUE4; col++ steps
			// through placeholders 1 to 7.
			int col = 1;
			statement.setString(col++, userName);
			statement.setString(col++, category);
			statement.setString(col++, description);
			statement.setString(col++, value1);
			statement.setString(col++, value2);
			statement.setString(col++, value3);
			statement.setString(col++, value4);
			
			PreparedStatement statement2 = null;
			// sql2 is non-empty only under this same test, so a statement is never prepared from
			// an empty string.
			if (value2.equals(History.WORKFLOW_STATUS_CHANGE)) {
				statement2 = connection.prepareStatement(sql2);
				col = 1;
				statement2.setString(col++, userName);
				statement2.setString(col++, category);
				statement2.setString(col++, description);
				statement2.setString(col++, value1);
				statement2.setString(col++, value2);
				statement2.setString(col++, value3);
				statement2.setString(col++, value4);
				// The status-history insert runs before the main one; if it fails, no fsa_history
				// row is written.
				statement2.execute();
			}
			
			
			statement.execute();
			statement.close();
			if (statement2 != null) statement2.close();

		} catch (SQLException e) {
			throw new EvnoriaException("History record not created: " + e.toString());

		} finally {
			// Close the database connection, if it is open
			if (connection != null) {
				// The connection goes back to the context on success and on failure alike.
				context.releaseConnection(connection);
			}
		}
	}

}
