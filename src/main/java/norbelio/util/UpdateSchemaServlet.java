/*
 * Compares the columns that the database's describe statement reports for each table with the
 * attribute definitions held by NorbeLio, and lists or runs ALTER TABLE statements to bring them
 * into line. A first request renders the differences as an HTML form with one checkbox per
 * proposed add, modify or drop. Submitting with doUpdate set runs the same comparison again and
 * executes only those changes whose checkbox parameter came back. doPost builds the page,
 * checkEntity compares one table and hands each existing column to a per-type check method, and
 * addColumn, updateColumn and deleteColumn either draw the checkbox or run the DDL. A numChanges
 * counter passed through these calls makes each entity heading print once, just before that
 * entity's first change.
 */
package norbelio.util;

import com.evnoria.xpc.XpcLogin;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.misc.Context;
import norbelio.misc.MiscInternal;
import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.EntityType;
import norbelio.repository.RepositoryException;
import norbelio.repository.NorbeLio;

/**
 * A utility to make changes to the database to match the NorbeLio
 * database definition.
 */
public class UpdateSchemaServlet extends HttpServlet {
    private static final long serialVersionUID = -8636231653176162538L;
    /**
     * When true, every statement executed in the update pass is echoed in pale blue just before it
     * runs.
     */
    private static boolean showDDL = true;
    
    /**
     * One column, either parsed from a describe row or built from an attribute definition; length
     * and decimals hold -1 when there is none, and defaultVal is kept but never written into the
     * generated definition.
     */
    private class Column {
        String table;
        String field;
        String type;
        long length;
        int decimals;
        boolean notNull;
        String defaultVal;
        boolean autoIncrement;
        public Column(String table, String field, String type, long length, int decimals, boolean notNull, String defaultVal, boolean autoIncrement) {
            this.table = table;
            this.field = field;
            // The type is upper-cased so that the check methods can compare it with literals such
            // as "INT", since describe returns lower-case names like "int".
            this.type = type.toUpperCase();
            this.length = length;
            this.decimals = decimals;
            this.notNull = notNull;
            this.defaultVal = defaultVal;
            this.autoIncrement = autoIncrement;
        }
        /**
         * Gives "name definition", for example "CODE VARCHAR(40) NOT NULL".
         */
        public String toString() {
            return field + " " + definition();
        }
        /**
         * Builds the type clause used after ADD or MODIFY and shown in the report, e.g. DECIMAL,
         * 10, 2, notNull gives "DECIMAL(10,2) NOT NULL", and DATETIME with any length gives just
         * "DATETIME".
         */
        public String definition() {
            String str = type;
            // A length is written only for the listed numeric and character types and only when
            // positive, so a parsed -1 or an attribute length of 0 leaves out the parentheses.
            if (length > 0
                    && (type.equals("TINYINT")
                            || type.equals("SMALLINT")
                            || type.equals("INT")
                            || type.equals("MEDIUMINT")
                            || type.equals("INT")
                            || type.equals("INTEGER")
                            || type.equals("BIGINT")
                            || type.equals("REAL")
                            || type.equals("DOUBLE")
                            || type.equals("FLOAT")
                            || type.equals("DECIMAL")
                            || type.equals("NUMERIC")
                            || type.equals("CHAR")
                            || type.equals("VARCHAR"))) {
                str += "(" + length;
                // A scale is added only for the floating and fixed-point types; decimals on a
                // VARCHAR or INT are ignored.
                if (decimals > 0
                        && (type.equals("REAL")
                                || type.equals("DOUBLE")
                                || type.equals("FLOAT")
                                || type.equals("DECIMAL")
                                || type.equals("NUMERIC"))) {
                    str += "," + decimals;
                }
                str += ")";
            }
            if (notNull) {
                str += " NOT NULL";
            }
            if (autoIncrement) {
                str += " AUTO_INCREMENT";
            }
            return str;
        }
    }
    
    /**
     * Process a GET request for this servlet. It is handled
     * the same way as a POST request.
     * 
     *     @param req    An HttpServletRequest object that contains the request
     *     @param res    An HttpServletResponse object that contains the response 
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    	// GET and POST share one handler; the generated form has no method attribute, so its
    	// buttons arrive here as GET requests.
    	doPost(req, res);
    }
    
    /**
     * Process a POST request for this servlet.
     * 
     *     @param req    An HttpServletRequest object that contains the request
     *     @param res    An HttpServletResponse object that contains the response 
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        
    	// The writer is taken first so that the catch block at the end can print any exception
    	// into the page.
    	PrintWriter writer = res.getWriter();

    	try {
	    	// The "Go Back" button on the preview page submits under this name, which returns to
	    	// the entity selection page and skips the comparison entirely.
	    	boolean selectEntity = req.getParameter("selectEntity") != null;
	    	if (selectEntity) {
	    		req.getRequestDispatcher("/norbelio/util/updateSchema.jsp").forward(req, res);
	    		return;
	    	}
	    	
	    	// Present only when "Update Database" was pressed: this pass executes the ticked
	    	// changes instead of listing them.
	    	boolean doUpdate = req.getParameter("doUpdate") != null;
	    	// The scope is fixed, so the all-entities branch below checks only entities whose
	    	// scope and scope type match these values.
	    	String scope = "phinza";
	    	String scopeType = "D";
	    	// An empty entity name means that every entity in the scope is checked.
	    	String entityName = req.getParameter("entity");
	    	if (entityName == null) {
	    		entityName = "";
	    	}
	    	
	    	// Get a database connection
	    	XpcSecurity securityDetails = XpcLogin.login("norbelio.admin", "administrator", "<password>");
	        // A null context ends the request with a plain-text message before any HTML is
	        // written.
	        Context context = MiscInternal.getContextFromSecurity(securityDetails);
	        if (context == null) {
	        	writer.println("Error: could not database context");
	        	writer.flush();
	            return;
	        }
	        Connection connection = context.getConnection();
	        
	        writer.println("<HTML>\n");
	        writer.println("<HEAD>\n");
	        writer.println("<TITLE>Check Links between Tables</TITLE>\n");
	        writer.println("<STYLE type=\"text/css\">\n");
	        writer.println("<!--\n");
	        writer.println(".content {\n");
	        writer.println("color: #000000;\n");
	        writer.println("FONT: 8pt tahoma, sans-serif, arial;\n");
	        writer.println("}\n");
	        writer.println(".frame {\n");
	        writer.println("font: 8pt tahoma, sans-serif, arial;\n");
	        writer.println("color: #ffffff;\n");
	        writer.println("line-height: 120%;\n");
	        writer.println("background-color:#777777;\n");
	        writer.println("}\n");
	        writer.println("-->\n");
	        writer.println("</STYLE>\n");
	        writer.println("</HEAD>\n");
	        writer.println("  <BODY class=content>\n");
			// The form posts back to this servlet under its class name, and the hidden entity
			// field carries the same choice into the next request, so the update pass compares the
			// same tables the preview showed.
			writer.println("    <FORM action='/ttsvr/servlet/" + this.getClass().getName() + "'>\n");
			writer.println("      <INPUT type='hidden' name='entity' value='" + escapeHtml(entityName) + "'>\n");
			// After an update only a "Go Back" button named showChanges is offered; it sets
			// neither selectEntity nor doUpdate, so the next request shows the preview again.
			if (doUpdate) {
				writer.println("      <INPUT type='submit' name='showChanges' value='Go Back'>\n");
			} else {
				// Before an update, the page offers a return to entity selection or an update that
				// submits the ticked checkboxes along with doUpdate.
				writer.println("      <INPUT type='submit' name='selectEntity' value='Go Back'>\n");
		        writer.println("      <INPUT type='submit' name='doUpdate' value='Update Database'>\n");
			}
	        writer.println("      <BR>\n");
	        writer.println("      <BR>\n");
	        if (!entityName.equals("")) {
	        	// We are just looking at one entity for now.
	        	DDEntity entity = NorbeLio.findEntity(scopeType, scope, entityName);
	        	// Only the named entity is compared; its checkbox names are later matched against
	        	// this same request's parameters.
	        	checkEntity(req, res, doUpdate, writer, connection, entity);
	        	
	        } else {
		        // Construct a list of tables in this repository
		        Vector<String> entityNames = new Vector<String>();
		        // Collects the names of the in-scope entities from the repository's alphabetic
		        // enumeration.
		        Enumeration<?> enumx = NorbeLio.getEntitiesInAlphabeticOrder();
		        while (enumx.hasMoreElements()) {
		            DDEntity entity = (DDEntity) enumx.nextElement();
		            if (entity.getScope().equals(scope) && entity.getScopeType().equals(scopeType)) {
		                entityNames.add(entity.getName());
		            }
		        }
		        // Collections.sort uses String.compareTo, which is case-sensitive, so for example
		        // "Zone" sorts before "address".
		        Collections.sort(entityNames);
		        enumx = entityNames.elements();
		
		        while (enumx.hasMoreElements()) {
		            String name = (String) enumx.nextElement();
		            // Each entity is looked up again by name before its table is checked.
		            DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, name);
		            checkEntity(req, res, doUpdate, writer, connection, entity);
		        }
	        }
	        // The closing line tells the two passes apart.
	        if (doUpdate) {
		        writer.println("<BR>-- Update complete --<BR>");
	        } else {
		        writer.println("<BR>-- End of Changes --<BR>");
	        }
	        writer.println("    </FORM>\n");
	        writer.println("  </BODY>\n");
	        writer.println("</HTML>\n");
	        writer.flush();
	
    	} catch (Exception e) {
    		// Any exception, including an SQLException from a DDL statement, ends the page here,
    		// so tables after the failing one are not checked in that request.
    		writer.println("<PRE>");
    		writer.println("Excepton: " + e.toString());
    		e.printStackTrace(writer);
    		writer.println("</PRE>");
    	}
    }

    // Escape text for use inside an HTML attribute value.
    private static String escapeHtml(String text) {
    	// Example: "a<b'" becomes "a&lt;b&#39;"; the caller replaces a null entity name with ""
    	// before calling.
    	StringBuilder sb = new StringBuilder();
    	for (int i = 0; i < text.length(); i++) {
    		char c = text.charAt(i);
    		switch (c) {
    		case '&': sb.append("&amp;"); break;
    		case '<': sb.append("&lt;"); break;
    		case '>': sb.append("&gt;"); break;
    		case '\'': sb.append("&#39;"); break;
    		case '"': sb.append("&quot;"); break;
    		default: sb.append(c);
    		}
    	}
    	return sb.toString();
    }
	
    protected void checkEntity(HttpServletRequest req, HttpServletResponse res, boolean doUpdate, PrintWriter writer, Connection connection, DDEntity entity) throws RepositoryException, SQLException {
    	// The table name is lower-cased before it is used in describe and in every generated ALTER
    	// TABLE.
    	String table = entity.getTableName().toLowerCase();
    	
    	
        // Get the table definition from the database
        String sql = "describe " + table;
        Statement statement =  connection.createStatement();
        ResultSet rs = statement.executeQuery(sql);
        Vector<Column> cols = new Vector<Column>();
        // Splits each describe type into name, length and scale, e.g. "decimal(10,2)" gives
        // decimal/10/2, "varchar(40)" gives varchar/40/-1, "int(11) unsigned" gives int/11/-1 with
        // the trailing text dropped, and "datetime" gives datetime/-1/-1.
        while (rs.next()) {
            String field = rs.getString("field");
            String typeStr = rs.getString("type");
            String type = typeStr;
            int length = -1;
            int decimals = -1;
            int pos = typeStr.indexOf("(");
            if (pos >= 0) {
                type = typeStr.substring(0, pos);
                typeStr = typeStr.substring(pos + 1);

                pos = typeStr.indexOf(",");
                if (pos >= 0) {
                    length = Integer.parseInt(typeStr.substring(0, pos));
                    typeStr = typeStr.substring(pos + 1);
                    
                    pos = typeStr.indexOf(")");
                    if (pos >= 0) {
                        decimals = Integer.parseInt(typeStr.substring(0, pos));
                    }
                } else {
                    pos = typeStr.indexOf(")");
                    if (pos >= 0) {
                        length = Integer.parseInt(typeStr.substring(0, pos));
                    }
                }
            }
            // describe reports "NO" in its Null column for columns declared NOT NULL.
            boolean notNull = "NO".equalsIgnoreCase(rs.getString("null"));
            String defaultVal = rs.getString("default");
            String extra = rs.getString("extra");
            // The column counts as auto-increment when the Extra text contains auto_increment
            // anywhere.
            boolean autoIncrement = extra.indexOf("auto_increment") >= 0;
            Column col = new Column(table, field, type, length, decimals, notNull, defaultVal, autoIncrement);
            cols.add(col);
        }
        rs.close();
        
        // Go through the NorbeLio definition ensuring all the columns exist.
        long numChanges = 0;
        Enumeration<?> enumx = entity.getAttributes();
        while (enumx.hasMoreElements()) {
            DDAttribute attrib = (DDAttribute) enumx.nextElement();
            // A multi-language attribute owns a second column with the suffix _ALT_LANG, so the
            // loop runs twice, e.g. NAME and then NAME_ALT_LANG; other attributes run once.
            int end = attrib.g_MultiLanguage() ? 1 : 0;
            for (int cnt = 0; cnt <= end; cnt++) {
            	String columnName = attrib.g_DatabaseColumn();
            	if (cnt == 1) {
                	columnName += "_ALT_LANG";
            	}
            	
                // Check to see if the column exists
                Enumeration<?> enum2 = cols.elements();
                Column column = null;
                while (enum2.hasMoreElements()) {
                    Column tmpCol = (Column) enum2.nextElement();
                    String field = tmpCol.field;
                    if (field.equalsIgnoreCase(columnName)) {
                        column = tmpCol;
                        break;
                    }
                }
                // No matching column exists, so one is proposed from the attribute: NOT NULL only
                // for primary or unique keys, "identity" becoming INT AUTO_INCREMENT and LONG
                // becoming BIGINT, with other type names and the attribute length used as they
                // are.
                if (column == null) {
                	String field = columnName;
                    String type = attrib.g_ColumnType();
                    long length = attrib.g_ColumnLength();
                    // A decimals value of -1 means definition() never appends a scale to a new
                    // column.
                    int decimals = -1;
                    boolean notNull = attrib.g_PrimaryKey() || attrib.g_UniqueKey();
                    boolean autoIncrement = type.equalsIgnoreCase("identity");
                    if (autoIncrement) {
                        type = "INT";
                    } else if (type.equalsIgnoreCase("LONG")) {
                        type = "BIGINT";
                    }
                    Column newCol = new Column(table, field, type, length, decimals, notNull, null, autoIncrement);
                    numChanges++;
                    // The heading is printed only for the first change, so an entity whose columns
                    // all match prints nothing.
                    if (numChanges == 1) {
                    	entityMsg(writer, entity, doUpdate);
                    }
                    addColumn(req, res, doUpdate, writer, connection, newCol);
                } else { // column already exists
                	// The existing column is checked against the attribute's exact type name; each
                	// check method returns the updated counter, and continue moves on to the next
                	// column.
                	String type = attrib.g_ColumnType();
                	if (type.equals("IDENTITY")) {
                		numChanges = checkIdentity(req, res, numChanges, doUpdate, writer, connection, attrib, column);
                		continue;
                	} else if (type.equals("VARCHAR")) {
                		numChanges = checkVarchar(req, res, numChanges, doUpdate, writer, connection, attrib, column);
                		continue;
                	} else if (type.equals("CHAR")) {
                		numChanges = checkChar(req, res, numChanges, doUpdate, writer, connection, attrib, column);
                		continue;
                	} else if (type.equals("INTEGER")) {
                		numChanges = checkInteger(req, res, numChanges, doUpdate, writer, connection, attrib, column);
                		continue;
                	} else if (type.equals("DATETIME")) {
                		numChanges = checkDatetime(req, res, numChanges, doUpdate, writer, connection, attrib, column);
                		continue;
                	} else if (type.equals("TIMESTAMP")) {
                		numChanges = checkTimestamp(req, res, numChanges, doUpdate, writer, connection, attrib, column);
                		continue;
                	} else if (type.equals("DATE")) {
                		numChanges = checkDate(req, res, numChanges, doUpdate, writer, connection, attrib, column);
                		continue;
                	} else if (type.equals("TIME")) {
                		numChanges = checkTime(req, res, numChanges, doUpdate, writer, connection, attrib, column);
                		continue;
                	} else if (type.equals("LONG")) {
                		numChanges = checkLong(req, res, numChanges, doUpdate, writer, connection, attrib, column);
                		continue;
                	} else if (type.equals("TEXT")) {
                		numChanges = checkText(req, res, numChanges, doUpdate, writer, connection, attrib, column);
                		continue;
                	} else if (type.equals("BLOB")) {
                		numChanges = checkBlob(req, res, numChanges, doUpdate, writer, connection, attrib, column);
                		continue;
                	} else if (type.equals("DOUBLE")) {
                		numChanges = checkDouble(req, res, numChanges, doUpdate, writer, connection, attrib, column);
                		continue;
                	} else if (type.equals("UNKNOWN")) {
		                    // An UNKNOWN attribute type counts as a change and is reported in red,
		                    // but no checkbox or DDL is produced for it.
		                    numChanges++;
		                    if (numChanges == 1) {
		                    	entityMsg(writer, entity, doUpdate);
		                    }
        					writer.println("<B><FONT color='#ff0000' size='4'>");
		        			writer.println("&nbsp;&nbsp;&nbsp;Error: " + attrib.getName() + " has unknown type</FONT></B><BR>\n");
                   	} else {
	                    // Any type name not handled above is reported as an internal error,
	                    // showing the name so that a missing check method can be spotted.
	                    numChanges++;
	                    if (numChanges == 1) {
	                    	entityMsg(writer, entity, doUpdate);
	                    }
    					writer.println("<B><FONT color='#ff0000' size='4'>");
	        			writer.println("&nbsp;&nbsp;&nbsp;Internal Error: " + attrib.getName() + " has unknown type (" + type + ")</FONT></B><BR>\n");
                   	}
                }
            }
        }
        
        // Check for columns in the table that are not in the NorbeLio definition
        enumx = cols.elements();
        while (enumx.hasMoreElements()) {
            Column col = (Column) enumx.nextElement();
            // See if we have it in our list
            String field = col.field;
            boolean alternate = false;
            // The 9 characters removed are the length of "_ALT_LANG", so "NAME_ALT_LANG" is
            // matched against NAME; the suffix test is case-sensitive.
            if (field.endsWith("_ALT_LANG")) {
            	alternate = true;
            	field = field.substring(0, field.length() - 9);
            }
            Enumeration<DDAttribute> enum2 = entity.getAttributes();
            boolean found = false;
            while (enum2.hasMoreElements()) {
                DDAttribute attrib = enum2.nextElement();
                String columnName = attrib.g_DatabaseColumn();
                if (columnName.equalsIgnoreCase(field)) {
                	// Make sure it matches multi-language
                	if (!alternate || attrib.g_MultiLanguage()) {
	                    found = true;
	                    break;
                	}
                }
            }
            // Unmatched columns go to deleteColumn, which lists them in red or drops them if
            // ticked.
            if (!found) {
                numChanges++;
                if (numChanges == 1) {
                	entityMsg(writer, entity, doUpdate);
                }
                deleteColumn(req, res, doUpdate, writer, connection, col);
            }
        }
        writer.flush();
    }

    private void entityMsg(PrintWriter writer, DDEntity entity, boolean doUpdate) {
    	// The heading reads "Changes for entity X:" in the preview and "Update X:" in the update
    	// pass.
    	String op = doUpdate ? "Update " : "Changes for entity ";
    	writer.println("<B>" + op + entity.getName() + ":</B><BR>\n");
        writer.flush();
    }
	
    
    /**
     * Expects INT(11) AUTO_INCREMENT; warning marks a length other than 11, and problem marks a
     * different type, a length under 11, a missing NOT NULL required by a key, or a missing
     * auto-increment. Example: int(10) auto_increment gives both, and bigint(20) is a problem.
     */
    private long checkIdentity(HttpServletRequest req, HttpServletResponse res, long numChanges, boolean doUpdate, PrintWriter writer, Connection connection, DDAttribute attrib, Column column) throws RepositoryException, SQLException {
    	String type = "INT";
    	int length = 11;
    	int decimals = -1;
    	boolean notNull = attrib.g_PrimaryKey() || attrib.g_UniqueKey();
    	boolean autoIncrement = true;

    	boolean warning = column.length != length;
        boolean problem = !column.type.equals("INT") || column.length < length
    					|| (notNull && !column.notNull)
        				|| !column.autoIncrement;
        if (warning || problem) {
            numChanges++;
            if (numChanges == 1) {
            	entityMsg(writer, attrib.getEntity(), doUpdate);
            }
            // The proposed MODIFY always keeps AUTO_INCREMENT and fixes the length at 11.
            Column newColumn = new Column(column.table, column.field, type, length, decimals, notNull, null, true);
            updateColumn(req, res, doUpdate, writer, connection, column, newColumn, problem);
        }
        return numChanges;
    }

    /**
     * Expects VARCHAR of the attribute length. Example with length 40: varchar(60) is only a
     * warning and is shown grey, though ticking it shrinks the column to VARCHAR(40); text has
     * length -1, so it is also only a warning; int(11) is a problem.
     */
    private long checkVarchar(HttpServletRequest req, HttpServletResponse res, long numChanges, boolean doUpdate, PrintWriter writer, Connection connection, DDAttribute attrib, Column column) throws RepositoryException, SQLException {
    	String type = "VARCHAR";
    	long length = attrib.g_ColumnLength();
    	int decimals = -1;
    	boolean notNull = attrib.g_PrimaryKey() || attrib.g_UniqueKey();

    	boolean warning = (!column.type.equals("VARCHAR") && !column.type.equals("CHAR"))
    						|| column.length != length;
        // TEXT is exempt from the length test because describe gives it no length.
        boolean problem = (!column.type.equals("VARCHAR") && !column.type.equals("TEXT") && !column.type.equals("CHAR"))
				|| (!column.type.equals("TEXT") && column.length < length)
        		|| (notNull && !column.notNull)
				|| column.autoIncrement;
        if (warning || problem) {
            numChanges++;
            if (numChanges == 1) {
            	entityMsg(writer, attrib.getEntity(), doUpdate);
            }
            Column newColumn = new Column(column.table, column.field, type, length, decimals, notNull, null, false);
            updateColumn(req, res, doUpdate, writer, connection, column, newColumn, problem);
        }
        return numChanges;
    }
    
    /**
     * Expects CHAR of the attribute length; any other type, a shorter length, a missing key NOT
     * NULL or auto-increment is a problem, and any length difference alone is a warning.
     */
    private long checkChar(HttpServletRequest req, HttpServletResponse res, long numChanges, boolean doUpdate, PrintWriter writer, Connection connection, DDAttribute attrib, Column column) throws RepositoryException, SQLException {
    	String type = "CHAR";
    	long length = attrib.g_ColumnLength();
    	int decimals = -1;
    	boolean notNull = attrib.g_PrimaryKey() || attrib.g_UniqueKey();

    	boolean warning = column.length != length;
        boolean problem = !column.type.equals(type) || column.length < length
				|| (notNull && !column.notNull)
				|| column.autoIncrement;
        if (warning || problem) {
            numChanges++;
            if (numChanges == 1) {
            	entityMsg(writer, attrib.getEntity(), doUpdate);
            }
            Column newColumn = new Column(column.table, column.field, type, length, decimals, notNull, null, false);
            updateColumn(req, res, doUpdate, writer, connection, column, newColumn, problem);
        }
        return numChanges;
    }
    
    /**
     * Expects INT with the attribute length, or 11 when the attribute gives none. Example:
     * bigint(20) against 11 is a warning only, since BIGINT is accepted and 20 is not shorter, yet
     * its proposed MODIFY would make it INT(11).
     */
    private long checkInteger(HttpServletRequest req, HttpServletResponse res, long numChanges, boolean doUpdate, PrintWriter writer, Connection connection, DDAttribute attrib, Column column) throws RepositoryException, SQLException {
    	String type = "INT";
    	long length = attrib.g_ColumnLength();
    	if (length <= 0)
    		length = 11;
    	int decimals = -1;
    	boolean notNull = attrib.g_PrimaryKey() || attrib.g_UniqueKey();

    	boolean warning = !column.type.equals(type) || column.length != length;
        boolean problem = (!column.type.equals("INT") && !column.type.equals("BIGINT"))
				|| (column.length < length)
				|| (notNull && !column.notNull)
				|| column.autoIncrement;
        if (warning || problem) {
            numChanges++;
            if (numChanges == 1) {
            	entityMsg(writer, attrib.getEntity(), doUpdate);
            }
            Column newColumn = new Column(column.table, column.field, type, length, decimals, notNull, null, false);
            updateColumn(req, res, doUpdate, writer, connection, column, newColumn, problem);
        }
        return numChanges;
    }
    
    
    /**
     * The date and time checks have no warning case: only a different type, a missing key NOT NULL
     * or auto-increment gives a change, and definition() drops the length for these types.
     */
    private long checkDatetime(HttpServletRequest req, HttpServletResponse res, long numChanges, boolean doUpdate, PrintWriter writer, Connection connection, DDAttribute attrib, Column column) throws RepositoryException, SQLException {
    	String type = "DATETIME";
    	long length = attrib.g_ColumnLength();
    	int decimals = -1;
    	boolean notNull = attrib.g_PrimaryKey() || attrib.g_UniqueKey();

    	boolean warning = false;
        boolean problem = !column.type.equals(type)
				|| (notNull && !column.notNull)
				|| column.autoIncrement;
        if (warning || problem) {
            numChanges++;
            if (numChanges == 1) {
            	entityMsg(writer, attrib.getEntity(), doUpdate);
            }
            Column newColumn = new Column(column.table, column.field, type, length, decimals, notNull, null, false);
            updateColumn(req, res, doUpdate, writer, connection, column, newColumn, problem);
        }
        return numChanges;
    }
    
    /**
     * Same rules as checkDatetime, with TIMESTAMP as the expected type.
     */
    private long checkTimestamp(HttpServletRequest req, HttpServletResponse res, long numChanges, boolean doUpdate, PrintWriter writer, Connection connection, DDAttribute attrib, Column column) throws RepositoryException, SQLException {
    	String type = "TIMESTAMP";
    	long length = attrib.g_ColumnLength();
    	int decimals = -1;
    	boolean notNull = attrib.g_PrimaryKey() || attrib.g_UniqueKey();

    	boolean warning = false;
        boolean problem = !column.type.equals(type)
				|| (notNull && !column.notNull)
				|| column.autoIncrement;
        if (warning || problem) {
            numChanges++;
            if (numChanges == 1) {
            	entityMsg(writer, attrib.getEntity(), doUpdate);
            }
            Column newColumn = new Column(column.table, column.field, type, length, decimals, notNull, null, false);
            updateColumn(req, res, doUpdate, writer, connection, column, newColumn, problem);
        }
        return numChanges;
    }
    
    /**
     * Same rules as checkDatetime, with DATE as the expected type.
     */
    private long checkDate(HttpServletRequest req, HttpServletResponse res, long numChanges, boolean doUpdate, PrintWriter writer, Connection connection, DDAttribute attrib, Column column) throws RepositoryException, SQLException {
    	String type = "DATE";
    	long length = attrib.g_ColumnLength();
    	int decimals = -1;
    	boolean notNull = attrib.g_PrimaryKey() || attrib.g_UniqueKey();

    	boolean warning = false;
        boolean problem = !column.type.equals(type)
				|| (notNull && !column.notNull)
				|| column.autoIncrement;
        if (warning || problem) {
            numChanges++;
            if (numChanges == 1) {
            	entityMsg(writer, attrib.getEntity(), doUpdate);
            }
            Column newColumn = new Column(column.table, column.field, type, length, decimals, notNull, null, false);
            updateColumn(req, res, doUpdate, writer, connection, column, newColumn, problem);
        }
        return numChanges;
    }
    
    /**
     * Same rules as checkDatetime, with TIME as the expected type.
     */
    private long checkTime(HttpServletRequest req, HttpServletResponse res, long numChanges, boolean doUpdate, PrintWriter writer, Connection connection, DDAttribute attrib, Column column) throws RepositoryException, SQLException {
    	String type = "TIME";
    	long length = attrib.g_ColumnLength();
    	int decimals = -1;
    	boolean notNull = attrib.g_PrimaryKey() || attrib.g_UniqueKey();

    	boolean warning = false;
        boolean problem = !column.type.equals(type)
				|| (notNull && !column.notNull)
				|| column.autoIncrement;
        if (warning || problem) {
            numChanges++;
            if (numChanges == 1) {
            	entityMsg(writer, attrib.getEntity(), doUpdate);
            }
            Column newColumn = new Column(column.table, column.field, type, length, decimals, notNull, null, false);
            updateColumn(req, res, doUpdate, writer, connection, column, newColumn, problem);
        }
        return numChanges;
    }
    
    /**
     * Expects BIGINT. Example: with an attribute length of 0, bigint(20) is a warning because 20
     * differs from 0, but not a problem, and the proposed definition is plain BIGINT since no
     * length is written when it is not positive.
     */
    private long checkLong(HttpServletRequest req, HttpServletResponse res, long numChanges, boolean doUpdate, PrintWriter writer, Connection connection, DDAttribute attrib, Column column) throws RepositoryException, SQLException {
    	String type = "BIGINT";
    	long length = attrib.g_ColumnLength();
    	int decimals = -1;
    	boolean notNull = attrib.g_PrimaryKey() || attrib.g_UniqueKey();

    	boolean warning = column.length != length;
        boolean problem = !column.type.equals(type)
				|| (column.length < length)
				|| (notNull && !column.notNull)
				|| column.autoIncrement;
        if (warning || problem) {
            numChanges++;
            if (numChanges == 1) {
            	entityMsg(writer, attrib.getEntity(), doUpdate);
            }
            Column newColumn = new Column(column.table, column.field, type, length, decimals, notNull, null, false);
            updateColumn(req, res, doUpdate, writer, connection, column, newColumn, problem);
        }
        return numChanges;
    }
    
    /**
     * Expects TEXT; a VARCHAR column is a warning but not a problem, while any other type is a
     * problem, and the proposed TEXT carries no length.
     */
    private long checkText(HttpServletRequest req, HttpServletResponse res, long numChanges, boolean doUpdate, PrintWriter writer, Connection connection, DDAttribute attrib, Column column) throws RepositoryException, SQLException {
    	String type = "TEXT";
    	long length = attrib.g_ColumnLength();
    	int decimals = -1;
    	boolean notNull = attrib.g_PrimaryKey() || attrib.g_UniqueKey();

    	boolean warning = !column.type.equals("TEXT");
        boolean problem = (!column.type.equals("TEXT") && !column.type.equals("VARCHAR"))
				|| (notNull && !column.notNull)
				|| column.autoIncrement;
        if (warning || problem) {
            numChanges++;
            if (numChanges == 1) {
            	entityMsg(writer, attrib.getEntity(), doUpdate);
            }
            Column newColumn = new Column(column.table, column.field, type, length, decimals, notNull, null, false);
            updateColumn(req, res, doUpdate, writer, connection, column, newColumn, problem);
        }
        return numChanges;
    }
    
    /**
     * Only a type other than BLOB, a missing key NOT NULL or auto-increment gives a change.
     */
    private long checkBlob(HttpServletRequest req, HttpServletResponse res, long numChanges, boolean doUpdate, PrintWriter writer, Connection connection, DDAttribute attrib, Column column) throws RepositoryException, SQLException {
    	String type = "BLOB";
    	long length = attrib.g_ColumnLength();
    	int decimals = -1;
    	boolean notNull = attrib.g_PrimaryKey() || attrib.g_UniqueKey();

    	boolean warning = false;
        boolean problem = !column.type.equals(type)
				|| (notNull && !column.notNull)
				|| column.autoIncrement;
        if (warning || problem) {
            numChanges++;
            if (numChanges == 1) {
            	entityMsg(writer, attrib.getEntity(), doUpdate);
            }
            Column newColumn = new Column(column.table, column.field, type, length, decimals, notNull, null, false);
            updateColumn(req, res, doUpdate, writer, connection, column, newColumn, problem);
        }
        return numChanges;
    }
    
    /**
     * Length is compared only when both sides are positive. The expected scale is -1, so a column
     * parsed as double(10,2) is a problem while plain "double" passes, and the proposed
     * DOUBLE(length) has no scale.
     */
    private long checkDouble(HttpServletRequest req, HttpServletResponse res, long numChanges, boolean doUpdate, PrintWriter writer, Connection connection, DDAttribute attrib, Column column) throws RepositoryException, SQLException {
    	String type = "DOUBLE";
    	long length = attrib.g_ColumnLength();
    	int decimals = -1;
    	boolean notNull = attrib.g_PrimaryKey() || attrib.g_UniqueKey();

    	boolean warning = (length > 0 && column.length > 0)
    						&& (column.length != length);
        boolean problem = !column.type.equals(type)
				|| (length > 0 && column.length > 0 && column.length < length)
				|| (column.decimals != decimals)
				|| (notNull && !column.notNull)
				|| column.autoIncrement;
        if (warning || problem) {
            numChanges++;
            if (numChanges == 1) {
            	entityMsg(writer, attrib.getEntity(), doUpdate);
            }
            Column newColumn = new Column(column.table, column.field, type, length, decimals, notNull, null, false);
            updateColumn(req, res, doUpdate, writer, connection, column, newColumn, problem);
        }
        return numChanges;
    }

    /**
     * In the preview this draws a checkbox named add_<field>; in the update pass the ALTER runs
     * only if that parameter came back, since browsers send only ticked checkboxes, and otherwise
     * it is reported as skipped.
     */
    private void addColumn(HttpServletRequest req, HttpServletResponse res, boolean doUpdate, PrintWriter writer, Connection connection, Column column) throws RepositoryException, SQLException {
        String param = "add_" + column.field;
        if (doUpdate) {
        	String val = req.getParameter(param);
        	if (val == null) {
        		report(writer, "#555555", null, "Add", column.field, null, column, "skipped");
        	} else {
                String ddl = "ALTER TABLE " + column.table + " ADD " + column.field + " " + column.definition() + "";
                if (showDDL) {
                	indent(writer);
                	writer.print("<FONT color='#bbbbff'>" + ddl + "</FONT><BR>");
                }
                // The statement runs before "done" is reported; a failure throws out to doPost and
                // no "done" line appears for it.
                executeDdl(connection, ddl);
    	        report(writer, "#0000ff", null, "Add", column.field, null, column, "done");
        	}
            writer.flush();
       } else {
	        report(writer, "#00aa00", param, "Add", column.field, null, column, "");
        }
    }
    
    /**
     * Follows the same preview and update steps as addColumn with the parameter update_<field>;
     * isProblem only chooses the preview colour, orange for problems and grey for warnings.
     */
    private void updateColumn(HttpServletRequest req, HttpServletResponse res, boolean doUpdate, PrintWriter writer, Connection connection, Column oldColumn, Column newColumn, boolean isProblem) throws SQLException {
        String param = "update_" + newColumn.field;
        if (doUpdate) {
        	String val = req.getParameter(param);
        	if (val == null) {
        		report(writer, "#555555", null, "Update", newColumn.field, oldColumn, newColumn, "skipped");
        	} else {
	            // MODIFY replaces the whole column definition, so attributes that definition()
	            // does not write, such as a default, are not carried into the new definition.
	            String ddl = "ALTER TABLE " + newColumn.table + " MODIFY " + newColumn.field + " " + newColumn.definition() + "";
                if (showDDL) {
                	indent(writer);
                	writer.print("<FONT color='#bbbbff'>" + ddl + "</FONT><BR>");
                }
                executeDdl(connection, ddl);
                report(writer, "#0000ff", null, "Update", newColumn.field, oldColumn, newColumn, "done");
        	}
            writer.flush();
        } else {
            String color = isProblem ? "#ff8800" : "#888888";
	        report(writer, color, param, "Update", newColumn.field, oldColumn, newColumn, "");
        }
    }
    
    /**
     * Follows the same preview and update steps as addColumn with the parameter delete_<field>,
     * and proposes dropping the column in red.
     */
    private void deleteColumn(HttpServletRequest req, HttpServletResponse res, boolean doUpdate, PrintWriter writer, Connection connection, Column column) throws SQLException {
        String param = "delete_" + column.field;
        if (doUpdate) {
        	String val = req.getParameter(param);
        	if (val == null) {
        		report(writer, "#555555", null, "Delete", column.field, column, null, "skipped");
        	} else {
	            String ddl = "ALTER TABLE " + column.table + " DROP " + column.field;
                if (showDDL) {
                	indent(writer);
                	writer.print("<FONT color='#bbbbff'>" + ddl + "</FONT><BR>");
                }
                executeDdl(connection, ddl);
                report(writer, "#0000ff", null, "Delete", column.field, column, null, "done");
        	}
            writer.flush();
       } else {
	        report(writer, "#ff0000", param, "Delete", column.field, column, null, "");
        }
    }
    
    
    /**
     * Runs one column change (UpdateSchemaHelper's SQL mode writes it out instead).
     */
    protected void executeDdl(Connection connection, String ddl) throws SQLException {
        // try-with-resources closes the statement even when execute throws.
        try (Statement statement = connection.createStatement()) {
            statement.execute(ddl);
        }
    }

    private void indent(PrintWriter writer) {
        // Seven non-breaking spaces indent each change line under its entity heading.
        writer.print("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
    }
    /**
     * Writes one change line such as "Update CODE VARCHAR(60) -> VARCHAR(40)... done". The old
     * definition is empty for an add and the new one for a delete, and the arrow appears only when
     * both exist.
     */
    private void report(PrintWriter writer, String color, String checkBoxParam, String op, String column, Column oldColumn, Column newColumn, String result) {
    	String oldDesc = (oldColumn == null) ? "" : oldColumn.definition();
    	String newDesc = (newColumn == null) ? ""  : newColumn.definition();
        indent(writer);
        // Only the preview passes a parameter name, so checkboxes appear only there.
        if (checkBoxParam != null) {
        	// Add a checkbox to allow this change to be selected or not.
            writer.println("<INPUT type='checkbox' name='" + checkBoxParam + "'>\n");
        }
        writer.print("<font color='" + color + "'>");
        writer.print(op);
        writer.print(" " + column);
        writer.print(" " + oldDesc);
        if (oldColumn != null && newColumn != null) {
        	writer.print(" -> ");
        }
        writer.print(" " + newDesc);
        // The preview passes an empty result, so its lines have no "..." suffix.
        if (result != null && !result.equals("")) {
        	writer.println("... " + result);
        }
        writer.println("</font>");
        writer.println("</BR>");
        writer.flush();
    }

}
