package norbelio.database;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.sql.DatabaseContext;
import com.evnoria.sql.SelectPluggin;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcSecurity;

import java.util.Vector;

import org.w3c.dom.Element;

import norbelio.misc.MiscInternal;
import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.DDEntityJoin;
import norbelio.repository.NorbeLio;

/**
 * This class is a generic Xpc pluggin that selects the records of a view in the
 * data dictionary (e.g. "phinza.V.roleList"), as served by DefineXpcOperationsForViews.
 * The view is read from the table of the database entity it is joined onto: the
 * view's own attributes, plus all the attributes of that entity when the join
 * inherits all of them. Each attribute takes its column from the attribute of the
 * same name in the database entity.
 */
public class GenericViewSelectPluggin
	extends SelectPluggin
{
	/**
	 * This method is passed details of the security context for this operation.
	 * It is expected to return a properly configured DatabaseContext object
	 * for this operation.
	 */
	@Override
	public DatabaseContext getContext(XpcSecurity securityDetails) throws XpcException {
		return MiscInternal.getContextFromSecurity(securityDetails);
	}

	/**
	 * This method is passed the XML input for this operation. InputData will be the node
	 * following the "entity" tag.
	 */
	@Override
	public void initialize(XpcSecurity securityDetails, XData inputData) throws XpcException {

		try {
			Element root = inputData.getRootElement();
			// The root element is named by the view's full id; its scope type, scope and short
			// name are split out of that one string.
			String fullEntityName = root.getNodeName();
			String scope = DDEntity.getScopeFromNewId(fullEntityName);
			String scopeType = DDEntity.getScopeTypeFromNewId(fullEntityName);
			String entityName = DDEntity.getNameFromNewId(fullEntityName);
			DDEntity view = NorbeLio.findEntity(scopeType, scope, entityName);
			if (view == null) {
				throw new EvnoriaException("Unknown entity: " + fullEntityName);
			}
			DDEntity databaseEntity = view.getDatabaseEntity();
			if (databaseEntity == null) {
				throw new EvnoriaException("Entity '" + fullEntityName + "' does not map onto the database");
			}

			// The view's attributes, then those it inherits from the joined entity
			Vector<DDAttribute> attributes = new Vector<DDAttribute>();
			for (DDAttribute attrib : view.attributes()) {
				attributes.add(attrib);
			}
			// Every join marked INHERIT_ALL adds the attributes of the view's database entity,
			// whichever entity the join itself names; an attribute the view declares itself is
			// kept and not added again.
			for (DDEntityJoin join : view.joins()) {
				if (join.getInheritMode().equals(DDEntityJoin.INHERIT_ALL)) {
					for (DDAttribute attrib : databaseEntity.attributes()) {
						if (view.findAttribute(attrib.getName()) == null) {
							attributes.add(attrib);
						}
					}
				}
			}

			mapEntity(fullEntityName);
			addLevel(entityName);
			// The table is mapped under the view's short name, the same name given to addLevel.
			mapTable(databaseEntity.getTableName(), entityName, null);

			for (DDAttribute attrib : attributes) {
				String attribName = attrib.getName();
				// The column definition comes from the database entity's attribute of the same
				// name; a view attribute with no such match is mapped from its own definition.
				DDAttribute column = databaseEntity.findAttribute(attribName);
				if (column == null) {
					column = attrib;
				}
				// The type name is matched without regard to case; IDENTITY is read as an integer,
				// and any name not listed, including an empty one, maps to VARCHAR.
				String fieldType = column.g_ColumnType().toUpperCase();
				int type = VARCHAR;
				if (fieldType.equals("INTEGER") || fieldType.equals("IDENTITY"))
					type = INTEGER;
				else if (fieldType.equals("DOUBLE"))
					type = DOUBLE;
				else if (fieldType.equals("TIMESTAMP"))
					type = TIMESTAMP;
				else if (fieldType.equals("DATETIME"))
					type = DATETIME;
				else if (fieldType.equals("DATE"))
					type = DATE;
				else if (fieldType.equals("TIME"))
					type = TIME;
				else if (fieldType.equals("CHARACTER"))
					type = CHARACTER;
				else if (fieldType.equals("LONG"))
					type = LONG;
				else if (fieldType.equals("TEXT"))
					type = TEXT;
				else if (fieldType.equals("LONGTEXT"))
					type = LONGTEXT;

				// The attribute name is used for both names of the column, and the primary-key
				// flag is taken from the column definition, not from the view.
				mapColumn(column.g_DatabaseColumn(), attribName, attribName, column.g_PrimaryKey(), true, type);
			}
		}
		catch (Exception e) {
			XpcException exception = new XpcException("Error initialising view definition from repository: " + e);
			// The new exception carries the cause's stack trace, so the log points at the failing
			// repository call rather than here.
			exception.setStackTrace(e.getStackTrace());
			throw exception;
		}
	}

}
