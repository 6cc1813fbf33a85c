/*
 * Tests the DatabaseMetaData a connection returns and callable statements. The metadata tests
 * check the fixed product and driver details, then getTables and getColumns with LIKE-style
 * patterns, where "%" matches all names. The callable tests use the JDBC {call ...} escape, set in
 * parameters, register out parameters, call execute and read the outputs. A MachSql instance is
 * tested directly to show which escapes it rewrites.
 */
package com.selrito.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Database metadata and callable statements. */
class CatalogAndCallTest extends StandInTestBase {

    @Test
    void metaDataListsTablesAndColumns() throws Exception {
        try (Connection conn = connect()) {
            conn.createStatement().execute("CREATE TABLE CATALOG_A (ID INTEGER, NAME VARCHAR(20), AT DATETIME, ADDR IPV4)");
            conn.createStatement().execute("CREATE TABLE CATALOG_B (X DOUBLE)");
            DatabaseMetaData md = conn.getMetaData();
            assertTrue(md instanceof MachDatabaseMetaData);
            assertEquals("Selrito", md.getDatabaseProductName());
            assertEquals("4.0.0", md.getDatabaseProductVersion());
            assertEquals("0.1", md.getDriverVersion());
            assertEquals(url(), md.getURL());
            // The user is given as "sys" when connecting and is reported in upper case.
            assertEquals("SYS", md.getUserName());

            List<String> tables = new ArrayList<>();
            // "%" with null types lists every table, so the check uses contains and tables made by
            // other tests do not break it.
            ResultSet rs = md.getTables(null, null, "%", null);
            while (rs.next()) {
                tables.add(rs.getString("TABLE_NAME") + ":" + rs.getString("TABLE_TYPE"));
            }
            assertTrue(tables.contains("CATALOG_A:TABLE") && tables.contains("CATALOG_B:TABLE"), tables.toString());
            // An exact name gives that one table and nothing more.
            rs = md.getTables(null, null, "CATALOG_B", null);
            assertTrue(rs.next());
            assertEquals("CATALOG_B", rs.getString("TABLE_NAME"));
            assertFalse(rs.next());

            List<String> columns = new ArrayList<>();
            rs = md.getColumns(null, null, "CATALOG_A", "%");
            while (rs.next()) {
                columns.add(rs.getString("TABLE_NAME") + " " + rs.getString("COLUMN_NAME") + " " + rs.getInt("DATA_TYPE") + " "
                        + rs.getString("TYPE_NAME") + " " + rs.getInt("COLUMN_SIZE") + " " + rs.getInt("ORDINAL_POSITION"));
            }
            // Columns come in ORDINAL_POSITION order. DATETIME is reported as TIMESTAMP with size
            // 8, and IPV4 keeps IPV4 as its TYPE_NAME while DATA_TYPE is Types.VARCHAR and the
            // size is 5.
            assertEquals(List.of("CATALOG_A ID " + Types.INTEGER + " INTEGER 4 1", "CATALOG_A NAME " + Types.VARCHAR + " VARCHAR 20 2",
                    "CATALOG_A AT " + Types.TIMESTAMP + " TIMESTAMP 8 3", "CATALOG_A ADDR " + Types.VARCHAR + " IPV4 5 4"), columns);
            // A pattern that matches no table gives an empty result set.
            assertFalse(md.getColumns(null, null, "NO_SUCH%", "%").next());
        }
    }

    @Test
    void callReturnsOutParameters() throws Exception {
        try (Connection conn = connect()) {
            // The second parameter receives UPPER of the first once execute has run.
            CallableStatement upper = conn.prepareCall("{call UPPER(?, ?)}");
            assertTrue(upper instanceof MachCallableStatement);
            upper.setString(1, "abc");
            upper.registerOutParameter(2, Types.VARCHAR);
            upper.execute();
            assertEquals("ABC", upper.getString(2));
            assertFalse(upper.wasNull());

            CallableStatement abs = conn.prepareCall("{call ABS(?)}");
            abs.setInt(1, -5);
            // The one parameter is both input and output: it goes in as -5 and reads back as 5.
            abs.registerOutParameter(1, Types.INTEGER);
            abs.execute();
            assertEquals(5, abs.getInt(1));
        }
    }

    @Test
    void onlyCallEscapesAreRewritten() {
        MachSql sql = new MachSql();
        // The braces and the word call are dropped and the text becomes "execute ABS(?) ", keeping
        // the space that stood before the closing brace.
        assertEquals("execute ABS(?) ", sql.parse("{ call ABS(?) }"));
        // A {fn ...} escape is passed on unchanged.
        assertEquals("SELECT {fn UCASE(A)} FROM T", sql.parse("SELECT {fn UCASE(A)} FROM T"));
    }

    @Test
    void callWithoutItsInputFails() throws Exception {
        try (Connection conn = connect()) {
            CallableStatement upper = conn.prepareCall("{call UPPER(?, ?)}");
            upper.registerOutParameter(2, Types.VARCHAR);
            // Parameter 1 was never set, so execute fails before any result, naming the missing
            // input's index in its message.
            SQLException e = assertThrows(SQLException.class, upper::execute);
            assertEquals("missing in parameter at index1", e.getMessage());
        }
    }
}
