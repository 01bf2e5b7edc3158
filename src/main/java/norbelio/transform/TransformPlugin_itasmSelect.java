package norbelio.transform;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XNodes;
import com.evnoria.xpc.XpcLogin;
import com.evnoria.xpc.XpcSecurity;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Vector;

import norbelio.misc.Context;
import norbelio.misc.MiscInternal;
import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.NorbeLio;

/**
 * Select data directly from the Pinza database.
 * <p>
 * The result will store the result of the query in an output file.
 */
public class TransformPlugin_itasmSelect implements TransformPlugin {

	/**
	 * Each run replaces output 0 with the rows returned by the query, in the store's order.
	 */
	@Override
	public String transform(XNodes def, TransformParams files) throws TransformException {

		try {
			
			// Make sure we have an internal security token.
			XpcSecurity securityDetails = XpcLogin.login("norbelio.admin", "administrator", "PASSWORD_PLACEHOLDER");
			
			// Get a database connection
			Context context = MiscInternal.getContextFromSecurity(securityDetails);
			if (context == null) throw new TransformException("Error: could not get database context");
			Connection connection = context.getConnection();
			
			// Get the table name
			String name = def.getText("./entity");
			// The entity is looked up as a table (scope type "D") of scope "phinza", so the entity
			// named in the definition must exist there.
			DDEntity entity = NorbeLio.findEntity("D", "phinza", name);
			String table = entity.getTableName();
			
			// Walk through the attributes, adding the field name and creating attribute names.
			String sql = "select ";
			// Attribute names become the output column names in definition order. The SQL selects
			// their columns in that same order, which the column-number reads below rely on.
			XNodes attributes = def.getNodes("./attribute");
			boolean haveColumn = false;
			Vector<String> attributeNames = new Vector<String>();
			String sep = "";
			while (attributes.next()) {
				name = attributes.getText(".");
				attributeNames.add(name);
				DDAttribute attrib = entity.findAttribute(name);
				String column = attrib.g_DatabaseColumn();
				sql += sep + column;
				haveColumn = true;
				sep = ", ";
			}
			// With no attribute elements, every attribute of the entity is selected, in the order
			// the entity lists them.
			if (! haveColumn) {
				// No attributes specified, so select them all
				for (Enumeration<?> enumx = entity.getAttributes(); enumx.hasMoreElements(); ) {
					DDAttribute attrib = (DDAttribute)enumx.nextElement();
					attributeNames.add(attrib.getName());
					String column = attrib.g_DatabaseColumn();
					sql += sep + column;
					haveColumn = true;
					sep = ", ";
				}
			}


			// Create the rest of the SQL
			sql += " from " + table + " where 1 = 1";
			
			// Run the query
			Statement statement = connection.createStatement();
			ResultSet rs = statement.executeQuery(sql);
			int numAttributes = attributeNames.size();
			
			// Collect the result of the query
			TransformData newData = new TransformData(attributeNames);
			int row = 0;
			while (rs.next()) {
				for (int col = 0; col < numAttributes; col++) {
					// JDBC columns are numbered from 1, so output column col reads result column
					// col+1.
					String value = rs.getString(col+1);
					newData.setValue(row, col, value);
				}
				row++;
			}

			rs.close();
			statement.close();
			
			// Save the result
			files.outputs[0] = newData;

			return "done";
			
		} catch (EvnoriaException e) {
			throw new TransformException("dbSelect error: " + e);
		} catch (SQLException e) {
			throw new TransformException("dbSelect error: " + e);
		}
	}

}
