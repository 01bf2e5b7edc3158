package com.evnoria.sql;

import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcSecurity;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import norbelio.misc.DateUtilsSession;
import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.EntityType;
import norbelio.repository.NorbeLio;

/**
 * This is a helper class used by SelectPluggin.
 * It represents one table which will be included in a select. It can be the master
 * table, or a table that the data will be joined from using a left outer join.
 */
public class SelectPlugginTable {
	
	SelectPlugginNestingLevel parentLevel;
	
	/**
	 * -1 means not yet set, and getValues refuses to run in that state.
	 */
	private int dbType = -1;        // 2 = Oracle
	
	// Information about this table.
	int tableNo;
	String tableName;                   // SQL table name
	String entityName;
	/**
	 * This is separate from the "T<n>" alias that the generated SQL uses.
	 */
	String alias;                       // must be unique within the statement
	
	
	// Column descriptions.
	private Vector<ColumnMap> columns = new Vector<ColumnMap>();
	
	
	// Joins relevant to this table.
	private Vector<SelectPlugginJoin> joins = new Vector<SelectPlugginJoin>();
	
	
	// Details used when retrieving data from the result set.
	private int indexOfMyFirstPrimaryKey;
	
	// Alternative language columns already created
	private Hashtable<String,String> columnAltLangList = new Hashtable<String,String>();

    // Entity for this table
	DDEntity tableEntity = null;
	private boolean bCreateAltLang = false;
	
	/***********************************************************************
	 *
	 * Internal class for maintaining details of the columns 
	 *
	 *************************************************************************/
		
	class ColumnMap {
		/**
		 * This number is the 1-based position of the column in the select list and the index used
		 * to read it from the ResultSet.
		 */
		int columnNo;                   // Unique no for this column (within the statement)
		String columnName;              // SQL column name, eg 'physical_attribute_name'
		String alias;                   // Alias for the column, eg 'Physical attribute name'
		String attributeName;           // Entity attribute name, eg 'fieldName'
		boolean primaryKey;
		boolean allowAnyOrder;
		int columnType;                 // See consts in SelectPluggin.java
		
		// If this is a computed field, it is expressed in XML, and the
		// column name will be an empty string.
		XData computedField;
		
		public String toString() {
			return attributeName + " <=> " + columnName;
		}
	}
	
	
	public SelectPlugginTable(SelectPlugginNestingLevel parentLevel, String tableName, String entityName, String alias) throws XpcException {
		this.parentLevel = parentLevel;
		
		// The table number forms the "T<n>" alias used in every generated clause, so it must be
		// unique within the statement. The shared counter advances even when the check below
		// throws.
		tableNo = parentLevel.parentPluggin.nextTableNo++;
		
		if (tableName.equals("")) {
			throw new XpcException("Entity has no table defined: " + entityName);
		}
		this.tableName = tableName;
		// When no entity name is given the table name is used, and the alias in turn defaults to
		// the entity name.
		if (entityName == null) {
			entityName = tableName;
		}
		this.entityName = entityName;
		this.alias = (alias != null ? alias : entityName);
	}
	
	/**********************************************************
	 * Create a separate field for an alternative language for the entered column
	 **********************************************************/
	private void createAltLangField(ColumnMap map, int columnType) {
		if (map.columnName.equals("")) return;
		// With no entity found by setCreateAltLang, no alternative-language columns are created.
		if (tableEntity == null) return;
		
		try {
			// Check if entity attribute defined as multi-language
			DDAttribute attrib = tableEntity.findAttribute(SelectPluggin.convertToEntityName(map.columnName));
			if (attrib == null) return;
			
			// Add language column to entity if need
			if (attrib.g_MultiLanguage() && columnAltLangList.get(map.attributeName + "AltLang") == null) {
				// This recursive call must run before the put below. If the key were stored first,
				// the guard at the top of createColumnDefinition would find it and add nothing.
				// The "AltLang" suffix check there stops the recursion at one level.
				createColumnDefinition(map.columnName+ "_alt_lang", map.attributeName+"AltLang", map.alias+"AltLang", false, true, columnType);
				// Add for next time
				columnAltLangList.put(map.attributeName + "AltLang", "");
			}
		}
		catch (Exception e) {
		}
	}
	
	
	public void addJoin(SelectPlugginJoin join) {
		joins.add(join);
	}
	
	
	/**********************************************************
	 * Remember where this table's primary keys start, and add
	 * the number of primary keys in this table to the count.
	 **********************************************************/
	public int countPrimaryKeys(int numSoFar) {
		// Remember the index this table's first primary key will have.
		indexOfMyFirstPrimaryKey = numSoFar;
		
		// Count the number of primary keys we need.
		for (int i = 0; i < columns.size(); i++) {
			ColumnMap map = columns.elementAt(i);
			if (map.primaryKey) {
				numSoFar++;
			}
		}
		
		return numSoFar;
	}
	
	
	public void createColumnDefinition(String columnName, String attributeName, String alias, boolean primaryKey, boolean allowAnyOrder, int columnType)	{
		// Skips an attribute that the alt-language step has already added, so asking for a
		// "...AltLang" attribute explicitly does not give the same column twice.
		if (bCreateAltLang && attributeName != null && columnAltLangList.get(attributeName) != null) return;
		// Create an entry mapping between the entity and SQL attributes.
		ColumnMap map = new ColumnMap();
		// columnNo doubles as the ResultSet column index in getValues and
		// howManyPrimaryKeyValuesHaveNotChanged, so the select list built by selectColumnsSql
		// across all tables must list columns in the same order these numbers are handed out. An
		// alt-language column created just after this one takes the next number.
		map.columnNo = parentLevel.parentPluggin.nextColumnNo++;
		map.columnName = columnName;
		map.attributeName = attributeName;
		map.alias = alias;
		map.primaryKey = primaryKey;
		map.allowAnyOrder = allowAnyOrder;
		map.columnType = columnType;
		map.computedField = null;
		columns.add(map);
		if (bCreateAltLang && attributeName != null && !attributeName.equals("") && attributeName.indexOf("AltLang") == -1)
			createAltLangField(map, columnType);
	}
	
	
	public void createColumnDefinition(String attributeName, boolean allowAnyOrder, XData computedField, int columnType)	{
		// Create an entry mapping between the entity and SQL attributes.
		ColumnMap map = new ColumnMap();
		map.columnNo = parentLevel.parentPluggin.nextColumnNo++;
		map.columnName = "";
		map.attributeName = attributeName;
		map.alias = attributeName;
		map.primaryKey = false;
		map.allowAnyOrder = allowAnyOrder;
		map.columnType = columnType;
		map.computedField = computedField;
		columns.add(map);
	}
	
	
	public String getAlias() {
		return alias;
	}
	
	
	public String getEntityName() {
		return entityName;
	}
	
	
	
	/***********************************************************************
	 * Extract the column values from the result set
	 * 
	 * Returns true if at least one non-null value was found.
	 *************************************************************************/
	public boolean getValues(XpcSecurity securityDetails, ResultSet rs, Element elem) throws XpcException, SQLException {
		// dbType is -1 until whereSql or setDbType sets it.
		if (dbType == -1) {
			throw new XpcException("DB Type needs to be set before getValues() is called.");
		}
		
		Document doc = elem.getOwnerDocument();
		// For a table reached by left outer join, a row that matched nothing has all its columns
		// null and yields false here.
		boolean haveAtLeastOneValue = false;
		
		// Extract the values, based on the type of the selected column. The simplest way to do
		// this is to use one of the Misc.createChildFrom...() functions as appropriate. If
		// required, the code in this function can be used as an example for elaborate processing
		// based on the content of the ResultSet.
		for (int i = 0; i < columns.size(); i++) {
			ColumnMap map = columns.elementAt(i);
			
			// Columns without an attribute name are still selected, but they produce no XML
			// element.
			if (map.attributeName == null || map.attributeName.equals("")) {
				// This value may be selected, but it's not included in the XML output.
				continue;
			}
			
			String columnType = "VARCHAR";
			try {
				if (map.columnType == SelectPluggin.VARCHAR) {
					columnType = "VARCHAR";
					if (Misc.createChildFromResultSet(doc, elem, map.attributeName, rs, map.columnNo, null)) {
						// A non-null string was found for this attribute.
						haveAtLeastOneValue = true;
					}
				} else if (map.columnType == SelectPluggin.INTEGER) {
					columnType = "INTEGER";
					if (Misc.createChildFromIntegerResultSet(doc, elem, map.attributeName, rs, map.columnNo, false)) {
						// A non-null string was found for this attribute.
						haveAtLeastOneValue = true;
					}
				} else if (map.columnType == SelectPluggin.DOUBLE) {
					columnType = "DOUBLE";
					if (Misc.createChildFromDoubleResultSet(doc, elem, map.attributeName, rs, map.columnNo, false)) {
						// A non-null string was found for this attribute.
						haveAtLeastOneValue = true;
					}
				} else if (map.columnType == SelectPluggin.TIMESTAMP || map.columnType == SelectPluggin.DATETIME) {
					columnType = "TIMESTAMP";
					if (Misc.createChildFromTimestampResultSet(securityDetails, doc, elem, map.attributeName, rs, map.columnNo)) {
						// A non-null string was found for this attribute.
						haveAtLeastOneValue = true;
					}
				} else if (map.columnType == SelectPluggin.DATE) {
					columnType = "DATE";
					if (Misc.createChildFromDateResultSet(securityDetails, doc, elem, map.attributeName, rs, map.columnNo)) {
						// A non-null string was found for this attribute.
						haveAtLeastOneValue = true;
					}
				} else if (map.columnType == SelectPluggin.TIME) {
					columnType = "TIME";
					if (Misc.createChildFromTimeResultSet(securityDetails, doc, elem, map.attributeName, rs, map.columnNo)) {
						// A non-null string was found for this attribute.
						haveAtLeastOneValue = true;
					}
				} else if (map.columnType == SelectPluggin.CHARACTER) {
					columnType = "CHARACTER";
					if (Misc.createChildFromResultSet(doc, elem, map.attributeName, rs, map.columnNo, null)) {
						// A non-null string was found for this attribute.
						haveAtLeastOneValue = true;
					}
				} else if (map.columnType == SelectPluggin.LONG) {
					columnType = "LONG";
					if (Misc.createChildFromIntegerResultSet(doc, elem, map.attributeName, rs, map.columnNo, false)) {
						// A non-null string was found for this attribute.
						haveAtLeastOneValue = true;
					}
				} else if (map.columnType == SelectPluggin.TEXT) {
					columnType = "VARCHAR";
					if (Misc.createChildFromResultSet(doc, elem, map.attributeName, rs, map.columnNo, null)) {
						// A non-null string was found for this attribute.
						haveAtLeastOneValue = true;
					}
				} else if (map.columnType == SelectPluggin.LONGTEXT) {
					columnType = "VARCHAR";
					// On Oracle, LONGTEXT values are read as CLOBs.
					if (dbType == DatabaseContext.ORACLE_DB) {
						if (Misc.createChildFromClobResultSet(doc, elem, map.attributeName, rs, map.columnNo, null)) {
							// A non-null string was found for this attribute.
							haveAtLeastOneValue = true;
						}
					} else {
						if (Misc.createChildFromResultSet(doc, elem, map.attributeName, rs, map.columnNo, null)) {
							// A non-null string was found for this attribute.
							haveAtLeastOneValue = true;
						}
					}
				} else {
					if (Misc.createChildFromResultSet(doc, elem, map.attributeName, rs, map.columnNo, null)) {
						// A non-null string was found for this attribute.
						haveAtLeastOneValue = true;
					}
				}
			} catch (SQLException sqlex) {
				// TEXT and LONGTEXT columns are labelled VARCHAR in this message, and DATETIME is
				// labelled TIMESTAMP.
				throw new XpcException("Error selecting " + columnType + " column '" + tableName + "." + map.columnName + "': " + sqlex);
			}
		}
		return haveAtLeastOneValue;
	}
	
	
	
	
	/***********************************************************************
	 * Get the vales for our primary keys from the ResultSet, and add them to an 
	 * array we're building. At the same time, compare them with the values for the
	 * previous result set row we examined (if any), and tell our caller if these
	 * primary keys are different level values to last time, and thus if we're starting
	 * a new parent.
	 * 
	 * Returns:
	 *   -1   Key value are the same, so are probably at the same level as lsat time.
	 *   >=0  Column that is different, so we're probably at a different level.
	 *************************************************************************/
	public int howManyPrimaryKeyValuesHaveNotChanged(ResultSet rs, Object[] newKeys, Object[] previousKeys) throws SQLException {
		
		// The result is an absolute index into the shared key arrays, not a count. With a first
		// index of 2 and this table's second key changed, 3 is returned. The loop still runs to
		// the end so every slot of newKeys is filled for the next row.
		int numTheSame = -1;
		int cntKey = -1;
		for (int i = 0; i < columns.size(); i++) {
			ColumnMap map = columns.elementAt(i);

			if (!map.primaryKey) {
				// Only primary key columns are compared.
				continue;
			}
			cntKey ++;
			int index = indexOfMyFirstPrimaryKey + cntKey;
			
			// Place the value of our primary key in this position in the newKeys array,
			// retrieving it by column index.
			newKeys[index] = rs.getString(map.columnNo);
			// SQL NULL is stored as Java null, so two NULL keys compare as unchanged and NULL
			// against a value compares as changed. With previousKeys null, as on the first row, -1
			// is always returned.
			if (rs.wasNull()) {
				newKeys[index] = null;
			}
			
			// Now compare that value with the value in the same position in the previouKeys array.
			if (numTheSame >= 0 || previousKeys == null || (newKeys[index] == null && previousKeys[index] == null)) {
				// Ignore. Either we've already seen a key value differ, we have no previous keys
				// to compare against, or both values are null.
			} else if (newKeys[index] == null || previousKeys[index] == null) {
				// One array has null while the other has a value.
				numTheSame = index;
			} else if (!newKeys[index].equals(previousKeys[index])) {
				// Both values are not null, but they are different.
				numTheSame = index;
			}
		}

		return numTheSame;
	}
	
	public void joinColumnDead(String columnInThisTable, String columnInParentTable) {
	}
	
	
	/**********************************************************
	 * Find the SQL column name for an alias.
	 **********************************************************/
	protected String mappedColumn(String alias) {
		for (int i = 0; i < columns.size(); i++) {
			ColumnMap map = columns.elementAt(i);
			
			// Is this the column we're looking for?
			if (map.alias != null && map.alias.equals(alias)) {
				return map.columnName;
			}
		}
		return null;
	}
	
	
	public int numColumns() {
		return columns.size();
	}
		
	
	/*****************************************************************
	 * Get the SQL for selecting this table's columns. It will be
	 * a comma separated list, with no leading or training spaces
	 * or commas.
	 *****************************************************************/
	public String selectColumnsSql() {
		
		String sql = "";
		String sep = "";
		for (int i = 0; i < columns.size(); i++) {
			ColumnMap map = columns.elementAt(i);

			if ((map.columnName == "") && (map.computedField != null)) {
				// A computed field whose expression can't be built still outputs "null". This
				// keeps one select item per column, so the result-set indexes of later columns
				// stay aligned.
				String expr = "null";
				try {
					XNodes record = map.computedField.getNodes("/*");
					record.next();
					
					// Only the first "expr" child of the root element is used.
					Node child = record.getNode("expr", 0);
					if (child.getNodeType() == Node.ELEMENT_NODE) {
						expr = "(" + EvaluateExpression(child) + ")";
					}
				}
				catch (Exception xex) {
					xex.printStackTrace();
				}
				sql += sep + expr;
			} else {
				// Ordinary columns are qualified with the table's "T<n>" alias.
				sql += sep + "T" + tableNo + "." + map.columnName;
			}
			sep = ",";
		}
		return sql;

	}
	
	
	/*****************************************************************
	 * Get the FROM clause entry needed to process this table.
	 * Note that for a joined table we return the entire entry, including
	 * the "left outer join" and the "on" clauses.
	 *****************************************************************/
	public String tablesSql(boolean isFirst) {
		if (isFirst) {
			return tableName + " T" + tableNo;
		}
		
		// Every table after the first is joined by left outer join, with all of its joins ANDed
		// into the ON clause. A literal join compares the column to a quoted constant.
		String sql = "left outer join " + tableName + " T" + tableNo + " on ";
		for (int i = 0; i < joins.size(); i++) {
			SelectPlugginJoin join = joins.elementAt(i);
			if (i > 0) {
				sql += " and ";
			}
			if (!join.isLiteral) {
				sql += "T" + join.table1.tableNo + "." + join.column1 + "=" + "T" + join.table2.tableNo + "." + join.column2;
			} else {
				sql += "T" + join.table1.tableNo + "." + join.column1 + "=" + "'" + join.literal + "'";
			}
		}
		
		return sql;
	}
	
	
	/**********************************************************
	 * Build the SQL for a computed expression.
	 **********************************************************/
	public String EvaluateExpression(Node exprNode) throws XpcException {
		Element elem = (Element)exprNode;
		String operator = elem.getAttribute("op");
		String returnType = elem.getAttribute("returnType");
		
		// The default is an equality test with a numeric return type.
		if (operator == null || operator.equals("")) {
			operator = "eq";
		}
		
		if (returnType == null || returnType.equals("")) {
			returnType = "number";
		}
		
		int exprCnt = 0;
		String result = "";
		boolean specialOp = false;
		String extendedOp = "";
		// String "+" becomes concat(a,b). concat takes exactly two arguments, so the operand count
		// is checked below. For example, an entity field plus the literal x gives
		// concat(T1.col,'x').
		if (operator.equals("+") && returnType.equals("char")) {	// Use "concat" if we're concatenating strings
			specialOp = true;
			extendedOp = "concat";
		}
		
		NodeList grandChildren = exprNode.getChildNodes();
		
		boolean firstEntry = true;
		for (int i = 0; i < grandChildren.getLength(); i++) {
			Node node = grandChildren.item(i);				
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element criteria = (Element)node;
				String field = criteria.getNodeName();
				String op;
				
				if (field.equals("expr")) {		// Sub-expression
					if (firstEntry) {
						if (!specialOp) {		
							result += "(" + EvaluateExpression(node) + ")";
						} else {
							result = extendedOp + "(" + EvaluateExpression(node) + ",";
						}
					} else {
						op = "";
						if (operator.equals("*")) {
							op = "*";
						} else if(operator.equals("/")) {
							op = "/";
						} else if(operator.equals("-")) {
							op = "-";
						} else if(operator.equals("+")) {
							op = "+";
						} else if(operator.equals("eq")) {
							op = "=";
						} else if(operator.equals("ne")) {
							op = "!=";
						} else if(operator.equals("like")) {
							op = " like ";
						} else if(operator.equals("le")) {
							op = "<=";
						} else if(operator.equals("ge")) {
							op = ">=";
						} else if(operator.equals("lt")) {
							op = "<";
						} else if(operator.equals("gt")) {
							op = ">";
						} else if(operator.equals("and")) {
							op = " and ";
						} else if(operator.equals("or")) {
							op = " or ";
						}
						if (!specialOp) {
							result += op + "(" + EvaluateExpression(node) + ")";
						} else {
							result += EvaluateExpression(node) + ")";
						}
					}
				} else {
					String fieldValue = XData.getText(criteria);
					String type = criteria.getAttribute("type");
					if (firstEntry) {
						// A missing type or "entity" marks a reference to one of this table's
						// column aliases. Any other type marks a literal.
						if (type.equals("") || type.equals("entity")) {
							
							ColumnMap map = null;
							for (int j = 0; j < columns.size(); j++) {
								map = columns.elementAt(j);
								if (map.attributeName != null && map.alias != null && map.alias.equals(fieldValue)) {
									break;
								}
								map = null;
							}
							
							if (map == null) {
								throw new XpcException("select specifies unknown attribute: '" + fieldValue + "'");
							}
							
							fieldValue = "T" + this.tableNo + "." + map.columnName;
							if (!specialOp) {
								result = fieldValue;
							} else {
								result = extendedOp + "(" + fieldValue + ",";
							}
							// isnull and notnull return after the first operand, and any later
							// operands are never read.
							if (operator.equals("isnull")) {
								return result + " is null";
							} else if (operator.equals("notnull")) {
								return result + " is not null";
							}
						} else {						
							if (returnType.equals("char")) {
								
								// Quote this value for inclusion in SQL
								fieldValue = "'" + Misc.escapeForSql(fieldValue) + "'";
							} else if (!fieldValue.matches("[-+]?[0-9]*\\.?[0-9]+([eE][-+]?[0-9]+)?")) {
								// Not a plain number, so quote it rather than inserting it as is.
								fieldValue = "'" + Misc.escapeForSql(fieldValue) + "'";
							}
							if (!specialOp) {
								result = fieldValue;
							} else {
								result = extendedOp + "(" + fieldValue + ",";
							}
						}
					} else {
						op = "";
						if (operator.equals("*")) {
							op = "*";
						} else if(operator.equals("/")) {
							op = "/";
						} else if(operator.equals("-")) {
							op = "-";
						} else if(operator.equals("+")) {
							op = "+";
						} else if(operator.equals("eq")) {
							op = "=";
						} else if(operator.equals("ne")) {
							op = "!=";
						} else if(operator.equals("like")) {
							op = " like ";
						} else if(operator.equals("le")) {
							op = "<=";
						} else if(operator.equals("ge")) {
							op = ">=";
						} else if(operator.equals("lt")) {
							op = "<";
						} else if(operator.equals("gt")) {
							op = ">";
						} else if(operator.equals("and")) {
							op = " and ";
						} else if(operator.equals("or")) {
							op = " or ";
						}
						if (type.equals("") || type.equals("entity")) {
							ColumnMap map = null;
							for (int j = 0; j < columns.size(); j++) {
								map = columns.elementAt(j);
								if (map.attributeName != null && map.alias != null && map.alias.equals(fieldValue)) {
									break;
								}
								map = null;
							}
							
							if (map == null) {
								throw new XpcException("select specifies unknown attribute: '" + fieldValue + "'");
							}
							
							fieldValue = "T" + this.tableNo + "." + map.columnName;
							if (!specialOp) {
								result += op + fieldValue;
							} else {
								result += fieldValue + ")";
							}
						} else {						
							if (returnType.equals("char")) {
								// Quote this value for inclusion in SQL
								fieldValue = "'" + Misc.escapeForSql(fieldValue) + "'";
							} else if (!fieldValue.matches("[-+]?[0-9]*\\.?[0-9]+([eE][-+]?[0-9]+)?")) {
								// Not a plain number, so quote it rather than inserting it as is.
								fieldValue = "'" + Misc.escapeForSql(fieldValue) + "'";
							}
							if (!specialOp) {
								result += op + fieldValue;
							} else {
								result += fieldValue + ")";
							}
						}
					}
				}
				exprCnt++;
				firstEntry = false;
			}
		}
		// Comparisons and concat need exactly two operands. Arithmetic, and/or, and unrecognised
		// operators accept any number, including one.
		if (specialOp || (operator.equals("eq") || operator.equals("ne") || operator.equals("like") ||
				operator.equals("le") || operator.equals("ge") || operator.equals("lt") || operator.equals("gt"))) {
			if (exprCnt != 2) {
				throw new XpcException("Incorrect Rigth/Left expression for operator(" + operator + "): " + result);
			}
		}
		
		
		return result;
		
	}

	/*****************************************************************
	 * Get the qualified SQL column name for an attribute alias, or
	 * an empty string if it is not one of this table's columns.
	 *****************************************************************/
	public String findColumnName(String fieldName) {
		String columnName = "";

		ColumnMap map = null;
		for (int j = 0; j < columns.size(); j++) {
			map = columns.elementAt(j);
			if (map.attributeName != null && map.alias != null && map.alias.equals(fieldName)) {
				break;
			}
			map = null;
		}
		
		// Not found gives an empty string here, not null.
		if (map != null) {
			columnName = "T" + this.tableNo + "." + map.columnName;
		}
		return columnName;
	}
	
	
	/*****************************************************************
	 * Get the column type for an attribute alias (1 if not found).
	 *****************************************************************/
	public int findColumnType(String fieldName) {
		ColumnMap map = null;
		for (int j = 0; j < columns.size(); j++) {
			map = columns.elementAt(j);
			if (map.attributeName != null && map.alias != null && map.alias.equals(fieldName)) {
				break;
			}
			map = null;
		}
		
		// Unknown aliases give 1, which can't be told apart from a column whose type really is 1.
		if (map != null) {
			return map.columnType;
		}
		return 1;
	}
		
	/*****************************************************************
	 * Get the SQL for building up an order clause
	 *****************************************************************/
	public void orderByClause(XpcSecurity securityDetails, Element elem, Hashtable<Integer,String> orderItems) throws XpcException {
		// We should have an orderClause to process.
		XData orderClauseData;
		XNodes orderRecords;
		try {
			// If the order clause can't be read, nothing is added to orderItems.
			orderClauseData = new XData(elem);
			orderRecords = orderClauseData.getNodes("/*/orderClause");
		} catch (XDataException xex) {
			// It's possible that the select does not contain an order clause.
			return;
		}
		
		// Process each of the criteria in the order clause.
		int orderCnt = 0;
		while (orderRecords.next()) {
			NodeList criteriaList;
			try {
				criteriaList = orderRecords.getCurrentNode().getChildNodes();
			} catch (XDataException xex) {
				// Should never happen.
				throw new XpcException("SelectPluginTable.orderByClause(): internal error: " + xex);
			}

			for (int i = 0; i < criteriaList.getLength(); i++) {
				Node node = criteriaList.item(i);				
				if (node.getNodeType() == Node.ELEMENT_NODE) {

					// Extract details about this criteria node.
					Element criteria = (Element)node;
					String fieldName = criteria.getNodeName();
					String orderType = criteria.getAttribute("orderType");
					
					// Find this field in our list of columns.
					ColumnMap map = null;
					for (int j = 0; j < columns.size(); j++) {
						map = columns.elementAt(j);
						if (map.attributeName != null && map.alias != null && map.alias.equals(fieldName)) {
							break;
						}
						map = null;
					}
					
					// The counter advances for every criterion, matched or not, so each key is the
					// criterion's position in the whole order clause. For fields a, b and c where
					// only b belongs to another table, this table stores 0 and 2 and the other
					// stores 1, so merging by key restores the requested order.
					if (map == null) {
						// This order clause entry is not for this table, so skip it
						// and bump up the counter. 
						orderCnt++;
					} else {
						// The SQL contributed to the order clause is of the form '[table].[column] asc[ending]'.
						String sql = "";
						// Any orderType other than "desc", including a missing one, sorts
						// ascending.
						if (orderType != null && orderType.equals("desc")) {
							sql = "T" + this.tableNo + "." + map.columnName + " desc";
						} else {
							sql = "T" + this.tableNo + "." + map.columnName+ " asc";
						}
						
						// Save it for later processing.
						orderItems.put(new Integer(orderCnt++), sql);
					}
				}
			}
		}
	}
	
	
	
	/*****************************************************************
	 * Get the SQL for building up a where clause
	 *****************************************************************/
	public String whereSql(XpcSecurity securityDetails, Element elem) throws XpcException {
		
		// Get a default DateUtils object;
		DateUtilsSession dateUtils = new DateUtilsSession(securityDetails);
		// Remember the DB Type
		try {
			// This records dbType as a side effect, and getValues relies on it. If the value is
			// missing or can't be parsed, the previous setting stays, which may still be -1 unless
			// setDbType was called.
			dbType = Integer.parseInt(securityDetails.getValue("dbType").toString());
		} catch (Exception ex) {}
		
		String sql = "";
		NodeList criteriaList = elem.getChildNodes();
		int whereCnt = 0;
		String op;
		for (int i = 0; i < criteriaList.getLength(); i++) {
			Node node = criteriaList.item(i);				
			if (node.getNodeType() == Node.ELEMENT_NODE) {

				// Extract details about this criteria node.
				Element criteria = (Element)node;
				String field = criteria.getNodeName();
				String value = XData.getText(criteria);
				
				op = criteria.getAttribute("op");
				
				// Skip the "whereClause" element itself.
				if (!field.equals("whereClause")) {
					ColumnMap map = null;
					for (int j = 0; j < columns.size(); j++) {
						map = columns.elementAt(j);
						if (map.attributeName != null && map.alias != null && map.alias.equals(field)) {
							break;
						}
						map = null;
					}
					
					// Criteria naming attributes that belong to no column of this table are
					// skipped without error, which leaves them for the other tables of the select.
					if (map != null) {
						// A criteria was provided for this generic entity attribute. The exact SQL will
						// depend on the value we're comparing it to, the type of data test, and the type
						// of comparison used (eg '=' vs '>').
						if (op == null || op.equals("") || op.equals("=")) {
							op = "=";
							// On Oracle an equality test on a LONGTEXT column becomes
							// REGEXP_LIKE(Tn.col,'value'). The closing parenthesis is added when
							// the value is formatted further down.
							if (dbType == DatabaseContext.ORACLE_DB && map.columnType == SelectPluggin.LONGTEXT) {
								op = " REGEXP_LIKE(T" + this.tableNo + "." + map.columnName + ",";
							} 
						} else if (op.equals("like")) {
							// On Oracle a "REGEXP_LIKE" function is used instead of "like".
							if (dbType == DatabaseContext.ORACLE_DB) {
									// Percent signs are removed from the value later, so '%abc%'
									// becomes REGEXP_LIKE(Tn.col,'abc'). This is an unanchored
									// match that gives the same effect.
									op = " REGEXP_LIKE(T" + this.tableNo + "." + map.columnName + ",";
							} else {
								op = " like ";
							}
						} else if (op.equals("ne") || op.equals("!=")) {
							// On Oracle, compare nulls as 0 or ' '
							if (dbType == DatabaseContext.ORACLE_DB) {
								// With COALESCE, NULL rows are read as 0 or ' '. Testing != 5
								// therefore keeps rows where the column is NULL, which a plain !=
								// would drop.
								if (map.columnType == SelectPluggin.INTEGER || map.columnType == SelectPluggin.DOUBLE || map.columnType == SelectPluggin.LONG)
									op = " COALESCE(T" + this.tableNo + "." + map.columnName + ",0)!=";
								else op = " COALESCE(T" + this.tableNo + "." + map.columnName + ",' ')!=";
							} else {
								op = "!=";
							}
						} else if (op.equals("le")) {
							op = "<=";
						} else if (op.equals("ge")) {
							op = ">=";
						} else if (op.equals("lt")) {
							op = "<";						
						} else if (op.equals("gt")) {
							op = ">";
						} else if (op.equals("any order")) {
							
							if (!map.allowAnyOrder) {
								throw new XpcException("Pluggin " + this.getClass().getName() + ": may not use operator 'any order' for attribute '" + field + "'" );
							}
							
							// Build the SQL for an 'any order' query (ie we're not concerned about
							// the order of the individual search terms -- every term must be present,
							// but the order they are found in may vary).
							String subSql = Misc.getAnyOrderSql(map.columnName, value);
							
							// whereCnt counts the terms added by this table, so " and " goes only
							// between terms and never before the first one.
							if (whereCnt++ > 0) {
								sql += " and ";
							}
							sql += " (" + subSql + ")";
							
							// That's all for this field.
							continue;
						} else if (op.equals("every order")) {
							
							if (!map.allowAnyOrder) {
								throw new XpcException("Pluggin " + this.getClass().getName() + ": may not use operator 'any order' for attribute '" + field + "'" );
							}
							
							String subSql = Misc.getEveryOrderSql(map.columnName, value);
							
							if (whereCnt++ > 0) {
								sql += " and ";
							}
							sql += " (" + subSql + ")";
							
							// That's all for this field.
							continue;
						} else if (op.equals("isnull")) {
							op = " is null";
						} else if (op.equals("notnull")) {
							op = " is not null";
						} else {
							throw new XpcException("Operator '" + op + "' not supported by " + this.getClass().getName());
						}

						if (whereCnt++ > 0) {
							sql += " and ";
						}

						// Format the value according to the column type. Note that we may over-ride the 'op' variable.
						if (map.columnType != SelectPluggin.VARCHAR &&
									map.columnType != SelectPluggin.TEXT && 
									map.columnType != SelectPluggin.LONGTEXT &&
									map.columnType != SelectPluggin.CHARACTER &&
									! value.equals("")) {
							if (map.columnType == SelectPluggin.DATE) {
								try {
									// The parse also checks the input. On Oracle the original text
									// is passed on as given, while other databases get
									// java.sql.Date.toString(), in yyyy-mm-dd form. Text that
									// fails to parse becomes ''.
									Date dt = dateUtils.stringToDate(value);
									java.sql.Date sqlDate = new java.sql.Date(dt.getTime());
									if (dbType == DatabaseContext.ORACLE_DB) {
										value = "'" + Misc.escapeForSql(value) + "'";
									} else {
										value = "'" + Misc.escapeForSql(sqlDate.toString()) + "'";
									}
								} catch (Exception ex) {
									value = "''";
								}
							} else if (map.columnType == SelectPluggin.TIMESTAMP || map.columnType == SelectPluggin.DATETIME) {
								// call stringToDateTime to deal with the multiple date formats
								try {
									Date dt = dateUtils.stringToDateTime(value);
									Timestamp ts = new Timestamp(dt.getTime());
									if (dbType == DatabaseContext.ORACLE_DB) {
										value = "'" + Misc.escapeForSql(value) + "'";
									} else {
										value = "'" + Misc.escapeForSql(ts.toString()) + "'";
									}
								} catch (Exception ex) {
									value = "''";
								}
							} else if (map.columnType == SelectPluggin.TIME) {
								try {
									Date dt = dateUtils.stringToTime(value);
									Time sqlTime = new Time(dt.getTime());
									if (dbType == DatabaseContext.ORACLE_DB) {
										value = "'" + Misc.escapeForSql(value) + "'";
									} else {
										value = "'" + Misc.escapeForSql(sqlTime.toString()) + "'";
									}
								} catch (Exception ex) {
									value = "''";
								}
							} else if (op.indexOf("like") != -1) {
								value = "'" + Misc.escapeForSql(value) + "'";
							} else if (op.indexOf("REGEXP_LIKE") != -1) {
								value = "'" + Misc.escapeForSql(Misc.replace(value, '%', "")) + "'" + ")";
							} else if (!value.matches("[-+]?[0-9]*\\.?[0-9]+([eE][-+]?[0-9]+)?")) {
								// Not a plain number, so quote it rather than inserting it as is.
								value = "'" + Misc.escapeForSql(value) + "'";
							}
						} else if (dbType == DatabaseContext.ORACLE_DB) {
							if (map.columnType == SelectPluggin.INTEGER || map.columnType == SelectPluggin.DOUBLE || map.columnType == SelectPluggin.LONG) {
								// Empty numeric value
								if (value.equals("")) {
									value = "0";
								} else {
									value = Misc.escapeForSql(value);
								}
								// A numeric value here is left unquoted and gets no closing
								// parenthesis, so a REGEXP_LIKE or like operator is changed to a
								// plain "=".
								if (op.indexOf("REGEXP_LIKE") != -1 || op.indexOf("like") != -1) {
									op = "=";
								}
							} else {
								if (op.indexOf("REGEXP_LIKE") != -1) {
									value = "'" + Misc.escapeForSql(Misc.replace(value, '%', "")) + "'" + ")";
								} else {
									value = "'" + Misc.escapeForSql(value) + "'";
								}
							}
						} else {
							// It's a string or an empty value, so surround it with quotes.
							value = "'" + Misc.escapeForSql(value) + "'";
						}

						// Output the where entry as "Tn.[column] [op] [value]".
						if (op.indexOf("REGEXP_LIKE") != -1 || op.indexOf("COALESCE") != -1) {
							sql += op + value;
						} else if (op.indexOf("null") != -1) {
							sql += "T" + this.tableNo + "." + map.columnName + op;
						} else {
							sql += "T" + this.tableNo + "." + map.columnName + op + value;
						}
					}
				}
			}
		}

		return sql;
	}
	
	
	public void setCreateAltLang(boolean flag) {
		bCreateAltLang = flag;
		if (bCreateAltLang) {
			try {
				String dbEntityName = SelectPluggin.convertToEntityName(tableName);
				// This must be called before the column definitions are created, since
				// alt-language columns are added only as each column is defined. A failed lookup
				// clears the entity and so turns that step off.
				tableEntity = NorbeLio.findEntity("phinza", EntityType.TABLE, dbEntityName);
			}
			catch (Exception e) {
				tableEntity = null;
			}
		}
		else tableEntity = null;
	}
	
	public boolean getCreateAltLang() {
		return bCreateAltLang;
	}
	
	/**
	 * getDbType:  Return the database type being used
	 * @return database type
	 */
	public int getDbType() {
		return dbType;
	}
	
	/** 
	 * setDbType: set the database type being used
	 */	
	public void setDbType(int type) {
		dbType = type;
		}
}
