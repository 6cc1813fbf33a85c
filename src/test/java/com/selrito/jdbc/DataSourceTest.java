/*
 * Tests the data sources, pooled connections and the log4j appender. MachDataSource and
 * MachConnectionPoolDataSource are set up with setters, connect, and are rebuilt from their JNDI
 * Reference through NamingManager.getObjectInstance, after which the copies connect again. A
 * PooledConnection is closed and then asked for a connection, which is reported to its listeners.
 * MachJDBCAppender turns log events into rows through a prepared INSERT whose parameters come from
 * a comma-separated list of layout patterns.
 */
package com.selrito.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.naming.spi.NamingManager;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.helpers.OnlyOnceErrorHandler;
import org.junit.jupiter.api.Test;

/** DataSource and JNDI, pooled connections and the log4j appender. */
class DataSourceTest extends StandInTestBase {

    /**
     * Counts the rows of v$version, which the tests expect to be 1, as a quick check that a
     * connection answers queries.
     */
    private static int count(Connection conn) throws Exception {
        ResultSet rs = conn.createStatement().executeQuery("select count(*) from v$version");
        rs.next();
        return rs.getInt(1);
    }

    @Test
    void dataSourceConnectsAndSurvivesJndi() throws Exception {
        MachDataSource ds = new MachDataSource();
        ds.setUrl(url());
        ds.setUser("sys");
        // Only the user is set on the data source; the password is passed to this call.
        try (Connection conn = ds.getConnection("sys", "manager")) {
            assertEquals(1, count(conn));
        }
        // With a null name, context and environment, NamingManager builds the object from the
        // Reference alone, and the copy keeps the URL and user.
        Object back = NamingManager.getObjectInstance(ds.getReference(), null, null, null);
        assertTrue(back instanceof MachDataSource, String.valueOf(back));
        MachDataSource copy = (MachDataSource) back;
        assertEquals(url(), copy.getUrl());
        assertEquals("sys", copy.getUser());
        try (Connection conn = copy.getConnection()) {
            assertEquals(1, count(conn));
        }
    }

    @Test
    void pooledConnectionRunsClosesAndReportsUseAfterClose() throws Exception {
        MachConnectionPoolDataSource pds = new MachConnectionPoolDataSource();
        pds.setUrl(url());
        pds.setUser("sys");
        pds.setPassword("manager");
        pds.setMaxStatements(600);
        PooledConnection pooled = pds.getPooledConnection();
        Connection conn = pooled.getConnection();
        assertEquals(1, count(conn));
        // Closing the pooled connection also closes the Connection it handed out.
        pooled.close();
        assertTrue(conn.isClosed());

        List<ConnectionEvent> errors = new ArrayList<>();
        // The listener is added only after close, so it hears just the event caused by the next
        // call.
        pooled.addConnectionEventListener(new ConnectionEventListener() {
            public void connectionClosed(ConnectionEvent event) {
            }

            public void connectionErrorOccurred(ConnectionEvent event) {
                errors.add(event);
            }
        });
        // Asking a closed pooled connection for a connection returns null and sends exactly one
        // connectionErrorOccurred event instead of throwing.
        assertNull(pooled.getConnection());
        assertEquals(1, errors.size());

        Object back = NamingManager.getObjectInstance(pds.getReference(), null, null, null);
        assertTrue(back instanceof MachConnectionPoolDataSource, String.valueOf(back));
        // The rebuilt pool data source opens a fresh pooled connection that runs queries.
        PooledConnection again = ((MachConnectionPoolDataSource) back).getPooledConnection();
        assertEquals(1, count(again.getConnection()));
        again.close();
    }

    @Test
    void appenderStoresEventsAndReportsBadOnes() throws Exception {
        try (Connection conn = connect()) {
            conn.createStatement().execute("CREATE TABLE LOGS (LEVEL VARCHAR(10), MSG VARCHAR(100))");
            MachJDBCAppender appender = new MachJDBCAppender();
            appender.setURL(url());
            appender.setUser("sys");
            appender.setPassword("manager");
            appender.setPreparedSQL("INSERT INTO LOGS VALUES (?, ?)");
            // One pattern per parameter of the prepared SQL: the level for the first, the message
            // for the second.
            appender.setValues("%p,%m");
            List<String> reported = new ArrayList<>();
            // Each error goes into the list, so the test can check that exactly one event was
            // refused and with what message.
            appender.setErrorHandler(new OnlyOnceErrorHandler() {
                public void error(String message, Exception e, int errorCode) {
                    reported.add(e.getMessage());
                }
            });
            Logger logger = Logger.getLogger("j12");
            // Without additivity the events stay on this logger and its one appender.
            logger.setAdditivity(false);
            logger.addAppender(appender);

            logger.info("hello");
            logger.warn("disk full");
            // The comma in this message is expected to give the event a third value for the two
            // parameters, so it is reported to the error handler and not stored.
            logger.info("one, two");
            logger.error("still stored");
            // With the threshold at ERROR the warning below is dropped before it reaches the
            // table.
            appender.setThreshold(Level.ERROR);
            logger.warn("below the threshold");
            appender.close();

            assertEquals(List.of("attempted to assign a value to parameter 3 when there are only 2 parameters"), reported);
            List<String> rows = new ArrayList<>();
            ResultSet rs = conn.createStatement().executeQuery("SELECT LEVEL, MSG FROM LOGS");
            while (rs.next()) {
                rows.add(rs.getString(1) + "," + rs.getString(2));
            }
            // The stored rows are the three events before the threshold change, in order, without
            // the comma message or the dropped warning.
            assertEquals(List.of("INFO,hello", "WARN,disk full", "ERROR,still stored"), rows);
        }
    }
}
