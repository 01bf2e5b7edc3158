/*
 * Batch-translates a colon-separated strings file. main reads it line by line as UTF-8.
 * processLine splits each line into an escaped original field, a second field and a trailing
 * source field. doMTUsingSysTran sends the original text as a URL-encoded GET to a
 * machine-translation service, and parseSysTranResponse cuts the translation out of the returned
 * HTML. writeStringToFile then writes each result line, escaped the same way, to an output file in
 * the same directory.
 */
package norbelio.repository;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

public class MTUtility {

	public static void main(String[] args) {
		

		FileInputStream is = null;
		InputStreamReader in = null;
		BufferedReader reader = null;
		
		FileOutputStream os = null;
		OutputStreamWriter out = null;
		
		String dirPath = "c:\\itasm\\itasmCore_win_b7\\devel\\config_core\\strings\\";
		String sourceFile = "strings.core.ja_JP.xml";
		String outputFile = "strings.core.MTOUT.xml";
		
		String sourceFilePath = dirPath + sourceFile;
		String outFilePath = dirPath + outputFile;
		

		try {
	 		is = new FileInputStream(sourceFilePath);
	 		
	 		if (is == null) {
	 			System.err.println("Could not load '" + sourceFilePath + "'");
	 			return;
			}
			in = new InputStreamReader(is, "UTF-8");
			reader = new BufferedReader(in);
			
			// Opened with append set to false, so each run replaces any earlier output file.
			os = new FileOutputStream(outFilePath, false);
			
			if (os !=  null) {
				out = new OutputStreamWriter(os, "UTF-8");
			} else {
	 			System.err.println("Could not open/create '" + outFilePath + "'");
	 			return;
			}

			int i=0;
			while (true) {
				
	 			String line = reader.readLine();
	 			if (line == null)
	 				break;

				System.out.println("Count is [" + i + "]");
				processLine(line, out);
				
				// Crude busy-wait delay between lines
				for (long k = 10000; k != 0; k--) {	
					for (long j = 1000; j != 0; j--) {	
						for (long l = 1000; l != 0; l--) {	
							int abc = 1;
							abc++;
				        }
				    }
		        }				

				i++;
				
			}

			
			in.close();
			is.close();
			
			out.close();
			os.close();
			
			
		} catch (IOException e) {
 			System.err.println("Error: Cannot read strings file '" + sourceFilePath + "': " + e);
		    // On an I/O error, whatever streams were opened get closed, and errors while closing
		    // are ignored.
		    try {
				if (in != null)
					in.close();
				if (is != null)
					is.close();
	
				if (out != null)
					out.close();
				if (os != null)
					os.close();
		    } catch (IOException ie) {	                
		   	}	                    
		}
    }

	
	/**
	 * Parses a line of the form original:second:source, where a backslash makes the next character
	 * literal, so a\:b:x:file gives original a:b, second field x and source field file. Lines with
	 * fewer than two unescaped colons are reported and produce no output.
	 */
	private static void processLine(String line, OutputStreamWriter out) throws IOException {
		char[] arr = line.toCharArray();
		
		int i = 0;
		char[] origArr = new char[arr.length];
		int origLen = 0;
		
		// Stops at the first colon not preceded by a backslash, leaving i on that colon or at the
		// end of the array.
		while (i < arr.length && arr[i] != ':') {
			
			if (arr[i] == '\\') {
				
				switch (arr[i+1]) {
					case 'n':
						arr[i+1] = '\n';
						break;
				}

				// Appends the escaped character; for "\n" the switch above has already turned the
				// letter into a newline, so "a\nb" decodes to "a", newline, "b".
				origArr[origLen++] = arr[i+1];			
				// Extra step past the escaped character; with the increment below, the loop skips
				// both characters of the pair.
				i++;
				
			} else {
				origArr[origLen++] = arr[i];
			}
			
			i++;
		}
		String original = new String(origArr, 0, origLen);

		// No separator after the original text, so the line is skipped.
		if (i >= arr.length) {
			System.out.println("Error in strings file for . for '" + original + "'");
			return;
		}

		char[] altArr = new char[arr.length];
		int altLen = 0;
		i++;

		while (i < arr.length && arr[i] != ':') {
			
			if (arr[i] == '\\') {
				
				switch (arr[i+1]) {
					case 'n':
						arr[i+1] = '\n';
						break;
				}

				altArr[altLen++] = arr[i+1];			
				i++;
				
			} else {
				altArr[altLen++] = arr[i];
			}
			i++;
		}
		String alternate = new String(altArr, 0, altLen);

		
		// Only one separator was found, so there is no source field and the line is skipped.
		if (i >= arr.length) {
			System.out.println("Error in strings file for . for '" + original + "'");
			return;
		}

		i++;
		
		// Everything after the second separator is kept verbatim, including any further colons or
		// backslashes.
		String sourceFile = new String(arr, i, (arr.length - i));
	

		// The second field written out is the service's translation of the original, not the field
		// just parsed.
		alternate = doMTUsingSysTran(original);
		writeStringToFile(out, original, alternate, sourceFile);
	}

	

	/**
	 * Writes escaped original, colon, escaped alternate, colon, raw source field, newline;
	 * escaping newline, colon and backslash is the inverse of processLine's decoding, so the
	 * output reads back the same way.
	 */
	private static void writeStringToFile(OutputStreamWriter pw,
								  			String original,
								  			String alternate,
								  			String sourceFile) throws IOException
	{
		int i;
		char[] arr = original.toCharArray();
		
		for (i=0; i < arr.length; i++) {
			switch(arr[i]) {
				case '\n':
					pw.write("\\n");
					break;
				case ':':
					pw.write("\\:");
					break;
				case '\\':
					pw.write("\\\\");
					break;
				default:
					pw.write(arr[i]);
					break;
			}
		}

		pw.write(":");

		if (alternate == null) {
			alternate = "";
		}
		arr = alternate.toCharArray();
	
		for (i=0; i < arr.length; i++) {
			switch(arr[i]) {
				case '\n':
					pw.write("\\n");
					break;
				case ':':
					pw.write("\\:");
					break;
				case '\\':
					pw.write("\\\\");
					break;
				default:
					pw.write(arr[i]);
					break;
			}
		}

		pw.write(':');
		
		// Written raw because processLine copied this field without decoding escapes.
		pw.write(sourceFile);

		pw.write("\n");
	}


	/**
	 * Returns the trimmed translation, or an empty string on a protocol or transport error; a
	 * non-200 status is only logged and the body is still parsed.
	 */
	private static String doMTUsingSysTran(String originalString) {
		
        HttpClient client = new HttpClient();

        String encodedStr = null;
        try {
            encodedStr = URLEncoder.encode(originalString, "UTF-8");

        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException("UTF-8 not supported", ex);    
         }

        // The service address can be overridden with the mt.serviceUrl system property; the
        // encoded text is the last query parameter.
        String url = System.getProperty("mt.serviceUrl", "http://www.systranbox.com/systran/box") + "?systran_id=SystranSoft-en&systran_charset=UTF-8&ttype=text&systran_lp=en_zt&systran_text="
        		+ encodedStr; 
        
        GetMethod method = new GetMethod(url);
        
        try {
            // Execute the GET method
            int statusCode = client.executeMethod(method);
        
            if (statusCode != HttpStatus.SC_OK) {
                System.err.println("Method failed: "
                    + method.getStatusLine());
            }
    
            // Read the response body
            byte[] responseBody = method.getResponseBody();
    
            String translatedStr = parseSysTranResponse(new String(responseBody, "UTF-8"));
            System.out.println("SysTran T[" + translatedStr + "]    O[" + originalString + "]");
            return translatedStr;
    
        } catch (HttpException e) {
            System.err.println("Fatal protocol violation: " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            System.err.println("Fatal transport error: " + e.getMessage());
            e.printStackTrace();
        } finally {
            method.releaseConnection();
        }
		
		return "";
	}


	/**
	 * Copies the characters after the first > following the translation textarea marker, up to the
	 * next <, and trims them, so ...> Hola </textarea> yields Hola. If the marker is absent,
	 * indexOf gives -1 and the scan starts at the beginning of the response.
	 */
	private static String parseSysTranResponse(String str) {
		
		StringBuffer translatedStr = new StringBuffer("");
	
		int index = str.indexOf("<textarea name=\"translation\"");
		
		boolean startOfTranslation = false;
		// Starts one past the marker's opening < so that bracket does not end the scan at once.
		for (int i = index + 1; i < str.length(); i++)	{
			
			if (str.charAt(i) == '>') {
				startOfTranslation = true;
				i++;
			}
			
			if (str.charAt(i) == '<') {
				startOfTranslation = false;
				break;
			}
			
			if (startOfTranslation) {
				translatedStr.append(str.charAt(i));
			}
		}
		
		return translatedStr.toString().trim();
		
	}

	
}
