/*
 * Tests plain Statement use against tables made per test, with connections from the base class,
 * and with URL options where a test needs one. The cases check update counts and that a server
 * error neither ends the session nor drops a prepared statement. They also cover double close,
 * rows spread over several fetches, reading every column type and null, result set metadata in
 * JDBC or Selrito type codes, lookup and query errors, and Statement batches with and without a
 * failing entry.
 */
package com.selrito.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;

import org.junit.jupiter.api.Test;

/** SQL through a Statement, reading a ResultSet and the Statement batch. */
class StatementTest extends StandInTestBase {

    /**
     * execute of DDL returns false with update count 0. The final DELETE must count 2, so the
     * rollback after the commit has not undone the two inserts.
     */
    @Test
    void runsSqlAndReportsUpdateCounts() throws Exception {
        try (Connection conn = connect()) {
            Statement stmt = conn.createStatement();
            assertFalse(stmt.execute("CREATE TABLE UPDATED (A INTEGER)"));
            assertEquals(0, stmt.getUpdateCount());
            assertEquals(1, stmt.executeUpdate("INSERT INTO UPDATED VALUES (1)"));
            assertEquals(1, stmt.executeUpdate("INSERT INTO UPDATED VALUES (2)"));
            conn.commit();
            conn.rollback();
            assertEquals(2, stmt.executeUpdate("DELETE FROM UPDATED"));
        }
    }

    /**
     * The insert is prepared before the failing SQL and run after it, showing the error left the
     * connection and that statement usable.
     */
    @Test
    void serverErrorReachesTheCallerAndKeepsTheSession() throws Exception {
        try (Connection conn = connect()) {
            Statement stmt = conn.createStatement();
            stmt.execute("CREATE TABLE SERVER_ERROR (A INTEGER)");
            PreparedStatement insert = conn.prepareStatement("INSERT INTO SERVER_ERROR VALUES (?)");
            SQLException e = assertThrows(SQLException.class, () -> stmt.execute("SELEKT 1"));
            // The message must be "[ERR-" and five digits, ": ", text containing "syntax error",
            // and a closing "]"; on mismatch the message itself is shown.
            assertTrue(e.getMessage().matches("\\[ERR-\\d{5}: .*syntax error.*\\]"), e.getMessage());
            assertTrue(e.getErrorCode() != 0);
            // the statement prepared before the error still exists on the server
            insert.setInt(1, 7);
            assertEquals(1, insert.executeUpdate());
        }
    }

    /**
     * The second close of the first statement comes after the second was created, and must not
     * affect it or the third; each must still run a query that gives one row.
     */
    @Test
    void closingTwiceLeavesTheNextStatementsAlone() throws Exception {
        try (Connection conn = connect()) {
            Statement first = conn.createStatement();
            first.close();
            Statement second = conn.createStatement();
            first.close();
            Statement third = conn.createStatement();
            for (Statement stmt : new Statement[] {second, third}) {
                ResultSet rs = stmt.executeQuery("select count(*) from v$version");
                assertTrue(rs.next());
                assertEquals(1, rs.getInt(1));
            }
        }
    }

    @Test
    void readsEveryRowAcrossSeveralFetches() throws Exception {
        try (Connection conn = connect()) {
            Statement stmt = conn.createStatement();
            stmt.execute("CREATE TABLE FETCHED (A INTEGER)");
            for (int i = 1; i <= 5; i++) {
                stmt.executeUpdate("INSERT INTO FETCHED VALUES (" + i + ")");
            }
            // A fetch size of 2 for 5 rows means, if the driver honours it, fetches of 2, 2 and 1;
            // a count of 5 and sum 1+2+3+4+5 = 15 show no row was lost or repeated across them.
            stmt.setFetchSize(2);
            ResultSet rs = stmt.executeQuery("SELECT A FROM FETCHED ORDER BY A");
            int sum = 0, count = 0;
            while (rs.next()) {
                sum += rs.getInt("A");
                count++;
            }
            assertEquals(5, count);
            assertEquals(15, sum);
        }
    }

    @Test
    void readsEachSelritoTypeAndNulls() throws Exception {
        // TIMEZONE=+0000 makes the DATETIME text '2026-01-02 03:04:05' read as UTC, which is what
        // the Instant with Z below expects.
        try (Connection conn = DriverManager.getConnection(url() + "?TIMEZONE=+0000", "sys", "manager")) {
            Statement stmt = conn.createStatement();
            stmt.execute("CREATE TABLE ALL_TYPES (S SHORT, US USHORT, I INTEGER, UI UINTEGER, L LONG, UL ULONG,"
                    + " F FLOAT, D DOUBLE, DT DATETIME, V VARCHAR(20), T TEXT, J JSON, B BINARY, IP4 IPV4, IP6 IPV6)");
            stmt.executeUpdate("INSERT INTO ALL_TYPES VALUES (-5, 65000, -70000, 4000000000, -1234567890123, 9000000000000000000,"
                    + " 2.5, 1.25, '2026-01-02 03:04:05', 'vc', 'text', '{\"a\":1}', X'0102', '192.168.0.1', '2001:db8::1')");
            // Only S is given, so every other column of this second row is null as well.
            stmt.executeUpdate("INSERT INTO ALL_TYPES (S) VALUES (NULL)");
            MachResultSet rs = (MachResultSet) stmt.executeQuery("SELECT * FROM ALL_TYPES");
            assertTrue(rs.next());
            assertEquals(-5, rs.getShort("S"));
            assertEquals(65000, rs.getUShort(2));
            assertEquals(-70000, rs.getInt("I"));
            assertEquals(4000000000L, rs.getUInt(4));
            assertEquals(-1234567890123L, rs.getLong("L"));
            assertEquals(new BigInteger("9000000000000000000"), rs.getULong(6));
            // getObject's type matters here: 65000 boxes to Integer, 4000000000L to Long, and a
            // BigInteger is compared for ULONG, so any other boxed type fails equals.
            assertEquals(65000, rs.getObject("US"));
            assertEquals(4000000000L, rs.getObject("UI"));
            assertEquals(new BigInteger("9000000000000000000"), rs.getObject("UL"));
            assertEquals(2.5f, rs.getFloat("F"));
            assertEquals(1.25, rs.getDouble("D"));
            // getBigDecimal works on both a LONG and a DOUBLE column; 1.25 must keep exactly that
            // scale to equal new BigDecimal("1.25").
            assertEquals(new BigDecimal("-1234567890123"), rs.getBigDecimal("L"));
            assertEquals(new BigDecimal("1.25"), rs.getBigDecimal("D"));
            assertEquals(Timestamp.from(Instant.parse("2026-01-02T03:04:05Z")), rs.getTimestamp("DT"));
            assertEquals("vc", rs.getString("V"));
            assertEquals("text", rs.getString("T"));
            assertEquals("{\"a\":1}", rs.getString("J"));
            assertArrayEquals(new byte[] {1, 2}, rs.getBytes("B"));
            assertEquals("192.168.0.1", rs.getString("IP4"));
            assertEquals("2001:db8::1", rs.getString("IP6"));
            // wasNull reports the last getter, the non-null IP6 read.
            assertFalse(rs.wasNull());

            assertTrue(rs.next());
            for (int i = 1; i <= 15; i++) {
                assertNull(rs.getString(i), "column " + i);
                assertTrue(rs.wasNull(), "column " + i);
            }
            // getInt on a null column gives 0, and only wasNull tells it apart from a stored 0.
            assertEquals(0, rs.getInt("I"));
            assertTrue(rs.wasNull());
            assertFalse(rs.next());
        }
    }

    @Test
    void metaDataGivesJdbcOrSelritoTypes() throws Exception {
        // Two connections to one database: the plain one reports JDBC type codes, the one with
        // USE_SELRITO_TYPE=1 reports Selrito codes. Both are closed by the try, in reverse order.
        try (Connection conn = connect(); Connection selrito = DriverManager.getConnection(url() + "?USE_SELRITO_TYPE=1", "sys", "manager")) {
            conn.createStatement().execute("CREATE TABLE COLUMN_INFO (ID INTEGER, ADDR IPV4, NAME VARCHAR(12))");
            ResultSetMetaData md = conn.createStatement().executeQuery("SELECT * FROM COLUMN_INFO").getMetaData();
            assertTrue(md instanceof MachResultSetMetaData);
            assertEquals(3, md.getColumnCount());
            assertEquals("ADDR", md.getColumnName(2));
            assertEquals(Types.INTEGER, md.getColumnType(1));
            // Without the option an IPV4 column maps to Types.VARCHAR, while getColumnTypeName
            // still gives IPV4.
            assertEquals(Types.VARCHAR, md.getColumnType(2));
            assertEquals("IPV4", md.getColumnTypeName(2));
            // The 12 of VARCHAR(12) comes back as the precision.
            assertEquals(12, md.getPrecision(3));
            ResultSetMetaData smd = selrito.createStatement().executeQuery("SELECT * FROM COLUMN_INFO").getMetaData();
            assertEquals(MachTypes.SQL_IPV4, smd.getColumnType(2));
        }
    }

    @Test
    void unknownLabelAndQueryOfAnInsertFail() throws Exception {
        try (Connection conn = connect()) {
            Statement stmt = conn.createStatement();
            stmt.execute("CREATE TABLE QUERIED (A INTEGER)");
            stmt.executeUpdate("INSERT INTO QUERIED VALUES (1)");
            ResultSet rs = stmt.executeQuery("SELECT A FROM QUERIED");
            assertTrue(rs.next());
            // findColumn matches the label regardless of case.
            assertEquals(1, rs.findColumn("a"));
            SQLException e = assertThrows(SQLException.class, () -> rs.getInt("X"));
            assertEquals("column(X) does not exist", e.getMessage());
            // executeQuery on SQL that yields no result set must throw instead of returning an
            // empty one.
            SQLException q = assertThrows(SQLException.class, () -> stmt.executeQuery("INSERT INTO QUERIED VALUES (2)"));
            assertEquals("invalid resultset", q.getMessage());
        }
    }

    /**
     * Runs a batch of one DDL, two inserts and a delete, giving counts 0, 1, 1 and 2. Running
     * again gives an empty array, so a successful batch leaves nothing queued.
     */
    @Test
    void batchGivesOneCountPerEntry() throws Exception {
        try (Connection conn = connect()) {
            Statement stmt = conn.createStatement();
            stmt.addBatch("CREATE TABLE BATCHED (A INTEGER)");
            stmt.addBatch("INSERT INTO BATCHED VALUES (1)");
            stmt.addBatch("INSERT INTO BATCHED VALUES (2)");
            stmt.addBatch("DELETE FROM BATCHED");
            assertArrayEquals(new int[] {0, 1, 1, 2}, stmt.executeBatch());
            assertArrayEquals(new int[0], stmt.executeBatch());

            stmt.addBatch("INSERT INTO BATCHED VALUES (1)");
            // The second entry fails; the exception's counts hold only the entry before it, so the
            // third is not reported.
            stmt.addBatch("INSERT INTO NO_SUCH_TABLE VALUES (1)");
            stmt.addBatch("INSERT INTO BATCHED VALUES (3)");
            BatchUpdateException e = assertThrows(BatchUpdateException.class, stmt::executeBatch);
            assertArrayEquals(new int[] {1}, e.getUpdateCounts());
            // Cleared explicitly, so the test does not show whether a failed batch keeps its
            // entries.
            stmt.clearBatch();
            assertArrayEquals(new int[0], stmt.executeBatch());
        }
    }
}
