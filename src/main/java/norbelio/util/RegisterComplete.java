package norbelio.util;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;

public class RegisterComplete
{
	
	/**
	 * Turns each run of spaces or tabs into a single space and trims the ends. For example,
	 * "\tpublic  static" becomes "public static".
	 */
	private static String compressWhiteSpace(String s)
	{
		StringBuffer newStr = new StringBuffer();
		// Starting as true drops any leading whitespace.
		boolean lastWasSpace = true;
		while (s.length() > 0) {
			char c = s.charAt(0);
			s = s.substring(1);
			if (c == ' ' || c == '\t') {
				// White space
				if (!lastWasSpace) {
					newStr.append(' ');
				}
				lastWasSpace = true;
				
				
			} else {
				// Ordinary character - copy it as-is
				newStr.append(c);
				lastWasSpace = false;
			}
		}
		return newStr.toString().trim();
	}
	
	/**
	 * Turns an "A_<entity>_<attrib> = null;" declaration into a register.attribute call. The name
	 * is split at its last underscore, so A_X_Y_Z gives entity "X_Y" and attribute "Z".
	 */
	private static String convertAttribute(String s, int lineNo)
	{
		
		String A_PREFIX1 = "private static final RAttrib A_";
		String A_PREFIX2 = "public static final RAttrib A_";
		String A_PREFIX3 = "private static final String A_";
		String A_PREFIX4 = "public static final String A_";
		String A_SUFFIX = " = null;";
		String name;
		if (s.startsWith(A_PREFIX1) && s.endsWith(A_SUFFIX)) {
			name = s.substring(A_PREFIX1.length());
			name = name.substring(0, name.length() - A_SUFFIX.length());
		} else if (s.startsWith(A_PREFIX2) && s.endsWith(A_SUFFIX)) {
			name = s.substring(A_PREFIX2.length());
			name = name.substring(0, name.length() - A_SUFFIX.length());
			
		} else if (s.startsWith(A_PREFIX3) && s.endsWith(A_SUFFIX)) {
			name = s.substring(A_PREFIX3.length());
			name = name.substring(0, name.length() - A_SUFFIX.length());
		} else if (s.startsWith(A_PREFIX4) && s.endsWith(A_SUFFIX)) {
			name = s.substring(A_PREFIX4.length());
			name = name.substring(0, name.length() - A_SUFFIX.length());
		
		} else {
			// Not an attribute definition
			return null;
		}
		// The name is (maybe) valid
		if (name.indexOf(' ') >= 0 || name.indexOf('\t') >= 0) {
			// Invalid name, eg one with spaces
			return null;
		}
		int pos = name.lastIndexOf("_");
		// If the name has no underscore, or only a leading one, the error is reported and the line
		// is returned in its whitespace-compressed form instead of null, so main will not print
		// the original line.
		if (pos <= 0) {
			System.out.println("Error on line " + lineNo + ": Bad attribute name");

		} else {
			
			// Convert to a new statement
			String entity = name.substring(0, pos);
			String attrib = name.substring(pos + 1);
			s = "	private static final RAttrib A_" + name + "	= register.attribute(T_" + entity + ", \"" + attrib + "\");";
		}
		return s;
	}
	
	
	/**
	 * Turns a "T_" declaration into a register.table call. The scope is the part before the last
	 * underscore, so T_a_b gives scope "a" and entity "b". A name with no such underscore gets the
	 * scope "phinza".
	 */
	private static String convertTable(String s, int lineNo)
	{
		
		String T_PREFIX1 = "private static final String T_";
		String T_PREFIX2 = "private static final REntity T_";
		String T_PREFIX3 = "public static final String T_";
		String T_PREFIX4 = "public static final REntity T_";
		String T_SUFFIX = " = null;";
		String name;
		if (s.startsWith(T_PREFIX1) && s.endsWith(T_SUFFIX)) {
			name = s.substring(T_PREFIX1.length());
			name = name.substring(0, name.length() - T_SUFFIX.length());
		} else if (s.startsWith(T_PREFIX2) && s.endsWith(T_SUFFIX)) {
			name = s.substring(T_PREFIX2.length());
			name = name.substring(0, name.length() - T_SUFFIX.length());
			
		} else if (s.startsWith(T_PREFIX3) && s.endsWith(T_SUFFIX)) {
			name = s.substring(T_PREFIX3.length());
			name = name.substring(0, name.length() - T_SUFFIX.length());
		} else if (s.startsWith(T_PREFIX4) && s.endsWith(T_SUFFIX)) {
			name = s.substring(T_PREFIX4.length());
			name = name.substring(0, name.length() - T_SUFFIX.length());
		
		} else {
			// Not an entity definition
			return null;
		}
		// The name is (maybe) valid
		if (name.indexOf(' ') >= 0 || name.indexOf('\t') >= 0) {
			// Invalid name, eg one with spaces
			return null;
		}
		int pos = name.lastIndexOf("_");
		if (pos <= 0) {
			// No 'scope' in the name - assume the default scope
			String scope = "phinza";
			String entity = name;
			s = "	private static final REntity T_" + name + " = register.table(\"" + scope + "\", \"" + entity + "\");";

		} else {
			
			// Convert to the new statement
			String scope = name.substring(0, pos);
			String entity = name.substring(pos + 1);
			s = "	private static final REntity T_" + name + " = register.table(\"" + scope + "\", \"" + entity + "\");";
		}
		return s;
	}
	
	
	/**
	 * The XPC object name is the declared name with every underscore replaced by a dot. For
	 * example, XPC_a_b_c registers "a.b.c".
	 */
	private static String convertXpc(String s, int lineNo)
	{
		
		String T_PREFIX1 = "private static final String XPC_";
		String T_PREFIX2 = "private static final RXpc XPC_";
		String T_SUFFIX = " = null;";
		String name;
		if (s.startsWith(T_PREFIX1) && s.endsWith(T_SUFFIX)) {
			name = s.substring(T_PREFIX1.length());
			name = name.substring(0, name.length() - T_SUFFIX.length());
		} else if (s.startsWith(T_PREFIX2) && s.endsWith(T_SUFFIX)) {
			name = s.substring(T_PREFIX2.length());
			name = name.substring(0, name.length() - T_SUFFIX.length());
			
		} else {
			// Not an XPC definition
			return null;
		}
		// The name is (maybe) valid
		if (name.indexOf(' ') >= 0 || name.indexOf('\t') >= 0) {
			// Invalid name, eg one with spaces
			return null;
		}
		
		// Convert to a new statement
		String xpc = name;
		while (true) {
			int pos = xpc.indexOf("_");
			if (pos < 0) {
				break;
			}
			xpc = xpc.substring(0, pos) + "." + xpc.substring(pos + 1);
		}
		s = "	private static final RXpc XPC_" + name + " = register.xpcObject(\"" + xpc + "\");";

		return s;
	}
	
	
	/**
	 * The whole name after "P_" is passed as the panel mode, unchanged.
	 */
	private static String convertPanel(String s, int lineNo)
	{
		
		String T_PREFIX1 = "private static final String P_";
		String T_PREFIX2 = "private static final RPanel P_";
		String T_SUFFIX = " = null;";
		String name;
		if (s.startsWith(T_PREFIX1) && s.endsWith(T_SUFFIX)) {
			name = s.substring(T_PREFIX1.length());
			name = name.substring(0, name.length() - T_SUFFIX.length());
		} else if (s.startsWith(T_PREFIX2) && s.endsWith(T_SUFFIX)) {
			name = s.substring(T_PREFIX2.length());
			name = name.substring(0, name.length() - T_SUFFIX.length());
			
		} else {
			// Not a panel definition
			return null;
		}
		// The name is (maybe) valid
		if (name.indexOf(' ') >= 0 || name.indexOf('\t') >= 0) {
			// Invalid name, eg one with spaces
			return null;
		}
		
		// Convert to a new statement
		String mode = name;
		s = "	private static final RPanel P_" + name + " = register.panel(\"" + mode + "\");";

		return s;
	}
	
	/**
	 * Filters standard input to standard output. The two arguments are required but otherwise
	 * unused.
	 */
	public static void main(String[] args)
	{
		
		// This code converts registration statements to cover for changes in the scheme
		
		if (args.length != 2) {
			System.err.println("usage: RegisterComplete <from> <to>");
			System.exit(1);
		}
		try {
			InputStreamReader reader = new InputStreamReader(System.in);
			PrintWriter out = new PrintWriter(System.out);
			LineNumberReader in = new LineNumberReader(reader);
			
			// For each line in the file
			while (true) {
				
				// Read the next line
				String line = in.readLine();
				// The line number is read after readLine, so it is the number of the line just
				// read, starting at 1.
				int lineNo = in.getLineNumber();
				if (line == null) {
					in.close();
					out.close();
					break;
				}

				// Expand and compress the whitespace to remove differences in number of spaces or tabs.
				String compressedLine = compressWhiteSpace(line);

				// The converters are tried in order, and the first match wins. Their prefixes do
				// not overlap, so the order only matters if new prefixes are added.
				String newLine = convertAttribute(compressedLine, lineNo);
				if (newLine == null) {
					newLine = convertTable(compressedLine, lineNo);
				}
				
				if (newLine == null) {
					newLine = convertXpc(compressedLine, lineNo);
				}
				
				if (newLine == null) {
					newLine = convertPanel(compressedLine, lineNo);
				}
				
				if (newLine == null) {
					// Copy this line unchanged
					out.println(line);
				} else {
					// Output the modified line
					out.println(newLine);
				}
			}
		} catch (IOException e) {
			System.err.println("Error: " + e);
			System.exit(1);
		}
		System.exit(0);
	}
}
