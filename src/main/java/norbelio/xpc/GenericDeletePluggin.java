package norbelio.xpc;

import com.evnoria.data.XData;
import com.evnoria.sql.DatabaseContext;
import com.evnoria.sql.DeletePluggin;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcSecurity;

import java.util.Enumeration;

import org.w3c.dom.Element;

import norbelio.misc.MiscInternal;
import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.NorbeLio;

/**
 * This class is a generic Xpc pluggin that knows how to execute
 * SQL delete statements.
 *
 */

public class GenericDeletePluggin
	extends DeletePluggin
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
			String fullEntityName = root.getNodeName();
			// The root element's name is the full entity id, split here into scope, scope type and
			// name for the repository lookup.
			String scope = DDEntity.getScopeFromNewId(fullEntityName);
			String scopeType = DDEntity.getScopeTypeFromNewId(fullEntityName);
			String entityName = DDEntity.getNameFromNewId(fullEntityName);
			DDEntity entity = NorbeLio.findEntity(scopeType, scope, entityName);
			// An unknown entity is not checked here; the failure surfaces as the generic
			// initialisation error below.
			String tableName = entity.getTableName();
			
			mapEntity(fullEntityName, "");
			mapTable(tableName);
	
			Enumeration<DDAttribute>  attributes = entity.getAttributes();
			while (attributes.hasMoreElements()) {
				DDAttribute attrib = attributes.nextElement();
				String attribName = attrib.getName();
				String fieldType = attrib.g_ColumnType().toUpperCase();
				String columnName = attrib.g_DatabaseColumn();
				boolean primaryKey = attrib.g_PrimaryKey();
				boolean multiLanguage = attrib.g_MultiLanguage();
				// Primary-key columns never get an alternate-language column.
				if (primaryKey) {
					multiLanguage = false;
				}
				// Column type code passed to mapColumn
				int type = 1;
				if (fieldType.equals("VARCHAR"))
					type = 1;
				if (fieldType.equals("INTEGER"))
					type = 2;
				else if (fieldType.equals("DOUBLE"))
					type = 3;
				else if (fieldType.equals("TIMESTAMP"))
					type = 4;
				else if (fieldType.equals("DATE"))
					type = 5;
				else if (fieldType.equals("TIME"))
					type = 6;
				else if (fieldType.equals("CHARACTER"))
					type = 7;
				else if (fieldType.equals("LONG"))
					type = 8;
				
	
				mapColumn(columnName, attribName, attribName, primaryKey, true, type);
				
				// Only text-like columns get the extra column. Example: column "NAME" with
				// attribute "name" also maps "NAME_ALT_LANG" as "nameAltLang".
				if (multiLanguage) {
					if (fieldType.equals("VARCHAR")
							|| fieldType.equals("TEXT")
							|| fieldType.equals("LONGTEXT")
							|| fieldType.equals("CHARACTER")) {
						String altColumnName = columnName + "_ALT_LANG";
						String altAttribName = attribName + "AltLang";
						mapColumn(altColumnName, altAttribName, altAttribName, false, true, type);
					}
				}
			}
		}
		catch (Exception e) {
			// Every failure, including the repository lookup, becomes an XpcException carrying
			// only the cause's text.
			throw new XpcException("Error initialising table definition from repository: " + e);
		}
	}

}
