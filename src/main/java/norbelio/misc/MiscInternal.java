package norbelio.misc;

import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcSecurity;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class MiscInternal {
	public static final int NUM_INDEXES = 6;
	private static String xdbContextSecurityVariableName = "phinza.database.Context";

	public static void bindString(PreparedStatement ps, int bindPosition, String value) throws SQLException {
		// A null value is bound as SQL NULL of type VARCHAR, not as an empty string.
		if (value == null){
			ps.setNull(bindPosition, Types.VARCHAR);
		} else {
			ps.setString(bindPosition, value);
		}
	}
	public static void createChildElement(Element parent, String name, String value) {
		Document doc = parent.getOwnerDocument();
		Element newElem = doc.createElement(name);
		parent.appendChild(newElem);
		Text text = doc.createTextNode(value);
		newElem.appendChild(text);
		// The newline text node after each child keeps serialized output to one element per line.
		parent.appendChild(doc.createTextNode("\n"));
	}
	/**
	 * Add a new child element whose text is the value of a column from a ResultSet.
	 * 
	 * @param doc - Document that stuff will be added to
	 * @param parent - Parent element new child will be added to
	 * @param name - Name of new child element
	 * @param rs - The result set whose value is to be use
	 * @param index - The column number from which the value is taken
	 * @param defaultValue - Use this as the value if the actual value was null.
	 * @return true if there was a value from the result set.
	 * @throws SQLException
	 */
	public static boolean createChildFromResultSet(Document doc, Element parent, String name, ResultSet rs, int index, String defaultValue) throws SQLException {
		String val = rs.getString(index);
		boolean hadValue = true;
		if (rs.wasNull()) {
			// A null column with no default adds no child and returns false. With a default, the
			// child is added but false is still returned.
			if (defaultValue == null) return false;
			hadValue = false;
			val = defaultValue;
		}
		createChildElement(parent, name, val);
		return hadValue;
	}
	
	public static String escapeForSql(String value) {
		// Doubles single quotes for use inside a quoted SQL literal; e.g. O'Hara becomes O''Hara.
		// Null gives an empty string.
		if (value == null)
			return "";
		return replace(value, '\'', "''");
	}
	
	/**
	 * Return an Sql fragment for a search expression of any order.
	 * "liberty scottish oblivion" searches the fields for liberty, scottish, and oblivion, in any order.
	 * Each word uses like operator and '%', so that "oblivion" will find "The oblivion is oblivious" with wildcards
	 * @param column
	 * @param pattern
	 * @return
	 */
	public static String getAnyOrderSql(String column, String pattern) {
		// E.g. column "name" with pattern " liberty  scottish " gives name like '%liberty%' and
		// name like '%scottish%'. A blank pattern gives a single like '%%' clause.
		String pat = pattern;
		String sql = "";
		
		int i = 0;
		while(true) {
			pat = pat.trim();
			int ndx = pat.indexOf(" ");
			if(ndx<0) {
				if(i>0) {
					sql += " and ";
				}
				sql += column + " like '%" + escapeForSql(pat) + "%'";
				break;
			} else {
				String sub = pat.substring(0, ndx);
				if(i>0) {
					sql += " and ";
				}
				sql += column + " like '%" + escapeForSql(sub) + "%'";
				// Trimming after each cut collapses runs of spaces, so no empty terms are
				// produced.
				pat = pat.substring(ndx).trim();
			}
			i++;
		}
		
		return sql;
	}
	

	public static Context getContextFromSecurity(XpcSecurity securityDetails) throws XpcException {
		// This generally shouldn't happen, but check anyway.
		if (securityDetails == null) {
			throw new XpcException("No security details - are you logged in?");
		}
		
		// One Context is cached per security details under phinza.database.Context and created on
		// first use.
		Context context = (Context)securityDetails.getSecureValue(xdbContextSecurityVariableName);
		if (context == null) {
			context = new Context();
			securityDetails.setSecureValue(xdbContextSecurityVariableName, context);
		}
		return context;
	}
	
	/**
	 * Replaces all occurrences of a character with another string.
	 * @param inputString - base search string
	 * @param searchString - character to replace
	 * @param replaceString - string to substitute
	 * @return new string
	 */
	public static String replace(String inputString, char searchString, String replaceString) {
		String tmp = "";
		String desc = "";
		// E.g. replacing ' with '' turns a'b'c into a''b''c.
		while (inputString.indexOf(searchString) != -1) {
			tmp = inputString.substring(0, inputString.indexOf(searchString)); 
			inputString = inputString.substring(inputString.indexOf(searchString) + 1);
			desc = desc + tmp.concat(replaceString);
		}
		desc = desc.concat(inputString);
		return desc;
	}

	public static String resultSetString(ResultSet rs, int i) throws SQLException {
		return rs.getString(i);
	}
	public static String resultSetString(ResultSet rs, int i, String defaultValue) throws SQLException {
		String value = rs.getString(i);
		// Returns defaultValue only when the column is SQL NULL; an empty string comes back
		// unchanged.
		if (rs.wasNull()) {
			return defaultValue;
		}
		return value;
	}
}
