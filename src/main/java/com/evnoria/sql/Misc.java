package com.evnoria.sql;

import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.misc.AltLang;
import com.evnoria.misc.SelectLimitsConfig;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcSecurity;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

import norbelio.misc.Context;
import norbelio.misc.DateUtilsSession;
import norbelio.misc.DebugOptions;

/**
 * Useful functions when using a SQL database
 */
public class Misc
{
    static Logger logger = LoggerFactory.getLogger(Misc.class);

    /**
     * Adds a child element to an element in an XML document
     *
     * @param parent    the parent element
     * @param name      the name of the new element
     * @param value     the value of the new element
     * @throws SQLException
     */
    public static void createChildElement(Element parent, String name, String value)
        throws SQLException
    {
        // Save the name,value pair in the XML document
        try {
            // Nodes are created in the parent's own document; the doc parameter of callers is not
            // used for this.
            Document doc = parent.getOwnerDocument();

            // Add indentation to make it pretty
            parent.appendChild(doc.createTextNode("  "));

            // Add the new element
            Element newElem = doc.createElement(name);
            parent.appendChild(newElem);

            // Add a text node as the content of the new element
            Text text = doc.createTextNode(value);
            newElem.appendChild(text);

            // Add a line break to make it pretty
            parent.appendChild(doc.createTextNode("\n"));

        } catch (DOMException e) {
            // DOM errors, usually an illegal element name, are rethrown as SQLException so callers
            // need only handle that type.
            throw new SQLException("com.evnoria.sql.Misc.createChildElement(name='"
                    + name + "', value='" + value + "'): DOM error: "
                    + e.toString() + "\n- is there a space in the name?");
        }
    }


    /**
     * Create a child element from a Date field in a result set.
     *
     * If the value of the resultset is null, the element is not created
     * and false is returned.
     *
     * @param doc
     * @param parent    the parent element for the new element
     * @param name      the tag name of the new element
     * @param rs        The result set
     * @param index     the field to get from the result set
     * @throws SQLException
     */
    public static boolean createChildFromDateResultSet(
            Document doc, Element parent, String name, ResultSet rs, int index)
        throws SQLException
    {
        // Get the value from the database
        java.sql.Date val = rs.getDate(index);
        // wasNull() reports on the column read last, so it must follow the getter directly.
        if (rs.wasNull()) {
            // There is no value in the database, so no child is added to the parent
            return false;
        }

        // Write the date value in yyyy-mm-dd format
        createChildElement(parent, name, val.toString());
        return true;
    }

    /**
     * Create a child element from a Date field in a result set.
     *
     * If the value of the resultset is null, the element is not created
     * and false is returned.
     *
     * @param securityDetails the security details that contain information of the user
     * @param doc
     * @param parent    the parent element for the new element
     * @param name      the tag name of the new element
     * @param rs        The result set
     * @param index     the field to get from the result set
     * @throws SQLException
     */
    
    public static boolean createChildFromDateResultSet(
            XpcSecurity securityDetails, Document doc, Element parent, String name, ResultSet rs, int index)
        throws SQLException
    {
        // Get the value from the database
        java.sql.Date val = rs.getDate(index);
        if (rs.wasNull()) {
            // There is no value in the database, so no child is added to the parent
            return false;
        }
        
        DateUtilsSession dateUtils = new DateUtilsSession(securityDetails);
        String str = "";
		
        if(dateUtils != null) 
        {
        	// The value is converted to java.util.Date for DateUtilsSession, which is built from
        	// the caller's security details and decides the text format.
        	java.util.Date utilDate = new java.util.Date(val.getTime());
    		str = dateUtils.dateToString(utilDate);
        } else {
        	str = val.toString();
        }

        createChildElement(parent, name, str);
        return true;
    }
    
    /**
     * Create a child element from a Decimal field in a result set.
     *
     * @param doc
     * @param parent    the parent element for the new element
     * @param name      the tag name of the new element
     * @param rs        The result set
     * @param index     the field to get from the result set
     * @param defaultToZero If there is no value in the database, do we write a '0' value?
     *                  If set to false, no element is written.
     * @throws SQLException
     */
    public static boolean createChildFromDoubleResultSet(
            Document doc, Element parent, String name, ResultSet rs, int index, boolean defaultToZero)
        throws SQLException
    {
    	// hadValue becomes false when a 0 is substituted, so callers can tell a written default
    	// from a stored zero.
    	boolean hadValue = true;

        // Get the value from the database
        double val = rs.getDouble(index);
        if (rs.wasNull()) {
        	// There is no value in the database
        	if (!defaultToZero) {
        		// Don't even add an element
        		return false;
        	}
        	// Write a '0' value
        	val = 0;
        	hadValue = false;
        }
        // String.valueOf(double) gives "0.0" for the substituted zero. Values of 10^7 or more use
        // exponent form, for example "1.0E7".
        createChildElement(parent, name, String.valueOf(val));
        return hadValue;
    }

    /**
     * Create a child element from an Integer field in a result set.
     *
     * @param doc
     * @param parent    the parent element for the new element
     * @param name      the tag name of the new element
     * @param rs        The result set
     * @param index     the field to get from the result set
     * @param defaultToZero If there is no value in the database, do we write a '0' value?
     *                  If set to false, no element is written.
     * @throws SQLException
     */
    public static boolean createChildFromIntegerResultSet(
            Document doc, Element parent, String name, ResultSet rs, int index,
            boolean defaultToZero)
        throws SQLException
    {
    	boolean hadValue = true;

        // Get the value from the database
        long val = rs.getLong(index);
        if (rs.wasNull()) {
        	// There is no value in the database
        	if (!defaultToZero) {
        		// Don't even add an element
        		return false;
        	}
        	// Write a '0' value
        	val = 0;
        	hadValue = false;
        }
        createChildElement(parent, name, String.valueOf(val));
        return hadValue;
    }

    /**
     * Create child element for a DB table field
     *
     * @param doc
     * @param parent    the parent element for the new element
     * @param name      the tag name of the new element
     * @param rs        the result row to get the result from
     * @param index     the index for the column name
     * @param defaultValue what to use if the value is a null in the DB
     * @throws SQLException
     */
    public static boolean createChildFromResultSet(
                        Document doc, Element parent, String name, ResultSet rs, int index,
                        String defaultValue)
            throws SQLException, XpcException
    {
        // Record which attribute is being loaded, for debugging
        DebugOptions.loadingAttributeFromDatabase(name);

        String val;

        // Get the value from the database as a string
        try {
            // A null from getString() becomes "", so val is never null below.
            String tmpval = rs.getString(index);
            if (tmpval != null) {
                // We have a value
                val = tmpval;
            }
            else {
                val = "";
            }
        } catch (Exception e) {
            // Read errors are logged and treated as an empty value rather than thrown.
            logger.error("Could not encode bytes read from database:\nindex = " + index
                    + "\nname=" + name
                    + "\n" + e);
            val = "";
        }

        // Check if we got a value from the database
        boolean hadValue = true;
        if (rs.wasNull()) {
            // With a null default, a database NULL omits the element. A "" default writes an empty
            // element. Either way the method returns false.
            if (defaultValue == null){
                // There is no value in the database, so no child is added to the parent
                return false;
            }
            hadValue = false;
            val = defaultValue;
        }

        // Finally, store the key,value pair
        createChildElement(parent, name, val);
        return hadValue;
    }
    /**
     * Create child element for a CLOB field in a DB table
     *
     * @param doc
     * @param parent    the parent element for the new element
     * @param name      the tag name of the new element
     * @param rs        the result row to get the result from
     * @param index     the index for the column name
     * @param defaultValue what to use if the value is a null in the DB
     * @throws SQLException
     */
    public static boolean createChildFromClobResultSet(
            Document doc, Element parent, String name, ResultSet rs, int index,
            String defaultValue)
        throws SQLException, XpcException
    {
        // Record which attribute is being loaded, for debugging
        DebugOptions.loadingAttributeFromDatabase(name);
        
        boolean hadValue = true;
        String val = null;

        // Get the value from the database
        try {
            String clobVal = null;

                // Get the value as a string
                clobVal = rs.getString(index);
                if (clobVal != null) {
                    // We have a value, so re-encode it
                    val = new String(clobVal.getBytes(), AltLang.encoding());
                }
                else {
                    val = "";
                }
        } catch (Exception e) {
            // Unlike createChildFromResultSet(), read errors here are thrown, not logged.
            throw new XpcException("Could not encode bytes read from database: " + e);
        }

    	
        // Check if we got a value from the database
        if (rs.wasNull()) {
            if (defaultValue == null) {
                // There is no value in the database, so no child is added to the parent
                return false;
            }
            hadValue = false;
            val = defaultValue;
        }

        // Finally, store the key,value pair
        createChildElement(parent, name, val);
        return hadValue;
    }

    
    /**
     * Create a child element from a Time field in a result set.
     *
     * If the value of the resultset is null, the element is not created
     * and false is returned.
     *
     * @param doc
     * @param parent    the parent element for the new element
     * @param name      the tag name of the new element
     * @param rs        The result set
     * @param index     the field to get from the result set
     * @throws SQLException
     */
    public static boolean createChildFromTimeResultSet(
            Document doc, Element parent, String name, ResultSet rs, int index)
        throws SQLException
    {
        // Get the value from the database
        java.sql.Time val = rs.getTime(index);
        if (rs.wasNull()) {
            // There is no value in the database, so no child is added to the parent
            return false;
        }

        // Write the time value in hh:mm:ss format
        createChildElement(parent, name, val.toString());
        return true;
    }

    /**
     * Create a child element from a Time field in a result set.
     *
     * If the value of the resultset is null, the element is not created
     * and false is returned.
     *
     * @param securityDetails the security details that contain information of the user
     * @param doc
     * @param parent    the parent element for the new element
     * @param name      the tag name of the new element
     * @param rs        The result set
     * @param index     the field to get from the result set
     * @throws SQLException
     */
    
    public static boolean createChildFromTimeResultSet(
            XpcSecurity securityDetails, Document doc, Element parent, String name, ResultSet rs, int index)
        throws SQLException
    {
        // Get the value from the database
        java.sql.Time val = rs.getTime(index);
        if (rs.wasNull()) {
            // There is no value in the database, so no child is added to the parent
            return false;
        }
        DateUtilsSession dateUtils = new DateUtilsSession(securityDetails);
        String str = "";
		
        if(dateUtils != null) 
        {
        	java.util.Date utilDate = new java.util.Date(val.getTime());
    		str = dateUtils.timeToString(utilDate);
        } else {
        	str = val.toString();
        }
        createChildElement(parent, name, str);
        return true;
    }

    /**
     * Create a child element from a Timestamp field in a result set.
     *
     * If the value of the resultset is null, the element is not created
     * and false is returned.
     *
     * @param doc
     * @param parent    the parent element for the new element
     * @param name      the tag name of the new element
     * @param rs        The result set
     * @param index     the field to get from the result set
     * @throws SQLException
     */
    public static boolean createChildFromTimestampResultSet(
            Document doc, Element parent, String name, ResultSet rs, int index)
        throws SQLException
    {
    	boolean hadValue = true;

        // Get the value from the database
        java.sql.Timestamp val = rs.getTimestamp(index);
        if (rs.wasNull()) {
            // There is no value in the database, so no child is added to the parent
            return false;
        }

        // "yyyy-mm-dd hh:mm:ss" is normal, so shorten it to "yyyy-mm-dd hh:mm"
        String str = val.toString();
        // Timestamp.toString() is "yyyy-mm-dd hh:mm:ss.f…" with at least one fraction digit.
        // Keeping 16 characters gives "yyyy-mm-dd hh:mm", with seconds dropped, not rounded.
        if (str.length() > 16) {
        	str = str.substring(0, 16);
        }
        createChildElement(parent, name, str);
        return hadValue;
    }

    /**
     * Create a child element from a Timestamp field in a result set.
     *
     * If the value of the resultset is null, the element is not created
     * and false is returned.
     *
     * @param securityDetails the security details that contain information of the user
     * @param doc
     * @param parent    the parent element for the new element
     * @param name      the tag name of the new element
     * @param rs        The result set
     * @param index     the field to get from the result set
     * @throws SQLException
     */
    
    public static boolean createChildFromTimestampResultSet(
            XpcSecurity securityDetails, Document doc, Element parent, String name, ResultSet rs, int index)
        throws SQLException
    {
        // Get the value from the database
        java.sql.Timestamp val = rs.getTimestamp(index);
        if (rs.wasNull()) {
            // There is no value in the database, so no child is added to the parent
            return false;
        }

        DateUtilsSession dateUtils = new DateUtilsSession(securityDetails);
        String str = "";
		
        if(dateUtils != null) 
        {
        	str = dateUtils.datetimeToString(val);
        } else {
        	str = val.toString();
            if (str.length() > 16) {
            	str = str.substring(0, 16);
            }
        }
        
        createChildElement(parent, name, str);
        return true;
    }

    /**
     * Create a child element from a Timestamp field in a result set.
     *
     * @param doc
     * @param parent    the parent element for the new element
     * @param name      the tag name of the new element
     * @param rs        The result set
     * @param index     the field to get from the result set
     * @param defaultToZero If there is no value in the database, do we write a '0' value?
     *                  If set to false, no element is written.
     * @throws SQLException
     */
    public static boolean createChildFromTimestampResultSet(
            Document doc, Element parent, String name, ResultSet rs, int index, boolean defaultToZero)
        throws SQLException
    {
    	boolean hadValue = true;

        // Get the value from the database
        java.sql.Timestamp val = rs.getTimestamp(index);
        if (rs.wasNull()) {
        	// There is no value in the database
        	if (!defaultToZero) {
        		// Don't even add an element
        		return false;
        	}
        	// Write a '0' value
        	val = new Timestamp(0);
        	hadValue = false;
        }
        createChildElement(parent, name, String.valueOf(val));
        return hadValue;
    }

    /**
     * Escape the characters in a String for a SQL statement
     * Not quite to the jdbc specs:
     *     - we only escape ' and \
     *     - we don't replace with '?'
     *     - null becomes an empty string
     *
     * @param value the String to be escaped
     * @return the escaped String
     */
    public static String escapeForSql(String value)
    {
        if (value == null) {
            // null becomes "", so the result can always be concatenated.
            return "";
        }

        // Escape single quotes as two single quotes, and double each backslash
        value = replace(value, '\'',  "''");
        value = replace(value, '\\',  "\\\\");

        return value;
    }

    /**
     * Convert an 'any order' search criterion into SQL.
     * e.g. name=cat dog mouse will convert into name like '%cat%' and name like '%dog%' and name like '%mouse%'
     *
     * @param name
     * @param value
     * @return
     */
    public static String getAnyOrderSql(String name, String value)
    {
        // Get an array of words in the search
        logger.debug("seaching for " + name + "=" + value);
        // Words are escaped with escapeForSql() and inlined as literals, not bound. An empty value
        // gives "name like '%%'".
        String tmp = value;
        String sql = "";
        int i = 0;
        while (true) {
        	tmp = tmp.trim();    // Remove leading and trailing spaces.
            int pos = tmp.indexOf(" ");
            if (pos < 0) {
            	// No more spaces
            	if (i > 0) {
            		sql += " and ";
            	}
            	sql += name + " like '%" + escapeForSql(tmp) + "%'";
            	break;
            }
            String start = tmp.substring(0, pos);
        	if (i > 0) {
        		sql += " and ";
        	}
        	sql += name + " like '%" + escapeForSql(start) + "%'";
        	tmp = tmp.substring(pos).trim();
        	i++;
        }
        return sql;
    }

    /**
     * Convert a search of several words into SQL 'like' conditions, one per word.
     * The last word is joined with 'or', the others with 'and'.
     *
     * @param name
     * @param value
     * @return
     */
    public static String getEveryOrderSql(String name, String value)
    {
        // Get an array of words in the search
        logger.debug("seaching for " + name + "=" + value);
        // For example, "cat dog mouse" gives "n like '%cat%' and n like '%dog%' or n like
        // '%mouse%'". SQL binds 'and' tighter than 'or', so this reads as (cat and dog) or mouse.
        // No parentheses are added around the result.
        String tmp = value;
        String sql = "";
        int i = 0;
        while (true) {
        	tmp = tmp.trim();    // Remove leading and trailing spaces.
            int pos = tmp.indexOf(" ");
            if (pos < 0) {
            	// No more spaces
            	if (i > 0) {
            		sql += " or ";
            	}
                sql += name + " like '%" + escapeForSql(tmp) + "%'";
            	break;
            }
            String start = tmp.substring(0, pos);
        	if (i > 0) {
        		sql += " and ";
        	}
        	sql += name + " like '%" + escapeForSql(start) + "%'";
        	tmp = tmp.substring(pos).trim();
        	i++;
        }
        return sql;
    }
    /**
     * Each occurrence of the character is replaced, scanning only the remainder, so inserted text
     * is never rescanned. For example, replace("a'b", '\'', "''") gives "a''b".
     */
    public static String replace(String inputString,char searchString,String replaceString) {
    	
    	String tmp ="";
    	String desc ="";
    	while(inputString.indexOf(searchString)!=-1){
      		tmp = inputString.substring(0,inputString.indexOf(searchString));
    		inputString =  inputString.substring(inputString.indexOf(searchString)+1);
    		desc = desc+tmp.concat(replaceString);
    	}
    	desc = desc.concat(inputString);
    	return desc;
    }

	/**
	 * Get a condition limiting the number of rows returned, for databases
	 * where the limit goes in the where clause (Oracle).
	 * 
	 * @param sql
	 * @param inputElement
	 * @return the condition, or null if no condition is needed
	 * @throws SQLException
	 */
	
	public static String getWhereSpecificDBMS(String sql,Element inputElement) throws SQLException, XDataException, XpcException
	{
		// DOM getAttribute returns "" for a missing attribute, so both strings are non-null.
		String sMaxRecords = inputElement.getAttribute("maxRecords");
		String sFirstRecord = inputElement.getAttribute("firstRecord");
        
		// Determine which records we want
        long maxRecords = 0;
        if (!sMaxRecords.equals("")) {
            try {
            	maxRecords = Long.parseLong(sMaxRecords);

            }  catch (NumberFormatException e) {
                // If there is not a valid "max" parameter, just assume 'all'
            }
        }
        if (!sFirstRecord.equals("")) 
        {
        }
       
        // If the client asks for a negative number of records, use the default page size.
        if (maxRecords < 0) {
        	// A negative request is mapped to the configured page size; a result of 0 or less
        	// still means no limit.
        	maxRecords = SelectLimitsConfig.getPageSize(maxRecords);
        }
        
        if (maxRecords <= 0) {
        	// Return all the records
        	return null;
        }

        Context objContext = new Context();
        // Only Oracle gets a condition: one extra row shows whether more remain. For example,
        // maxRecords 20 gives "ROWNUM <= 21". firstRecord is not applied here.
        if (objContext.getDbType() == DatabaseContext.ORACLE_DB) {
            long newMaxRecords = maxRecords+1;
        	return "ROWNUM <= "+newMaxRecords;
        	
        }	
		// Other databases limit rows elsewhere, so no where condition is needed.
		return null;
	}

	/**
	 * run a query and get back a ResultSet, in a manner that
     * can be sure to work for all types of databases
	 * 
	 * @param s
	 * @param sql
	 * @param output
	 * @param inputElement
	 * @return
	 * @throws SQLException
	 */
	public static ResultSet executeQuery(Statement s, String sql, XData output, Element inputElement)
	throws SQLException, XDataException, XpcException
	{

		String sMaxRecords = inputElement.getAttribute("maxRecords");
		String sFirstRecord = inputElement.getAttribute("firstRecord");
		String sCountRecord = inputElement.getAttribute("countRecord");
        
        // Determine which records we want
        long maxRecords = 0;
        long firstRecord = 0;
        if (!sMaxRecords.equals("")) {
            try {
            	// A non-numeric maxRecords leaves 0, which returns all records.
            	maxRecords = Long.parseLong(sMaxRecords);

            }  catch (NumberFormatException e) {
                // If there is not a valid "max" parameter, just assume 'all'
            }
        }
        if (!sFirstRecord.equals("")) 
        {
            try {
            	firstRecord = Long.parseLong(sFirstRecord)  ;
    
            }  catch (NumberFormatException e) {
            	// A non-numeric firstRecord starts from the first row.
            	firstRecord = 0;
            }	
        }
        String tempStr = null;
        ResultSet rs = null;

        // If the client asks for a negative number of records, use the default page size.
        if (maxRecords < 0) {
        	maxRecords = SelectLimitsConfig.getPageSize(maxRecords);
        }
        
        // Return all the results by leaving off the 'limit' clause
        if (maxRecords <= 0) {
        	// Return all the records
            output.getRootElement().setAttribute("status", "all");
            logger.info("query=" + sql);
            rs = s.executeQuery(sql);
        	return rs;
        }
        
	    // The count runs only when paging is in effect and countRecord is exactly "Y",
	    // case-sensitive.
	    if(sCountRecord.equals("Y")) 
        {
	    	// Replace the selected columns with a count of the rows
	    	tempStr = sql.toLowerCase().replace('\n', ' ').replace('\t', ' ').replace('\r', ' ');
	    	String tempStr2 = sql.substring(tempStr.indexOf(" from "));
	    	tempStr = "select count(*) as rowcount"+tempStr2;
	        rs = s.executeQuery(tempStr);
	       
	        rs.next();
	        long resultSetCount = rs.getLong("rowcount");     

	        rs.close();
        	
	        // Save the total number of records from the query
            output.getRootElement().setAttribute("totalRecords", "" + resultSetCount);
            output.notifyDocumentChanged();	
        }
        // Set the attributes
        output.getRootElement().setAttribute("firstRecord", "" + firstRecord);
        output.getRootElement().setAttribute("maxRecords", "" + maxRecords);
        
        Context objContext = new Context();
        
        tempStr = sql;
        // MySQL syntax is "limit offset, count"; one extra row shows whether more remain. For
        // example, first 40 and max 20 give "limit 40, 21".
        if (objContext.getDbType() == DatabaseContext.MYSQL_DB) {
            // Get one extra record, to show whether there are more records
            tempStr += " limit " + firstRecord + ", " + (maxRecords+1);
        }
        else{
            // No limit clause is added, so all the records are returned
            output.getRootElement().setAttribute("status", "all");
        }

        logger.info("query=" + sql);
	    rs = s.executeQuery(tempStr);
		return rs;
		 
	}

}
