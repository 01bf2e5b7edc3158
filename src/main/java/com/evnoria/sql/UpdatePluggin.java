package com.evnoria.sql;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.data.XDataNotFoundException;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcMethod;
import com.evnoria.xpc.XpcSecurity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import norbelio.misc.AuditTransactionTracking;
import norbelio.misc.DateUtilsSession;
import norbelio.misc.MiscInternal;
import norbelio.misc.NorbelioUtils;
import norbelio.repository.Audit;

/**
 * Base for a pluggin that maps one XML entity element onto one table. It looks the row up, then
 * updates the columns that differ or inserts a new row, and writes audit records. Subclasses
 * supply initialize() and getContext() and declare the table, entity and column mappings.
 */
public abstract class UpdatePluggin implements XpcMethod {

	// Reserved elements in incoming data elements -- define the action to be applied to this update.
	public static final String ELEM_REASON_FOR_CHANGE= "CTRL_REASON_FOR_CHANGE";
	public static final String ELEM_SOURCE_MODULE 	= "CTRL_SOURCE_MODULE";
	public static final String ELEM_SKIP_AUDIT 		= "CTRL_SKIP_AUDIT";
	
	
	
	// Logger
	static Logger logger = LoggerFactory.getLogger(UpdatePluggin.class);
	

	class ColumnMap {
		String columnName;
		String attributeName;
		boolean primaryKey;
		boolean uniqueKey;
		boolean nullable;
		int columnType;
		
		@Override
		public String toString() {
			return attributeName + " <=> " + columnName;
		}
	}
	private Vector<ColumnMap> columnMap = new Vector<ColumnMap>();
	private String entityName = null;
	private String shortEntityName = null;
	private String tableName = null;
	private int dbType;
	
	public static final int VARCHAR = 1;
	public static final int INTEGER = 2;
	public static final int DOUBLE = 3;
	public static final int TIMESTAMP = 4;
	public static final int DATE = 5;
	public static final int TIME = 6;
	public static final int CHARACTER = 7;
	public static final int LONG = 8;			
	public static final int DATETIME = 9;
	public static final int IDENTITY = 10;
	

	/**
	 * Define a column map. Normal update, delete, etc. will be applied
	 * according to the columns defined here.
	 * 
	 * @param columnName
	 * @param attributeName
	 * @param primaryKey
	 * @param columnType
	 */
	public void createMapping(String columnName, String attributeName, boolean primaryKey,
		int columnType) {
		// A null attribute name defaults to the column name. The order of mapping calls fixes the
		// column order in every generated statement.
		ColumnMap map = new ColumnMap();
		map.columnName = columnName;
		if(attributeName == null)
			attributeName = columnName;
		map.attributeName = attributeName;
		map.primaryKey = primaryKey;
		map.uniqueKey = false;
		map.columnType = columnType;
		columnMap.add(map);
	}
	
	/**
	 * Define a column map. Normal update, delete, etc. will be applied
	 * according to the columns defined here.
	 * 
	 * @param columnName
	 * @param attributeName
	 * @param primaryKey
	 * @param uniqueKey
	 * @param columnType
	 */
	public void createMapping(String columnName, String attributeName, boolean primaryKey,
		boolean uniqueKey, int columnType) {
		ColumnMap map = new ColumnMap();
		map.columnName = columnName;
		if(attributeName == null)
			attributeName = columnName;
		map.attributeName = attributeName;
		map.primaryKey = primaryKey;
		map.uniqueKey = uniqueKey;
		map.columnType = columnType;
		columnMap.add(map);
	}
	
	public abstract void initialize(XpcSecurity securityDetails, XData data) throws XpcException;
	
	public abstract DatabaseContext getContext(XpcSecurity securityDetails) throws XpcException;



	/**
	 * Map a VARCHAR column. The export type and unique key flag are not used.
	 * @param columnName
	 * @param attributeName
	 * @param exportType
	 * @param primaryKey
	 * @param uniqueKey
	 */
	public void mapColumn(String columnName, String attributeName, String exportType,
			boolean primaryKey, boolean uniqueKey) {
		createMapping(columnName, attributeName, primaryKey, VARCHAR);
	}

	
	/**
	 * Map the column also checking for uniqueness. The export type is not used.
	 * @param columnName
	 * @param attributeName
	 * @param exportType
	 * @param primaryKey
	 * @param uniqueKey
	 * @param columnType
	 */
	public void mapColumn(String columnName, String attributeName, String exportType,
			boolean primaryKey, boolean uniqueKey, int columnType) {
		createMapping(columnName, attributeName, primaryKey, uniqueKey, columnType);
	}

	/**
	 * Define the column mapping for this entity. Applications can use
	 * either this variant, or createMapping(), but not both.
	 * 
	 * @param columnName
	 * @param attributeName
	 * @param primaryKey
	 */
	public void mapColumn(String columnName, String attributeName,
			boolean primaryKey) {
		createMapping(columnName, attributeName, primaryKey, VARCHAR);
	}
	
	/**
	 * Define the column mapping for this entity, including the 
	 * data type. Applications can use either this variant, or
	 * createMapping(), but not both.
	 * 
	 * @param columnName
	 * @param attributeName
	 * @param primaryKey
	 * @param columnType
	 */
	public void mapColumn(String columnName, String attributeName, boolean primaryKey, int columnType) {
		createMapping(columnName, attributeName, primaryKey, columnType);
	}

	
	/**
	 * Specify the names for the underlying database table.
	 * @param tableName
	 */
	public void mapTable(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * Specify the name for the underlying entity (the name of
	 * the XML tag).
	 * @param entityName
	 */
	public void mapEntity(String entityName, String shortEntityName) {
		this.entityName = entityName;
		this.shortEntityName = shortEntityName;
	}
	
	/**
	 * Called after a successful update or insert. Does nothing by default.
	 * @param inputData
	 * @throws EvnoriaException
	 */
	public void runAfterUpdate(XData inputData) throws EvnoriaException {
	}

	
	
	
	/**
	 * This is the main kicker for this class, and builds the SQL query.
	 */
	@Override
	public XData runMethod(XpcSecurity securityDetails, Element elem) throws EvnoriaException {

		Connection con = null;
		DatabaseContext context = null;
		
		DateUtilsSession dateUtils = new DateUtilsSession(securityDetails);
		XData output = null;
		XData inputData;
		try {
			inputData = new XData(elem);
		}
		catch(XDataException e) {
			throw new XpcException("Error constructing document from input element: " + e);
		}
		
		// Initialize any required setup.
		initialize(securityDetails, inputData);

		// Check that the pluggin has been properly initialized.
		context = getContext(securityDetails);
		// These checks run after initialize(), so a subclass may declare its table, entity and
		// column mappings there.
		if(context == null)
			throw new XpcException("Pluggin " + getClass().getName() + ": not initialized properly: use setDbContext()");
		if(entityName == null || shortEntityName == null)
			throw new XpcException("Pluggin " + getClass().getName() + ": not constructed properly: use mapEntity() to specify entity mapping");
		if(tableName == null)
			throw new XpcException("Pluggin " + getClass().getName() + ": not constructed properly: use mapTable() to specify table mapping");
		if(columnMap.size() < 1)
			throw new XpcException("Pluggin " + getClass().getName() + ": not constructed properly: use mapColumn() to specify column/attribute mappings");
			
		// Determine whether it this is an update (only), insert (only), or either.
		dbType = context.getDbType();
		boolean mayUpdate = true;
		boolean mayInsert = true;
		// Any method other than "insert" or "update" allows both, including an absent attribute
		// (an empty string). The row is updated when found and inserted otherwise.
		String method = elem.getAttribute("method");
		if(method.equals("insert")) {
			mayUpdate = false;
			mayInsert = true;
		} else if(method.equals("update")) {
			mayUpdate = true;
			mayInsert = false;
		}

		try {
			XData data = new XData(elem);
			String type = elem.getNodeName();
			// The root element name must equal the mapped entity name.
			if(!type.equals(entityName))
				throw new XpcException("Pluggin " + getClass().getName() + " called for wrong entity type (" + type + ")");

			con = context.getConnection();
			
			// Step 1 - see if the record exists.
			if(mayUpdate) {
				
				// Let's first check if the array of columns has unique columns and thise columns will be used to match the uniqueness
				// instead of primary key (if primary key will be used, some records might no be found or more columns than necessary will be
				// retreived)
				String key;
				boolean uniqueKeyFound = false;
				String keyValue = "";
				for(int i=0; i<columnMap.size(); i++) {
					ColumnMap map = columnMap.elementAt(i);
					if(map.uniqueKey)
					{							
						key = data.getText("/*/" + map.attributeName);
						if(!key.equals(""))
						{
							// When several unique-key columns have values, the last one in mapping
							// order wins. This value is only used as the record key in audit
							// entries, and it stays empty when only primary keys are matched.
							keyValue = key;
							uniqueKeyFound = true;
						}						
					}					
				}

				// Build a SQL statement to determine if the record exists.
				String sql = "select * from " + tableName + " where ";
				String sep = "";
				String extWhere = checkCustomWhereClause(securityDetails, elem);
				if(!extWhere.equals(""))
					sql += extWhere;
				else
				{
					for(int i=0; i<columnMap.size(); i++) {
						ColumnMap map = columnMap.elementAt(i);
					
						// Unique-key columns always join the match. Primary-key columns join only
						// when no unique-key value was supplied. A unique-key column with an empty
						// value is left out unless it is also a primary key.
						if(map.uniqueKey || (!uniqueKeyFound && map.primaryKey))
						{
							String value = data.getText("/*/" + map.attributeName);
							if(map.primaryKey || !value.equals("")) 
							{	
								// Attribute exists as a non-null
								if((map.columnType == VARCHAR || map.columnType == CHARACTER) || value.equals(""))
									// This is a string - escape it
									value = "'" + Misc.escapeForSql(value) + "'";
								else if(map.columnType == DATE ) {
									try {
										Date dt = dateUtils.stringToDate(value);
										java.sql.Date sqlDate = new java.sql.Date(dt.getTime());
										// For database type 2 the input text is compared as given,
										// not reformatted.
										if(dbType == DatabaseContext.ORACLE_DB)
											value = "'" + Misc.escapeForSql(value) + "'";
										else
											value = "'" + Misc.escapeForSql(sqlDate.toString()) + "'";
									}
									catch(Exception e) {
										// Invalid date format
										value = "''";
									}
								}
								else if(map.columnType == TIMESTAMP || map.columnType == DATETIME) {
									try {
										Date dt = dateUtils.stringToDateTime(value);
										Timestamp ts = new Timestamp(dt.getTime());
										if(dbType == DatabaseContext.ORACLE_DB)
											value = "'" + Misc.escapeForSql(value) + "'";
										else
											value = "'" + Misc.escapeForSql(ts.toString()) + "'";
									}
									catch(Exception e) {
										// Invalid date format
										value = "''";
									}
								}
								else if(map.columnType == TIME ) {
									try {
										Date dt = dateUtils.stringToTime(value);
										Time sqlTime = new Time(dt.getTime());
										if(dbType == DatabaseContext.ORACLE_DB)
											value = "'" + Misc.escapeForSql(value) + "'";
										else
											value = "'" + Misc.escapeForSql(sqlTime.toString()) + "'";
									}
									catch(Exception e) {
										// Invalid date format
										value = "''";
									}
								}
								else {
									// A numeric value is left unquoted.
									value = numericLiteral(value);
								}
								// This mirrors the placeholders the insert stores for empty
								// primary keys on this database type, so such rows are found
								// again. An empty INTEGER key becomes id=0 and an empty VARCHAR
								// key becomes name=' '.
								if(dbType == DatabaseContext.ORACLE_DB) 
								{
									// For this database type an empty value is matched
									// against a placeholder instead of an empty string.
									if(value.equals("''")) {
										if(map.columnType == IDENTITY || map.columnType == DOUBLE ||
												map.columnType == INTEGER || map.columnType == LONG) {
											// This is a numeric field - use zero
											value = "0";				
										} else {
											// Use a dummy string of  a single space 
											value = "' '";
										}
									}
								}
								sql += sep + map.columnName + "=" + value;
								sep = " and ";
							}
						}
					}
				}
				
				
				// See if the record is in the database
				if(context.getSetTransactionIsolationLevel()){
					// Set before the lookup query when the context asks for it. Otherwise the
					// connection's level is left as it is.
					con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
				}
				Statement s = con.createStatement();
				logger.info("query=" + sql);
				ResultSet rs = s.executeQuery(sql);
				boolean found = rs.next();
				if(found) {
					// The record is in the database - we should update it.
					XData result=null;	
					
					// It is possible not use Audit facility for operation in this table
					String skipAudit = data.getText("/*/" + ELEM_SKIP_AUDIT);
					boolean bSkipAudit = NorbelioUtils.evaluateBooleanString(skipAudit);
					
					String recordAuditTrailNo = "";
										
					String reasonForChange = data.getText("/*/" + ELEM_REASON_FOR_CHANGE);
					String sourceModule = data.getText("/*/" + ELEM_SOURCE_MODULE);
					// With neither a reason nor a source module given, the reason becomes the
					// caller's method and line, e.g. "saveOrder (412)". With only a source module
					// given, the reason is "Undefined". The source module defaults to the caller's
					// class name.
					if(reasonForChange.equals(""))
					{
						if(sourceModule.equals(""))
						{
							if(result == null)
							{
								result = extractSourceModule();
							}
							
							String methodName = result.getText("/*/methodName");
							String lineNumber = result.getText("/*/lineNumber");
							reasonForChange = methodName + " (" + lineNumber + ")";
						}	
						else
						{
							reasonForChange = "Undefined";
						}
					}
				
					if(sourceModule.equals(""))
					{
						if(result == null)
						{
							result = extractSourceModule();
						}			
						
						sourceModule = result.getText("/*/className");
					}			

						
					// Let's build the query with the differences in the values
					// and keep the differences values in an array of columns					
					sql = "update " + tableName + " set ";
					sep = "";
					Vector<Vector<Object>> newValues = new Vector<Vector<Object>>();
					for(int i=0; i<columnMap.size(); i++) {
						ColumnMap map = columnMap.elementAt(i);

						// Ignore unique and if unique found, ignore primary key as well
						if(!map.uniqueKey && (!extWhere.equals("") || uniqueKeyFound || !map.primaryKey))
						{
							String xpathForAttribute = "/*/" + map.attributeName;
							Vector<Object> newElement = new Vector<Object>();
							// Each entry holds the ColumnMap, the value to bind, the old value as
							// audit text and the new value as audit text. The "=?" markers are
							// appended in the same order as the entries, so entry i binds to
							// parameter i+1. Every branch below therefore adds both the entry and
							// its marker, or neither.
							newElement.addElement(map);
							Date dt;
							String newValue;
							Node node;
							String value;
							
							// See if the attribute value is the same as in the database
							if(map.columnType == INTEGER) {
								value = rs.getString(map.columnName);
								if(rs.wasNull())
									value = null;
								node = null;
								try { node = data.getNode(xpathForAttribute, 0); } catch (XDataException e) {}
								if(node != null) {
									newValue = XData.getText(node);
									if(value==null || !value.equals(newValue)) {
										// Update this attribute as the values differ.
										sql += sep + map.columnName + "=?";
										sep = ", ";
										newElement.addElement(newValue);
										// The audit text is the parsed integer. A database "7" and
										// an input "007" differ as strings and trigger the update,
										// but both give the audit text "7", so no audit row is
										// written.
										String s1 = "" + NorbelioUtils.parseInt(value);
										String s2 = "" + NorbelioUtils.parseInt(newValue);
										newElement.addElement(s1);
										newElement.addElement(s2);
										newValues.addElement(newElement);										
									}
								}
							}
							else if(map.columnType == DOUBLE) {
								value = rs.getString(map.columnName);
								if(rs.wasNull())
									value = null;
								node = null;
								try { node = data.getNode(xpathForAttribute, 0); } catch (XDataException e) {}
								if(node != null) {
									newValue = XData.getText(node);
									// Compared as numbers, so "1.50" in the database and "1.5" in
									// the input count as equal and the column is not updated.
									if(value==null || NorbelioUtils.parseDouble(value) != NorbelioUtils.parseDouble(newValue)) {
										// Update this attribute as the values differ.										
										sql += sep + map.columnName + "=?";
										sep = ", ";
										newElement.addElement(newValue);
										newElement.addElement(""+NorbelioUtils.parseDouble(value));
										newElement.addElement(""+NorbelioUtils.parseDouble(newValue));
										newValues.addElement(newElement);										
									}
								}
							}							
							else if(map.columnType == DATE) {
								java.sql.Date rsDate = rs.getDate(map.columnName);
								value = "";
								if(rs.wasNull())
									value = null;
								else {
									Date utilDate = new Date(rsDate.getTime());
									// The stored date is formatted with the session's date format
									// and compared as text, so input in any other format counts as
									// a change.
									value = dateUtils.dateToString(utilDate);
								}
								node = null;
								try { node = data.getNode(xpathForAttribute, 0); } catch (XDataException e) {}
								if(node != null) {
									newValue = XData.getText(node);
									if(value==null || !value.equals(newValue)) {
										try {
											dt = dateUtils.stringToDate(newValue);
											newElement.addElement(dt);
											newElement.addElement(NorbelioUtils.nvl(value));
											newElement.addElement(newValue);
											newValues.addElement(newElement);
											// Update this attribute as the values differ.
											sql += sep + map.columnName + "=?";
											sep = ", ";
										}
										catch(Exception e) {
											// Date is invalid format
											continue;
										}
									}
								}
							}
							else if(map.columnType != TIMESTAMP  && map.columnType != DATETIME) {
								if( map.columnType == TIME ) 
								{								
									Time rsTime = rs.getTime(map.columnName);
									value = "";
									if(rs.wasNull())
										value = null;
									else 
									{
										Date utilDate = new Date(rsTime.getTime());
										value = dateUtils.timeToString(utilDate);
									}
									
									node = null;
									try { node = data.getNode(xpathForAttribute, 0); } catch (XDataException e) {}
									if(node != null) 
									{
										newValue = XData.getText(node);
										if(value==null || !value.equals(newValue)) 
										{
											try {
												dt = dateUtils.stringToTime(newValue);
												newElement.addElement(dt);
												newElement.addElement(NorbelioUtils.nvl(value));
												newElement.addElement(newValue);
												newValues.addElement(newElement);
												
												// Update this attribute as the values differ.
												sql += sep + map.columnName + "=?";
												sep = ", ";
											}
											catch(Exception e) 
											{
												// Date is invalid format
												continue;
											}
										}
									}
								}else
								{
									// Covers VARCHAR, CHARACTER, LONG and IDENTITY columns,
									// compared as raw strings. A SQL NULL in the database always
									// counts as a change.
									value = rs.getString(map.columnName);
									node = null;
									try { node = data.getNode(xpathForAttribute, 0); } catch (XDataException e) {}
									if(node != null) 
									{
										newValue = XData.getText(node);
										if(value==null || !value.equals(newValue)) 
										{
											// Update this attribute as the values differ.
											sql += sep + map.columnName + "=?";
											sep = ", ";
											newElement.addElement(newValue);
											newElement.addElement(NorbelioUtils.nvl(value));
											newElement.addElement(newValue);
											newValues.addElement(newElement);
										}
									}
								}								
							}
							else {									
								Timestamp ts = rs.getTimestamp(map.columnName);
								value = "";
								if(rs.wasNull())
									value = null;
								else {
									value = dateUtils.datetimeToString(ts);
								}
								
								node = null;
								try { node = data.getNode(xpathForAttribute, 0); } catch (XDataException e) {}
								if(node != null) {
									newValue = XData.getText(node);
									if(value==null || !value.equals(newValue)) {
										try {
											dt = dateUtils.stringToDateTime(newValue);
											newElement.addElement(dt);
											newElement.addElement(NorbelioUtils.nvl(value));
											newElement.addElement(newValue);
											newValues.addElement(newElement);
											// Update this attribute as the values differ.
											sql += sep + map.columnName + "=?";
											sep = ", ";
										}
										catch(Exception e) {
											// Date is invalid format
											continue;
										}
									}
								}
							}
						}
					}						
					
					sep = " where ";
					if(!extWhere.equals(""))
						sql += sep + extWhere;
					else
					{
						for(int i=0; i<columnMap.size(); i++) 
						{
							ColumnMap map = columnMap.elementAt(i);
						
							if(map.uniqueKey || (!uniqueKeyFound && map.primaryKey))
							{
								String value = data.getText("/*/" + map.attributeName);
								if(map.primaryKey || !value.equals("")) 
								{	
									// Attribute exists as a non-null
									if((map.columnType == VARCHAR || map.columnType == CHARACTER) || value.equals(""))
										// This is a string - escape it
										value = "'" + Misc.escapeForSql(value) + "'";
									else if(map.columnType == DATE ) 
									{
										try {
											Date dt = dateUtils.stringToDate(value);
											java.sql.Date sqlDate = new java.sql.Date(dt.getTime());
											value = "'" + Misc.escapeForSql(sqlDate.toString()) + "'";
										}
										catch(Exception e) 
										{
											// Invalid date format
											continue;
										}
									}else if(map.columnType == TIME ) 
									{
										try {
											Date dt = dateUtils.stringToTime(value);
											java.sql.Time ts = new java.sql.Time(dt.getTime());
											value = "'" + Misc.escapeForSql(ts.toString()) + "'";
										}
										catch(Exception e) 
										{
											// Invalid date format
											continue;
										}	
									}
									else if(map.columnType == TIMESTAMP  || map.columnType == DATETIME) 
									{
										try {
											Date dt = dateUtils.stringToDateTime(value);
											java.sql.Timestamp ts = new java.sql.Timestamp(dt.getTime());
											value = "'" + Misc.escapeForSql(ts.toString()) + "'";
										}
										catch(Exception e) 
										{
											// Invalid date format
											continue;
										}
									}
									else 
									{
										// A numeric value is left unquoted.
										value = numericLiteral(value);
									}
									// For database type 2 an empty key is matched against the same
									// placeholder as in the lookup above.
									if(dbType == DatabaseContext.ORACLE_DB && value.equals("''")) {
										if(map.columnType == IDENTITY || map.columnType == DOUBLE ||
												map.columnType == INTEGER || map.columnType == LONG)
											value = "0";
										else
											value = "' '";
									}
									sql += sep + map.columnName + "=" + value;
									sep = " and ";
								}
							}
						}
						
						// If there is unique key for this update, the records that meet the requirements must be only on
						if(rs.next()) {
							rs.close();
							s.close();				
							throw new XpcException(getClass().getName() + ": incorrect primary key - multiple records selected - no records updated");
						}
					}
					rs.close();
					s.close();
										
					// Only update the database if any value differs
					if(newValues.size() > 0)
					{
						// Obtain information about the use of audit and excluded entities
						AuditTransactionTracking obj = AuditTransactionTracking.getTransactionObject(securityDetails);
						boolean isAuditTrackingActive = obj.isTrackingActive();					
						boolean isEntityExcluded = obj.isEntityExcludedForAudit(shortEntityName);
						
						logger.info("sql="+sql);
						PreparedStatement ps = con.prepareStatement(sql);
						for(int i=0; i<newValues.size(); i++) {
							Vector<Object> newElement = newValues.elementAt(i);
							ColumnMap map = (ColumnMap) newElement.elementAt(0);		
							
							{
								// Record values for Audit if it is needed
								String strOldValue = (String) newElement.elementAt(2);
								String strNewValue = (String) newElement.elementAt(3);
								
								// Write this attribute value.
								if(isEntityExcluded || !isAuditTrackingActive || bSkipAudit || strOldValue.equals(strNewValue))
								{
									// Entity excluded, use not active, table without audit or the 
									// value is the same as before, therefore we don't use audit
								}
								else
								{
									// Operation with database and audit used use audit for complete data record
									if(recordAuditTrailNo.equals(""))
									{
										// Get new audit ID
										recordAuditTrailNo = Audit.getNextAuditTrailNo(securityDetails);
									}
									Audit.writeRecord(securityDetails, MiscInternal.getContextFromSecurity(securityDetails),recordAuditTrailNo, sourceModule,
													shortEntityName, keyValue, map.attributeName, "Update", strOldValue, strNewValue, 
													reasonForChange, null);
								}
							}
							
							// Set the parameter values according to the column type
							if(map.columnType == TIMESTAMP || map.columnType == DATETIME) {
								Date dt = (Date) newElement.elementAt(1);
								ps.setTimestamp(i+1, new java.sql.Timestamp(dt.getTime()), dateUtils.getSessionCalendar());
								logger.debug("Paramenter" + i + "(TIMESTAMP/DATETIME)=" + newElement.elementAt(1).toString());
							} else	if(map.columnType == DATE) {
								Date dt = (Date) newElement.elementAt(1);
								ps.setDate(i+1, new java.sql.Date(dt.getTime()));
								logger.debug("Paramenter" + i + "(DATE)=" + newElement.elementAt(1).toString());
							} else	if(map.columnType == TIME) {
								Date dt = (Date) newElement.elementAt(1);
								ps.setTime(i+1, new Time(dt.getTime()), dateUtils.getSessionCalendar());
								logger.debug("Paramenter" + i + "(TIME)=" + newElement.elementAt(1).toString());
							} else if(map.columnType == IDENTITY || map.columnType == DOUBLE
									   || map.columnType == INTEGER || map.columnType == LONG )	
							{
								// A numeric column gets "0" when the input is not numeric, e.g. ""
								// or "12a".
								String value = (String) newElement.elementAt(1);
								if(!NorbelioUtils.isNumeric(value))					
								{
									value = "0";
								}
								ps.setString(i+1, value);
								logger.debug("Paramenter" + i + "(NUMERIC)=" + value);
							}else {
								String value = (String) newElement.elementAt(1);
								ps.setString(i+1, value);
								logger.debug("Paramenter" + i + "(STRING)=" + value);
							}					
						}				
						
						int num = ps.executeUpdate();
						// More than one updated row is an error only for key matches. No updated
						// row is an error except for database type 2, where it is only logged.
						if(extWhere.equals("") && num > 1)
							throw new XpcException("Entity " + entityName + " multiple records updated (incorrect primary key?)");
						else if(num < 1) {
							if(dbType != DatabaseContext.ORACLE_DB)
								throw new XpcException("Entity " + entityName + " multiple records updated (record deleted from repository?)");
							else
								logger.error("Entity " + entityName + " no record updated (record deleted from repository?)");
						}
						ps.close();
					}
					
					
					runAfterUpdate(inputData);
						
					
					output = new XData("<done/>");
					return output;
				}
				rs.close();
				s.close();
				
				// When the row is missing and only updates are allowed, a custom where clause
				// returns <notfound/> and a key match throws.
				if(!mayInsert) {
					// Not found, and insert not allowed
					if(!extWhere.equals("")) {
						output = new XData("<notfound/>");
						return output;
					} else {
						throw new XpcException("Update failed - record not in the database");
					}
				}
			}
			
			// Step 2 - Insert the record.
			String sql = "insert into " + tableName;
			String sep = " (";
			Vector<Vector<Object>> newValues = new Vector<Vector<Object>>();
			int identityField = -1;
			// For database type 2 the identity value is taken from the incoming
			// element, or obtained from DBSequence when it is missing or empty.
			long nextId = -1;
			for(int i=0; i<columnMap.size(); i++) {
				ColumnMap map = columnMap.elementAt(i);
				String xpathForAttribute = "/*/" + map.attributeName;
				Node node; 
				Date dt;
				String newValue;
				
				// For database type 2 an IDENTITY column is always inserted. It takes the input
				// value when present and non-empty, and otherwise the next number from DBSequence
				// for this table. For other types it is handled like any other column below.
				if(map.columnType == IDENTITY) 
				{
					identityField = i;	
					if (dbType == DatabaseContext.ORACLE_DB)
					{
						newValue = "0";
						try
						{
							node = data.getNode(xpathForAttribute, 0);
							Element nodeId = (Element)node;
							newValue = XData.getText(nodeId);
							if(newValue.equals(""))
							{
								// Get the next unique key from the database sequence
								nextId = DBSequence.nextNumber(tableName, con, dbType);
								newValue = new Long(nextId).toString();
								
							}
							else
							{
								// The key is the value inserted below: the input, or 0 when it isn't numeric
								nextId = NorbelioUtils.isNumeric(newValue) ? (long) Double.parseDouble(newValue) : 0;
							}
						}
						catch (Exception e) 
						{
							// Get the next unique key from the database sequence
							nextId = DBSequence.nextNumber(tableName, con, dbType);
							newValue = new Long(nextId).toString();
												
						}
						
						sql += sep + map.columnName;
						sep = ", ";
						Vector<Object> newElement = new Vector<Object>();
						newElement.addElement(map);
						newElement.addElement(newValue);
						newValues.addElement(newElement);						
						continue;
					}
				}
				
				// Find the value to be inserted, if supplied by the user.
				try {
					node = data.getNode(xpathForAttribute, 0);
				}
				catch(XDataNotFoundException e) {
					// Ignore this one - it's not listed
					continue;
				}

				newValue = XData.getText((Element)node);
				// Here, newValue can be empty string or non-empty string
				Vector<Object> newElement = new Vector<Object>();
				newElement.addElement(map);
				
				// A date that cannot be parsed, including an empty one, leaves the column out of
				// the insert.
				if(map.columnType == TIMESTAMP  || map.columnType == DATETIME) {
					try {
						dt = dateUtils.stringToDateTime(newValue);
						newElement.addElement(dt);
					}
					catch(Exception e) {
						// Date is invalid format
						continue;
					}
				}
				else if( map.columnType == DATE ) 
				{
					try {
						dt = dateUtils.stringToDate(newValue);
						newElement.addElement(dt);
					}
					catch(Exception e) 
					{
						// Date is invalid format
						continue;
					}
				}
				else if(dbType == DatabaseContext.ORACLE_DB) {
					// For this database type an empty primary key value
					// is stored as a placeholder instead of an empty string.
					if(map.primaryKey && newValue.equals("")){
						if(map.columnType == IDENTITY || map.columnType == DOUBLE ||
								map.columnType == INTEGER || map.columnType == LONG) {
							// This is a numeric field - use zero
							newElement.addElement("0");							
						} else {
							// Use a dummy string of  a single space 
							newElement.addElement(" ");							
						}
					}
					else{
						newElement.addElement(newValue);
					}
				}
				else{
					newElement.addElement(newValue);
				}
				sql += sep + map.columnName;
				sep = ", ";
				newValues.addElement(newElement);
			} 
			
			// Complete the insert query
			sql += ") values (";
			sep = "";
			for(int i=0; i<newValues.size(); i++) {
				sql += sep + "?";
				sep = ",";
			} 
			sql += ")";
			
			logger.debug(sql);
			PreparedStatement ps = con.prepareStatement(sql);
			for(int i=0; i<newValues.size(); i++) {
				Vector<Object> newElement = newValues.elementAt(i);
				ColumnMap map = (ColumnMap)newElement.elementAt(0);
				if(map.columnType == TIMESTAMP || map.columnType == DATETIME) {
					Date dt = (Date)newElement.elementAt(1);
					ps.setTimestamp(i+1, new Timestamp(dt.getTime()), dateUtils.getSessionCalendar());
					logger.debug("Paramenter" + i + "(DATETIME)=" + newElement.elementAt(1).toString());
				} 
				else if(map.columnType == DATE) {
					Date dt = (Date)newElement.elementAt(1);
					ps.setDate(i+1, new java.sql.Date(dt.getTime()));
					logger.debug("Paramenter" + i + "(DATE)=" + newElement.elementAt(1).toString());
				}
				else{					
					String value = (String)newElement.elementAt(1);
					// For database type 2 the time text is sent with a fixed date, e.g. "13:45:00"
					// becomes "0001-01-01 13:45:00". Other types send the time text unchanged.
					if (map.columnType == TIME && dbType == DatabaseContext.ORACLE_DB) {
						// Time value is prefixed with a fixed date
						value = "0001-01-01 " + value;
					} else if (map.columnType == IDENTITY || map.columnType == DOUBLE
							|| map.columnType == INTEGER || map.columnType == LONG) {
						// Empty or non-numeric input for a numeric column is inserted as 0.
						if (value.equals("") || !NorbelioUtils.isNumeric(value)) {
							value = "0";
						}
					}
					ps.setString(i+1, value);
					logger.debug("Parameter" + i + "(OTHER)=" + newElement.elementAt(1).toString());
				}
			}
	
			int num = ps.executeUpdate();
			// Exactly one row must be inserted.
			if(num > 1) {
				throw new XpcException("Entity " + entityName + " multiple records updated (incorrect primary key?)");
			} else if(num < 1) {
				throw new XpcException("Entity " + entityName + " multiple records updated (record deleted from repository?)");
			}
			
			ps.close();
			
			
			runAfterUpdate(inputData);
			
			
			// The inserted key is reported only when an IDENTITY column is mapped, and only then
			// is an insert audit written. For database type 1 the key is read back with
			// last_insert_id() on the same connection, which is still held here.
			if(identityField != -1) 
			{
				// Let's search the name of the field
				ColumnMap map = columnMap.elementAt(identityField);								
				long newID;
				if(dbType == DatabaseContext.MYSQL_DB)
				{
					newID = getLastInsertedID(con);
				}else
				{
					newID = nextId;
				}
				
				XData result=null;	
				
				// It is possible not use Audit facility for operation in this table
				String skipAudit = data.getText("/*/" + ELEM_SKIP_AUDIT);
				boolean bSkipAudit = NorbelioUtils.evaluateBooleanString(skipAudit);
				
				// Check that if the incoming audit items are empty or not
				String reasonForChange = data.getText("/*/" + ELEM_REASON_FOR_CHANGE);
				String sourceModule = data.getText("/*/" + ELEM_SOURCE_MODULE);
				
				// Obtain information about the use of audit and excluded entities
				AuditTransactionTracking obj = AuditTransactionTracking.getTransactionObject(securityDetails);
				boolean isAuditTrackingActive = obj.isTrackingActive();					
				boolean isEntityExcluded = obj.isEntityExcludedForAudit(shortEntityName);
				
				// Insertion create data newly and so, we use audit facility
				if(isEntityExcluded || !isAuditTrackingActive || bSkipAudit)
				{
					// Audit is not used: the entity is excluded, tracking is
					// not active or auditing was skipped for this request
				}
				else
				{		
					// Get new audit ID
					String recordAuditTrailNo = Audit.getNextAuditTrailNo(securityDetails);
					
					if(reasonForChange.equals(""))
					{
						if(sourceModule.equals(""))
						{
							if(result == null)
							{
								result = extractSourceModule();
							}
							
							String methodName = result.getText("/*/methodName");
							String lineNumber = result.getText("/*/lineNumber");
							reasonForChange = methodName + " (" + lineNumber + ")";
						}	
						else
						{
							reasonForChange = "Undefined";
						}
					}
				
					if(sourceModule.equals(""))
					{
						if(result == null)
						{
							result = extractSourceModule();
						}			
						
						sourceModule = result.getText("/*/className");
					}				
										
					Audit.writeRecord(securityDetails, MiscInternal.getContextFromSecurity(securityDetails),
						recordAuditTrailNo, sourceModule, shortEntityName, newID + "", map.attributeName, 
						"Insert", "", newID+"", reasonForChange, null);
					
					
				}
							
				// An identity attribute "id" with new key 57 gives <done><id>57</id></done>.
				output = new XData("<done><" + map.attributeName + ">" + newID + "</" + map.attributeName + "></done>");			
			}
			else
			{
				output = new XData("<done/>");
			}
			return output;
		} 
		catch (SQLException e) {
			// Wraps the failure in an XpcException that keeps the original stack trace.
			XpcException xpcException = new XpcException(getClass().getName() + ": Could not select/update records for " + entityName + ": " + e);
			xpcException.setStackTrace(e.getStackTrace());
			throw xpcException;
		}
		catch (XDataNotFoundException e) {
			XpcException xpcException = new XpcException(getClass().getName() + ": Could not select/update records for " + entityName + ": " + e);
			xpcException.setStackTrace(e.getStackTrace());
			throw xpcException;
		}
		catch (XDataException e) {
			XpcException xpcException = new XpcException(getClass().getName() + ": Could not select/update records for " + entityName + ": " + e);
			xpcException.setStackTrace(e.getStackTrace());
			throw xpcException;
		}
		finally {
			// Runs on every return and exception once a connection was obtained, so the connection
			// always goes back to the context.
			if(con != null)
				context.releaseConnection(con);	
		}

	}
	
	/**
	 * Returns the last inserted id, using "select last_insert_id()".
	 * @throws SQLException 
	 */
	private static String numericLiteral(String value) {
		// 42 stays 42, while 4a becomes '4a' after escaping with Misc.escapeForSql.
		if(NorbelioUtils.isNumeric(value))
			return value;
		return "'" + Misc.escapeForSql(value) + "'";
	}

	private long getLastInsertedID(Connection con) throws SQLException{
		
		Statement s = con.createStatement();
		String sql = "select last_insert_id()";
				
		ResultSet rs = s.executeQuery(sql);		
		
		long newID = 0;
		// Returns 0 when the query yields no row.
		if (rs.next()){
			newID = rs.getLong(1);		
		}
		rs.close();
		s.close();
		
		return newID;
	}
	
	/**
	 * Evaluates an expression element and returns it as SQL.
	 * @param securityDetails
	 * @param fd
	 * @return
	 * @throws XpcException 
	 */
	public String EvaluateExpression(XpcSecurity securityDetails, Node fd) 
	throws XpcException
	{
		// Builds an SQL fragment from an <expr> element. The first element child is the left
		// operand, and each further child is appended after the operator. Nested <expr> children
		// are wrapped in parentheses. Operands with type "" or "entity" name a mapped attribute
		// and become its column; other operands are literals formatted by returnType. Attribute
		// qty mapped to QTY, a literal 10 and op="ge" give "QTY>=10".
		Element elem = (Element) fd;
		
		String operator = elem.getAttribute("op");
		String returnType = elem.getAttribute("returnType");
		if(operator == null || operator.equals(""))
			operator = "eq"; // By default
		if(returnType == null || returnType.equals(""))
			returnType = "number"; // By default		
		
		int exprCnt = 0;		
		String result = "";
		
		// Special interpretation of '+' required if return type is "char"
		boolean specialOp = false;
		String extendedOp = "";
		// "+" with returnType "char" becomes concat(left,right) instead of an infix operator.
		if(operator.equals("+") && returnType.equals("char")) {
			specialOp = true;
			extendedOp = "concat";		
		}
			
		NodeList grandChildren = fd.getChildNodes();
		boolean firstEntry = true;
		for(int i=0; i<grandChildren.getLength(); i++) {
			Node node = grandChildren.item(i);
			if(node.getNodeType() == Node.ELEMENT_NODE) {
				Element criteria = (Element) node;
				String field = criteria.getNodeName();
				if(field.equals("expr")) {
					// This is a nested expression
					if(firstEntry) {
						if(!specialOp) {
							result += "(" + EvaluateExpression(securityDetails, node) + ")";
						} else {
							result = extendedOp + "(" + EvaluateExpression(securityDetails, node) + ",";
						}
					} else {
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
											
						if(!specialOp) {
							result += op + "(" + EvaluateExpression(securityDetails, node) + ")";
						} else {
							result += EvaluateExpression(securityDetails, node) + ")";							
						}
					}
				} else {
					String fieldValue = XData.getText(criteria);
					String type = criteria.getAttribute("type");				
								
					// Compose the value
					if(firstEntry) {
						if(type.equals("") || type.equals("entity")) {
							ColumnMap map = null;						
							for(int j=0; j<columnMap.size(); j++) {
								map = columnMap.elementAt(j);
								if(map.attributeName.equals(fieldValue))
									break;
								map = null;
							}
							if(map == null)
								throw new XpcException("select specifies unknown attribute: '" + fieldValue + "'");
							fieldValue = map.columnName;
							if(!specialOp) {
								result = fieldValue;
							} else {
								result = extendedOp + "(" + fieldValue + ",";
							}

							// isnull and notnull return right after the first attribute operand,
							// e.g. "QTY is null", and later children are ignored.
							if(operator.equals("isnull")) {
								return result + " is null";
							} else if(operator.equals("notnull")) {
								return result + " is not null";
							}
						} else {
							if(!returnType.equals("char") && !returnType.equals("date")
									&& !returnType.equals("datetime") && !returnType.equals("time"))
							{
								// A numeric literal passes unquoted, and anything else becomes a
								// quoted string.
								fieldValue = numericLiteral(fieldValue);
							}
							else if( returnType.equals("char"))
							{
								fieldValue = "'" + Misc.escapeForSql(fieldValue) + "'";
							}
							else if(returnType.equals("date")) {
								DateUtilsSession dateUtils = new DateUtilsSession(securityDetails);
								try {
									Date dt = dateUtils.stringToDate(fieldValue);
									java.sql.Date sqlDate = new java.sql.Date(dt.getTime());
									fieldValue = "'" + Misc.escapeForSql(sqlDate.toString()) + "'";
								}
								catch(Exception e) {
									// A date that cannot be parsed is passed on as quoted text, as
									// given.
									fieldValue = "'" + Misc.escapeForSql(fieldValue) + "'";
								}
							}
							else if(returnType.equals("datetime")) {
								DateUtilsSession dateUtils = new DateUtilsSession(securityDetails);
								try {
									Date dt = dateUtils.stringToDateTime(fieldValue);
									java.sql.Timestamp ts = new java.sql.Timestamp(dt.getTime());
									fieldValue = "'" + Misc.escapeForSql(ts.toString()) + "'";
								}
								catch(Exception e) {
									fieldValue = "'" + Misc.escapeForSql(fieldValue) + "'";
								}
							}
							else if( returnType.equals("time")) {
								DateUtilsSession dateUtils = new DateUtilsSession(securityDetails);
								try {
									Date dt = dateUtils.stringToTime(fieldValue);
									java.sql.Time ts = new java.sql.Time(dt.getTime());
									fieldValue = "'" + Misc.escapeForSql(ts.toString()) + "'";
								}
								catch(Exception e) {
									fieldValue = "'" + Misc.escapeForSql(fieldValue) + "'";
								}
							}
		
							if(!specialOp) {
								result = fieldValue;
							} else {
								result = extendedOp + "(" + fieldValue + ",";
							}
						}
					} else {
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
											
						if(type.equals("") || type.equals("entity")) {
							ColumnMap map = null;						
							for(int j=0; j<columnMap.size(); j++) {
								map = columnMap.elementAt(j);
								if(map.attributeName.equals(fieldValue))
									break;
								map = null;
							}
							if(map == null)
								throw new XpcException("select specifies unknown attribute: '" + field + "'");
							fieldValue = map.columnName;
							if(!specialOp) {
								result += op + fieldValue;
							} else {
								result += fieldValue + ")";
							}
						} 
						else {
							if(!returnType.equals("char") && !returnType.equals("date")
									&& !returnType.equals("datetime") && !returnType.equals("time"))
							{
								fieldValue = numericLiteral(fieldValue);
							}
							else if( returnType.equals("char"))
							{
								fieldValue = "'" + Misc.escapeForSql(fieldValue) + "'";
							}
							else if(returnType.equals("date")) {
								DateUtilsSession dateUtils = new DateUtilsSession(securityDetails);
								try {
									Date dt = dateUtils.stringToDate(fieldValue);
									java.sql.Date sqlDate = new java.sql.Date(dt.getTime());
									fieldValue = "'" + Misc.escapeForSql(sqlDate.toString()) + "'";
								}
								catch(Exception e) {
									fieldValue = "'" + Misc.escapeForSql(fieldValue) + "'";
								}
							}
							else if(returnType.equals("datetime")) {
								DateUtilsSession dateUtils = new DateUtilsSession(securityDetails);
								try {
									Date dt = dateUtils.stringToDateTime(fieldValue);
									java.sql.Timestamp ts = new java.sql.Timestamp(dt.getTime());
									fieldValue = "'" + Misc.escapeForSql(ts.toString()) + "'";
								}
								catch(Exception e) {
									fieldValue = "'" + Misc.escapeForSql(fieldValue) + "'";
								}
							}
							else if(returnType.equals("time")) {
								DateUtilsSession dateUtils = new DateUtilsSession(securityDetails);
								try {
									Date dt = dateUtils.stringToTime(fieldValue);
									java.sql.Time ts = new java.sql.Time(dt.getTime());
									fieldValue = "'" + Misc.escapeForSql(ts.toString()) + "'";
								}
								catch(Exception e) {
									fieldValue = "'" + Misc.escapeForSql(fieldValue) + "'";
								}
							}
												
							if(!specialOp) {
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
		// Comparisons and concatenation need exactly two operands
		if((specialOp || 
				(operator.equals("eq") || operator.equals("ne") || operator.equals("like") || operator.equals("le") || operator.equals("ge") || operator.equals("lt") || operator.equals("gt")))
			&& exprCnt != 2) {
			throw new XpcException("Incorrect Rigth/Left expression for operator(" + operator + "): " + result);
		}
		return result;
	}


	/**
	 * Check to see if there is a custom <whereClause> node.
	 * @param elem
	 * @return
	 */
	private String checkCustomWhereClause(XpcSecurity securityDetails, Element elem) throws XpcException {

		String sql = "";

		// Look for a custom where clause
		NodeList criteriaList = elem.getChildNodes(); 
		int whereCnt = 0;
		for(int i=0; i<criteriaList.getLength(); i++) {
			Node node = criteriaList.item(i);
			if(node.getNodeType() == Node.ELEMENT_NODE) {
				Element criteria = (Element) node;
				String field = criteria.getNodeName();
				// Each <whereClause> contributes its first <expr> child, and several clauses are
				// joined with "and", e.g. "(A=1) and (B>2)". A clause whose expression fails to
				// evaluate aborts the request. If there are none, the empty result makes the caller
				// match on keys.
				if(field.equals("whereClause")) {

					// Check that this contains an "<expr>" child
					NodeList nl = node.getChildNodes();
					Node child = null;
					boolean found = false;
					for(int cnt=0; cnt<nl.getLength(); cnt++) {
						child = nl.item(cnt);
						if(child.getNodeType() == Node.ELEMENT_NODE && "expr".equals(child.getNodeName())) {
							found = true;
							break;
						}
					}
					if(found) {
						String expression = "(" + EvaluateExpression(securityDetails, child) + ")";
						if(whereCnt++ > 0)
							sql += " and ";
						sql += expression;
					}
				}
			}
		}
		return sql;
	}


	public XData extractSourceModule() {
		Throwable ex = new Throwable();
		
		if ( null == ex ) {
			// This should never occur, but it's better to be safe.
			return new XData("<output>" +
					"<className>" + XData.xmlFmt(getClass().getName()) + "</className>" +
					"</output>");
		} // End if
		
		// Get the stack trace for the exception.
		StackTraceElement[] stackElements = ex.getStackTrace();
		
		// Check to see if there's a XPC enty.
		boolean xpcFound = false;
		boolean bModuleFound = false;
		String className;
		String simpleClassName;
		int lcv = 0;
		// Frames run from this method outward to its callers. The frame just after the first "Xpc"
		// frame is the code that called Xpc. If that frame is UiModule, the next caller outward is
		// reported instead.
		for ( lcv = 0; lcv<stackElements.length; lcv++ ) {
			className = stackElements[lcv].getClassName();
			simpleClassName = extractSimpleClassName(className);
			if ( simpleClassName.equals("Xpc") ) {
				xpcFound = true;
				break;
			} // End if
		} // End for
		
		String methodName = "";
		int lineNumber = 0;
		className = "";
		simpleClassName = "";
		
		if ( xpcFound ) {
			lcv = lcv + 1; // Move to the next Stack Frame.
			
			lineNumber = stackElements[lcv].getLineNumber();
			className = stackElements[lcv].getClassName();
			simpleClassName = extractSimpleClassName(className);
			methodName = stackElements[lcv].getMethodName();
			
			if ( simpleClassName.equals("UiModule") ) {
				lcv = lcv + 1; // Move to the next Stack Frame.
				
				if ( lcv < stackElements.length ) {
					lineNumber = stackElements[lcv].getLineNumber();
					className = stackElements[lcv].getClassName();
					simpleClassName = extractSimpleClassName(className);
					methodName = stackElements[lcv].getMethodName();					
					bModuleFound = true;
				} // End if
			} else {
				bModuleFound = true;
			} // End if
		} // End if
		
		// Without such a frame only this pluggin's class name is returned, with no methodName or
		// lineNumber.
		if( !bModuleFound ) {
			// This will occur when the method is called from a Test Case, or
			// some other method outside of the Xpc structure.
			return new XData("<output>" +
					"<className>" + XData.xmlFmt(getClass().getName()) + "</className>" +
					"</output>");
		} // End if				
		
		String xml = "<output>\n" + 	
				"<className>" + XData.xmlFmt(className) + "</className>\n" +
				"<methodName>" + XData.xmlFmt(methodName) + "</methodName>\n" +
				"<lineNumber>" + XData.xmlFmt(lineNumber) + "</lineNumber>\n" +
				"</output>";
		return new XData(xml);
	} // End extractSourceModule()

	
	public String extractSimpleClassName(String fullClassName) {
		if ( null == fullClassName || "".equals(fullClassName) ) {
			return "";
		} // End if
		
		// "com.evnoria.sql.UpdatePluggin" gives "UpdatePluggin". A name without a dot is returned
		// unchanged, and a null or empty name gives "".
		int lastDot = fullClassName.lastIndexOf('.');
		if ( 0 > lastDot ) {
			return fullClassName;
		} // End if
		
		return fullClassName.substring(lastDot + 1);
	} // End extractSimpleClassName()

}
