/*
 * Tests opening a connection through DriverManager and MachDriver: URL options merged with
 * Properties, the server's login refusal, URL checks, and URLs of other schemes. Further tests
 * check connection state and isValid through a socket relay that can be made to drop the server's
 * replies, the SQL trace written under SELRITO_HOME when LOGSQL=TRUE, and the number of statements
 * one connection may open, with and without maxStatements.
 */
package com.selrito.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

/** Connecting and logging in, connection state, the SQL trace and more statements. */
class ConnectionTest extends StandInTestBase {

    @Test
    void connectsThroughDriverManagerWithUrlOptionsAndProperties() throws Exception {
        Properties props = new Properties();
        props.setProperty("user", "sys");
        props.setProperty("password", "manager");
        props.setProperty("TIMEZONE", "+0900");
        // Options given in the URL and in the Properties both take effect: the timeouts and
        // charset come from the URL, TIMEZONE from the Properties.
        try (Connection conn = DriverManager.getConnection(url() + "?CONNECTION_TIMEOUT=5&SOCKET_TIMEOUT=60&characterEncoding=UTF-8", props)) {
            MachConnection mc = (MachConnection) conn;
            assertEquals("+0900", mc.getTimezoneStr());
            // "+0900" is kept as written and also as seconds: 9 hours times 3600 is 32400.
            assertEquals(9 * 3600, mc.getTimezoneSec());
            // Timeouts are given in seconds and kept in milliseconds: 5 becomes 5000 and 60
            // becomes 60000.
            assertEquals(5000, mc.getConnectionTimeout());
            assertEquals(60000, mc.getSocketTimeout());
            assertEquals("UTF-8", mc.getCharset());
            assertTrue(mc.getSessionId() > 0);
        }
    }

    @Test
    void refusedLoginCarriesTheServersMessage() {
        SQLException e = assertThrows(SQLException.class,
                () -> DriverManager.getConnection(url(), "sys", "wrong"));
        assertTrue(e.getMessage().contains("invalid user name or password"), e.getMessage());
    }

    @Test
    void badUrlsAreRefusedAndOtherDriversUrlsIgnored() throws Exception {
        SQLException port = assertThrows(SQLException.class,
                () -> DriverManager.getConnection("jdbc:selrito://h:abc/db", "sys", "manager"));
        assertEquals("Invalid Selrito port number: abc", port.getMessage());

        // Without the "/db" part the URL is refused as a whole, and the message repeats it.
        String noDb = "jdbc:selrito://127.0.0.1:" + server.getPort();
        SQLException db = assertThrows(SQLException.class, () -> DriverManager.getConnection(noDb, "sys", "manager"));
        assertEquals("Invalid Selrito URL: " + noDb, db.getMessage());

        // For another driver's URL connect returns null rather than throwing, which is how
        // DriverManager moves on to other drivers.
        assertNull(new MachDriver().connect("jdbc:otherdb://127.0.0.1:" + server.getPort() + "/db", new Properties()));
    }

    @Test
    void reportsItsStateAndClosed() throws Exception {
        Connection conn = connect();
        assertTrue(conn.isValid(5));
        assertTrue(conn.getAutoCommit());
        assertEquals("mydb", conn.getCatalog());
        assertFalse(conn.isClosed());
        conn.close();
        assertTrue(conn.isClosed());
    }

    /**
     * Copies bytes from one socket to the other until read ends or a socket closes. While silent
     * is set, bytes are still read but dropped, so the far side gets nothing yet the connection
     * stays open.
     */
    private static void relay(Socket from, Socket to, AtomicBoolean silent) {
        byte[] buf = new byte[8192];
        try {
            for (int n; (n = from.getInputStream().read(buf)) > 0; ) {
                if (!silent.get()) {
                    to.getOutputStream().write(buf, 0, n);
                }
            }
        } catch (IOException e) {
            // one side closed
        }
    }

    @Test
    void isValidGivesUpOnAServerThatStopsAnswering() throws Exception {
        AtomicBoolean silent = new AtomicBoolean();
        // Port 0 gives a free port and the backlog of 1 is enough for the single connection this
        // test makes.
        try (ServerSocket front = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The relay accepts one client and opens its own socket to the test server.
            // Client-to-server traffic always passes, on a daemon thread; server-to-client traffic
            // runs on this thread and can be silenced.
            Thread relay = new Thread(() -> {
                try (Socket client = front.accept(); Socket back = new Socket(InetAddress.getLoopbackAddress(), server.getPort())) {
                    Thread up = new Thread(() -> relay(client, back, new AtomicBoolean()));
                    up.setDaemon(true);
                    up.start();
                    relay(back, client, silent);
                } catch (IOException e) {
                    // the test is over
                }
            });
            // Daemon threads keep the blocked relays from holding the JVM open once the test is
            // over.
            relay.setDaemon(true);
            relay.start();
            Connection conn = DriverManager.getConnection("jdbc:selrito://127.0.0.1:" + front.getLocalPort() + "/db", "sys", "manager");
            assertTrue(conn.isValid(5));
            // From here requests still reach the server but its replies are dropped.
            silent.set(true);
            // isValid(1) is expected to throw within its one-second timeout; the 10-second
            // preemptive limit fails the test instead of hanging if it blocks on the socket.
            SQLException e = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(SQLException.class, () -> conn.isValid(1)));
            assertEquals("connetion is not valid", e.getMessage());
        }
    }

    @Test
    void logsEachSqlWithTimeAndStatementId() throws Exception {
        Path log = Path.of(System.getenv("SELRITO_HOME"), "trc", "jdbc.log");
        try (Connection conn = DriverManager.getConnection(url() + "?LOGSQL=TRUE", "sys", "manager")) {
            Statement stmt = conn.createStatement();
            stmt.execute("CREATE TABLE TRACED (A INTEGER)");
            String line = "sid:" + ((MachStatement) stmt).getStatementId() + "] CREATE TABLE TRACED (A INTEGER)";
            // A trace line starts with a bracketed date and time and ends with "sid:", the
            // statement id, "] " and the SQL text.
            assertTrue(Files.readString(log).lines().anyMatch(l -> l.matches("\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d .*") && l.endsWith(line)));
        }
        // a trace file that cannot be opened leaves the SQL running
        Files.delete(log);
        // A directory of the same name makes the trace file impossible to open for writing.
        Files.createDirectory(log);
        try (Connection conn = DriverManager.getConnection(url() + "?LOGSQL=TRUE", "sys", "manager")) {
            // execute returns false because CREATE TABLE gives no result set, showing the
            // statement ran without its trace.
            assertFalse(conn.createStatement().execute("CREATE TABLE UNTRACED (A INTEGER)"));
        } finally {
            // The directory is removed even if the statement fails, so later runs can write the
            // trace file again.
            Files.delete(log);
        }
    }

    @Test
    void maxStatementsRaisesTheStatementLimit() throws Exception {
        try (Connection conn = DriverManager.getConnection(url() + "?maxStatements=600", "sys", "manager")) {
            List<Statement> open = new ArrayList<>();
            // With maxStatements=600, 1100 statements can be open, more than the 1024 a default
            // connection allows below, and the last of them still runs a query.
            for (int i = 0; i < 1100; i++) {
                open.add(conn.createStatement());
            }
            ResultSet rs = open.get(1099).executeQuery("select count(*) from v$version");
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
        }
        try (Connection conn = connect()) {
            for (int i = 0; i < 1024; i++) {
                conn.createStatement();
            }
            // On a default connection 1024 statements open and the next one is refused.
            SQLException e = assertThrows(SQLException.class, conn::createStatement);
            assertEquals("exceeding maximum statement number.", e.getMessage());
        }
    }
}
