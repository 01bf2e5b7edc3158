package com.evnoria.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Key numbers from database sequences, for databases without identity columns (Oracle):
 * the sequence of a table is named &lt;TABLE&gt;_SEQ.
 */
public class DBSequence {

	/**
	 * The next number of the table's sequence.
	 *
	 * @param tableName	The table (from the plug-in's mapping, not from user input).
	 * @param con		The connection to use.
	 * @param dbType	One of the DatabaseContext constants.
	 */
	public static long nextNumber(String tableName, Connection con, int dbType) throws SQLException {
		// Any database type other than Oracle fails at once.
		if (dbType != DatabaseContext.ORACLE_DB) {
			throw new SQLException("DBSequence: sequences are only used for Oracle databases (dbType " + dbType + ")");
		}
		Statement s = con.createStatement();
		try {
			// Example: table "orders" reads ORDERS_SEQ.nextval from Oracle's one-row table dual.
			ResultSet rs = s.executeQuery("select " + tableName.toUpperCase() + "_SEQ.nextval from dual");
			if (!rs.next()) {
				throw new SQLException("DBSequence: no value from sequence " + tableName.toUpperCase() + "_SEQ");
			}
			long next = rs.getLong(1);
			rs.close();
			return next;
		} finally {
			// Closing the statement also closes its result set when an exception skips rs.close.
			s.close();
		}
	}
}
