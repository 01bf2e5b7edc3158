/*
 * Runs a configurable SQL select from an XML request and returns the rows as XML. A subclass's
 * initialize builds a chain of nesting levels, each holding tables, mapped columns and joins,
 * through addLevel, mapTable and mapColumn, which must be called in that order. runMethod then
 * assembles select, from, where and order by text from that level tree and from any whereClause
 * expressions, runs it, and lets the top level write each record under a select element, or
 * returns notfound when no records come back. Between rows, the primary-key arrays record how many
 * key values stayed the same from the previous row.
 */
package com.evnoria.sql;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcMethod;
import com.evnoria.xpc.XpcSecurity;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import norbelio.misc.DateUtilsSession;
import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.EntityType;
import norbelio.repository.RepositoryException;
import norbelio.repository.NorbeLio;

public abstract class SelectPluggin implements XpcMethod  {
	
	static Logger logger = LoggerFactory.getLogger(SelectPluggin.class);

	protected int nextTableNo = 1;
	protected int nextColumnNo= 1;
    /**
     * Set by mapEntity; used in error messages, and its "phinza" prefix decides in mapTable
     * whether column types are looked up in the repository.
     */
    private String entityName = null;
    /**
     * Root of the level tree, set by the first addLevel; all SQL fragments, column lookups and row
     * reads start here.
     */
    private SelectPlugginNestingLevel topLevel = null;
    /**
     * Each addLevel nests the new level inside this one and then replaces it, so successive calls
     * form a chain of levels.
     */
    private SelectPlugginNestingLevel currentLevel = null;
    /**
     * Target of mapColumn; addLevel clears it so that columns cannot be mapped into the new level
     * before mapTable is called.
     */
    private SelectPlugginTable currentTable = null;
	/**
	 * Repository metadata for the current table, looked up only for "phinza" entities; while it is
	 * null, mapColumn keeps its VARCHAR default.
	 */
	private DDEntity currentDDEntity = null;
	
	// This is to work out which fields have NOT changed when doing nested selects
	protected int numPrimaryKeys;
	/**
	 * Key values of the current row, sized to numPrimaryKeys; a fresh array is allocated for each
	 * comparison so the previous row's values stay intact.
	 */
	protected Object primaryKeys[];
	protected Object previousPrimaryKeys[];
	/**
	 * Stays -1 until setNumberOfPrimaryKeyValuesThatHaveNotChanged has run.
	 */
	protected int numberOfPrimaryKeyValuesThatHaveNotChanged = -1;

	
	/**
	 * Both entity/attribute pairs are resolved by searching every level from the top, so both
	 * tables must already be mapped; the first part that does not resolve is named in the
	 * exception.
	 */
	public void addJoin(String fromEntity,  String fromAttribute, String toEntity, String toAttribute) throws XpcException {
		SelectPlugginTable fromTable = findEntity(fromEntity);
		if (fromTable == null) {
			throw new XpcException(getClass().getName() + ": Unknown table '" + fromEntity + "'");
		}
		String fromColumn = fromTable.mappedColumn(fromAttribute);
		if (fromColumn == null) {
			throw new XpcException(getClass().getName() + ": Unknown column '" + fromEntity + "." + fromAttribute + "'");
		}
		SelectPlugginTable toTable = findEntity(toEntity);
		if (toTable == null) {
			throw new XpcException(getClass().getName() + ": Unknown table '" + toEntity + "'");			
		}
		String toColumn = toTable.mappedColumn(toAttribute);
		if (toColumn == null) {
			throw new XpcException(getClass().getName() + ": Unknown column '" + toEntity + "." + toAttribute + "'");
		}
		
		// The join object is not kept here; any effect it has comes from its constructor and the
		// tables passed to it.
		new SelectPlugginJoin(fromTable, fromColumn, toTable, toColumn);
	}

	
	/**
	 * Same resolution as the two-table form, but the column is joined to a literal value instead
	 * of a second table.
	 */
	public void addJoin(String fromEntity,  String fromAttribute, String literal) throws XpcException {
		SelectPlugginTable fromTable = findEntity(fromEntity);
		if (fromTable == null) {
			throw new XpcException(getClass().getName() + ": Unknown table '" + fromEntity + "'");
		}
		String fromColumn = fromTable.mappedColumn(fromAttribute);
		if (fromColumn == null) {
			throw new XpcException(getClass().getName() + ": Unknown column '" + fromEntity + "." + fromAttribute + "'");
		}
		new SelectPlugginJoin(fromTable, fromColumn, literal);
	}
	
	
	/**
	 * The first call makes the root level; later calls nest under the level added last.
	 */
	public SelectPlugginNestingLevel addLevel(String levelName) {
    	SelectPlugginNestingLevel level = new SelectPlugginNestingLevel(this, null, levelName);
    	if (currentLevel == null) {
    		topLevel = level;
    	} else {
        	currentLevel.addLevel(level);
    	}
    	currentLevel = level;
    	currentTable = null;
    	return level;
    }
    
	
	
	/**
	 * Needs addLevel to have been called, since topLevel is dereferenced directly.
	 */
	private SelectPlugginTable findEntity(String entityName) {
		// Search for the table starting at the top level
		return topLevel.findTable(entityName);
	}


	/**
	 * Called first by runMethod with the request data; the level, table and column mapping is
	 * expected to happen here.
	 */
	abstract public void initialize(XpcSecurity securityDetails, XData xdata) throws XpcException;
	/**
	 * A null result stops runMethod with an exception before any SQL is built.
	 */
	abstract public DatabaseContext getContext(XpcSecurity securityDetails) throws XpcException;

    
	/**
	 * Column type codes handed to createColumnDefinition.
	 */
	public static final int VARCHAR = 1;
	public static final int INTEGER = 2;
	public static final int DOUBLE = 3;
	public static final int TIMESTAMP = 4;
	public static final int DATE = 5;
	public static final int TIME = 6;
	public static final int CHARACTER = 7;
	public static final int LONG = 8;
	public static final int DATETIME = 9;

	/**
	 * The repository lookup in mapColumn never yields TEXTAREA or TEXT; they arrive only through
	 * the overloads that take an explicit type.
	 */
	public static final int TEXTAREA = 10;
	public static final int TEXT = 11;

	public static final int LONGTEXT = 12;

	
    
    /**
     * Type defaults to VARCHAR and is refined from the repository attribute found under the
     * camel-case form of the column name; unrecognised type names and RepositoryException both
     * leave VARCHAR.
     */
    public void mapColumn(String columnName, String attributeName, String alias, boolean primaryKey, boolean allowAnyOrder) throws XpcException {
        if (currentTable == null) {
            throw new XpcException(getClass().getName() + ": must call mapTable() before mapColumn()");
        }
		
		int columnType = VARCHAR;
		if (currentDDEntity != null) {
			try {
				DDAttribute attrib = currentDDEntity.findAttribute(convertToEntityName(columnName));
				if(attrib != null) {
					// Upper-casing lets "datetime" and "DateTime" both match DATETIME.
					String fieldType = attrib.g_ColumnType().toUpperCase();
					if (fieldType.equals("VARCHAR"))
						columnType = VARCHAR;
					if (fieldType.equals("INTEGER"))
						columnType = INTEGER;
					else if (fieldType.equals("DOUBLE"))
						columnType = DOUBLE;
					else if (fieldType.equals("TIMESTAMP"))
						columnType = TIMESTAMP;
					else if (fieldType.equals("DATETIME"))
						columnType = DATETIME;
					else if (fieldType.equals("DATE"))
						columnType = DATE;
					else if (fieldType.equals("TIME"))
						columnType = TIME;
					else if (fieldType.equals("CHARACTER"))
						columnType = CHARACTER;
					else if (fieldType.equals("LONG"))
						columnType = LONG;
					else if (fieldType.equals("LONGTEXT"))
						columnType = LONGTEXT;
				}
			} catch (RepositoryException e) {
			}
		}
		currentTable.createColumnDefinition(columnName, attributeName, alias, primaryKey, allowAnyOrder, columnType);
    }
    
    
	/**
	 * Computed column: no database column name, the value comes from the given XData, and the
	 * caller supplies the type.
	 */
	public void mapColumn(String attributeName, boolean allowAnyOrder, XData computedField, int columnType) throws XpcException {
        if (currentTable == null) {
            throw new XpcException(getClass().getName() + ": must call mapTable() before mapColumn()");
        }
		currentTable.createColumnDefinition(attributeName, allowAnyOrder, computedField, columnType);
	}
    
    
    /**
     * Same as the repository-driven overload but uses the caller's type without any lookup.
     */
    public void mapColumn(String columnName, String attributeName, String alias, boolean primaryKey, boolean allowAnyOrder, int columnType) throws XpcException {
        if (currentTable == null) {
            throw new XpcException(getClass().getName() + ": must call mapTable() before mapColumn()");
        }
		currentTable.createColumnDefinition(columnName, attributeName, alias, primaryKey, allowAnyOrder, columnType);
    }
    
    
     public void mapEntity(String entityName) {
    	this.entityName = entityName;
    }
    
    
    /**
     * Adds the table to the current level and makes it the target for later mapColumn calls; reads
     * the name set by mapEntity.
     */
    public SelectPlugginTable mapTable(String tableName, String entityName, String alias) throws XpcException {
		if (currentLevel == null) {
			throw new XpcException(getClass().getName() + ": must call addLevel() before mapTable()");
		}
		currentTable = currentLevel.mapTable(tableName, entityName, alias);
		if (this.entityName.startsWith("phinza")) {		
			currentTable.setCreateAltLang(true);
			try {
				String ddEntityName = convertToEntityName(tableName);
				// Any failure of the lookup, not only a missing entity, leaves currentDDEntity
				// null. Example: table CUST_ORDER is looked up as "custOrder".
				currentDDEntity = NorbeLio.findEntity("phinza", EntityType.TABLE, ddEntityName );
			} catch (Exception e) {
				currentDDEntity = null;
			}
		}
    	return currentTable;
    }
    

    /**
     * Hook run after the connection is released, with the final output, which may be the notfound
     * element; not reached if runMethod throws.
     */
    public void runAfterSelect(XData output) throws EvnoriaException  {
    } 

    
    public XData runMethod(XpcSecurity securityDetails, Element elem) throws EvnoriaException {
    	Connection con = null;
    	DatabaseContext context = null;
    	XData output = null;
		int dbType  = -1;

		try {
			XData data = new XData(elem);

			// Set up some details
			initialize(securityDetails, data);

			// Get the connection context to be used
        	context = getContext(securityDetails);
            if (context == null) {
                throw new XpcException("Pluggin " + getClass().getName() + ": not initialized properly: use setDbContext()");
            }
			dbType = context.getDbType();
			// Stored so EvaluateExpression, which receives only the security details, can pick
			// DBMS-specific SQL.
			securityDetails.setValue("dbType", new Integer(dbType));

			
			// Sanity checks
            if (topLevel == null || topLevel.numTables() <= 0) {
                throw new XpcException("Pluggin " + getClass().getName() + ": not initialised properly: use addLevel()");
            }
			
			// Record the type of database being used
			topLevel.setDbType(dbType);

			// Count the primary keys across all levels
			numPrimaryKeys = topLevel.countPrimaryKeys(0);

			
			/*
			 * Build the SQL command, and add any DBMS specific stuff
			 */
			// Build the SELECT statement - Get the columns and table
			String sql = "select " + topLevel.selectColumnsSql()
					+ " from " + topLevel.tablesSql(true);


			// Get the WHERE clause - Any DBMS specific stuff
			String dbmsWhere = Misc.getWhereSpecificDBMS(sql, elem);
			// When a DBMS-specific condition exists, the request criteria below are appended with
			// "and" instead of a new "where".
			if (dbmsWhere != null) {
				sql += " where " + dbmsWhere;
			}

			// Get the WHERE clause - criteria from the request
			String whereSql = topLevel.whereSql(securityDetails, data.getRootElement());
			String customWhereSql = customWhereSql(securityDetails, data.getRootElement());
			// Example: level criteria "A=1" and custom "(B=2)" combine to "A=1 and (B=2)"; either
			// alone is used as is.
			if (!customWhereSql.equals("")) {
				if (whereSql.equals("")) {
					whereSql = customWhereSql;
				} else {
					whereSql += " and " + customWhereSql;
				}
			}
			if (!whereSql.equals("")) {
				if (dbmsWhere == null) {
					sql = sql + " where " + whereSql;
				} else {
					sql = sql + " and " + whereSql;
				}
			}


			// Get the ORDER BY clause
			java.util.Hashtable<Integer, String> orderItems = new java.util.Hashtable<Integer, String>();
			// Items come back keyed by sort position; Hashtable enumeration has no order, so the
			// keys are sorted ascending first. Example: keys 2 and 0 give "item0,item2".
			topLevel.orderByClause(securityDetails, data.getRootElement(), orderItems);
			if (orderItems.size() > 0) {
				Enumeration<Integer> e = orderItems.keys();
				java.util.Vector<Integer> vOrder = new java.util.Vector<Integer>();
				while(e.hasMoreElements()) {
					Integer intKey = e.nextElement();
					vOrder.addElement(intKey);
				}
				java.util.Collections.sort(vOrder);

				String sep = "";
				String orderSql = "";
				for (int i=0; i<vOrder.size(); i++) {
					Integer keyItem = vOrder.elementAt(i);
					String itemSql = orderItems.get(keyItem);
					orderSql = orderSql + sep + itemSql;
					sep = ",";
				}

				sql = sql + " order by " + orderSql;
			}


			// Get a connection
        	con = context.getConnection();

			// Get a statement object. If there are sub-levels scroll insensitive etc.
        	Statement s = null;
        	// rs.last() is used further down when sub-levels exist, and JDBC throws on it for a
        	// forward-only result set, hence the scrollable cursor.
        	if (topLevel.countSubLevels() > 0) {
				s = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        	} else {
        		s = con.createStatement();
        	}
        	
			// maxRecords and firstRecord are read back from this root after executeQuery, so that
			// call is what sets them.
			output = new XData("<select/>");

			// Run the query, and build the output
        	ResultSet rs = Misc.executeQuery(s, sql, output, elem);
			int maxRecords = 0;
			try {
				// A missing attribute gives "", which fails to parse and leaves 0, meaning no
				// record limit.
				maxRecords = Integer.parseInt(output.getRootElement().getAttribute("maxRecords"));
			} catch(NumberFormatException ex) { }
			Document doc = output.getDocument();
			Element selectElement = doc.getDocumentElement();
			// Newline text node only to lay out the XML output.
			selectElement.appendChild(doc.createTextNode("\n"));
			
			int cnt = 0;
			boolean haveMore = rs.next();


			if (haveMore) {
				primaryKeys = new Object[numPrimaryKeys];
				// With no previous keys this call only fills primaryKeys from the first row.
				topLevel.howManyPrimaryKeyValuesHaveNotChanged(rs, primaryKeys, null);

				// Aliasing to the same array makes the first comparison one of the first row
				// against itself.
				previousPrimaryKeys = primaryKeys;
				boolean allRecords = true;	// assume we get them all.
				while (haveMore) {
					// Example: maxRecords 10 and more rows left after ten calls to getValues: the
					// loop stops with cnt 10 and marks the result truncated.
					if (maxRecords > 0 && cnt == maxRecords) {
						allRecords = false;
						break;
					}
					topLevel.setDbType(dbType);
					// getValues returns whether rows remain; cnt counts these calls, not
					// result-set rows.
					haveMore = topLevel.getValues(securityDetails, rs, selectElement);
					cnt++;
				}
				// When the loop ended by itself with nested levels, the last row number gives the
				// real row count; if it exceeds the limit the output is marked truncated and cnt
				// becomes that row number.
				if (allRecords && topLevel.countSubLevels() > 0) {
					// There are nested sub-levels. Scoll to last row, and see how many
					// records we really processed.
					rs.last();
					int lastRow = rs.getRow();
					if (maxRecords > 0 && lastRow-1 >= maxRecords) {
						allRecords = false;
						cnt = lastRow;
					}
				}

				if (allRecords) {
					output.getRootElement().setAttribute("status", "all");
				} else {
					// We finished at processing the 'cnt' record.
					String sFirstRecord = output.getRootElement().getAttribute("firstRecord");
					// Example: firstRecord "20" and cnt 10 give nextRecord "30"; a missing or
					// non-numeric firstRecord counts as 0.
					long firstRecord = 0;
					if (!sFirstRecord.equals("")) {
						try {
							firstRecord = Long.parseLong(sFirstRecord);
						} catch(NumberFormatException ex) { }
					}
					output.getRootElement().setAttribute("nextRecord", "" + (firstRecord+cnt));
					output.getRootElement().setAttribute("status", "truncated");
				}
			}
			// The DOM was edited directly, so the XData wrapper is told its document changed.
			output.notifyDocumentChanged();
			rs.close();
			s.close();
			// cnt stays 0 only when the first rs.next() found no row.
			if (cnt == 0) {
				// No records found. Replace with a simple response
				output = new XData("<notfound/>");
			}

        } catch (SQLException e) {
        	e.printStackTrace();
            throw new XpcException(getClass().getName() + ": Could not select records for " + entityName + ": " + e);
        } catch (XDataException e) {
            throw new XpcException(getClass().getName() + ": Could not select records for " + entityName + ": " + e);
        } finally {
			// The connection is handed back whenever one was obtained, whether or not the select
			// succeeded.
			if (con != null) {
				context.releaseConnection(con);
			}
        }
     	runAfterSelect(output);
        return output;
    }
    
    
    /**
     * Compares the current row's key values with the previous row's; with no previous row, or a
     * negative count from the level tree, the count is set to numPrimaryKeys.
     */
    public void setNumberOfPrimaryKeyValuesThatHaveNotChanged(ResultSet rs) throws SQLException {

		primaryKeys = new Object[numPrimaryKeys];
		int tmpNum = topLevel.howManyPrimaryKeyValuesHaveNotChanged(rs, primaryKeys, previousPrimaryKeys);
		if (previousPrimaryKeys == null || tmpNum < 0) {
			numberOfPrimaryKeyValuesThatHaveNotChanged = numPrimaryKeys;
		} else {
			numberOfPrimaryKeyValuesThatHaveNotChanged = tmpNum;
		}
		previousPrimaryKeys = primaryKeys;
    }
    
    
	/**
	 * Lower-cases, drops each underscore and upper-cases the character after it. Example:
	 * "ORDER_LINE_NO" gives "orderLineNo", "_ID" gives "Id", and "A__B" gives "aB".
	 */
	public static String convertToEntityName(String databaseName) {
		String lowerName = databaseName.toLowerCase();
		StringBuffer bf = new StringBuffer();
		boolean afterUnderScore = false;
		for (int i=0; i<lowerName.length(); i++) {
			char c = lowerName.charAt(i);
			if (c == '_') {
				afterUnderScore = true;
			} else {
				if (afterUnderScore) {
					c = Character.toUpperCase(c);
					afterUnderScore = false;
				}
				bf.append(c);
			}
		}
		return bf.toString();
	}
	
	/**
	 * Return types whose literal values are quoted; all others, including the default "number",
	 * must be numeric.
	 */
	private static boolean isQuotedReturnType(String returnType) {
		return returnType.equals("char") || returnType.equals("date")
				|| returnType.equals("datetime") || returnType.equals("time");
	}

	/**
	 * BigDecimal parsing only validates; the trimmed text is returned. Example: " 12.5 " gives
	 * "12.5", "1e3" passes, "abc" throws.
	 */
	private static String numericLiteral(String value) throws XpcException {
		String trimmed = value.trim();
		try {
			new java.math.BigDecimal(trimmed);
		} catch (NumberFormatException e) {
			throw new XpcException("select specifies invalid number: '" + value + "'");
		}
		return trimmed;
	}

	/**
	 * Uses only direct whereClause children, and only the first <expr> inside each. Each
	 * expression is parenthesised and joined with "and". One that throws XpcException aborts the
	 * select, except one naming an attribute the select does not map, which is left out (the
	 * search popup adds a ttPseudoDelete clause for every entity).
	 */
	public String  customWhereSql(XpcSecurity securityDetails, Element elem) throws XpcException {
		String sql = "";
		int whereCnt = 0;
		NodeList criteriaList = elem.getChildNodes();
		for (int i=0; i<criteriaList.getLength(); i++) {
			Node node = criteriaList.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element criteria= (Element) node;
			String field = criteria.getNodeName();

			if (field.equals("whereClause")) {
				NodeList nl = node.getChildNodes();
				Node child = null;
				boolean found = false;
				// child ends at the first expr element; a whereClause without one is ignored.
				for(int cnt = 0; cnt < nl.getLength(); cnt ++){
					child = nl.item(cnt);
					if (child.getNodeType() == Node.ELEMENT_NODE)
							if(child.getNodeName().equals("expr")) {
								found = true;
								break;
						}
				}
				if ((found)) {
					try {
						String expression = "(" + EvaluateExpression(securityDetails, child) + ")";
						// The post-increment puts "and" only before the second and later
						// expressions.
						if(whereCnt++ > 0) {
							sql += " and ";
						}
						sql = sql + expression ;
					} catch (XpcException e1) {
						// Matching depends on the exact message prefix EvaluateExpression uses for
						// unmapped attributes, so changing that text changes which expressions are
						// skipped.
						if (!e1.getMessage().startsWith("select specifies unknown attribute")) {
							throw e1;
						}
					}
				}
			}
		}
		return sql;
	}

	// Converts an <expr> element (and any nested <expr> elements) into an SQL expression.
	public String EvaluateExpression(XpcSecurity securityDetails, Node exprNode) throws XpcException {
		// Falls back to MySQL when runMethod has not stored a dbType or it cannot be parsed.
		int dbType = DatabaseContext.MYSQL_DB;

		try {
			dbType = Integer.parseInt(securityDetails.getValue("dbType").toString());
		} catch(Exception ex) {

		}
		Element elem = (Element) exprNode;
		String operator = elem.getAttribute("op");
		String returnType = elem.getAttribute("returnType");
		// Defaults: operator "eq" and return type "number".
		if(operator == null || operator.equals(""))
			operator = "eq";

		if(returnType == null || returnType.equals("")) {
				returnType = "number";
		} 
		int exprCnt = 0;
		String result = "";
		boolean specialOp = false;
		String extendedOp = "";
		// A "+" on char values becomes concat(left,right) instead of an infix operator.
		if(operator.equals("+") && returnType.equals("char")) {
			specialOp = true;
			extendedOp = "concat";
		}
		
		NodeList grandChildren = exprNode.getChildNodes();
		boolean firstEntry = true;
		for (int i=0; i<grandChildren.getLength(); i++) {
			Node node = grandChildren.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element criteria= (Element) node;
			String field = criteria.getNodeName();
			// Nested expressions are evaluated recursively and parenthesised; the second and later
			// ones are prefixed by the operator's SQL symbol.
			if (field.equals("expr")) {
				if(firstEntry) {
					if (specialOp == false)
						result = result  + "(" + EvaluateExpression(securityDetails, node) + ")";
					else
						result = extendedOp + "(" + EvaluateExpression(securityDetails, node) + ",";
				}
				else {
					String op = "";
					if(operator.equals("*"))
						op = "*";
					else if(operator.equals("/"))
						op = "/";
					else if(operator.equals("-"))
						op = "-";
					else if(operator.equals("+"))
						op = "+";
					
					else if(operator.equals("eq"))
						op = "=";
					else if(operator.equals("ne"))
						op = "!=";
					else if(operator.equals("like"))
						op = " like ";

					else if(operator.equals("le"))
						op = "<=";	
					else if(operator.equals("ge"))
						op = ">=";	
					else if(operator.equals("lt"))
						op = "<";	
					else if(operator.equals("gt"))
						op = ">";	

					else if(operator.equals("and"))
						op = " and ";
					else if(operator.equals("or"))
						op = " or ";

					if (specialOp == false)
						result = result  + op + "(" + EvaluateExpression(securityDetails, node) + ")";
					else
						result = result + EvaluateExpression(securityDetails, node) + ")";
					
				}

				exprCnt += 1;
				firstEntry = false;
				continue;
			}
			String fieldValue = XData.getText(criteria);
			String type = criteria.getAttribute("type");
			// The first operand opens the result, and the later ones are appended after the
			// operator. A child with no type, or type "entity", names a mapped attribute and is
			// replaced by its column; any other type is a literal.
			if(firstEntry) {
				if(type.equals("") ||  type.equals("entity"))
				{
					String columnName = topLevel.findColumnName(fieldValue);
					if(columnName.equals("")) {
						throw new XpcException("select specifies unknown attribute: '" + fieldValue + "'");
					}
					fieldValue = columnName;
					if (specialOp == false) {
						// On Oracle a char "like" becomes REGEXP_LIKE(column,pattern), and "ne"
						// wraps the column in COALESCE so that null columns still compare, with '
						// ' or 0 depending on the return type.
						if((operator.equals("like") && returnType.equals("char") && dbType == DatabaseContext.ORACLE_DB && specialOp == false))
							result = "REGEXP_LIKE(" + columnName + ",";
						else if 	(operator.equals("ne") && dbType == DatabaseContext.ORACLE_DB && specialOp == false) {
							if(returnType.equals("char")) {
									result = "COALESCE(" + columnName + ",' ')";
							}
							else {
								result = "COALESCE(" + columnName + ",0)";
							}
						}
						else
							result = fieldValue;
					}
					else {
						result = extendedOp + "(" + fieldValue + ",";
					}
					
					
					// isnull and notnull return right after the first operand, e.g. "COL is null",
					// so the operand-count check below is never reached for them.
					if(operator.equals("isnull"))
						return result + " is null";
					if(operator.equals("notnull"))
						return result + " is not null";	
				}
				else {
					if (returnType.equals("char")) {
						if((operator.equals("like") && returnType.equals("char")) && dbType == DatabaseContext.ORACLE_DB && specialOp == false)
							fieldValue = "'" + Misc.escapeForSql(fieldValue) + "')";
						else
							fieldValue = "'" + Misc.escapeForSql(fieldValue) + "'";
					} else if (returnType.equals("date")) {

						// Dates are parsed with the session's date utilities and rendered by
						// java.sql.Date.toString as yyyy-mm-dd; if parsing fails the raw text is
						// quoted instead.
						DateUtilsSession dateUtils = new DateUtilsSession(securityDetails);
						try {
							Date dt = dateUtils.stringToDate(fieldValue);
							java.sql.Date sqlDate = new java.sql.Date(dt.getTime());
							fieldValue = "'" + Misc.escapeForSql(sqlDate.toString()) + "'";
						} catch (Exception e) {
							fieldValue = "'" + Misc.escapeForSql(fieldValue) + "'";
						}
					} else if (returnType.equals("datetime")) {
						// Timestamp.toString renders yyyy-mm-dd hh:mm:ss.fffffffff.
						DateUtilsSession dateUtils = new DateUtilsSession(securityDetails);
						try {
							Date dt = dateUtils.stringToDateTime(fieldValue);
							java.sql.Timestamp ts = new java.sql.Timestamp(dt.getTime());
							fieldValue = "'" + Misc.escapeForSql(ts.toString()) + "'";
						} catch (Exception e) {
							fieldValue = "'" + Misc.escapeForSql(fieldValue) + "'";
						}
					} else if (returnType.equals("time")) {
						DateUtilsSession dateUtils = new DateUtilsSession(securityDetails);
						try {
							Date dt = dateUtils.stringToTime(fieldValue);
							java.sql.Time ts = new java.sql.Time(dt.getTime());
							fieldValue = "'" + Misc.escapeForSql(ts.toString()) + "'";
						} catch (Exception e) {
							fieldValue = "'" + Misc.escapeForSql(fieldValue) + "'";
						}
					}					
					// Only literals with unquoted return types are validated as numbers.
					if (!isQuotedReturnType(returnType)) {
						fieldValue = numericLiteral(fieldValue);
					}
					if (specialOp == false)
						result = fieldValue;
					else
						result = extendedOp + "(" + fieldValue + ",";					
				}
			} 
			else {
				String op = "";
				if(operator.equals("*"))
					op = "*";
				else if(operator.equals("/"))
					op = "/";
				else if(operator.equals("-"))
					op = "-";
				else if(operator.equals("+"))
					op = "+";
				
				else if(operator.equals("eq"))
					op = "=";
				else if(operator.equals("ne"))
					op = "!=";
				else if(operator.equals("like"))
					op = " like ";

				else if(operator.equals("le"))
					op = "<=";	
				else if(operator.equals("ge"))
					op = ">=";	
				else if(operator.equals("lt"))
					op = "<";	
				else if(operator.equals("gt"))
					op = ">";	

				else if(operator.equals("and"))
					op = " and ";
				else if(operator.equals("or"))
					op = " or ";

				// Example: op "gt" with attribute price then literal 10 gives the mapped price
				// column followed by ">10".
				if ((type.equals("") ||  type.equals("entity"))) {
					String columnName = topLevel.findColumnName(fieldValue);
					if(columnName.equals("")) {
						throw new XpcException("select specifies unknown attribute: '" + fieldValue + "'");
					}
					fieldValue = columnName;
					if (specialOp == false) {
						op += fieldValue;
						result = result + op;
					} else {
						result = result + fieldValue + ")";
					}
				}
				else {				
					if (returnType.equals("char")) {
						fieldValue = "'" + Misc.escapeForSql(fieldValue) + "'";
					} else if (returnType.equals("date")) {

						DateUtilsSession dateUtils = new DateUtilsSession(securityDetails);
						try {
							Date dt = dateUtils.stringToDate(fieldValue);
							java.sql.Date sqlDate = new java.sql.Date(dt.getTime());
							fieldValue = "'" + Misc.escapeForSql(sqlDate.toString()) + "'";
						} catch (Exception e) {
							fieldValue = "'" + Misc.escapeForSql(fieldValue) + "'";
						}
					} else if (returnType.equals("datetime")) {
						DateUtilsSession dateUtils = new DateUtilsSession(securityDetails);
						try {
							Date dt = dateUtils.stringToDateTime(fieldValue);
							java.sql.Timestamp ts = new java.sql.Timestamp(dt.getTime());
							fieldValue = "'" + Misc.escapeForSql(ts.toString()) + "'";
						} catch (Exception e) {
							fieldValue = "'" + Misc.escapeForSql(fieldValue) + "'";
						}
					} else if (returnType.equals("time")) {
						DateUtilsSession dateUtils = new DateUtilsSession(securityDetails);
						try {
							Date dt = dateUtils.stringToTime(fieldValue);
							java.sql.Time ts = new java.sql.Time(dt.getTime());
							fieldValue = "'" + Misc.escapeForSql(ts.toString()) + "'";
						} catch (Exception e) {
							fieldValue = "'" + Misc.escapeForSql(fieldValue) + "'";
						}
					}					
				
					if (specialOp == false) { 					
						if (!isQuotedReturnType(returnType)) {
							fieldValue = numericLiteral(fieldValue);
						}
						// Oracle like: the quoted pattern loses its % characters and closes
						// REGEXP_LIKE. Example: "'%ab%'" becomes "'ab')", giving
						// REGEXP_LIKE(COL,'ab').
						if((operator.equals("like") && returnType.equals("char") && dbType == DatabaseContext.ORACLE_DB)) {
							result = result + Misc.replace(fieldValue,'%',"") + ")";
						} else {
							result = result + op + fieldValue;
						}
					} else {
						result = result + fieldValue + ")";
					}					
				}
			}
			exprCnt += 1;
			firstEntry = false;
		}

		// Comparisons and concat need exactly two operands; arithmetic, "and" and "or" accept any
		// number, e.g. three operands with "+" give "a+b+c".
		if (((specialOp || (operator.equals("ne") || operator.equals("eq") || operator.equals("like") 
				|| operator.equals("le") || operator.equals("ge") || operator.equals("lt") || operator.equals("gt") ))
				&& exprCnt != 2))
			throw new XpcException("Incorrect Rigth/Left expression for operator(" +  operator + "): " + result);

		
		return result;	

	}
	

}
