/*
 * Tests URLs that name several hosts, and the query timeout. Connecting tries the hosts in order,
 * with "," or "^" between them, and an execute after the current server stops goes on to another
 * host. The timeout tests check that statements finishing in time leave nothing that fires later,
 * and that queries outlasting their timeout are interrupted while the connection stays usable.
 */
package com.selrito.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** Several hosts and the query timeout. */
class HostsAndTimeoutTest extends StandInTestBase {

    /**
     * A recursive count up to 2000000000 that runs far beyond the one-second timeouts used below.
     */
    private static final String LONG_QUERY = "WITH RECURSIVE cnt(x) AS (SELECT 1 UNION ALL SELECT x + 1 FROM cnt"
            + " WHERE x < 2000000000) SELECT count(*) FROM cnt";

    private static String host(StandInServer s) {
        return "127.0.0.1:" + s.getPort();
    }

    @Test
    void connectsToTheFirstHostThatAccepts() throws Exception {
        int dead;
        // The free port is closed at once, so nothing listens there and connecting to it is
        // refused, sending the driver on to the next host.
        try (ServerSocket probe = new ServerSocket(0)) {
            dead = probe.getLocalPort();
        }
        try (Connection conn = DriverManager.getConnection("jdbc:selrito://127.0.0.1:" + dead + "," + host(server) + "/db", "sys", "manager")) {
            assertTrue(conn.isValid(5));
        }
        StandInServer other = new StandInServer(0);
        Properties props = new Properties();
        props.setProperty("user", "sys");
        props.setProperty("password", "manager");
        // Hosts separated by "^" are accepted as well as those separated by ",".
        try (Connection conn = DriverManager.getConnection("jdbc:selrito://" + host(server) + "^" + host(other) + "/db", props)) {
            assertTrue(conn.isValid(5));
        } finally {
            other.stop();
        }
    }

    @Test
    void nextExecuteMovesToAnotherHostWhenTheServerGoesAway() throws Exception {
        StandInServer first = new StandInServer(0);
        try (Connection conn = DriverManager.getConnection("jdbc:selrito://" + host(first) + "," + host(server) + "/db", "sys", "manager")) {
            Statement stmt = conn.createStatement();
            stmt.execute("CREATE TABLE ON_FIRST (A INTEGER)");
            // Stopping the first server between two executes makes the next execute go to the
            // second host.
            first.stop();
            assertFalse(stmt.execute("CREATE TABLE ON_SECOND (A INTEGER)"));
        }
        try (Connection conn = connect()) {
            // "ON_%" would match both tables, but only ON_SECOND exists on the second server,
            // where the second CREATE ran.
            ResultSet rs = conn.getMetaData().getTables(null, null, "ON_%", null);
            assertTrue(rs.next());
            assertEquals("ON_SECOND", rs.getString("TABLE_NAME"));
            assertFalse(rs.next());
        }
    }

    @Test
    void timedStatementsThatEndInTimeLeaveNoTimerBehind() throws Exception {
        try (Connection conn = connect()) {
            Statement stmt = conn.createStatement();
            stmt.execute("CREATE TABLE TIMED (A INTEGER)");
            PreparedStatement ps = conn.prepareStatement("INSERT INTO TIMED VALUES (?)");
            ps.setQueryTimeout(1);
            for (int i = 1; i <= 2; i++) {
                ps.setInt(1, i);
                ps.addBatch();
            }
            assertArrayEquals(new int[] {1, 1}, ps.executeBatch());
            // The failing SQL below also runs with a timeout, covering statements that end in an
            // error rather than a result.
            stmt.setQueryTimeout(1);
            assertThrows(SQLException.class, () -> stmt.execute("SELEKT 1"));
            // A timer left running from the calls above would have fired within these 1.5 seconds;
            // the count of 2 shows both inserts survived and the connection still answers.
            Thread.sleep(1500);
            ResultSet rs = conn.createStatement().executeQuery("select count(*) from TIMED");
            assertTrue(rs.next());
            assertEquals(2, rs.getInt(1));
        }
    }

    @Test
    void queryPastItsTimeoutIsCancelledOnTheServer() throws Exception {
        try (Connection conn = connect()) {
            PreparedStatement ps = conn.prepareStatement(LONG_QUERY);
            ps.setQueryTimeout(1);
            Statement stmt = conn.createStatement();
            stmt.setQueryTimeout(1);
            // Two runs show that both the prepared and the plain statement can time out again
            // after being interrupted once.
            for (int run = 0; run < 2; run++) {
                long start = System.currentTimeMillis();
                SQLException e = assertThrows(SQLException.class, ps::executeQuery);
                assertTrue(e.getMessage().contains("interrupt"), e.getMessage());
                // Each query must be stopped within 10 seconds, well before the count could
                // finish.
                assertTrue(System.currentTimeMillis() - start < 10000);
                SQLException s = assertThrows(SQLException.class, () -> stmt.executeQuery(LONG_QUERY));
                assertTrue(s.getMessage().contains("interrupt"), s.getMessage());
            }
            // After four interrupted queries the connection still answers a plain query.
            ResultSet rs = conn.createStatement().executeQuery("select count(*) from v$version");
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
        }
    }
}
