/*
 * doPost runs eight fixed queries over one JDBC statement and passes each row's trimmed text and
 * alternate through isEmpty and textInSet. A row that passes adds its text to a HashSet of seen
 * texts and its "text=alternate" line to a TreeSet. Because the first source to supply a text
 * wins, the query order decides which alternate is kept when tables share a text. The result set,
 * statement and connection are closed before the file is streamed, and the file is deleted on
 * failure or after sending.
 */
package norbelio.repository;

import com.evnoria.ui.UiModule;
import com.evnoria.ui.UiModuleApplicationUrls;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.misc.Context;
import norbelio.misc.TtConfig;

/**
 * Collects labels and headings with their alternate-language text from several tables into one
 * sorted file of "text=alternate" lines. It saves the file in the working directory, under a name
 * of the request's own, sends it as the download AllTranslation.txt and deletes it.
 */
public class GetAllTranslationServlet extends HttpServlet {
	private static final long serialVersionUID = -2082583553674084335L;

	/**
	 * GET delegates to doPost, so both give the same download.
	 */
	public void doGet( HttpServletRequest req, HttpServletResponse res ) throws ServletException, IOException {
		doPost( req, res ) ;
	}

	public void doPost( HttpServletRequest req, HttpServletResponse res ) throws ServletException, IOException {	
		
		UiModuleApplicationUrls applicationUrls = new TtConfig();
		
		
		// SQL and I/O errors rethrown from the inner block end up here and go to
		// UiModule.handleException.
		try{
			
			
			Context con =null;
			Connection cdb = null;
			Statement stmt =null;
			ResultSet result =null;
			File file = null;
			
			try {
				con = new Context();
				cdb = con.getConnection();
				stmt = cdb.createStatement();

				String str ="";
				String strAlt="";
				// set is only for the duplicate check. set2 orders lines by String.compareTo,
				// which puts uppercase letters before lowercase, so "Zone=..." comes before
				// "apple=...".
				HashSet <String> set = new HashSet <String> ();
				TreeSet <String> set2 = new TreeSet <String> ();
				
					// First do the strings
					result = stmt.executeQuery("SELECT string, alternate " +
								"FROM strings");
					while(result.next()) {
						// The text column must not be null, since trim on null throws and sends
						// the whole export to the error handler.
						str = result.getString("string").trim();
						// The alternate is kept untrimmed, and a null one is written as
						// "text=null".
						strAlt = result.getString("alternate");
						
						// The empty branch skips blank texts and texts already taken from an
						// earlier row or table.
						if (isEmpty(str) || textInSet(str,set)){
							
						}else{
							set.add(str);
							set2.add(str+"="+strAlt);
						}												
					}
					// Running the next query on the same Statement closes this ResultSet under
					// JDBC, so reusing result is enough.
					result.clearWarnings();
					strAlt ="";
					
					//Get the entity headings
					String query = "SELECT heading, heading_alt_lang " 
									+"FROM entity " 
									+"WHERE entity_name <> 'primitive' AND heading IS NOT NULL AND heading !=''";
					// Entities named primitive are left out. The SQL drops null and empty
					// headings, and isEmpty still catches headings made only of spaces.
					result = stmt.executeQuery(query);
					
					while(result.next()) {
						str = result.getString("heading").trim();
						strAlt = result.getString("heading_alt_lang");
						
						if (isEmpty(str) || textInSet(str,set)){
							
						}else{
							set.add(str);
							set2.add(str+"="+strAlt);
						}												
					}
					result.clearWarnings();
					strAlt ="";
					
					query = "SELECT heading, heading_alt_lang " 
						+"FROM attribute " 
						+"WHERE entity_name <> 'primitive' AND heading IS NOT NULL AND heading !=''";
					result = stmt.executeQuery(query);
					
					while(result.next()) {
						str = result.getString("heading").trim();
						strAlt = result.getString("heading_alt_lang");
						
						if (isEmpty(str) || textInSet(str,set)){
							
						}else{
							set.add(str);
							set2.add(str+"="+strAlt);
						}												
					}
					result.clearWarnings();
					strAlt ="";
					
					//Now access the menu table
					query = "SELECT label, label_alt_lang " 
								+"FROM menu " 
								+"WHERE label IS NOT NULL AND label !=''";
					result = stmt.executeQuery(query);
					
					while(result.next()) {
						str = result.getString("label").trim();
						strAlt = result.getString("label_alt_lang");
						
						if (isEmpty(str) || textInSet(str,set)){
							
						}else{
							set.add(str);
							set2.add(str+"="+strAlt);
						}												
					}
					result.clearWarnings();
					strAlt ="";
					
					query = "SELECT label, label_alt_lang " 
						+"FROM menu_option " 
						+"WHERE label IS NOT NULL AND label !=''";
					result = stmt.executeQuery(query);
				
					while(result.next()) {
						str = result.getString("label").trim();
						strAlt = result.getString("label_alt_lang");
						
						if (isEmpty(str) || textInSet(str,set)){
							
						}else{
							set.add(str);
							set2.add(str+"="+strAlt);
						}												
					}
					result.clearWarnings();
					strAlt ="";
					
					query = "SELECT description, description_alt_lang " 
						+"FROM menu_option " 
						+"WHERE description IS NOT NULL AND description !=''";
					result = stmt.executeQuery(query);
	
					while(result.next()) {
						str = result.getString("description").trim();
						strAlt = result.getString("description_alt_lang");
						
						if (isEmpty(str) || textInSet(str,set)){
							
						}else{
							set.add(str);
							set2.add(str+"="+strAlt);
						}												
					}
					result.clearWarnings();
					strAlt ="";
					
					//Now access the uimodule table
					query = "SELECT label, label_alt_lang " 
						+"FROM uimodule " 
						+"WHERE label IS NOT NULL AND label !=''";
					result = stmt.executeQuery(query);
				
					while(result.next()) {
						str = result.getString("label").trim();
						strAlt = result.getString("label_alt_lang");
						
						if (isEmpty(str) || textInSet(str,set)){
							
						}else{
							set.add(str);
							set2.add(str+"="+strAlt);
						}												
					}
					result.clearWarnings();
					strAlt ="";
					
					query = "SELECT short_label, short_label_alt_lang " 
						+"FROM uimodule " 
						+"WHERE short_label IS NOT NULL AND short_label !=''";
					result = stmt.executeQuery(query);
						
					while(result.next()) {
						str = result.getString("short_label").trim();
						strAlt = result.getString("short_label_alt_lang");
						
						if (isEmpty(str) || textInSet(str,set)){
							
						}else{
							set.add(str);
							set2.add(str+"="+strAlt);
						}												
					}
					
					//Now store this in a file of this request's own, so that two exports at once
					//do not write or read each other's file
					file = File.createTempFile("AllTranslation", ".txt", new File("."));
					// Java's "Unicode" charset writes UTF-16 with a byte order mark, so the
					// downloaded file is UTF-16.
					OutputStreamWriter out = new OutputStreamWriter(
						    new FileOutputStream(file), "Unicode");
					
					
					Iterator<String> iter = set2.iterator();
								
					while (iter.hasNext()){
						String txt = iter.next();
											
					    // Each line ends with "\n", whatever the platform's line separator is.
					    out.write(txt+"\n");
					}
					
					out.close();
					
					
				} catch (Exception e) {System.err.println("Error writing to file"); if (file != null) file.delete(); throw e;}
				finally {
					if (result != null) result.close();
					if (stmt != null) stmt.close();
					if (cdb != null) cdb.close();
				}
				
				
				
					// Send the file to the client as a download
					res.setContentType("application/octet-stream");
					// The client always sees the fixed name AllTranslation.txt, not the temporary
					// name.
					res.setHeader("Content-Disposition","attachment; filename=AllTranslation.txt");
					ServletOutputStream out = res.getOutputStream();
					FileInputStream in = null;      
					  try {
					      in = new FileInputStream(file);      
					      int bytesRead;      
					      byte[] buffer = new byte[4096];      
					      // Copies the file in chunks of up to 4096 bytes until read returns -1 at
					      // end of file.
					      while ((bytesRead = in.read(buffer)) != -1) {      
					        out.write(buffer, 0, bytesRead);      
					      }      
					  } finally {      
					    if (in != null) { 
					      in.close();   
					    } 
					    // Deleting the file in finally keeps it from staying in the working
					    // directory, even if the copy fails.
					    file.delete();
					  } 
	
		
		
				
		} catch (Throwable t) {
			UiModule.handleException(this, req, res, t, applicationUrls.getErrorUrl(req, res));
		}
			
	}
	

	

	
	/**
	 * Scans every seen text in turn, comparing case-insensitively and letting a single trailing
	 * "s" on either side still match. Each row therefore costs time in proportion to the number of
	 * texts already kept.
	 */
	public boolean textInSet(String str, HashSet <String> set){
		
		
		Iterator<String> iter = set.iterator();
		
		
		
		while (iter.hasNext()){
			String temp = iter.next();
			temp.trim();
			str.trim();
			
			
			// For example, "Order" matches "orders" and "ORDER", while "Box" does not match
			// "Boxes" because only one added "s" is tried.
			if (temp.equalsIgnoreCase(str) ||temp.equalsIgnoreCase(str+"s") ||str.equalsIgnoreCase(temp+"s") ){
									
				return true;
					
			}
			
			
		
		}
		
		
		
		return false;
		
	}
	
	/**
	 * Returns true for an empty string or one made only of whitespace; a null argument throws when
	 * trim is called.
	 */
	public boolean isEmpty(String str){
		
		if (str.trim().length()>0){
			return false;
		}
		
		return true;
	}
	
	
}
