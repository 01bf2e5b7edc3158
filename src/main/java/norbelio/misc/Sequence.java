package norbelio.misc;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.sql.DatabaseContext;
import com.evnoria.xpc.XpcSecurity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import norbelio.xpc.SequencePluggin;

/**
 * Next numbers for keys and documents.
 * <ul>
 * <li>By name: the sequence table (name, sequence), through the sequence plug-in.</li>
 * <li>By page control type, company, building and department: the company's page numbering
 *   in co_page_numbers (page_prefix, next_page_no, page_no_length), as PagenoMaintenanceUIM
 *   sets it up.</li>
 * </ul>
 * The row is locked (select ... for update) until the new value is written.
 */
public class Sequence {

	/**
	 * The next number of a named sequence in the sequence table.
	 */
	public static String nextNumber(XpcSecurity securityDetails, String name) throws EvnoriaException {
		XData output = new SequencePluggin().runMethod(securityDetails,
				new XData("<sequence><sequenceName>" + XData.xmlFmt(name) + "</sequenceName></sequence>").getRootElement());
		// Any reply root other than "select" is taken to mean the sequence name is unknown.
		if (!output.getRootElement().getNodeName().equals("select")) {
			throw new EvnoriaException("Unknown sequence '" + name + "'");
		}
		return output.getText("/*/sequence/next");
	}

	/**
	 * The next page number of a page control type for a company, building and department,
	 * prefixed with page_prefix and padded with zeros to page_no_length digits.
	 * A null building or department is not used to choose the row.
	 */
	public static String nextNumber(XpcSecurity securityDetails, String pageControlType, String companyNo,
			String buildingNo, String departmentNo) throws EvnoriaException {
		DatabaseContext context = MiscInternal.getContextFromSecurity(securityDetails);
		Connection con = context.getConnection();
		try {
			// Autocommit is off so that the lock taken by select ... for update holds until the
			// commit below; release turns it back on.
			con.setAutoCommit(false);
			String sql = "select co_page_numbers_link, page_prefix, next_page_no, page_no_length from co_page_numbers"
					+ " where page_control_type=? and company_no=?";
			// A null building or department leaves that column unconstrained, so several rows can
			// match.
			if (buildingNo != null) {
				sql += " and building_no=?";
			}
			if (departmentNo != null) {
				sql += " and department_no=?";
			}
			// When several rows match, the one with the lowest co_page_numbers_link is the one
			// used.
			sql += " order by co_page_numbers_link for update";
			PreparedStatement s = con.prepareStatement(sql);
			int col = 1;
			s.setString(col++, pageControlType);
			s.setString(col++, companyNo);
			if (buildingNo != null) {
				s.setString(col++, buildingNo);
			}
			if (departmentNo != null) {
				s.setString(col++, departmentNo);
			}
			ResultSet rs = s.executeQuery();
			if (!rs.next()) {
				rs.close();
				s.close();
				// Ends the transaction before reporting; the connection is still released in
				// finally.
				con.rollback();
				throw new EvnoriaException("No page numbering for '" + pageControlType + "' (company " + companyNo
						+ ", building " + buildingNo + ", department " + departmentNo + ")");
			}
			long link = rs.getLong(1);
			String prefix = rs.getString(2);
			// The stored value is the number handed out now; the row is moved on by one.
			long value = rs.getLong(3);
			int length = rs.getInt(4);
			rs.close();
			s.close();

			PreparedStatement update = con.prepareStatement("update co_page_numbers set next_page_no=? where co_page_numbers_link=?");
			update.setLong(1, value + 1);
			update.setLong(2, link);
			update.executeUpdate();
			update.close();
			con.commit();

			// Zero padding up to page_no_length: 42 with length 5 gives "00042", and with prefix
			// "INV" the result is "INV00042". A longer number is not cut.
			StringBuffer number = new StringBuffer(String.valueOf(value));
			while (number.length() < length) {
				number.insert(0, '0');
			}
			return (prefix == null ? "" : prefix) + number;
		} catch (SQLException e) {
			// A failing rollback is ignored so that the original SQL error is the one reported.
			rollback(con);
			throw new EvnoriaException("Could not get next page number for '" + pageControlType + "': " + e);
		} finally {
			release(context, con);
		}
	}

	private static void rollback(Connection con) {
		try {
			con.rollback();
		} catch (SQLException e) {
		}
	}

	private static void release(DatabaseContext context, Connection con) throws EvnoriaException {
		try {
			// Autocommit is restored before the connection is released, and a failure here does
			// not stop the release.
			con.setAutoCommit(true);
		} catch (SQLException e) {
		}
		context.releaseConnection(con);
	}
}
