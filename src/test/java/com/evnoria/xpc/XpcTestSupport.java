/*
 * Helpers shared by the XPC tests. They reset the database by feeding the SQL file to the
 * command-line client, and run direct JDBC queries and updates for checking rows. They also log in
 * as admin, build request XML, and call XpcServlet without a container. The servlet call builds
 * the request, session and response as java.lang.reflect.Proxy instances. Their handlers answer
 * from two maps: one of parameters that holds only xml, and one of attributes shared by the
 * request and the session. The response text is captured through a PrintWriter.
 */
package com.evnoria.xpc;

import com.evnoria.data.XData;
import com.evnoria.util.XpcServlet;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Shared by the XPC tests: a fresh phinza database (db/phinza.sql), requests as the tree makes
 * them, and XpcServlet called as a browser would (?xml=...).
 */
public class XpcTestSupport {

	/** Recreate the phinza tables and seed rows: mariadb -uroot &lt; db/phinza.sql */
	public static void resetDatabase() throws Exception {
		// The SQL file is fed to the child's stdin, and its output and errors go to this process's
		// console.
		Process p = new ProcessBuilder("mariadb", "-uroot").redirectInput(new File("db/phinza.sql"))
				.redirectOutput(ProcessBuilder.Redirect.INHERIT).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Waits up to 60 seconds. exitValue is read only after waitFor has returned true, since it
		// throws while the process is still running.
		if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
			throw new AssertionError("mariadb -uroot < db/phinza.sql failed");
		}
	}

	/** The first row's columns of a query (values as parameters), joined by ',', or null without a row. */
	public static String query(String sql, Object... params) throws Exception {
		Connection con = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/phinza", "root", "");
		try {
			ResultSet rs = prepare(con, sql, params).executeQuery();
			if (!rs.next()) {
				return null;
			}
			// JDBC columns are numbered from 1, so the first column seeds the builder and the loop
			// appends the rest after commas.
			StringBuilder b = new StringBuilder(rs.getString(1));
			for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
				b.append(',').append(rs.getString(i));
			}
			return b.toString();
		} finally {
			// The connection is closed in finally, whether the query finds a row, finds none or
			// throws.
			con.close();
		}
	}

	/** Run an insert, update or delete (values as parameters); the rows it changed. */
	public static int update(String sql, Object... params) throws Exception {
		Connection con = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/phinza", "root", "");
		try {
			// Each call opens and closes its own connection, so the change is not held back by a
			// transaction shared with other calls.
			return prepare(con, sql, params).executeUpdate();
		} finally {
			con.close();
		}
	}

	private static PreparedStatement prepare(Connection con, String sql, Object... params) throws Exception {
		PreparedStatement st = con.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			// PreparedStatement parameters are 1-based, so params[0] binds to the first '?'.
			st.setObject(i + 1, params[i]);
		}
		return st;
	}

	public static XpcSecurity admin() throws Exception {
		return XpcLogin.login("norbelio.admin", "administrator", "administrator");
	}

	/** Run one request as norbelio.admin. */
	public static XData op(String xml) throws Exception {
		// Each call logs in again and runs the request through a new Xpc.
		return new Xpc(admin()).op(new XData(xml));
	}

	/** &lt;xpc&gt;&lt;type method="method" attrs&gt;body&lt;/type&gt;&lt;/xpc&gt; */
	public static String request(String type, String method, String attrs, String body) {
		// type, method, attrs and body are inserted as given, so they must already be well-formed
		// XML text; a null attrs adds nothing.
		return "<xpc><" + type + " method=\"" + method + "\"" + (attrs == null ? "" : " " + attrs) + ">"
				+ body + "</" + type + "></xpc>";
	}

	/** Call XpcServlet?xml=... and return what it writes. */
	public static String servlet(String xml) throws Exception {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("xml", xml);
		final Map<String, Object> attributes = new HashMap<String, Object>();
		// The session proxy gets an empty parameter map and the attribute map shared with the
		// request.
		final HttpSession session = (HttpSession) proxy(HttpSession.class, new HashMap<String, String>(), attributes);
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(XpcTestSupport.class.getClassLoader(),
				new Class<?>[] {HttpServletRequest.class}, new InvocationHandler() {
					@Override
					public Object invoke(Object p, Method m, Object[] a) throws Throwable {
						// getSession is answered with the one session for any overload, so every
						// caller sees the same attributes.
						if (m.getName().equals("getSession")) {
							return session;
						}
						return answer(p, m, a, params, attributes);
					}
				});
		StringWriter text = new StringWriter();
		final PrintWriter writer = new PrintWriter(text);
		HttpServletResponse res = (HttpServletResponse) Proxy.newProxyInstance(XpcTestSupport.class.getClassLoader(),
				new Class<?>[] {HttpServletResponse.class}, new InvocationHandler() {
					@Override
					public Object invoke(Object p, Method m, Object[] a) throws Throwable {
						if (m.getName().equals("getWriter")) {
							return writer;
						}
						// Every other response method, such as setting headers or the content
						// type, does nothing and answers its return type's default.
						return defaultValue(m.getReturnType());
					}
				});
		new XpcServlet().doGet(req, res);
		// Flushed so that text holds everything written before it is read.
		writer.flush();
		return text.toString();
	}

	private static Object proxy(Class<?> cls, final Map<String, String> params, final Map<String, Object> attributes) {
		return Proxy.newProxyInstance(XpcTestSupport.class.getClassLoader(), new Class<?>[] {cls},
				new InvocationHandler() {
					@Override
					public Object invoke(Object p, Method m, Object[] a) throws Throwable {
						return answer(p, m, a, params, attributes);
					}
				});
	}

	/** Parameters and attributes from the maps; anything else answers null, 0 or false. */
	private static Object answer(Object proxy, Method m, Object[] a, Map<String, String> params, Map<String, Object> attributes) {
		String name = m.getName();
		if (name.equals("getParameter")) {
			return params.get(a[0]);
		} else if (name.equals("getParameterValues")) {
			// Each parameter has a single value, so its array has one element; an absent name
			// gives null.
			return params.containsKey(a[0]) ? new String[] {params.get(a[0])} : null;
		} else if (name.equals("getParameterNames")) {
			return Collections.enumeration(params.keySet());
		} else if (name.equals("getParameterMap")) {
			Map<String, String[]> map = new HashMap<String, String[]>();
			for (String k : params.keySet()) {
				map.put(k, new String[] {params.get(k)});
			}
			return map;
		} else if (name.equals("getAttribute")) {
			return attributes.get(a[0]);
		} else if (name.equals("getAttributeNames")) {
			return Collections.enumeration(attributes.keySet());
		} else if (name.equals("setAttribute")) {
			attributes.put((String) a[0], a[1]);
			return null;
		} else if (name.equals("removeAttribute")) {
			attributes.remove(a[0]);
			return null;
		} else if (name.equals("getMethod")) {
			return "GET";
		} else if (name.equals("getContextPath")) {
			return "/ttsvr";
		} else if (name.equals("hashCode")) {
			// hashCode and equals go by identity, so a proxy equals only itself.
			return System.identityHashCode(proxy);
		} else if (name.equals("equals")) {
			return proxy == a[0];
		}
		return defaultValue(m.getReturnType());
	}

	/**
	 * A handler that returns null for a primitive return type raises NullPointerException, so
	 * boolean, int and long get false or zero; every other type gets null.
	 */
	private static Object defaultValue(Class<?> type) {
		if (type == boolean.class) {
			return false;
		} else if (type == int.class) {
			return 0;
		} else if (type == long.class) {
			return 0L;
		}
		return null;
	}
}
