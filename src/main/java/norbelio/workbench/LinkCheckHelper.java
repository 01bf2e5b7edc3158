/*
 * Runs a background thread that checks repository links: for each attribute of a "D"-scope entity
 * that links to another entity, every non-null value in the referring table must appear among the
 * unique-key values of the linked table. run chooses either every entity or one named entity,
 * checkEntity writes an HTML report around repeated checkAttribute calls, and updateEntityStatus
 * rewrites a small per-entity status file as work proceeds. The status and cancel fields are
 * shared with callers on other threads through getStatus, cancelCheck and findChecker. A report
 * that ends with no problems is deleted.
 */
package norbelio.workbench;

import com.evnoria.data.XData;
import com.evnoria.xpc.XpcLogin;
import com.evnoria.xpc.XpcSecurity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import norbelio.misc.Context;
import norbelio.misc.MiscInternal;
import norbelio.misc.ServletUiModule;
import norbelio.misc.TtConfig;
import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.RepositoryException;
import norbelio.repository.NorbeLio;

/**
 * This class does the work of checking repository links.
 */
public class LinkCheckHelper extends Thread
{
	/**
	 * Subdirectory name given to TtConfig for both the report files and the status files.
	 */
	public static final String REPORT_DIRECTORY				= "linkCheck";
	
	/**
	 * An empty string makes run check every "D"-scope entity; any other value is looked up as one
	 * entity in scope "phinza".
	 */
	private String entityName = "";
	/**
	 * Set only by cancelCheck; polled by run, checkEntity, checkAttribute and delay, and read by
	 * findChecker to pass over cancelled checkers.
	 */
	private boolean cancel = false;
	/**
	 * Latest progress or error message, returned by getStatus.
	 */
	private String status = "";
	
	
	public LinkCheckHelper(String entityName) {
		super();
		this.entityName = entityName;
		// Until run replaces it, the status is just the entity name, or empty for a full check.
		setStatus(entityName);
	}
	
	/*
	 * Run the thread in checking for bad repository links.
	 */
	public void run()
	{
		// The thread was built with no Runnable target, so this call does nothing and the real
		// work follows.
		super.run();
		
		try {
			// Get the database connection for the checking
			XpcSecurity securityDetails = XpcLogin.login("norbelio.admin", "administrator", "administrator");		
			Context context = MiscInternal.getContextFromSecurity(securityDetails);
			// The error stays readable through getStatus, and delay keeps the thread alive for up
			// to one second, or until cancelled, during which findChecker can still return it.
			if (context == null) {
				setStatus("Error: could not database context");
				delay();
				return;
			}
			Connection connection = context.getConnection();
			
			// Check one table, or all of them?
			if ( entityName.equals("")) {
				// Check all tables
				Enumeration<DDEntity> enumx = NorbeLio.getEntitiesInAlphabeticOrder();
				// Entities arrive in alphabetical order, and only those with scope type "D" are
				// checked.
				while (enumx.hasMoreElements()) {
					// Get the current entity
					DDEntity entity = enumx.nextElement();
					
					// Handle each type separately.	
					if(!entity.getScopeType().equals("D")) {
						continue;
					}
			
					// Check for links to this entity.
                    String entityName = entity.getName();
					setStatus("Checking " + entityName);
					checkEntity(connection, entity);
					// Cancellation is seen between entities, after the current entity's report has
					// been closed.
					if ( cancel ) {
						return;
					}
				}
					
			} else {
				// Check one entity
				setStatus("Checking " + entityName);
				// A name that is not found gives null, and the run then ends with the status still
				// "Checking" that name.
				DDEntity entity = NorbeLio.findEntity("D", "phinza", entityName);
				if (entity != null) {
					checkEntity(connection, entity);
				}
			}
			
		} catch (Exception e) {
			// Any exception, including a failed report or status write, ends the run with its text
			// in the status.
			setStatus("Error: " + e.toString());
			delay();
			return;
		}
	}
	
	/**
	 * Sums the problems from each linked attribute; e.g. totals of 2 and 1 give the status "3 bad
	 * links", and zero gives "ok".
	 */
	private void checkEntity(Connection connection, DDEntity entity) throws RepositoryException, IOException {
		
		String filename = entityReportFilename(entity.getName());
		// Opening the stream replaces any earlier report for the same entity name.
		OutputStream os = new FileOutputStream(filename);
		PrintWriter writer = new PrintWriter(os);
		writer.println("<HTML>");
		writer.println("<HEAD>");
		writer.println("<TITLE>Bad Links in " + entity.getName() + "</TITLE>");
		writer.println("<STYLE type=\"text/css\">");
		writer.println("<!--");
		writer.println(".content {");
		writer.println("color: #000000;");
		writer.println("FONT: 8pt tahoma, sans-serif, arial;");
		writer.println("}");
            		
		writer.println(".frame {");
		writer.println("font: 8pt tahoma, sans-serif, arial;");
		writer.println("color: #ffffff;");
		writer.println("line-height: 120%;");
		writer.println("background-color:#777777;");
		writer.println("}");
            		
		writer.println("-->");
		writer.println("</STYLE>");
		writer.println("</HEAD>");
		writer.println("  <BODY class=content>");
		writer.println("  <B>Link Check for " + entity.getName() + "</b><br>");
        
        // Check each attribute in the table
		int problemCnt = 0;
        try {
            Enumeration<DDAttribute> enumx = entity.getAttributes();
            while (enumx.hasMoreElements()) {
                
				// Checked before each attribute; a cancelled report gets its closing tags and the
				// status "cancelled", and the file is kept.
				if ( cancel ) {
					writer.println("  </BODY>");
					writer.println("</HTML>");
					updateEntityStatus(entity, false, "cancelled");
					writer.close();
					os.close();
					return;
				}
                
                // If this attribute is linked to another table, check that...
                DDAttribute attribute = enumx.nextElement();
                // Attributes for which no linked entity is found are not links and are skipped.
                DDEntity linkEntity = attribute.findLinkedEntity(true);
                if (linkEntity != null) {
					setStatus(entity.getName() + "." + attribute.getName());
					// The status file shows "in progress" while each linked attribute is checked.
					updateEntityStatus(entity, true, "Checking " + attribute.getName());
                    problemCnt += checkAttribute(writer, connection, attribute);
                }
            }

        } catch (Exception e) {
			// An exception from any attribute writes its stack trace into the report, sets the
			// status "exception" and keeps the file.
			writer.println("<PRE>");
            writer.println("Excepton: " + e.toString());
            e.printStackTrace(writer);
			writer.println("</PRE>");
			writer.println("  </BODY>");
			writer.println("</HTML>");
            problemCnt++;
			updateEntityStatus(entity, false, "exception");
			writer.close();
			os.close();
            return;
        }
        
        writer.println();
        writer.println();
        writer.println("-- Checks complete --");
		writer.println("  </BODY>");
		writer.println("</HTML>");
		if (problemCnt > 0) {
			updateEntityStatus(entity, false, "" + problemCnt + " bad links");
		} else {
			updateEntityStatus(entity, false, "ok");
		}
		writer.close();
		os.close();
		
		// Delete the file if no problems.
		if (problemCnt == 0) {
			// Only a check that completes with zero problems gets here to delete its report;
			// cancelled or failed reports returned earlier and remain.
			File file = new File(filename);
			file.delete();
		}
	}
    
    /*
     * Check a particular attribute, to see that all records in that table have an
     * corresponding link to a record in another table.
     */
    private int checkAttribute(PrintWriter writer, Connection connection, DDAttribute attribute) throws RepositoryException, SQLException {
        // Returns the number of bad links found in this attribute's column and writes one table
        // row per bad link into the report.
        DDEntity entity = attribute.getEntity();
		DDEntity linkEntity = attribute.findLinkedEntity(true);
        
        // Build a hashtable with all the values for the joined table.
        String sql = "select " + linkEntity.findUniqueKey().g_DatabaseColumn() + " from " + linkEntity.getTableName();
        // One Statement serves all three queries; each new executeQuery closes the previous
        // ResultSet, and the finally block closes the Statement.
        Statement s = connection.createStatement();
        try {
        ResultSet rs = s.executeQuery(sql);
        // Every unique-key value of the linked table is held in memory as a string; "Y" is only a
        // marker, and lookups test for presence.
        Hashtable<String,String> hashTable = new Hashtable<String,String>(10000);
        while (rs.next()) {
            String key = rs.getString(1);
            hashTable.put(key, "Y");
        }
        rs.close();
        
        // Now run through the entity into which the link feeds, and check the
        // ones that have a link.
		int numRecs = 999;
		// The count is used only in progress text and the "Checked" line; 999 remains if the query
		// returns no row.
		sql = "select count(*) from " + entity.getTableName();
		rs = s.executeQuery(sql);
		if (rs.next()) {
			numRecs = rs.getInt(1);
		}
		
        // Reads each referring row's own unique key, which identifies the bad row in the report,
        // together with its link column.
        sql = "select " + entity.findUniqueKey().g_DatabaseColumn() + ", " + attribute.g_DatabaseColumn() + " from " + entity.getTableName();
		rs = s.executeQuery(sql);
		
		writer.flush();
		int problemCnt = 0;
        int cnt = 1;
        while (rs.next()) {
			setStatus(entity.getName() + "." + attribute.getName() + "(" + cnt + " of " + numRecs + ")");
            String key = rs.getString(1);
            String value = rs.getString(2);
            // Null link values are never counted. A non-null value absent from the table is: e.g.
            // value "42" with linked keys {"41", "43"} adds one row, compared as strings.
            if (value != null) {
                if (value == null || hashTable.get(value) == null) {
                    // invalid
                    if (value == null) {
                        value = "(null)";
                    }
					// The post-increment makes the test true only for the first problem, so the
					// table header is written once per attribute.
					if (problemCnt++ == 0) {
						writer.println("<BR>");
						writer.println("<TABLE cellpadding=0 cellspacing=0>");
						writer.println("  <TR>");
						writer.println("    <TD class=content nowrap></TD>");
						writer.println("    <TD class=content nowrap colspan=6>");
						writer.println("Invalid references in " + entity.getName() + "." + attribute.getName());
						writer.println("    </TD>");
						writer.println("    <TD class=content nowrap></TD>");
						writer.println("  </TR>");
						
						writer.println("  <TR>");
						writer.println("    <TD class=content width=20></TD>");
						writer.println("    <TD class=frame nowrap width=1></TD>");
						writer.println("    <TD class=frame nowrap width=5></TD>");
						// Column names and cell values pass through ServletUiModule.htmlString
						// before they are written into the HTML.
						writer.println("    <TD class=frame nowrap width=100>" + ServletUiModule.htmlString(entity.findUniqueKey().getName()) + "</TD>");
						writer.println("    <TD class=frame nowrap width=5></TD>");
						writer.println("    <TD class=frame nowrap>" + ServletUiModule.htmlString(attribute.getName()) + "</TD>");
						writer.println("    <TD class=frame nowrap width=5></TD>");
						writer.println("    <TD class=frame nowrap width=1></TD>");
						writer.println("  </TR>");
					}
					
					writer.println("  <TR>");
					writer.println("    <TD class=content nowrap></TD>");
					writer.println("    <TD class=frame nowrap></TD>");
					writer.println("    <TD class=content nowrap></TD>");
					writer.println("    <TD class=content nowrap>" + ServletUiModule.htmlString(key) + "</TD>");
					writer.println("    <TD class=content nowrap></TD>");
					writer.println("    <TD class=content nowrap>" + ServletUiModule.htmlString(value) + "</TD>");
					writer.println("    <TD class=content nowrap></TD>");
		            writer.println("    <TD class=frame nowrap></TD>");
					writer.println("  </TR>");
					// Flushing after every row keeps the report on disk current while a long check
					// runs.
					writer.flush();
                }
				// Cancellation is tested only after rows with a non-null link value.
				if (cancel) {
					break;
				}
            }
            // Counts every row, null links included, giving progress such as "(120 of 5000)".
            cnt++;
        }
		if (problemCnt > 0) {
			writer.println("  <TR>");
			writer.println("    <TD class=content></TD>");
			writer.println("    <TD class=frame colspan=7 height=1></TD>");
			writer.println("  </TR>");
			writer.println("</TABLE>");
			writer.println("<BR>");
		}
		
		// The record count is written only when the check was cancelled or found problems.
		if ( cancel || problemCnt > 0 ) {
			writer.println("Checked " + numRecs + " records.<BR>");
		}
		
		if ( cancel ) {
			writer.println("<BR>*** CHECKING CANCELLED ***<BR>");
		}
		writer.flush();
        rs.close();
        return problemCnt;
        } finally {
            s.close();
        }
    }

	/**
	 * delay
	 * @return	True if a cancel instruction is received, false on time out.
	 */
	private boolean delay()
	{
		// Busy-waits for up to one second, yielding whenever the elapsed milliseconds are a
		// multiple of ten, and returns true at once if cancelled.
		long start = System.currentTimeMillis();
		while ( true ) {
			long now = System.currentTimeMillis();
			long duration = now - start;
			if ( duration > 1000 ) {
				return false; // Time out
			}
			if ( (duration % 10) == 0 ) {
				Thread.yield();
			}
			
			if (cancel) {
				return true; // Cancelled
			}
		}
	}
	
	/**
	 * findChecker
	 * 
	 * @return The instance performing the check, or null if none or no longer valid.
	 */
	public static LinkCheckHelper findChecker()
	{
		LinkCheckHelper checker;
		
		// Thread.enumerate copies up to 1024 active threads of the current thread group and its
		// subgroups; any more are not examined.
		Thread[] arr = new Thread[1024];
		int num = Thread.enumerate(arr);
		
		for ( int i = 0; i < num; i++ ) {
			if ( arr[i] instanceof LinkCheckHelper ) {
				checker = (LinkCheckHelper) arr[i];
				// A cancelled checker that is still winding down is passed over, so null can be
				// returned while it runs.
				if ( checker.cancel == false ) {
					return checker;
				}
			}
		}
		return null;
	}
	
	/**
	 * setStatus
	 * 
	 * @param message
	 */
	private void setStatus(String message)
	{
		status = message;
	}
	
	/**
	 * getStatus
	 * 
	 * @return
	 */
	public String getStatus()
	{
		return status;
	}
	
	/**
	 * entitySummaryFilename
	 * @param entity
	 * @return
	 */
	public static String entitySummaryFilename(DDEntity entity) throws RepositoryException {
		// Status files are named by the entity's getNewId, while reports are named by entity name.
		return TtConfig.cfgLocalFilename(LinkCheckHelper.REPORT_DIRECTORY, "status-" + entity.getNewId());
	}
	
	/**
	 * entityReportFilename
	 * @param entityName
	 * @return
	 */
	public static String entityReportFilename(String entityName) throws RepositoryException {
		
		TtConfig.cfgLocalDirectory(LinkCheckHelper.REPORT_DIRECTORY);
		return TtConfig.cfgLocalFilename(LinkCheckHelper.REPORT_DIRECTORY, "report-" + entityName + ".html");
	}

	/**
	 * Update the status summary for the specified entity.
	 * 
	 * @param entity
	 * @param message
	 * @throws RepositoryException 
	 */
	private void updateEntityStatus(DDEntity entity, boolean inProgress, String message) throws IOException, RepositoryException {
		// Unless the check is in progress, the first cell holds the current time in yyyy-MM-dd
		// HH:mm form instead.
		String status = "in progress";
		if ( !inProgress ) {
			Date today = Calendar.getInstance().getTime();  
			DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			status = dateFormatter.format(today);
		}
		String filename = entitySummaryFilename(entity);
		// The file is overwritten on each call, so it holds just the latest three table cells,
		// with the message escaped by XData.htmlString.
		OutputStream os = new FileOutputStream(filename);
		PrintWriter pw = new PrintWriter(os);
		pw.println("<td nowrap>" + status + "</td>");
		pw.println("<td nowrap></td>");
		pw.println("<td nowrap>" + XData.htmlString(message) + "</td>");
		
		pw.close();
		os.close();
	}
	
	/*
	 * Cancel the check.
	 */
	public void cancelCheck()
	{
		// Takes effect at the next poll; run, checkEntity and checkAttribute then close their
		// reports and return.
		cancel = true;
	}
}
