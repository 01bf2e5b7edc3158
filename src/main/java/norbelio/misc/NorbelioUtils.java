package norbelio.misc;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Static helpers for numbers, strings, Excel column names and file listing. The parse methods
 * return 0 rather than throwing on bad input.
 */
public class NorbelioUtils {
	/*****************************************************************************
	 *					
	 * Return a formatted numeric string.
	 * 	
	 * The format pattern symbols are those of java.text.DecimalFormat
	 * (see the table below).
	 * 
	 * @param value			The number to format
	 * @param format		A pattern for the format (see table below)
	 * @return				The formatted string
	 * 
	 * <pre>
	 * Symbol   Location  Meaning
	 * 0	    Number    Digit
	 * #        Number    Digit, zero shows as absent
	 * .        Number    Decimal separator or monetary decimal separator
	 * -        Number    Minus sign
	 * ,        Number    Grouping separator
	 * E        Number    Separates mantissa and exponent in scientific notation.
	 *            Need not be quoted in prefix or suffix.
	 * ;        Subpattern boundary Separates positive and negative subpatterns
	 * %        Prefix or suffix    Multiply by 100 and show as percentage
	 * &#92;u2030        Prefix or suffix    Multiply by 1000 and show as per mille
	 * &#164;        Prefix or suffix    Currency sign, replaced by currency symbol. If
	 *            doubled, replaced by international currency symbol. If
	 *            present in a pattern, the monetary decimal separator is
	 *            used instead of the decimal separator.
	 * '        Prefix or suffix    Used to quote special characters in a prefix or suffix,
	 * </pre>
	 * Returns an empty string if the format is null.
	 *                
	 ****************************************************************************/
	static public String format(double value, String format) {
		// Uses the default locale's symbols: "#,##0.00" on 1234.5 gives "1,234.50" in an English
		// locale. A malformed pattern makes the constructor throw IllegalArgumentException.
		String result = "";
		if (format != null) {
			DecimalFormat df;
			df = new DecimalFormat(format);
			result = df.format(value);
		}
		return result;
	}
	
	/*****************************************************************************
	 * Parse a string into a double, returning 0 if the string doesn't represent
	 * a valid double number.
	 *                
	 ****************************************************************************/
	static public double parseDouble(String value) {
		// Null and unparseable text both give 0.0, so "0" cannot be told apart from bad input.
		// Double.parseDouble trims whitespace and accepts "NaN" and "Infinity".
		double result = 0.0;
		if (value != null) {
			try {
				result = Double.parseDouble(value);
			} catch (NumberFormatException e) {
				result = 0.0;
			}
		}
		return result;
	}
	
	/*****************************************************************************
	 * Parse a string into a long, returning 0 if the string doesn't represent
	 * a valid long number.  
	 ****************************************************************************/
	static public long parseLong(String value) {
		// Nothing is stripped here, unlike parseInt, so "12.5" gives 0. Values outside the long
		// range also give 0.
		long result = 0;
		if (value != null) {
			try {
				result = Long.parseLong(value);
			} catch (NumberFormatException e) {
				result = 0;
			}
		}
		return result;
	}
	
	/*****************************************************************************
	 * Parse a string into an int, returning 0 if the string doesn't represent
	 * a valid int. Any decimal part is dropped before conversion.
	 *                
	 ****************************************************************************/
	static public int parseInt(String value) {
		int result = 0;
		if (value != null) {
			try {
				// Strip off any decimal places from a floating point number before converting to integer 
				int hasDecimal = value.indexOf('.');
				// Cutting at the first '.' truncates toward zero: "12.7" gives 12 and "-3.9" gives
				// -3. ".5" leaves an empty string and gives 0, as does anything outside the int
				// range.
				if(hasDecimal != -1){
					value = value.substring(0, hasDecimal);
				}
				result = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				result = 0;
			}
		}
		return result;
	}
	
	/*****************************************************************************
	 * Returns a boolean, given a status string.
	 * 
	 * @param status	A one character string. Return true if this is T or Y.
	 * @return			True if the status is not null and is T or Y, otherwise false
	 *                
	 ****************************************************************************/
	static public boolean evaluateBooleanString(String status) {
		// Case is ignored, but only the single letters T and Y count, so "yes" gives false.
		if (status != null
		 && (status.equalsIgnoreCase("T")
		  || status.equalsIgnoreCase("Y")
		    )) {
			return true;
		} else {
			return false;
		}
	}
	
	/*****************************************************************************
	 * Similar to the PL/SQL nvl() function, return an empty string if the
	 * source is null.
	 * 
     * @param source		The value to be tested.
     * @return				Value of source, or an empty string if source is null.
	 *                
	 ****************************************************************************/
	static public String nvl(String source) {
		return nvl(source, "");
	}
	
	/*****************************************************************************
	 * Similar to the PL/SQL nvl() function, return the second string if the
	 * source is null.
	 * 
     * @param source		The value to be test.
     * @param replaceStr	The string to used if source is null.
     * @return				Value of source, otherwise the value of replaceStr if source is null.
	 *                
	 ****************************************************************************/
	static public String nvl(String source, String replaceStr) {
		if(source == null) {
			return replaceStr;
		} else {
			return source;
		}
	}
	
	/***************************************************************************
	 * Replace a string with a other string inside a source string.
	 * 
	 * @param src	Source string.
	 * @param s1	Original string will be replaced.
	 * @param s2	Replace string.
	 * @return		String that has been replaced.
	 **************************************************************************/
	static public String replaceStr(String src, String s1, String s2) {
		// Matches are searched in src, not in the buffer, so inserted s2 is never rescanned and
		// matches do not overlap: "aa" to "b" in "aaa" gives "ba". s1 must be non-empty, or start
		// never advances.
		StringBuffer buffer = new StringBuffer();
		int start = 0;
		int end = 0;
		
		end = src.indexOf(s1, start);
		while (end >= 0) {
			buffer.append(src.substring(start, end));
			buffer.append(s2);
			start = end + s1.length();
			end = src.indexOf(s1, start);
		}
		
		buffer.append(src.substring(start));
		
		return buffer.toString();
	}
	
	/***************************************************************************
	 * String splitter.
	 * 
     * @param src			 	   String source contains delimitter.
     * @param delimitter		   Delimitter.
     * @return          		   String array.
     **************************************************************************/
	static public String [] split(String src, String delimitter) {
		// Each character of delimitter is its own delimiter, and runs of them yield no empty
		// tokens: ("a,,b;c", ",;") gives ["a", "b", "c"].
		StringTokenizer st = new StringTokenizer(src, delimitter);
	    int numberOfElements = st.countTokens();
	    String[] array = new String[numberOfElements];
	    int index = 0;

	    while (st.hasMoreTokens()) {
	      String element = st.nextToken();
	      array[index] = element;
	      index++;
	    }
	    
	    return array;
	}

	/***************************************************************************
	 * Converts number to Excel column name e.g. number 91 to CM.
     *
	 * @param num		Integer number.
	 * @return          A String representative Excel column letter(s).
	 * @throws IndexOutOfBoundsException
	 **************************************************************************/
	public static String convertNumberToExcelName(int num) throws IndexOutOfBoundsException {
        // The range keeps results to one or two letters, with 256 giving "IV".
        if (num < 1 || num > 256) {
        	throw new IndexOutOfBoundsException("Argument must be numbers between 1 to 256 inclusive: " + num);
        }
        // The helper works zero-based, so 0 is A.
        return convertNumberToExcelNameRecursive(num - 1);
    }  
	
	// DO NOT use this method directly, this used by convertNumberToExcelName
	private static String convertNumberToExcelNameRecursive(int num) {
		StringBuffer result = new StringBuffer();
        // The last letter is num modulo 26. The recursion uses the quotient minus one because
        // letters have no zero digit. For 90: 12 gives M, 90 / 26 = 3, recursing on 2 gives C, and
        // reversing "MC" gives "CM".
        int first_digit = num % 26;
        result.append((char) ('A' + first_digit));
        
        num = (int) Math.floor(num / 26);
        if (num >= 1) {
        	result.append(convertNumberToExcelNameRecursive(num - 1));
        }
        
    	result.reverse();
        return result.toString();
    }

	/***************************************************************************
	 * Converts alphabetical string into number e.g. CM to 91.
	 * Note: It uses in Excel to convert column name into number
     *
	 * @param columnName
	 * @return Return column index.
	 * @throws IllegalArgumentException
	 **************************************************************************/
    public static int convertExcelColumnToNumber(String columnName) throws IllegalArgumentException {
    	// Reads right to left with A to Z worth 1 to 26, ignoring case: "CM" is 3 * 26 + 13 = 91.
    	// An empty name gives 0, and a non-letter throws IllegalArgumentException.
    	int result = 0;
    	int lastIndex = columnName.length() - 1;
    	
    	for (int i = 0; i <= lastIndex; i++) {
    		char c = columnName.charAt(lastIndex - i);
    		
    		int powValue = (int)Math.pow(26, i);
    		int product = intValueOfExcelChar(c) * powValue;
    		result += product;
    	}
    	
    	return result;
    }
    
    // DO NOT use this method directly, this used by convertExcelColumnToNumber
    private static int intValueOfExcelChar(char c) throws IllegalArgumentException {
    	if (c >= 'a' && c <= 'z') {
    		return c - 'a' + 1;
    	} else if (c >= 'A' && c <= 'Z') {
    		return c - 'A' + 1;
    	} else {
    		throw new IllegalArgumentException("Argument must be an alphabet character: " + c);
    	}
    }
    
    /***************************************************************************
	 * This method determines if given object is numeric.
     *
	 * @param object
	 * @return Return true if given input is number.
	 **************************************************************************/
    public static boolean isNumeric(Object object) {
		// A null object throws on toString and ends up as false. "Infinity" counts as numeric.
		try {
		    double dblValue = Double.parseDouble(object.toString());
		    
		    if (!Double.isNaN(dblValue)) {
		    	return true;
		    } else {
		    	return false;
		    }
		} catch (Exception ex) {
		    return false;
		}
    }
    
	/***************************************************************************
	 * This method takes 2 given objects and sum two values together.
     *
	 * @param objA
	 * @param objB
	 * @return Return sum of two objects.
	 **************************************************************************/
    public static int getSum(Object objA, Object objB) {
    	// Null or non-integer values, including "1.5", count as 0. The sum wraps past
    	// Integer.MAX_VALUE.
    	int intA = 0;
    	int intB = 0;
    	
    	try {
    		intA = Integer.parseInt(objA.toString()); 
    	} catch (Exception ex) {}
    	
    	try {
    		intB = Integer.parseInt(objB.toString()); 
    	} catch (Exception ex) {}
    	
    	return intA + intB;
    }
    
	/***************************************************************************
	 * This method pad string with given character.
     *
	 * @param strSource
	 * @param intLength
	 * @param chrPad
	 * @param bolPadLeft
	 * @return Return padded string.
	 **************************************************************************/
    public static String padString(String strSource, int intLength, char chrPad, boolean bolPadLeft) {
    	// Pads to exactly intLength: ("7", 3, '0', true) gives "007". A source already at or over
    	// intLength comes back unchanged, never truncated.
    	StringBuffer bufResult = new StringBuffer(strSource);
    	int intBufLength = bufResult.length();
    	
    	if (intLength > 0 && intLength > intBufLength) {
    		for (int i = 0; i <= intLength; i++) {
    			if (bolPadLeft) {
    				if (i < intLength - intBufLength) {
    					bufResult.insert(0, chrPad);
    				}
    			} else {
    				if (i > intBufLength) {
    					bufResult.append(chrPad);
    				}
    			}
    		}
    	}
    	
    	return bufResult.toString();
    }
    
	/***************************************************************************
	 * This method list all file can be read in directory.
     *
	 * @param directory
	 * @param recurseSubDirs
	 * @return Return list of file names.
     * @throws IOException 
	 *
     * Using method
	 * <pre>
     * Vector<String> vtFiles = filesInDir("C:\\java\\dev\\java", true);
     * for (int i = 0; i < vtFiles.size(); i++) {
     * 		System.out.println(vtFiles.get(i));
     * }
     * </pre>
	 **************************************************************************/
	public static Vector<String> filesInDir(String directory, boolean recurseSubDirs) throws IOException {
		// When recurseSubDirs is false, subdirectories are skipped. Only file paths are returned,
		// in listFiles() order, which is unsorted.
		Vector<String> files = new Vector<String>();
		
		File f1 = new File(directory);
		File[] strFilesDirs = f1.listFiles();

		for (int i = 0; i < strFilesDirs.length; i++) {
			if (strFilesDirs[i].isDirectory() && recurseSubDirs) {
				Vector<String> subFiles = filesInDir(strFilesDirs[i].getPath(), true);
				
				for (int j = 0; j < subFiles.size(); j++) {
					files.add(subFiles.get(j));
				}
			} else {
				if (strFilesDirs[i].isFile()) {
					files.add(strFilesDirs[i].getPath());
				}
			}
		}
		
		return files;
	}
}
