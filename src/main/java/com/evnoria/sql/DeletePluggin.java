package com.evnoria.sql;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcMethod;
import com.evnoria.xpc.XpcSecurity;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>Implements a method to delete records.
 * 
 * <p>To use:
 * <ol>
 * <li>Create a descendant of this class that specifies the attributes to be mapped to columns in the database.
 * <li>Register the plugin, mapping it to a record name (the first parameter to mapEntity).
 * <li>When a delete request for the record is received, this plugin will be called to delete
 * the matching rows.
 * </ol>
 */
public abstract class  DeletePluggin implements XpcMethod
{
    /**
     * One logger is shared by all subclasses, so SQL log lines show this class name, not the
     * subclass.
     */
    static Logger logger = LoggerFactory.getLogger(DeletePluggin.class);
    
    
    /*
     * The mapping of columns to attributes
     */
    class ColumnMap {
        /**
         * One mapping per mapColumn() call, in registration order.
         */
        String columnName;
        String attributeName;
        boolean primaryKey;
        int columnType;
    };
    /**
     * Lookup by attribute name takes the first entry that matches, so a later mapping with the
     * same attribute name is never used.
     */
    private Vector<ColumnMap> columnMap = new Vector<ColumnMap>();
    
    // The database entity mapping and the attribute mapping
    private String entityName = null;
    private String shortEntityName = null;

    // The database table
    private String tableName = null;


    /**
     * This method must be overloaded by each of the plugin classes.
     * @param securityDetails
     * @param inputData the input data of the request
     */
    public abstract void initialize(XpcSecurity securityDetails,
            XData inputData) throws XpcException;

    /**
     * Return a database context object. This object provides information
     * to the function about the database.
     * @return
     * @throws XpcException
     */
    public abstract DatabaseContext getContext(
            XpcSecurity securityDetails)
        throws XpcException;


    // Datatypes of the columns
    public static final int VARCHAR = 1;            
    /**
     * The type decides binding: VARCHAR, CHARACTER, DATE, TIME and TIMESTAMP values are always
     * bound as strings. INTEGER, DOUBLE and LONG values are bound as BigDecimal when the text is
     * numeric. 'like' is honoured only for VARCHAR and CHARACTER.
     */
    public static final int INTEGER = 2;
    public static final int DOUBLE = 3;
    public static final int TIMESTAMP = 4;
    public static final int DATE = 5;
    public static final int TIME = 6;
    public static final int CHARACTER = 7;
    public static final int LONG = 8;
   
    /*
     *  Use the mapColumn method to define a mapping from a column in the database table to a field
     *  in the input document.
     *   
     * @param columnName the name of the column in the database table
     * @param attributeName the name we will use in the XML document for the column in the database table
     * @param primaryKey is the column part of the primary key?
     * @param columnType The data type of the attribute: VARCHAR, DOUBLE, TIMESTAMP, or TIME
     */
    public void mapColumn(String columnName, String attributeName, boolean primaryKey)
    {
    	// Defaulting to VARCHAR means values are bound as strings and 'like' stays available.
    	mapColumn(columnName, attributeName, primaryKey, VARCHAR);
    }
    public void mapColumn(String columnName, String attributeName, boolean primaryKey, int columnType)
    {
        ColumnMap map = new ColumnMap();
        map.columnName = columnName;
        // A null attribute name falls back to the column name.
        if (attributeName == null) {
            // If no attribute name was specified, then use the same name as the column.
            attributeName = columnName;
        }
        map.attributeName = attributeName;
        map.primaryKey = primaryKey;
        map.columnType = columnType;
        columnMap.add(map);
    }

    /*
     *  Use the mapColumn method to define a mapping from a column in the database table to a field
     *  in the input document.
     *
     * @param columnName the name of the column in the database table
     * @param attributeName the name we will use in the XML document for the column in the database table
     * @param primaryKey is the column part of the primary key?
     * @param defaultValue ignored
     * @param toUseDefaultValueIfNull ignored
     */
    public void mapColumn(String columnName, String attributeName, String defaultValue, boolean primaryKey, boolean toUseDefaultValueIfNull)
    {
    	mapColumn(columnName, attributeName, defaultValue, primaryKey, toUseDefaultValueIfNull, VARCHAR);
    }

    /*
     *  Use the mapColumn method to define a mapping from a column in the database table to a field
     *  in the input document.
     *
     * @param columnName the name of the column in the database table
     * @param attributeName the name we will use in the XML document for the column in the database table
     * @param primaryKey is the column part of the primary key?
     * @param defaultValue ignored
     * @param toUseDefaultValueIfNull ignored
     * @param columnType The data type of the attribute: VARCHAR, DOUBLE, TIMESTAMP, or TIME
     */
    public void mapColumn(String columnName, String attributeName, String defaultValue, boolean primaryKey, boolean toUseDefaultValueIfNull, int columnType)
    {
    	
    	// defaultValue and toUseDefaultValueIfNull are dropped here; deletes only use the column,
    	// attribute, key flag and type.
    	mapColumn( columnName,  attributeName,  primaryKey,  columnType);
    }

    /*
     *  Use the mapEntity method to define the XML document entity and short entity.
     *
     * @param dbEntity the name of the entity
     * @param dbShortEntity a less wordy entity name
     */
    public void mapEntity(String dbEntity, String dbShortEntity)
    {
        this.entityName = dbEntity;
        this.shortEntityName = dbShortEntity;
    }
    /*
     *  Use the mapTable method to define the database table that records will be deleted from.
     *
     * @param dbTable the name of the database table 
     */
    public void mapTable(String dbTable)
    {
        this.tableName = dbTable;
    }
    
    /**
     * Called by runMethod() after the delete has been run.
     * <p>
     * Your function can override this method if you need to do
     * something after the delete has been run.
     * @param doc the input data of the request
     * @throws EvnoriaException 
     */
    public void runAfterUpdate(XData doc)
    	throws EvnoriaException
    {
    }

	/**
	 * A request to delete records has come from the client.
	 * 
	 * <pre>
	 * the input XML looks like this:
	 *	<request>
	 *		<someAttribute op='like'>value</someAttribute>
	 *		<status>active</status>
	 *	</request>
	 * 
	 * the output XML is &lt;done/&gt; if records were deleted,
	 * or &lt;notFound/&gt; if no records matched.
	 * </pre>
	 * 	
	 * @param securityDetails
	 * @param request
	 * @return
	 * @throws EvnoriaException 
	 */
    @Override
    public XData runMethod(XpcSecurity securityDetails, Element request)
    	throws EvnoriaException
    {
        Connection con = null;
		XData output = null;
		XData input = null;
		DatabaseContext context = null;
        try {
        		input = new XData(request);
		} catch (XDataException e1) {
			// Parse failures are rethrown as XpcException, so callers see one exception family.
			throw new XpcException("Error constructing document from input element: " + e1);
		}
        
        // Make sure the plugin is configured properly.
        initialize(securityDetails, input);
        context = getContext(securityDetails);
        if (context == null) {
        	throw new XpcException("Pluggin " + getClass().getName() + ": not initialized properly: use setDbContext()");
        }
        // These checks reject a misconfigured plugin before any connection is taken.
        if (entityName == null || shortEntityName == null) {
        	throw new XpcException("Pluggin " + getClass().getName() + ": not constructed properly: use mapEntity() to specify entity mapping");
        }
        if (tableName == null) {
        	throw new XpcException("Pluggin " + getClass().getName() + ": not constructed properly: use mapTable() to specify table mapping");
        }
        if (columnMap.size() < 1) {
        	throw new XpcException("Pluggin " + getClass().getName() + ": not constructed properly: use mapColumn() to specify column/attribute mappings");
        }
        
        // Generate the SQL
        try {
	        String sql;
	        sql = "delete from " + tableName + " where ";
	        NodeList criteriaList = request.getChildNodes(); 
	        List<Object> params = new ArrayList<Object>();
	        int whereCnt = 0;
	        // Every element child of the request becomes one condition, and all conditions are
	        // joined with 'and'. Text and comment nodes are skipped. The element name must equal a
	        // mapped attribute name.
	        for (int i = 0; i < criteriaList.getLength(); i++) {
	        	Node node = criteriaList.item(i);
	        	if (node.getNodeType() == Element.ELEMENT_NODE) {
	        		Element criteria = (Element) node;
	        		String field = criteria.getNodeName();
	        		String value = XData.getText(criteria);
	        		// DOM getAttribute returns "" for a missing attribute, which the next branch
	        		// treats as '='.
	        		String op = criteria.getAttribute("op");
	        		
	        		// Lookup this field in the column map
	            	ColumnMap map = null;
	            	for (int j = 0; j < columnMap.size(); j++) {
	            		if (columnMap.elementAt(j).attributeName.equals(field)) {
	            			// Found it
	            			map = columnMap.elementAt(j);
	            			break;
	            		}
	            	}
	            	if (map == null) {
	            		throw new XpcException("delete specifies unknown attribute: '" + field + "'");
	            	}
	        
	        		// Convert this criteria to SQL
	        		if (op == null || op.equals("") || op.equals("=")) {
	        			op = "=";
	        		} else if (op.equals("like")) {
	        			// 'like' on a non-string column is downgraded to '=' rather than rejected.
	        			if (map.columnType == VARCHAR || map.columnType == CHARACTER) {
		        			// The 'like' operator only works for strings.
	        				op = " like ";
	        			} else {
	        				// The 'like' operator doesn't work for numbers.
	        				op = "=";
	        			}
	        		} else if (op.equals("ne")) {
	    				op = "!=";
	        		} else if (op.equals("gt")) {
	    				op = ">";
	        		} else if (op.equals("ge")) {
	    				op = ">=";
	        		} else if (op.equals("lt")) {
	    				op = "<";
	    			} else if (op.equals("le")) {
	    				op = "<=";
	        		} else if (op.equals("any order")) {
	        			// Every word in the value must appear somewhere in the column
	        			String subSql = "";
	        			String tmp = value;
	        			int wordCnt = 0;
	        			while (true) {
	        				tmp = tmp.trim();
	        				int pos = tmp.indexOf(" ");
	        				String word = (pos < 0) ? tmp : tmp.substring(0, pos);
	        				if (wordCnt++ > 0) {
	        					subSql += " and ";
	        				}
	        				subSql += map.columnName + " like ?";
	        				params.add("%" + word + "%");
	        				if (pos < 0) {
	        					break;
	        				}
	        				tmp = tmp.substring(pos);
	        			}
	                	if (whereCnt++ > 0) {
	                		sql += " and ";
	                	}
	                	sql += " (" + subSql + ")";
	        			// Its parameters are already added, so the single-operator code below must
	        			// be skipped.
	        			continue;
	        		} else {
	        			// An unknown operator fails the whole request before any SQL is run.
	        			throw new XpcException("Operator '" + op + "' not supported by " + getClass().getName());
	        		}
	        		// whereCnt is shared with the 'any order' branch, so 'and' falls between every
	        		// pair of conditions in either style.
	        		if (whereCnt++ > 0) {
	        			sql += " and ";
	        		}
	        		
	        		// Non-numeric values are always bound as strings
	        		if (map.columnType == VARCHAR || map.columnType == CHARACTER || map.columnType == DATE || map.columnType == TIME || map.columnType == TIMESTAMP || value.equals("")
	        				|| !value.matches("-?\\d+(\\.\\d+)?")) {
	        			params.add(value);
	        		} else {
	        			// Only plain decimal text reaches here, for example "-12.50". "1e3", "+5"
	        			// and "12." fail the pattern and are bound as strings.
	        			params.add(new BigDecimal(value));
	        		}
	        		// Operators other than 'like' need no spaces, for example "status=?" or "name
	        		// like ?".
	        		sql += map.columnName + op + "?";
	        	}
	        }
	        // Only placeholders are logged; bound values do not appear.
	        logger.info("sql=" + sql);

	        output = null;
			con = context.getConnection();
			// Parameters were collected in the same order as their placeholders; JDBC indexes
			// start at 1.
			PreparedStatement ps = con.prepareStatement(sql);
			for (int p = 0; p < params.size(); p++) {
				ps.setObject(p + 1, params.get(p));
			}
			int num = ps.executeUpdate();
			// A delete matching zero rows is reported as notFound, not as an error.
			if (num < 1) {
	            output = new XData("<notFound/>");
			} else {
				output = new XData("<done/>");
			}
            ps.close();
			
		    // The delete has already been executed when this hook runs. An exception from it is
		    // returned to the caller in place of the result, and the connection is still released.
		    runAfterUpdate(input);

        } catch (SQLException e) {
        	// Only SQLException is wrapped here; XpcException from validation or the hook passes
        	// through unchanged.
        	throw new XpcException(getClass().getName() + ": Could not select/update records for " + entityName + ": " + e);
        
        } finally {
            // Return the connection to the database context
			if (con != null) {
	       	 	context.releaseConnection(con);
			}
        }
        return output;
    }
    
}
