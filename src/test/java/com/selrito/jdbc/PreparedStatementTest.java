/*
 * Tests the driver's PreparedStatement against a table per test, each opened through connect()
 * from the base class. Each test creates its own table, binds parameters, runs the statement and
 * reads the rows back through a plain Statement or the prepared one. The cases cover every column
 * type the driver's own setters and getters handle, including nulls. They also cover re-running a
 * prepared SELECT with new binds, streams that arrive in several reads, and the errors raised for
 * unset or out-of-range parameters and bad timestamp text.
 */
package com.selrito.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.jupiter.api.Test;

/** Prepared statements. */
class PreparedStatementTest extends StandInTestBase {

    /**
     * One %s takes the table name; the 15 columns, one per type, line up with the 15 placeholders
     * of the INSERT below and with the column indexes used by the getters.
     */
    private static final String TYPES = "CREATE TABLE %s (S SHORT, US USHORT, I INTEGER, UI UINTEGER, L LONG, UL ULONG,"
            + " F FLOAT, D DOUBLE, DT DATETIME, V VARCHAR(20), T TEXT, J JSON, B BINARY, IP4 IPV4, IP6 IPV6)";

    /**
     * Inserts one row with a value in every column and a second with every parameter set to null,
     * through the same statement, then expects both back in insertion order.
     */
    @Test
    void valuesBoundOnTheClientReadBackEqual() throws Exception {
        try (Connection conn = connect()) {
            conn.createStatement().execute(String.format(TYPES, "BOUND_TYPES"));
            MachPreparedStatement ps = (MachPreparedStatement) conn.prepareStatement(
                    "INSERT INTO BOUND_TYPES VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            // The .891 fraction makes the round trip at the getTimestamp check fail if
            // milliseconds are dropped.
            Timestamp ts = Timestamp.valueOf("2026-03-04 05:06:07.891");
            ps.setShort(1, (short) -7);
            // The unsigned setters get values past the signed range: 65000 > 32767, 4000000000 >
            // 2147483647, and 18000000000000000000 > 9223372036854775807, which is why the last
            // needs a BigInteger.
            ps.setUShort(2, 65000);
            ps.setInt(3, 123456);
            ps.setUInt(4, 4000000000L);
            ps.setLong(5, -9876543210L);
            ps.setULong(6, new BigInteger("18000000000000000000"));
            ps.setFloat(7, 1.5f);
            ps.setDouble(8, 2.25);
            ps.setTimestamp(9, ts);
            ps.setString(10, "name");
            ps.setText(11, "long text");
            ps.setJson(12, "{\"k\":2}");
            ps.setBytes(13, new byte[] {9, 8, 7});
            ps.setIpv4(14, "10.0.0.1");
            ps.setIpv6(15, "fe80::1");
            assertEquals(1, ps.executeUpdate());
            // setNull replaces each value bound above, so the second executeUpdate sends an
            // all-null row without a new statement.
            for (int i = 1; i <= 15; i++) {
                // Columns 2, 4, 6, 11, 12, 14 and 15 take MachTypes codes before the array is
                // reached, so its zeros at those slots are never read. The rest index the array by
                // i - 1, e.g. i = 9 gives slot 8, Types.TIMESTAMP, and i = 13 gives slot 12,
                // Types.BINARY.
                ps.setNull(i, i == 14 ? MachTypes.SQL_IPV4 : i == 15 ? MachTypes.SQL_IPV6 : i == 2 ? MachTypes.SQL_USMALLINT
                        : i == 4 ? MachTypes.SQL_UINTEGER : i == 6 ? MachTypes.SQL_UBIGINT : i == 11 ? MachTypes.SQL_TEXT
                        : i == 12 ? MachTypes.SQL_JSON : new int[] {Types.SMALLINT, 0, Types.INTEGER, 0, Types.BIGINT, 0,
                            Types.FLOAT, Types.DOUBLE, Types.TIMESTAMP, Types.VARCHAR, 0, 0, Types.BINARY}[i - 1]);
            }
            assertEquals(1, ps.executeUpdate());

            // No ORDER BY: the asserts rely on the bound row coming before the null row.
            MachResultSet rs = (MachResultSet) conn.createStatement().executeQuery("SELECT * FROM BOUND_TYPES");
            assertTrue(rs.next());
            assertEquals(-7, rs.getShort(1));
            assertEquals(65000, rs.getUShort(2));
            assertEquals(123456, rs.getInt(3));
            assertEquals(4000000000L, rs.getUInt(4));
            assertEquals(-9876543210L, rs.getLong(5));
            assertEquals(new BigInteger("18000000000000000000"), rs.getULong(6));
            assertEquals(1.5f, rs.getFloat(7));
            assertEquals(2.25, rs.getDouble(8));
            assertEquals(ts, rs.getTimestamp(9));
            assertEquals("name", rs.getString(10));
            assertEquals("long text", rs.getString(11));
            assertEquals("{\"k\":2}", rs.getString(12));
            assertArrayEquals(new byte[] {9, 8, 7}, rs.getBytes(13));
            assertEquals("10.0.0.1", rs.getString(14));
            assertEquals("fe80::1", rs.getString(15));
            assertTrue(rs.next());
            // Every column of the second row, whatever its type, must read as null through
            // getString with wasNull set.
            for (int i = 1; i <= 15; i++) {
                assertNull(rs.getString(i), "column " + i);
                assertTrue(rs.wasNull(), "column " + i);
            }
        }
    }

    /**
     * Batches three inserts, then runs one prepared SELECT twice with different binds; the second
     * run must see only the rows matching its new bind, not the first result.
     */
    @Test
    void preparedSelectRunAgainReturnsTheNewRows() throws Exception {
        try (Connection conn = connect()) {
            conn.createStatement().execute("CREATE TABLE PREPARED_SELECT (A INTEGER, B VARCHAR(10))");
            PreparedStatement insert = conn.prepareStatement("INSERT INTO PREPARED_SELECT VALUES (?, ?)");
            for (int i = 1; i <= 3; i++) {
                insert.setInt(1, i);
                insert.setString(2, "r" + i);
                insert.addBatch();
            }
            // One update count of 1 per batched entry.
            assertArrayEquals(new int[] {1, 1, 1}, insert.executeBatch());

            PreparedStatement select = conn.prepareStatement("SELECT B FROM PREPARED_SELECT WHERE A >= ? ORDER BY A",
                    ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            select.setInt(1, 2);
            // A >= 2 matches rows 2 and 3, joined by rows() into "r2 r3".
            assertEquals("r2 r3", rows(select.executeQuery()));
            select.setInt(1, 3);
            // execute returns true because the statement yields a result set, which getResultSet
            // then gives.
            assertTrue(select.execute());
            assertEquals("r3", rows(select.getResultSet()));
            assertEquals("B", select.getMetaData().getColumnName(1));
        }
    }

    /**
     * Joins column 1 of every remaining row with single spaces and consumes the result set; no
     * rows gives "", e.g. rows "r2" then "r3" give "r2 r3".
     */
    private static String rows(ResultSet rs) throws SQLException {
        StringBuilder sb = new StringBuilder();
        while (rs.next()) {
            sb.append(sb.length() > 0 ? " " : "").append(rs.getString(1));
        }
        return sb.toString();
    }

    /**
     * A SequenceInputStream read returns bytes from only its current part, so a 4-byte read of
     * "ab" + "cd" gets 2 bytes first and needs a second read for the rest.
     */
    private static InputStream inTwoReads(String first, String second) {
        return new SequenceInputStream(new ByteArrayInputStream(first.getBytes()), new ByteArrayInputStream(second.getBytes()));
    }

    /**
     * The length of 4 spans both parts, so the stored value is whole only if the driver keeps
     * reading after the first short read.
     */
    @Test
    void streamsAreReadToTheirLength() throws Exception {
        try (Connection conn = connect()) {
            conn.createStatement().execute("CREATE TABLE STREAMED (B BINARY, A BINARY)");
            PreparedStatement ps = conn.prepareStatement("INSERT INTO STREAMED VALUES (?, ?)");
            ps.setBinaryStream(1, inTwoReads("ab", "cd"), 4);
            ps.setAsciiStream(2, inTwoReads("ef", "gh"), 4);
            assertEquals(1, ps.executeUpdate());
            ResultSet rs = conn.createStatement().executeQuery("SELECT * FROM STREAMED");
            assertTrue(rs.next());
            assertArrayEquals("abcd".getBytes(), rs.getBytes(1));
            assertArrayEquals("efgh".getBytes(), rs.getBytes(2));
        }
    }

    /**
     * An unset second parameter must fail at execute, an index past the parameter count must fail
     * at the setter, and timestamp text that does not match the default or a given pattern must be
     * refused. Messages are compared verbatim.
     */
    @Test
    void unsetAndOutOfRangeParametersFail() throws Exception {
        try (Connection conn = connect()) {
            conn.createStatement().execute("CREATE TABLE BOUND_ERRORS (A INTEGER, B INTEGER)");
            PreparedStatement ps = conn.prepareStatement("INSERT INTO BOUND_ERRORS VALUES (?, ?)");
            ps.setInt(1, 1);
            SQLException missing = assertThrows(SQLException.class, ps::executeUpdate);
            assertEquals("missing in parameter at index2", missing.getMessage());
            SQLException range = assertThrows(SQLException.class, () -> ps.setInt(3, 1));
            assertEquals("attempted to assign a value to parameter 3 when there are only 2 parameters", range.getMessage());
            MachPreparedStatement mps = (MachPreparedStatement) ps;
            SQLException text = assertThrows(SQLException.class, () -> mps.setTimestamp(1, "2026-01-01 noon"));
            assertEquals("Invalid timestamp format.", text.getMessage());
            // The text uses slashes while the pattern wants dashes, so parsing with the explicit
            // pattern fails too.
            SQLException pattern = assertThrows(SQLException.class, () -> mps.setTimestamp(1, "2026/01/01", "yyyy-MM-dd"));
            assertEquals("Invalid timestamp format.", pattern.getMessage());
            // A second close must not throw, and closing the statement must leave its connection
            // open.
            ps.close();
            ps.close();
            assertFalse(conn.isClosed());
        }
    }
}
