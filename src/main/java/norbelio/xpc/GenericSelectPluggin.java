/*
 * Builds the select mapping for a repository entity from its metadata, with getContext supplying
 * the database context and initialize doing the mapping. initialize reads the full entity id from
 * the input root element's name, looks the entity up and maps its table and one column per
 * attribute, adding an alternate-language column for multilingual text attributes. It then maps
 * any computedField elements from the request. A "description" method attribute narrows the mapped
 * attributes, and any failure is rethrown as an XpcException carrying the original stack trace.
 */
package norbelio.xpc;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.sql.DatabaseContext;
import com.evnoria.sql.SelectPluggin;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcSecurity;

import java.util.Enumeration;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import norbelio.misc.MiscInternal;
import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.NorbeLio;

/**
 * This class is a generic Xpc pluggin that knows how to execute
 * SQL select statements.
 *
 */

public class GenericSelectPluggin
	extends SelectPluggin
{
	/**
	 * This method is passed details of the security context for this operation.
	 * It is expected to return a properly configured DatabaseContext object
	 * for this operation.
	 */
	@Override
	public DatabaseContext getContext(XpcSecurity securityDetails) throws XpcException {
		// The database context is derived from the caller's security details by MiscInternal, the
		// same way as in the other pluggins here.
		return MiscInternal.getContextFromSecurity(securityDetails);
	}
	
	/**
	 * This method is passed the XML input for this operation. InputData will be the node
	 * following the "entity" tag.
	 */
	@Override
	public void initialize(XpcSecurity securityDetails, XData inputData) throws XpcException {

		try {
			// Only the exact value "description" selects the reduced column set; any other value,
			// or none, maps every attribute.
			String method = inputData.getRootElement().getAttribute("method");
			boolean descriptionOnly = false;
			if (method != null && method.equals("description"))
				descriptionOnly = true;

			Element root = inputData.getRootElement();
			String fullEntityName = root.getNodeName();
			// The root node name is the full entity id, which the three DDEntity helpers split
			// into the scope, scope type and name used for the repository lookup.
			String scope = DDEntity.getScopeFromNewId(fullEntityName);
			String scopeType = DDEntity.getScopeTypeFromNewId(fullEntityName);
			String entityName = DDEntity.getNameFromNewId(fullEntityName);
			DDEntity entity = NorbeLio.findEntity(scopeType, scope, entityName);
			// A missing entity is reported by name here instead of failing later on a null entity;
			// the catch below wraps it.
			if (entity == null)
			{
				throw new EvnoriaException("Unknown entity: " + fullEntityName);
			}
			String tableName = entity.getTableName();
			
			// The short entity name is used both as the level name and as the table's second
			// argument, so entity, level and table are mapped before any column.
			mapEntity(fullEntityName);
			addLevel(entityName);
			mapTable(tableName, entityName, null);
	
			Enumeration<DDAttribute>  attributes = entity.getAttributes();
			while (attributes.hasMoreElements()) {
				DDAttribute attrib = attributes.nextElement();
				
				// Attributes whose set-value mode is "E" are always mapped, even for description
				// requests; only other attributes can be skipped.
				boolean isSessionVar = attrib.g_SetValueMode().equals("E");
				if (!isSessionVar)
				{
					if (descriptionOnly) {
						if (!attrib.g_UniqueKey()
								&& !attrib.g_PrimaryKey()
								&& !attrib.g_IsDescription()
								&& !attrib.getName().equals("ttPseudoDelete")) {							
							// This field is not needed for description() operations, so skip it
							continue;
						}
					}
				}

				String attribName = attrib.getName();
				String fieldType = attrib.g_ColumnType().toUpperCase();
				String columnName = attrib.g_DatabaseColumn();
				boolean primaryKey = attrib.g_PrimaryKey();
				boolean multiLanguage = attrib.g_MultiLanguage();
				// Primary-key attributes never get an alternate-language column.
				if (primaryKey) {
					multiLanguage = false;
				}
				// Column type code passed to mapColumn
				int type = 1;
				// Any type not listed keeps code 1, and IDENTITY shares code 2 with INTEGER; for
				// example "integer" upper-cases to INTEGER and gets 2.
				if (fieldType.equals("VARCHAR"))
					type = 1;
				if (fieldType.equals("INTEGER"))
					type = 2;
				else if (fieldType.equals("DOUBLE"))
					type = 3;
				else if (fieldType.equals("TIMESTAMP"))
					type = 4;
				else if (fieldType.equals("DATETIME"))
					type = 9;
				else if (fieldType.equals("DATE"))
					type = 5;
				else if (fieldType.equals("TIME"))
					type = 6;
				else if (fieldType.equals("CHARACTER"))
					type = 7;
				else if (fieldType.equals("LONG"))
					type = 8;
				else if (fieldType.equals("TEXT"))
					type = 11;
				else if (fieldType.equals("LONGTEXT"))
					type = 12;
				else if (fieldType.equals("IDENTITY"))
					type = 2;
				
	
				// The attribute name is passed as both names, with true as the fifth argument for
				// every column.
				mapColumn(columnName, attribName, attribName, primaryKey, true, type);
				
				if (multiLanguage) {
					if (fieldType.equals("VARCHAR")
							|| fieldType.equals("TEXT")
							|| fieldType.equals("LONGTEXT")
							|| fieldType.equals("CHARACTER")) {
						// For example, column NAME with attribute name becomes a second mapping
						// NAME_ALT_LANG/nameAltLang with the same type code, never as a primary
						// key.
						String altColumnName = columnName + "_ALT_LANG";
						String altAttribName = attribName + "AltLang";
						mapColumn(altColumnName, altAttribName, altAttribName, false, true, type);
					}
				}
			}
			
			/*
			 * Find any computed fields.
			 */
			XNodes computedFields = inputData.getNodes("/*/computedField");
			// Computed fields are mapped after the table columns, each keyed by its attributeName
			// and carrying its own XML node as the definition.
			computedFields.first();
			while (computedFields.next()) {
				Node currentNode = computedFields.getCurrentNode();
				Element elem = (Element) currentNode;
				String attributeName = elem.getAttribute("attributeName");
				String returnType = elem.getAttribute("returnType");
				int type;
				// returnType "integer" gives 2, "double" gives 3, and anything else, including an
				// absent attribute, gives 1.
				if (returnType.equals("integer")) {
					type = 2;
				} else if (returnType.equals("double")) {
					type = 3;
				} else {
					type = 1;
				}
				
				XData newField = new XData(currentNode);
				mapColumn(attributeName, false, newField, type);
				
			}


		}
		catch (Exception e) {
			// Copying the stack trace keeps the original failure location visible in the wrapped
			// exception.
			XpcException exception = new XpcException("Error initialising table definition from repository: " + e);
			exception.setStackTrace(e.getStackTrace());
			throw exception;
		}
	}

}
