/*
 * STAND-IN, not part of the product: a local replacement for the SysTran "box" web translation
 * service that norbelio.repository.MTUtility calls (http://www.systranbox.com/systran/box), which
 * cannot be reached from here.
 *
 * It answers GET /systran/box?systran_lp=<from>_<to>&systran_text=<text>[&...] with an HTML page
 * holding the result in <textarea name="translation">, the shape MTUtility parses. The
 * "translation" is a deterministic word-for-word lookup in a small English glossary (the pair
 * en_zt, the one MTUtility asks for); words it doesn't know are kept as they are. Unknown pairs or a missing text give
 * HTTP 400.
 *
 * Run (JDK 11+ source launcher):  java stubs/translation/TranslationStub.java [port]
 *   port 0 (the default) picks a free one. It listens on 127.0.0.1 only and prints
 *   "listening on http://127.0.0.1:<port>/systran/box" once it is ready.
 * Point MTUtility at it with  -Dmt.serviceUrl=http://127.0.0.1:<port>/systran/box
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TranslationStub {

	private static final String[][] EN_ZT = {
		{"user", "\u7528\u6236"}, {"users", "\u7528\u6236"}, {"name", "\u540d\u7a31"}, {"password", "\u5bc6\u78bc"}, {"save", "\u5132\u5b58"},
		{"cancel", "\u53d6\u6d88"}, {"delete", "\u522a\u9664"}, {"search", "\u641c\u5c0b"}, {"menu", "\u9078\u55ae"}, {"report", "\u5831\u544a"},
		{"date", "\u65e5\u671f"}, {"status", "\u72c0\u614b"}, {"workflow", "\u5de5\u4f5c\u6d41\u7a0b"}, {"add", "\u65b0\u589e"}, {"edit", "\u7de8\u8f2f"},
		{"new", "\u65b0"}, {"list", "\u6e05\u55ae"}, {"file", "\u6a94\u6848"}, {"help", "\u8aaa\u660e"}, {"login", "\u767b\u5165"},
		{"logout", "\u767b\u51fa"}, {"error", "\u932f\u8aa4"}, {"yes", "\u662f"}, {"no", "\u5426"}, {"close", "\u95dc\u9589"},
		{"open", "\u958b\u555f"}, {"print", "\u5217\u5370"}, {"home", "\u9996\u9801"}, {"customer", "\u5ba2\u6236"}, {"address", "\u5730\u5740"},
		{"phone", "\u96fb\u8a71"}, {"email", "\u96fb\u5b50\u90f5\u4ef6"}, {"group", "\u7fa4\u7d44"}, {"role", "\u89d2\u8272"},
		{"description", "\u63cf\u8ff0"}, {"number", "\u865f\u78bc"}, {"type", "\u985e\u578b"}, {"settings", "\u8a2d\u5b9a"},
		{"change", "\u66f4\u6539"}, {"select", "\u9078\u64c7"}, {"record", "\u8a18\u9304"}, {"records", "\u8a18\u9304"},
		{"the", ""}, {"a", ""}, {"an", ""},
	};

	private static final Map<String, Map<String, String>> GLOSSARIES = new HashMap<String, Map<String, String>>();
	static {
		GLOSSARIES.put("en_zt", toMap(EN_ZT));
	}

	private static Map<String, String> toMap(String[][] pairs) {
		Map<String, String> m = new HashMap<String, String>();
		for (String[] p : pairs) {
			m.put(p[0], p[1]);
		}
		return m;
	}

	/**
	 * Word-for-word translation. Words are looked up ignoring case; unknown words, numbers and
	 * punctuation pass through. Both target languages are written without spaces between
	 * translated words, so blanks between two translated words are dropped.
	 */
	static String translate(String text, Map<String, String> glossary) {
		StringBuilder out = new StringBuilder();
		Matcher m = Pattern.compile("[A-Za-z]+|\\s+|[^A-Za-z\\s]+").matcher(text);
		boolean lastTranslated = false;
		String pendingSpace = null;
		while (m.find()) {
			String tok = m.group();
			if (Character.isWhitespace(tok.charAt(0))) {
				pendingSpace = tok;
				continue;
			}
			String tr = Character.isLetter(tok.charAt(0)) ? glossary.get(tok.toLowerCase()) : null;
			boolean translated = tr != null;
			if (pendingSpace != null && !(translated && lastTranslated) && out.length() > 0) {
				out.append(pendingSpace);
			}
			pendingSpace = null;
			if (translated) {
				out.append(tr);
				// A dropped article keeps the state of the word before it.
				if (tr.length() > 0) {
					lastTranslated = true;
				}
			} else {
				out.append(tok);
				lastTranslated = false;
			}
		}
		return out.toString();
	}

	private static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {
		Map<String, String> params = new HashMap<String, String>();
		if (query == null) {
			return params;
		}
		for (String part : query.split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void reply(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream os = ex.getResponseBody();
		os.write(bytes);
		os.close();
	}

	private static void handle(HttpExchange ex) throws IOException {
		// getRawQuery: the text is decoded here, once, as UTF-8.
		Map<String, String> params = parseQuery(ex.getRequestURI().getRawQuery());
		String pair = params.get("systran_lp");
		String text = params.get("systran_text");
		Map<String, String> glossary = pair == null ? null : GLOSSARIES.get(pair);
		if (glossary == null) {
			reply(ex, 400, "<html><body>Unsupported language pair: " + html(String.valueOf(pair)) + "</body></html>");
			return;
		}
		if (text == null) {
			reply(ex, 400, "<html><body>Missing systran_text</body></html>");
			return;
		}
		String result = translate(text, glossary);
		System.out.println(pair + ": [" + text + "] -> [" + result + "]");
		reply(ex, 200, "<html><body><form>\n"
				+ "<textarea name=\"source\" rows=\"5\">" + html(text) + "</textarea>\n"
				+ "<textarea name=\"translation\" rows=\"5\">" + html(result) + "</textarea>\n"
				+ "</form></body></html>\n");
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/systran/box", TranslationStub::handle);
		server.start();
		System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort() + "/systran/box");
		System.out.flush();
	}
}
