package norbelio.repository;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A translatable string with per-language alternatives; ordering ignores case, so "Save" and
 * "SAVE" compare as equal.
 */
public class DDString implements Comparable<DDString> {
	static Logger logger = LoggerFactory.getLogger(DDString.class);

	private String originalString;
	private String property_sourceFile;
	private String property_stringSet;
	
	private Hashtable<String, String> alternatives = new Hashtable<String, String>();
	private long id;
	
	/**
	 * This is a shared counter with no synchronisation, so ids are unique only when strings are
	 * created from one thread.
	 */
	private static long nextId = 0;

	protected DDString(String original, String stringSet, String sourceFile) {
		this.originalString = original;
		this.property_stringSet = stringSet;
		this.property_sourceFile = sourceFile;
		
		id = nextId++;
	}

	public void setAlternate(String language, String alternate) {
		alternatives.put(language, alternate);
	}

	public String getString() {
		return originalString;
	}
	public long getId() {
		return id;
	}

	/**
	 * An absent language gives an empty string, never null, so callers cannot tell a missing
	 * translation from one that is blank.
	 */
	public String getAlternate(String language) {
		String s = alternatives.get(language);
		if (s == null)
			s = "";
		return s;
	}

	/**
	 * @return Returns the property_stringSet.
	 */
	public String getStringSet() {
		return property_stringSet;
	}

	/**
	 * @return Returns the property_sourceFile.
	 */
	public String getSourceFile() {
		return property_sourceFile;
	}

	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(DDString other) {
		// Both strings are upper-cased with the default locale before comparison.
		return originalString.toUpperCase().compareTo(other.originalString.toUpperCase());
	}
	
	
	/**
	 * Translate the original string using the Google translate service, from English into the
	 * language part of the given locale name (for example "ja" for "ja_JP").
	 * Returns an empty string if the request fails.
	 */
	String doMachineTranslate(String language) {
		HttpClient client = new HttpClient();

		String encodedStr = null;

		try {
			encodedStr = URLEncoder.encode(originalString, "UTF-8");

		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException("UTF-8 not supported", ex);
		}
		// The language pair in the query is en|<language>, its "|" escaped as a URI requires.
		String url = "http://translate.google.com/translate_t?text=" + encodedStr
				+"&langpair=en%7C" + language.split("_")[0] + "&h1=en&c2coff=1&ie=UTF-8&oe=UTF-8&";
		
		GetMethod method = new GetMethod(url);

		try {
			// Execute the method.
			int statusCode = client.executeMethod(method);

			// A status other than OK is only logged; the body is still parsed.
			if (statusCode != HttpStatus.SC_OK) {
				System.err.println("Method failed: " + method.getStatusLine());
			}

			// Read the response body.
			byte[] responseBody = method.getResponseBody();

			// Deal with the response.
			// Use caution: ensure correct character encoding and is not binary
			// data
			String translatedStr = parseResponse(new String(responseBody, "UTF-8"));
			logger.debug("ARV22 --[" + translatedStr + "]");
			return translatedStr;

		} catch (HttpException e) {
			System.err.println("Fatal protocol violation: " + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			System.err.println("Fatal transport error: " + e.getMessage());
			e.printStackTrace();
		} finally {
			// Release the connection.
			method.releaseConnection();
		}

		// This is reached only after an HttpException or IOException.
		return "";
	}

	private String parseResponse(String response) {
		StringBuffer translatedStr = new StringBuffer("");
		int i = 0;
		// If the marker is missing, an empty string is returned.
		int index = response.indexOf("<textarea name=q ");
		if (index < 0)
			return "";
		boolean startOfTranslation = false;
		for (i = index + 1; i < response.length(); i++) {
			if (response.charAt(i) == '>') {
				startOfTranslation = true;
				// This skips the '>' itself; if it was the last character, charAt(i) throws
				// StringIndexOutOfBoundsException.
				i++;
			}
			// end of translation
			if (response.charAt(i) == '<') {
				startOfTranslation = false;
				break;
			}
			if (startOfTranslation)
				translatedStr.append(response.charAt(i));
		}

		return translatedStr.toString().trim();
	}
}
