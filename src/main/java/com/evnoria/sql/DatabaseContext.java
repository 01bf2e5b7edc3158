package com.evnoria.sql;

import com.evnoria.xpc.XpcException;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A DatabaseContext object provides information that allows SQL plugins
 * to establish database connections.
 */
public interface DatabaseContext
{
    static Logger logger = LoggerFactory.getLogger(DatabaseContext.class);
    
    // Helper values for getDbType()
    static final int MYSQL_DB = 1;
    /**
     * These codes are compared against getDbType(); Misc picks MySQL or Oracle row-limit syntax by
     * matching MYSQL_DB and ORACLE_DB.
     */
    static final int ORACLE_DB = 2;
    static final int DB2_DB = 3;
    static final int MS_SQL_SVR_DB = 4;
    static final int INFORMIX_DB = 5;
    static final int INGRESS_DB = 6;

    /**
     * Get one of the MYSQL_DB, ORACLE_DB, etc constants above, to indicate
     * which type of database this connection uses.
     * 
     * @return
     */
    public int getDbType();
    
    /**
     * Get a database connection.
     * Don't close the connection when you're finished.
     * Instead return it by calling releaseConnection().
     * 
     * Don't assume that this is actually a new connection.
     * 
     * @return
     * @throws XpcException
     */
    public Connection getConnection() throws XpcException;

    /**
     * Get a database connection, independant of the connection returned by
     * getConnection.
     * 
     * Don't close the connection when you're finished.
     * Instead return it by calling releaseConnection().
     * 
     * @return
     * @throws XpcException
     */
    public Connection getConnection2() throws XpcException;

    /**
     * Determine whether the transaction isolation level was successfully set.
     * 
     * @return
     */
    public boolean getSetTransactionIsolationLevel();
    
    /**
     * Database connections should be closed with releaseConnection.
     * 
     * @param con
     * @return
     * @throws XpcException
     */
    public boolean releaseConnection(Connection con) throws XpcException;
    
    
    /**
     * Diagnostic timing hooks.
     */
    public void printTimes();
    
    /**
     * The value returned here is the start argument that endClock() takes, along with a name for
     * the timed section.
     */
    public long startClock();
    public void endClock(long start, String name);
}
