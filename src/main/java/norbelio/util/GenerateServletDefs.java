package norbelio.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * The purpose of this code is to generate the servlet definitions for web.xml.
 */
public class GenerateServletDefs {

	/**
	 * Reads one servlet class name per line and prints web.xml blocks to standard output: first
	 * every servlet entry, then every mapping.
	 */
	public static void main(String[] args) {
	    
        try
        {
        	
        	// Sample code to read the list of servlets and write the entries for
        	// both servlet and servlet-mapping in the web.xml file.
        	
            File testFile = new File("c:\\temp\\aa.txt");
            BufferedReader input = null;
            input = new BufferedReader(new FileReader(testFile));

            String line = null;
            while ((line = input.readLine()) != null) {
            	System.out.println("<servlet>");
            	System.out.println("\t<servlet-name>" + line.trim() + "</servlet-name>");
            	System.out.println("\t<servlet-class>" + line.trim() + "</servlet-class>");
            	System.out.println("</servlet>");
            }

            
            // The file is opened a second time so that all mappings follow all servlet
            // definitions. Both passes must produce the same names in the same order.
            input = new BufferedReader(new FileReader(testFile));
            while ((line = input.readLine()) != null) {
            	System.out.println("<servlet-mapping>");
            	System.out.println("\t<servlet-name>" + line.trim() + "</servlet-name>");
            	// Each servlet is mapped to /servlet/ followed by its trimmed name.
            	System.out.println("\t<url-pattern>/servlet/" + line.trim() + "</url-pattern>");
            	System.out.println("</servlet-mapping>");
            }
        }
        catch(Exception e)
        {
            // Any error is only printed, so output may stop partway with no non-zero exit status.
            System.out.println(e);
        }
	}

}
