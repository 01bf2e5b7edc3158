/*
 * Supplies the framework's DatabaseContext for whichever webapp is current, looking it up afresh
 * through webapp() on every call, which throws an XpcException when there is none. getConnection
 * takes a connection from a JNDI data source or from DriverManager, depending on the webapp's
 * settings, and getConnection2 returns the same kind of connection. startClock, endClock and
 * printTimes share the times table: endClock adds elapsed milliseconds under a name, and
 * printTimes logs the totals only when the webapp's printTimes flag is set.
 */
package norbelio.misc;

import com.evnoria.sql.DatabaseContext;
import com.evnoria.xpc.XpcException;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.repository.NorbeLio;
import norbelio.repository.TWebapp;

/**
 * The database of the current webapp, as its entry in norbelio.conf describes it: either a
 * JDBC driver, URL (with [[hostname]], [[port]] and [[dbname]] filled in), user name and
 * password, or a JNDI data source (useDatasource Y).
 * <p>
 * The configuration is read when a connection is asked for, so a Context is cheap to create.
 * Each getConnection() opens a connection; releaseConnection() closes it.
 */
public class Context implements DatabaseContext, Serializable {
	private static final long serialVersionUID = -2760153839290006224L;
	static Logger logger = LoggerFactory.getLogger(Context.class);

	/**
	 * Running total of milliseconds for each clock name. endClock adds to it and nothing clears
	 * it, so printTimes shows sums over every timed call made on this Context.
	 */
	private Hashtable<String, Long> times = new Hashtable<String, Long>();

	public Context() {
	}

	private TWebapp webapp() throws XpcException {
		TWebapp webapp = NorbeLio.getCurrentWebapp();
		if (webapp == null) {
			throw new XpcException("No current webapp: cannot find the database configuration");
		}
		return webapp;
	}

	@Override
	public int getDbType() {
		// With no current webapp the failure is only logged, and callers get MYSQL_DB instead of
		// an exception.
		try {
			return webapp().getDbType();
		} catch (XpcException e) {
			logger.error("Database type unknown, assuming MySQL: " + e);
			return MYSQL_DB;
		}
	}

	@Override
	public Connection getConnection() throws XpcException {
		TWebapp webapp = webapp();
		try {
			Connection con;
			if (webapp.getUseDataSource()) {
				String name = webapp.getDataSource();
				// A bare name such as jdbc/x becomes java:comp/env/jdbc/x, the container's
				// environment prefix; names already starting with java: are looked up as they
				// stand.
				if (!name.startsWith("java:")) {
					name = "java:comp/env/" + name;
				}
				DataSource ds = (DataSource) new InitialContext().lookup(name);
				con = ds.getConnection();
			} else {
				String driver = webapp.getJdbcDriver();
				// Loading the driver class lets DriverManager find it. A null or empty driver
				// skips this and relies on drivers that are already registered.
				if (driver != null && !driver.equals("")) {
					Class.forName(driver);
				}
				con = DriverManager.getConnection(webapp.getDbUrl(), webapp.getUsername(), webapp.getPassword());
			}
			if (webapp.getVerbose()) {
				logger.info("Connected to database of webapp " + webapp.getName());
			}
			return con;
		} catch (SQLException e) {
			throw new XpcException("Cannot connect to the database of webapp " + webapp.getName() + ": " + e);
		} catch (NamingException e) {
			throw new XpcException("Cannot find data source " + webapp.getDataSource() + ": " + e);
		} catch (ClassNotFoundException e) {
			throw new XpcException("Unknown JDBC driver " + webapp.getJdbcDriver() + ": " + e);
		}
	}

	@Override
	public Connection getConnection2() throws XpcException {
		return getConnection();
	}

	@Override
	public boolean getSetTransactionIsolationLevel() {
		return true;
	}

	@Override
	public boolean releaseConnection(Connection con) throws XpcException {
		try {
			con.close();
			return true;
		} catch (SQLException e) {
			throw new XpcException("Could not close database connection: " + e);
		}
	}

	@Override
	public void printTimes() {
		boolean print = false;
		// With no current webapp, print stays false and nothing is logged.
		try {
			print = webapp().getPrintTimes();
		} catch (XpcException e) {
		}
		if (print) {
			for (String name : times.keySet()) {
				logger.info("time " + name + ": " + times.get(name) + "ms");
			}
		}
	}

	@Override
	public long startClock() {
		return System.currentTimeMillis();
	}

	@Override
	public void endClock(long start, String name) {
		// Example: with start 1000, now 1250 and an earlier total of 40 under the same name, the
		// stored total becomes 290.
		long elapsed = System.currentTimeMillis() - start;
		Long sofar = times.get(name);
		times.put(name, (sofar == null ? 0 : sofar.longValue()) + elapsed);
	}
}
