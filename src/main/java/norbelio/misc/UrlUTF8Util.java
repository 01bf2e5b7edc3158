package norbelio.misc;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * URL escaping of text as UTF-8 (%XX for each byte), and its reverse, which also reads the
 * %uXXXX form of JavaScript's escape().
 */
public class UrlUTF8Util {

	private static final String UNRESERVED = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_.!~*'()/";

	/**
	 * Escape text for a URL: every byte of its UTF-8 form except letters, digits and
	 * -_.!~*'()/ becomes %XX.
	 */
	public static String encode(String text) {
		if (text == null) {
			return null;
		}
		StringBuffer buf = new StringBuffer();
		for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
			// Bytes are signed in Java. For example, "é" is UTF-8 C3 A9 and becomes "%C3%A9".
			char c = (char) (b & 0xff);
			if (c < 128 && UNRESERVED.indexOf(c) >= 0) {
				buf.append(c);
			} else {
				buf.append('%').append(Character.toUpperCase(Character.forDigit((c >> 4) & 0xf, 16)))
						.append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
			}
		}
		return buf.toString();
	}

	/**
	 * Undo URL escaping: %XX bytes are read as UTF-8, %uXXXX as a character, '+' as a space.
	 * A '%' not followed by hex digits is kept as it is.
	 */
	public static String unescape(String text) {
		if (text == null) {
			return null;
		}
		StringBuffer buf = new StringBuffer();
		// Consecutive %XX bytes are collected and decoded together, because one character may span
		// several bytes.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (c == '%' && isHex(text, i + 1, 2)) {
				bytes.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
				i += 3;
				continue;
			}
			// Pending bytes are flushed first so that decoded runs and plain characters stay in
			// order.
			flush(bytes, buf);
			// %u gives one UTF-16 unit, for example "%u00E9" gives "é".
			if (c == '%' && i + 1 < text.length() && text.charAt(i + 1) == 'u' && isHex(text, i + 2, 4)) {
				buf.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
				i += 6;
			} else {
				// encode() never emits '+', since it escapes it as %2B, so a literal '+' survives
				// a round trip.
				buf.append(c == '+' ? ' ' : c);
				i++;
			}
		}
		flush(bytes, buf);
		return buf.toString();
	}

	private static boolean isHex(String text, int start, int length) {
		if (start + length > text.length()) {
			return false;
		}
		for (int i = start; i < start + length; i++) {
			if (Character.digit(text.charAt(i), 16) < 0) {
				return false;
			}
		}
		return true;
	}

	private static void flush(ByteArrayOutputStream bytes, StringBuffer buf) {
		if (bytes.size() > 0) {
			buf.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
			bytes.reset();
		}
	}
}
