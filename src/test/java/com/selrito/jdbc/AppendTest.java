/*
 * Tests the append path of MachStatement and the append batch of MachPreparedStatement against a
 * live server. executeAppendOpen must come first: the metadata of the result set it returns is
 * passed to every executeAppendData call for that table. executeAppendFlush sends what is
 * buffered, and executeAppendClose ends the append. The success and failure counters are read only
 * after close. Each test then reads the table back with plain SELECTs to check what was stored.
 */
package com.selrito.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Append through a Statement, and the append batch through a PreparedStatement. */
class AppendTest extends StandInTestBase {

    /**
     * Wraps the given values in an ArrayList so one row's column values, nulls included, can be
     * handed to executeAppendData as a list.
     */
    private static ArrayList<Object> row(Object... values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    /**
     * Reads every row of the query into one string, joining columns with "|". A SQL NULL shows as
     * "null" because StringBuilder.append writes that for a null String, so the third row below
     * reads back as "3|null|null|null|null".
     */
    private static List<String> rows(Connection conn, String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        ResultSet rs = conn.createStatement().executeQuery(sql);
        int n = rs.getMetaData().getColumnCount();
        while (rs.next()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i <= n; i++) {
                sb.append(i > 1 ? "|" : "").append(rs.getString(i));
            }
            rows.add(sb.toString());
        }
        return rows;
    }

    @Test
    void appendedRowsStandInTheTable() throws Exception {
        // With TIMEZONE=+0000 a DATETIME string is taken as UTC, which is why the second row's
        // string is compared below with an Instant ending in Z.
        try (Connection conn = DriverManager.getConnection(url() + "?TIMEZONE=+0000", "sys", "manager")) {
            conn.createStatement().execute("CREATE TABLE APPENDED (I INTEGER, L LONG, D DOUBLE, V VARCHAR(10), DT DATETIME, IP IPV4)");
            MachStatement stmt = (MachStatement) conn.createStatement();
            // The open result has seven columns for a six-column table: _ARRIVAL_TIME is first,
            // yet each data row below gives only the six declared columns.
            ResultSetMetaData meta = stmt.executeAppendOpen("APPENDED", 1).getMetaData();
            assertEquals(7, meta.getColumnCount());
            assertEquals("_ARRIVAL_TIME", meta.getColumnName(1));
            // A long for the DATETIME column counts nanoseconds: 1,000,000,000 ns reads back as
            // Timestamp(1000), that is 1000 ms.
            stmt.executeAppendData(meta, row(1, 10L, 1.5, "one", 1000000000L, "10.0.0.1"));
            // Every value here is a string, and each is converted by its column's type: "2" to
            // INTEGER, "20" to LONG, "2.5" to DOUBLE and the date string to DATETIME.
            stmt.executeAppendData(meta, row("2", "20", "2.5", "two", "2026-01-02 03:04:05 000", "10.0.0.2"));
            stmt.executeAppendData(meta, row(3, null, null, null, null, null));
            stmt.executeAppendFlush();
            stmt.executeAppendClose();
            // After close all three rows count as successes, including the one that is mostly
            // null.
            assertEquals(3, stmt.getAppendSuccessCount());
            assertEquals(0, stmt.getAppendFailureCount());

            // DT is left out of this string check and read with getTimestamp instead, so its form
            // does not depend on getString.
            assertEquals(Arrays.asList("1|10|1.5|one|10.0.0.1", "2|20|2.5|two|10.0.0.2", "3|null|null|null|null"),
                    rows(conn, "SELECT I, L, D, V, IP FROM APPENDED ORDER BY I"));
            ResultSet rs = conn.createStatement().executeQuery("SELECT DT FROM APPENDED ORDER BY I");
            assertTrue(rs.next());
            assertEquals(new Timestamp(1000), rs.getTimestamp(1));
            assertTrue(rs.next());
            assertEquals(Timestamp.from(Instant.parse("2026-01-02T03:04:05Z")), rs.getTimestamp(1));
        }
    }

    @Test
    void missingTrailingColumnsAndStreamsKeepTheRowsWhole() throws Exception {
        try (Connection conn = connect()) {
            conn.createStatement().execute("CREATE TABLE APPEND_FILL (I INTEGER, B BINARY, US USHORT, UI UINTEGER)");
            MachStatement stmt = (MachStatement) conn.createStatement();
            ResultSetMetaData meta = stmt.executeAppendOpen("APPEND_FILL", 1).getMetaData();
            // available() of this stream tells only of its first part
            stmt.executeAppendData(meta, row(1, new SequenceInputStream(new ByteArrayInputStream(new byte[] {1, 2}),
                    new ByteArrayInputStream(new byte[] {3, 4}))));
            // The first row stopped after B, and US and UI read back as 0 rather than null. This
            // row gives them explicitly and passes null for B.
            stmt.executeAppendData(meta, row(2, null, 5, 6L));
            stmt.executeAppendClose();
            assertEquals(2, stmt.getAppendSuccessCount());
            assertEquals(Arrays.asList("1|0|0", "2|5|6"), rows(conn, "SELECT I, US, UI FROM APPEND_FILL ORDER BY I"));
            ResultSet rs = conn.createStatement().executeQuery("SELECT B FROM APPEND_FILL WHERE I = 1");
            assertTrue(rs.next());
            // All four bytes are stored, so the stream is read until it ends and not only as far
            // as available() reported.
            assertArrayEquals(new byte[] {1, 2, 3, 4}, rs.getBytes(1));
        }
    }

    @Test
    void valueThatDoesNotConvertFailsOnlyItsRow() throws Exception {
        try (Connection conn = connect()) {
            conn.createStatement().execute("CREATE TABLE APPEND_BAD (I INTEGER, DT DATETIME)");
            MachStatement stmt = (MachStatement) conn.createStatement();
            ResultSetMetaData meta = stmt.executeAppendOpen("APPEND_BAD", 1).getMetaData();
            // A long 0 is a valid DATETIME value, so this row goes through.
            stmt.executeAppendData(meta, row(1, 0L));
            // A string that does not parse as a timestamp throws at once from executeAppendData,
            // with the driver's own message.
            SQLException e = assertThrows(SQLException.class, () -> stmt.executeAppendData(meta, row(2, "yesterday")));
            assertEquals("Invalid timestamp format.", e.getMessage());
            // A non-numeric string for the INTEGER column surfaces as an unchecked
            // NumberFormatException, not as a SQLException.
            assertThrows(NumberFormatException.class, () -> stmt.executeAppendData(meta, row("three", 0L)));
            stmt.executeAppendData(meta, row(4, 0L));
            stmt.executeAppendClose();
            // Rows that failed conversion in the driver are not counted as append failures; that
            // counter only rose in the test of a row the server refused.
            assertEquals(0, stmt.getAppendFailureCount());
            // Only rows 1 and 4 are stored, so a failed row leaves the append open for the rows
            // after it.
            assertEquals(Arrays.asList("1", "4"), rows(conn, "SELECT I FROM APPEND_BAD ORDER BY I"));
        }
    }

    @Test
    void appendByTimeFillsTheArrivalTime() throws Exception {
        try (Connection conn = connect()) {
            conn.createStatement().execute("CREATE TABLE APPEND_TIME (_ARRIVAL_TIME DATETIME, V INTEGER)");
            MachStatement stmt = (MachStatement) conn.createStatement();
            ResultSetMetaData meta = stmt.executeAppendOpen("APPEND_TIME", 1).getMetaData();
            // The arrival time is given in nanoseconds apart from the row: 1700000000123000000 ns
            // divided by 1,000,000 is 1700000000123 ms, the Timestamp checked below. The row
            // itself holds only V.
            stmt.executeAppendDataByTime(meta, 1700000000123000000L, row(7));
            stmt.executeAppendClose();
            ResultSet rs = conn.createStatement().executeQuery("SELECT * FROM APPEND_TIME");
            assertTrue(rs.next());
            assertEquals(new Timestamp(1700000000123L), rs.getTimestamp(1));
            assertEquals(7, rs.getInt(2));
            assertFalse(rs.next());
        }
    }

    @Test
    void refusedRowIsCountedAndReachesTheCallback() throws Exception {
        try (Connection conn = connect()) {
            conn.createStatement().execute("CREATE TABLE APPEND_ERRORS (I INTEGER NOT NULL, V VARCHAR(10))");
            MachStatement stmt = (MachStatement) conn.createStatement();
            List<String> errors = new ArrayList<>();
            // The callback gets three arguments; only the message is kept, to check its text and
            // that it is called once.
            stmt.executeSetAppendErrorCallback((no, msg, detail) -> errors.add(msg));
            ResultSetMetaData meta = stmt.executeAppendOpen("APPEND_ERRORS", 1).getMetaData();
            // A null for the NOT NULL column does not throw here; the driver sends the row and the
            // server refuses it.
            stmt.executeAppendData(meta, row(null, "refused"));
            stmt.executeAppendFlush();
            Thread.sleep(500); // the server's answer to the refused row is read at the next flush
            stmt.executeAppendData(meta, row(2, "kept"));
            // This later flush is the one expected to bring in the refusal of the first row, so
            // the counters and callback would be empty without it.
            stmt.executeAppendFlush();
            stmt.executeAppendClose();
            // The refused row counts as one failure, and only the second row is stored.
            assertEquals(1, stmt.getAppendSuccessCount());
            assertEquals(1, stmt.getAppendFailureCount());
            assertEquals(1, errors.size());
            assertTrue(errors.get(0).contains("NOT NULL"), errors.get(0));
            assertEquals(Arrays.asList("2|kept"), rows(conn, "SELECT * FROM APPEND_ERRORS"));
        }
    }

    @Test
    void appendBatchStoresEachRow() throws Exception {
        try (Connection conn = connect()) {
            conn.createStatement().execute("CREATE TABLE T (A INTEGER, B VARCHAR(10), C DOUBLE)");
            // The leading "@" on the INSERT makes this prepared statement send its batch as an
            // append.
            MachPreparedStatement ps = (MachPreparedStatement) conn.prepareStatement("@INSERT INTO T (A, B, C) VALUES (?, ?, ?)");
            for (int i = 1; i <= 3; i++) {
                ps.setInt(1, i);
                if (i == 2) {
                    ps.setNull(2, Types.VARCHAR);
                } else {
                    ps.setString(2, "s" + i);
                }
                ps.setDouble(3, i * 1.5);
                ps.addBatch();
                // Parameters are cleared after each addBatch, so every row is built from its own
                // settings, and row 2's null B is stored as null.
                ps.clearParameters();
            }
            // Each appended row reports one updated row.
            assertArrayEquals(new int[] {1, 1, 1}, ps.executeBatch());
            assertEquals(Arrays.asList("1|s1|1.5", "2|null|3.0", "3|s3|4.5"), rows(conn, "SELECT * FROM T ORDER BY A"));

            // more rows than one request packet holds
            for (int i = 0; i < 700; i++) {
                ps.setInt(1, i);
                ps.setString(2, "x".repeat(100));
                ps.setDouble(3, i);
                ps.addBatch();
            }
            // 700 rows of 100-character strings are not split across requests; executeBatch throws
            // with this message instead.
            SQLException e = assertThrows(SQLException.class, ps::executeBatch);
            assertEquals("invalid append data", e.getMessage());
        }
    }
}
