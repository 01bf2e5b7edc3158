/*
 * Builds a downloadable text file of interface texts that still lack an alternate-language value,
 * read from the strings, entity, attribute, menu, menu_option and uimodule tables. doPost runs
 * seven queries on one connection and asks checkText whether a translation of each text, or of a
 * near form of it, is already stored in any of those tables. It collects only the texts with none,
 * merging case and plural variants through textInSet. It writes them one per line to a temporary
 * file, streams that file as an attachment and then deletes it. Any failure goes to
 * UiModule.handleException with the error URL from TtConfig.
 */
package norbelio.repository;

import com.evnoria.ui.UiModule;
import com.evnoria.ui.UiModuleApplicationUrls;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.misc.Context;
import norbelio.misc.TtConfig;

public class GetTranslationServlet extends HttpServlet
{
    private static final long serialVersionUID = 6502249043028799611L;

    /**
     * GET and POST produce the same export.
     */
    public void doGet( HttpServletRequest req, HttpServletResponse res ) throws ServletException, IOException
    {
        doPost(req, res);
    }

    /**
     * Runs the whole export: database reads, then the temporary file, then the response, in that
     * order, so the response headers are set only after the file is complete.
     */
    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
		/*********************************************************/
		/* Initialisation.                                      */
		/********************************************************/
        UiModuleApplicationUrls applicationUrls = new TtConfig();
        // Catches Throwable, so both the exception rethrown by the inner catch and any failure
        // while streaming reach the error handler.
        try {
            /************************************************/
            /* Connect to the database                      */
            /************************************************/
            FileOutputStream fout = null;
            // Declared outside the inner try and set to null so that the catch and finally blocks
            // can test what was actually opened.
            PrintStream p = null;
            File file = null;
		    Context con = null;
            java.sql.Connection cdb = null;
            java.sql.Statement stmt = null;
            java.sql.ResultSet result = null;
            // An exception inside this block is logged and passed on to the error page, so no
            // partial or stale file is streamed below.
            try {
                con = new Context();
                cdb = con.getConnection();
                // One Statement serves all seven queries; under JDBC, executing it again closes
                // its previous ResultSet, so the finally block only has to close the last one.
                stmt = cdb.createStatement();
                String str = "";

                // Holds the texts to export; as a HashSet it keeps no order, so lines in the file
                // do not follow the order of the queries.
                HashSet<String> set = new HashSet<String>();

                // From the hard coded strings table.
				result = stmt.executeQuery("SELECT string FROM strings WHERE alternate IS NULL OR alternate = ''");
				// The same loop runs for every query: skip blank texts, keep only texts with no
				// translation found anywhere, and add a text only if no case or plural variant of
				// it is already collected.
				while (result.next()) {
				    str = result.getString("string");
				    if (!isEmpty(str)) {
						// checkText returns either a non-empty translation or "", never null.
						String temp = checkText(str, cdb);
						if (temp.equals("")) {
						    // For example, after "Order" is collected, a later "orders" matches it
						    // and is not added; in that case updateTranslation is called with the
						    // text and the empty lookup result.
						    if (!textInSet(str, set))
						    	set.add(str);
						    else
						    	updateTranslation(str, temp, cdb);
						}
					}
				}
				// Only clears warnings; the ResultSet is replaced and closed by the next
				// executeQuery on the same statement.
				result.clearWarnings();
				
				// From the entity names table.
				String query = "SELECT heading FROM entity WHERE entity_name <> 'primitive' AND heading IS NOT NULL AND heading !='' AND (heading_alt_lang IS NULL OR heading_alt_lang = '')";
				// Entity headings, skipping rows whose entity_name is 'primitive' and rows that
				// already have heading_alt_lang.
				result = stmt.executeQuery(query);
				while (result.next()) {
				    str = result.getString("heading");
				    if (!isEmpty(str)) {
						String temp = checkText(str, cdb);
						if (temp.equals("")) {
						    if (!textInSet(str, set))
						    	set.add(str);
						    else
						    	updateTranslation(str, temp, cdb);
						}
					}
				}
				result.clearWarnings();
				// Attribute headings, with the same 'primitive' and alternate-language filter as
				// the entity query.
				query = "SELECT heading FROM attribute WHERE entity_name <> 'primitive' AND heading IS NOT NULL AND heading !='' AND (heading_alt_lang IS NULL OR heading_alt_lang = '')";
				result = stmt.executeQuery(query);
				while (result.next()) {
				    str = result.getString("heading");
				    if (!isEmpty(str)) {
						String temp = checkText(str, cdb);
						if (temp.equals("")) {
						    if (!textInSet(str, set))
						    	set.add(str);
						    else
						    	updateTranslation(str, temp, cdb);
						}
					}
				}
				result.clearWarnings();
		    	// Menu labels that have no label_alt_lang yet.
		    	query = "SELECT label FROM menu WHERE label IS NOT NULL AND label !='' AND (label_alt_lang IS NULL OR label_alt_lang = '')";
				result = stmt.executeQuery(query);
				while (result.next()) {
				    str = result.getString("label");
				    if (!isEmpty(str)) {
						String temp = checkText(str, cdb);
						if (temp.equals("")) {
						    if (!textInSet(str, set))
						    	set.add(str);
						    else
						    	updateTranslation(str, temp, cdb);
						}
					}
				}
				result.clearWarnings();
				// Menu option labels that have no label_alt_lang yet.
				query = "SELECT label FROM menu_option WHERE label IS NOT NULL AND label !='' AND (label_alt_lang IS NULL OR label_alt_lang = '')";
				result = stmt.executeQuery(query);
				while (result.next()) {
				    str = result.getString("label");
				    if (!isEmpty(str)) {
						String temp = checkText(str, cdb);
						if (temp.equals("")) {
						    if (!textInSet(str, set))
						    	set.add(str);
						    else
						    	updateTranslation(str, temp, cdb);
						}
					}
				}
				result.clearWarnings();
				// Menu option descriptions that have no description_alt_lang yet.
				query = "SELECT description FROM menu_option WHERE description IS NOT NULL AND description !='' AND (description_alt_lang IS NULL OR description_alt_lang = '')";
				result = stmt.executeQuery(query);
				while (result.next()) {
				    str = result.getString("description");
				    if (!isEmpty(str)) {
						String temp = checkText(str, cdb);
						if (temp.equals("")) {
						    if (!textInSet(str, set))
						    	set.add(str);
						    else
						    	updateTranslation(str, temp, cdb);
						}
					}
				}
				result.clearWarnings();
				// Module labels that have no label_alt_lang yet.
				query = "SELECT label FROM uimodule WHERE label IS NOT NULL AND label !='' AND (label_alt_lang IS NULL OR label_alt_lang = '')";
				result = stmt.executeQuery(query);
				while (result.next()) {
				    str = result.getString("label");
				    if (!isEmpty(str)) {
						String temp = checkText(str, cdb);
						if (temp.equals("")) {
						    if (!textInSet(str, set))
						    	set.add(str);
						    else
						    	updateTranslation(str, temp, cdb);
						}
					}
				}
				result.clearWarnings();
				// Module short labels, the last of the seven sources.
				query = "SELECT short_label FROM uimodule WHERE short_label IS NOT NULL AND short_label !='' AND (short_label_alt_lang IS NULL OR short_label_alt_lang = '')";
				result = stmt.executeQuery(query);
				while (result.next()) {
				    str = result.getString("short_label");
				    if (!isEmpty(str)) {
						String temp = checkText(str, cdb);
						if (temp.equals("")) {
						    if (!textInSet(str, set))
						    	set.add(str);
						    else
						    	updateTranslation(str, temp, cdb);
						}
					}
				}
				
				// File output stream to a file of this request's own, so that two exports at
				// once do not write or read each other's file.
				file = File.createTempFile("forTranslation", ".txt", new File("."));
				// The folder is the server's working directory; the file is read back below and
				// then deleted.
				fout = new FileOutputStream(file);
				// Writes with the platform default charset, one collected text per line.
				p = new PrintStream( fout );
                Iterator<String> iter = set.iterator();
                while (iter.hasNext()) {
                	String txt = iter.next();
                	p.println(txt);
                }
				// Closing flushes the buffered text, which must happen before checkError can
				// report every write failure.
				p.close();
				// PrintStream keeps its write errors to itself; a failed write must not be sent as
				// a complete file.
				if (p.checkError())
					throw new IOException("Error writing to file");
            }
            catch (Exception e) {
                // Logged here; the full exception still reaches the outer handler through the
                // rethrow.
                System.err.println("Error writing to file");
                // A half-written file is removed before the error propagates, so it is never
                // streamed.
                if (file != null) file.delete();
                // The finally block below closes the database objects before control reaches the
                // outer catch.
                throw e;
            }
            finally {
                // Closed in reverse order of opening: result set, statement, then connection.
                if (result != null) result.close();
                if (stmt != null) stmt.close();
                if (cdb != null) cdb.close();
            }
			// A generic binary type with an attachment disposition makes the browser save the
			// file; the saved name is fixed, whatever the temporary file is called.
			res.setContentType("application/octet-stream");
			res.setHeader("Content-Disposition", "attachment; filename=forTranslation.txt");
			ServletOutputStream out = res.getOutputStream();
			FileInputStream in = null;
			try {
			    in = new FileInputStream(file);
			    // Copies the file in chunks of up to 4096 bytes; read returns -1 at end of file.
			    byte[] buffer = new byte[4096];
			    int bytesRead;
			    while ((bytesRead = in.read(buffer)) != -1) {
					out.write(buffer, 0, bytesRead);
			    }
			} finally {
			    if (in != null)
					in.close();
			    // The temporary file is deleted even when the copy fails partway.
			    file.delete();
			}
            return;
        } catch ( Throwable t ) {
        	// Passes the failure and the configured error URL to the shared handler, which
        	// produces the error response.
        	UiModule.handleException(this, req, res, t, applicationUrls.getErrorUrl(req, res));
        }
    }
    
    // Looks for an existing translation of the text, its plural, or the text minus its last character.
    public String checkText(String str, java.sql.Connection con) {
    	// Returns "" when no table holds a translation; otherwise it returns the first non-empty
    	// value found, so the order of tables and variants decides which translation wins.
    	String result = "";
    	try {
		    String temp = new String(str);
		    // For "Cars", the trimmed length is 4 and index is 3, so the third variant is
		    // substring(0, 3) = "Car"; with trailing spaces, "Cars " gives the same index.
		    int index = temp.trim().length()-1; // Usually 's';
		    java.sql.ResultSet rs = null;
		    // LIKE is used with the raw text, so any % or _ in it matches as a wildcard.
		    java.sql.PreparedStatement ps = con.prepareStatement("SELECT alternate FROM strings WHERE string LIKE ? " +
					    							"AND (alternate IS NOT NULL OR alternate != '')");
		    // First variant: the text exactly as given.
		    ps.setString(1, str);
		    rs = ps.executeQuery();
		    // Empty alternates are skipped; a NULL alternate makes result null, so result.equals
		    // throws and the catch returns "".
		    while (rs.next()) {
		    	result = rs.getString("alternate");
				if (!result.equals("")) {
				    ps.close();
				    rs.close();
				    return result;
				}
		    }
		    ps.clearParameters();
		    ps.clearWarnings();
		    // Second variant: the text with "s" appended, e.g. "Order" becomes "Orders".
		    ps.setString(1, str + "s");
		    rs = ps.executeQuery();
		    while (rs.next()) {
		    	result = rs.getString("alternate");
				if (!result.equals("")) {
				    ps.close();
				    rs.close();
				    return result;
				}
		    }
		    ps.clearParameters();
		    ps.clearWarnings();
		    // Third variant: the text without its last character, e.g. "Orders" becomes "Order".
		    ps.setString(1, temp.substring(0, index));
		    rs = ps.executeQuery();
		    while (rs.next()) {
		    	result = rs.getString("alternate");
		    	if (!result.equals("")) {
		    		ps.close();
		    		rs.close();
		    		return result;
		    	}
		    }
		    ps.clearParameters();
		    ps.clearWarnings();
		    
		    
		    // Each statement is closed before the next one is prepared.
		    ps.close();
		    // Entity headings are searched only after the strings table finds nothing for all
		    // three variants.
		    ps = con.prepareStatement("SELECT heading_alt_lang FROM entity WHERE heading LIKE ? " +
					    				"AND (heading_alt_lang IS NOT NULL OR heading_alt_lang != '')");
		    ps.setString(1, str);
		    rs = ps.executeQuery();
		    while (rs.next()) {
		    	result = rs.getString("heading_alt_lang");
		    	if (!result.equals("")) {
		    		ps.close();
		    		rs.close();
		    		return result;
		    	}
		    }
		    ps.clearParameters();
		    ps.clearWarnings();
		    ps.setString(1, str + "s");
		    rs = ps.executeQuery();
		    while (rs.next()) {
		    	result = rs.getString("heading_alt_lang");
				if (!result.equals("")) {
				    ps.close();
				    rs.close();
				    return result;
				}
		    }
		    ps.clearParameters();
		    ps.clearWarnings();
		    ps.setString(1, temp.substring(0, index));
		    rs = ps.executeQuery();
		    while (rs.next()) {
		    	result = rs.getString("heading_alt_lang");
		    	if (!result.equals("")) {
		    		ps.close();
		    		rs.close();
		    		return result;
		    	}
		    }
		    ps.clearParameters();
		    ps.clearWarnings();
		    
		    
		    ps.close();
		    // Attribute headings come next, with the same three variants.
		    ps = con.prepareStatement("SELECT heading_alt_lang FROM attribute WHERE heading LIKE ? " +
	    										"AND (heading_alt_lang IS NOT NULL OR heading_alt_lang != '')");
		    ps.setString(1, str);
		    rs = ps.executeQuery();
		    while (rs.next()) {
		    	result = rs.getString("heading_alt_lang");
		    	if (!result.equals("")) {
		    		ps.close();
		    		rs.close();
		    		return result;
		    	}
		    }
		    ps.clearParameters();
		    ps.clearWarnings();
		    ps.setString(1, str + "s");
		    rs = ps.executeQuery();
		    while (rs.next()) {
		    	result = rs.getString("heading_alt_lang");
				if (!result.equals("")) {
				    ps.close();
				    rs.close();
				    return result;
				}
		    }
		    ps.clearParameters();
		    ps.clearWarnings();
		    ps.setString(1, temp.substring(0, index));
		    rs = ps.executeQuery();
		    while (rs.next()) {
		    	result = rs.getString("heading_alt_lang");
		    	if (!result.equals("")) {
		    		ps.close();
		    		rs.close();
		    		return result;
		    	}
		    }
		    ps.clearParameters();
		    ps.clearWarnings();
		    
		    
		    ps.close();
		    // Then menu labels.
		    ps = con.prepareStatement("SELECT label_alt_lang FROM menu WHERE label LIKE ? " +
						    				"AND (label_alt_lang IS NOT NULL OR label_alt_lang != '')");
		    ps.setString(1, str);
		    rs = ps.executeQuery();
		    while (rs.next()) {
		    	result = rs.getString("label_alt_lang");
		    	if (!result.equals("")) {
		    		ps.close();
		    		rs.close();
		    		return result;
		    	}
		    }
		    ps.clearParameters();
		    ps.clearWarnings();
		    ps.setString(1, str + "s");
		    rs = ps.executeQuery();
		    while (rs.next()) {
		    	result = rs.getString("label_alt_lang");
				if (!result.equals("")) {
				    ps.close();
				    rs.close();
				    return result;
				}
		    }
		    ps.clearParameters();
		    ps.clearWarnings();
		    ps.setString(1, temp.substring(0, index));
		    rs = ps.executeQuery();
		    while (rs.next()) {
		    	result = rs.getString("label_alt_lang");
		    	if (!result.equals("")) {
		    		ps.close();
		    		rs.close();
		    		return result;
		    	}
		    }
		    ps.clearParameters();
		    ps.clearWarnings();
		    
		    
		    ps.close();
		    // Then menu option labels.
		    ps = con.prepareStatement("SELECT label_alt_lang FROM menu_option WHERE label LIKE ? " +
									    			"AND (label_alt_lang IS NOT NULL OR label_alt_lang != '')");
		    ps.setString(1, str);
		    rs = ps.executeQuery();
		    while (rs.next()) {
		    	result = rs.getString("label_alt_lang");
		    	if (!result.equals("")) {
		    		ps.close();
		    		rs.close();
		    		return result;
		    	}
		    }
		    ps.clearParameters();
		    ps.clearWarnings();
		    ps.setString(1, str + "s");
		    rs = ps.executeQuery();
		    while (rs.next()) {
		    	result = rs.getString("label_alt_lang");
				if (!result.equals("")) {
				    ps.close();
				    rs.close();
				    return result;
				}
		    }
		    ps.clearParameters();
		    ps.clearWarnings();
		    ps.setString(1, temp.substring(0, index));
		    rs = ps.executeQuery();
		    while (rs.next()) {
		    	result = rs.getString("label_alt_lang");
		    	if (!result.equals("")) {
		    		ps.close();
		    		rs.close();
		    		return result;
		    	}
		    }
		    ps.clearParameters();
		    ps.clearWarnings();
		    

		    ps.close();
		    // Then menu option descriptions.
		    ps = con.prepareStatement("SELECT description_alt_lang FROM menu_option WHERE description LIKE ? " +
		    								"AND (description_alt_lang IS NOT NULL OR description_alt_lang != '')");
		    ps.setString(1, str);
		    rs = ps.executeQuery();
		    while (rs.next()) {
		    	result = rs.getString("description_alt_lang");
		    	if (!result.equals("")) {
		    		ps.close();
		    		rs.close();
		    		return result;
		    	}
		    }
		    ps.clearParameters();
		    ps.clearWarnings();
		    ps.setString(1, str + "s");
		    rs = ps.executeQuery();
		    while (rs.next()) {
		    	result = rs.getString("description_alt_lang");
				if (!result.equals("")) {
				    ps.close();
				    rs.close();
				    return result;
				}
		    }
		    ps.clearParameters();
		    ps.clearWarnings();
		    ps.setString(1, temp.substring(0, index));
		    rs = ps.executeQuery();
		    while (rs.next()) {
		    	result = rs.getString("description_alt_lang");
		    	if (!result.equals("")) {
		    		ps.close();
		    		rs.close();
		    		return result;
		    	}
		    }
		    ps.clearParameters();
		    ps.clearWarnings();
		    
		    
		    ps.close();
		    // Then module labels.
		    ps = con.prepareStatement("SELECT label_alt_lang FROM uimodule WHERE label LIKE ? " +
		    									"AND (label_alt_lang IS NOT NULL OR label_alt_lang != '')");
		    ps.setString(1, str);
		    rs = ps.executeQuery();
		    while (rs.next()) {
		    	result = rs.getString("label_alt_lang");
		    	if (!result.equals("")) {
		    		ps.close();
		    		rs.close();
		    		return result;
		    	}
		    }
		    ps.clearParameters();
		    ps.clearWarnings();
		    ps.setString(1, str + "s");
		    rs = ps.executeQuery();
		    while (rs.next()) {
		    	result = rs.getString("label_alt_lang");
				if (!result.equals("")) {
				    ps.close();
				    rs.close();
				    return result;
				}
		    }
		    ps.clearParameters();
		    ps.clearWarnings();
		    ps.setString(1, temp.substring(0, index));
		    rs = ps.executeQuery();
		    while (rs.next()) {
		    	result = rs.getString("label_alt_lang");
		    	if (!result.equals("")) {
		    		ps.close();
		    		rs.close();
		    		return result;
		    	}
		    }
		    ps.clearParameters();
		    ps.clearWarnings();
		    
		    
		    ps.close();
		    // Module short labels are the last table searched.
		    ps = con.prepareStatement("SELECT short_label_alt_lang FROM uimodule WHERE short_label LIKE ? " +
	    										"AND (short_label_alt_lang IS NOT NULL OR short_label_alt_lang != '')");
		    ps.setString(1, str);
		    rs = ps.executeQuery();
		    while (rs.next()) {
		    	result = rs.getString("short_label_alt_lang");
		    	if (!result.equals("")) {
		    		ps.close();
		    		rs.close();
		    		return result;
		    	}
		    }
		    ps.clearParameters();
		    ps.clearWarnings();
		    ps.setString(1, str + "s");
		    rs = ps.executeQuery();
		    while (rs.next()) {
		    	result = rs.getString("short_label_alt_lang");
				if (!result.equals("")) {
				    ps.close();
				    rs.close();
				    return result;
				}
		    }
		    ps.clearParameters();
		    ps.clearWarnings();
		    ps.setString(1, temp.substring(0, index));
		    rs = ps.executeQuery();
		    while (rs.next()) {
		    	result = rs.getString("short_label_alt_lang");
		    	if (!result.equals("")) {
		    		ps.close();
		    		rs.close();
		    		return result;
		    	}
		    }
		    // Reached only when nothing matched, so result is still "" at this point.
		    ps.close();
		    rs.close();
    	} catch (Exception e) {
    		// Any SQL or runtime failure, including a null text, is reported as "no translation
    		// found".
    		e.printStackTrace();
    		result = "";
    	}
    	return result;
    }
    
    /**
     * Writes trans into every alternate-language column whose source text matches the text, the
     * text plus "s" or the text minus its last character, mirroring the variants checkText
     * searches. It returns true after all 21 updates and false on the first exception; updates
     * that already ran are not undone by this method.
     */
    public boolean updateTranslation(String str, String trans, java.sql.Connection con) {
    	try {
			// The strings table is updated first, with the same LIKE wildcard behaviour as
			// checkText.
			java.sql.PreparedStatement ps = con.prepareStatement("UPDATE strings SET alternate=? where string LIKE ?");
		    ps.setString(1, trans);
		    ps.setString(2, str);
		    ps.executeUpdate();
		    ps.clearParameters();
		    ps.setString(1, trans);
		    ps.setString(2, str + "s");
		    ps.executeUpdate();
		    ps.clearParameters();
		    
		    String temp = new String(str);
		    // Same last-character cut as checkText: "Orders" gives index 5 and "Order".
		    int index = temp.trim().length()-1; // Usually 's';
		    ps.setString(1, trans);
		    ps.setString(2, temp.substring(0, index));
		    ps.executeUpdate();
		    ps.clearParameters();
		    
		    ps.close();
		    // Entity headings.
		    ps = con.prepareStatement("UPDATE entity SET heading_alt_lang=? where heading LIKE ?");
		    ps.setString(1, trans);
		    ps.setString(2, str);
		    ps.executeUpdate();
		    ps.clearParameters();
		    ps.setString(1, trans);
		    ps.setString(2, str + "s");
		    ps.executeUpdate();
		    ps.clearParameters();
		    ps.setString(1, trans);
		    ps.setString(2, temp.substring(0, index));
		    ps.executeUpdate();
		    ps.clearParameters();
		    
		    ps.close();
		    // Attribute headings.
		    ps = con.prepareStatement("UPDATE attribute SET heading_alt_lang=? where heading LIKE ?");
		    ps.setString(1, trans);
		    ps.setString(2, str);
		    ps.executeUpdate();
		    ps.clearParameters();
		    ps.setString(1, trans);
		    ps.setString(2, str + "s");
		    ps.executeUpdate();
		    ps.clearParameters();
		    ps.setString(1, trans);
		    ps.setString(2, temp.substring(0, index));
		    ps.executeUpdate();
		    ps.clearParameters();
		    
		    ps.close();
		    // Menu labels.
		    ps = con.prepareStatement("UPDATE menu SET label_alt_lang=? where label LIKE ?");
		    ps.setString(1, trans);
		    ps.setString(2, str);
		    ps.executeUpdate();
		    ps.clearParameters();
		    ps.setString(1, trans);
		    ps.setString(2, str + "s");
		    ps.executeUpdate();
		    ps.clearParameters();
		    ps.setString(1, trans);
		    ps.setString(2, temp.substring(0, index));
		    ps.executeUpdate();
		    ps.clearParameters();
		    
		    ps.close();
		    // Menu option labels.
		    ps = con.prepareStatement("UPDATE menu_option SET label_alt_lang=? where label LIKE ?");
		    ps.setString(1, trans);
		    ps.setString(2, str);
		    ps.executeUpdate();
		    ps.clearParameters();
		    ps.setString(1, trans);
		    ps.setString(2, str + "s");
		    ps.executeUpdate();
		    ps.clearParameters();
		    ps.setString(1, trans);
		    ps.setString(2, temp.substring(0, index));
		    ps.executeUpdate();
		    ps.clearParameters();
		    
		    ps.close();
		    // Menu option descriptions.
		    ps = con.prepareStatement("UPDATE menu_option SET description_alt_lang=? where description LIKE ?");
		    ps.setString(1, trans);
		    ps.setString(2, str);
		    ps.executeUpdate();
		    ps.clearParameters();
		    ps.setString(1, trans);
		    ps.setString(2, str + "s");
		    ps.executeUpdate();
		    ps.clearParameters();
		    ps.setString(1, trans);
		    ps.setString(2, temp.substring(0, index));
		    ps.executeUpdate();
		    ps.clearParameters();
		    
		    ps.close();
		    // Module short labels, updated here before module labels, the reverse of checkText's
		    // order.
		    ps = con.prepareStatement("UPDATE uimodule SET short_label_alt_lang=? where short_label LIKE ?");
		    ps.setString(1, trans);
		    ps.setString(2, str);
		    ps.executeUpdate();
		    ps.clearParameters();
		    ps.setString(1, trans);
		    ps.setString(2, str + "s");
		    ps.executeUpdate();
		    ps.clearParameters();
		    ps.setString(1, trans);
		    ps.setString(2, temp.substring(0, index));
		    ps.executeUpdate();
		    ps.clearParameters();
		    
		    ps.close();
		    // Module labels, the last of the seven columns.
		    ps = con.prepareStatement("UPDATE uimodule SET label_alt_lang=? where label LIKE ?");
		    ps.setString(1, trans);
		    ps.setString(2, str);
		    ps.executeUpdate();
		    ps.clearParameters();
		    ps.setString(1, trans);
		    ps.setString(2, str + "s");
		    ps.executeUpdate();
		    ps.clearParameters();
		    ps.setString(1, trans);
		    ps.setString(2, temp.substring(0, index));
		    ps.executeUpdate();
		    
		    ps.close();
		    return true;
    	}
	    catch (Exception e) {
	    	e.printStackTrace();
	    	return false;
	    }
    }
    
    // True if the set already holds the text, ignoring case and a trailing 's'.
    public boolean textInSet(String str, HashSet<String> set) {
    	// A linear scan, because matching ignores case and a trailing "s", which the set's own
    	// hashing cannot do.
    	Iterator<String> iter = set.iterator();
    	while (iter.hasNext()) {
    		String temp = iter.next();
    		temp.trim();
    		str.trim();
    		// Matches in either direction: with "Order" in the set, "orders" matches through str +
    		// "s"; with "Orders" in the set, "order" matches through the second test.
    		if (temp.equalsIgnoreCase(str) || temp.equalsIgnoreCase(str + "s") || str.equalsIgnoreCase(temp + "s"))
    			return true;
    	}
		return false;
    }
    
    /**
     * Whitespace-only text counts as empty; a null argument throws NullPointerException.
     */
    public boolean isEmpty(String str) {
		if (str.trim().length() > 0)
		    return false;
		return true;
    }
}
