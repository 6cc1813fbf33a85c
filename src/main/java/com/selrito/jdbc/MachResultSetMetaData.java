/*
 * Implements JDBC ResultSetMetaData over a MachTableMetaData. Most per-column questions (count,
 * names, display size, precision, scale, nullability and table) go straight to it, and the rest
 * get fixed answers. Type codes go through MachTypes: getColumnType picks its mapping from the
 * connection's getUseSelritoType setting, while getColumnTypeForAppend, getColumnTypeName and
 * isSigned always use the Selrito mapping.
 */
package com.selrito.jdbc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

public class MachResultSetMetaData implements ResultSetMetaData {
    /**
     * Returned for every column, whatever its number.
     */
    private String catalog = null;
    private int columnCount = -1;
    private MachTableMetaData tMetaData = null;

    MachResultSetMetaData(String catalog, MachTableMetaData tMetaData) throws SQLException {
        this.catalog = catalog;
        this.tMetaData = tMetaData;
    }

    public String getCatalogName(int column) throws SQLException {
        return catalog;
    }

    /**
     * Converts JDBC's 1-based column number to the 0-based index of columnTypeList, so column 1
     * reads element 0.
     */
    private MachMetaData getColumn(int column) throws SQLException {
        return (MachMetaData) tMetaData.columnTypeList.elementAt(column - 1);
    }

    /**
     * No Java class name is reported for any column.
     */
    public String getColumnClassName(int column) throws SQLException {
        return null;
    }

    public synchronized int getColumnCount() throws SQLException {
        return tMetaData.getColumnCount();
    }

    public int getColumnDisplaySize(int column) throws SQLException {
        return tMetaData.getColumnDisplaySize(column);
    }

    /**
     * The label is always the column name, since no aliases are kept apart.
     */
    public String getColumnLabel(int column) throws SQLException {
        return tMetaData.getColumnName(column);
    }

    public String getColumnName(int column) throws SQLException {
        return tMetaData.getColumnName(column);
    }

    /**
     * When the connection's getUseSelritoType() is 1 this returns Selrito-specific type codes;
     * any other value gives standard java.sql.Types codes.
     */
    public int getColumnType(int column) throws SQLException {
        int sqlType = 0;
        if (tMetaData.getConnection().getUseSelritoType() == 1) {
            sqlType = MachTypes.getSQLTypeForSelrito(tMetaData.getColumnType(column));
        } else {
            sqlType = MachTypes.getSQLTypeForJava(tMetaData.getColumnType(column));
        }
        return sqlType;
    }

    /**
     * Always uses the Selrito mapping, whatever the connection setting.
     */
    public int getColumnTypeForAppend(int column) throws SQLException {
        return MachTypes.getSQLTypeForSelrito(tMetaData.getColumnType(column));
    }

    /**
     * Always a Selrito type name, even when getColumnType returns the Java mapping.
     */
    public String getColumnTypeName(int column) throws SQLException {
        return MachTypes.getSelritoTypeNameForSelrito(tMetaData.getColumnType(column));
    }

    public int getPrecision(int column) throws SQLException {
        return tMetaData.getPrecision(column);
    }

    public int getScale(int column) throws SQLException {
        return tMetaData.getScale(column);
    }

    /**
     * Schemas are not reported; every column answers with an empty string.
     */
    public String getSchemaName(int column) throws SQLException {
        return "";
    }

    public String getTableName(int column) throws SQLException {
        return tMetaData.getTableName(column);
    }

    /**
     * The remaining fixed answers are the same for every column: not auto-increment, not currency,
     * not read-only, and case-sensitive, searchable and writable.
     */
    public boolean isAutoIncrement(int column) throws SQLException {
        return false;
    }

    public boolean isCaseSensitive(int column) throws SQLException {
        return true;
    }

    public boolean isCurrency(int column) throws SQLException {
        return false;
    }

    public boolean isDefinitelyWritable(int column) throws SQLException {
        return true;
    }

    public int isNullable(int column) throws SQLException {
        return tMetaData.isNullable(column);
    }

    public boolean isReadOnly(int column) throws SQLException {
        return false;
    }

    public boolean isSearchable(int column) throws SQLException {
        return true;
    }

    /**
     * Uses the Selrito mapping, whatever the connection setting, since it keeps the unsigned
     * types apart. SMALLINT, INTEGER, BIGINT, floating and decimal types report signed.
     */
    public boolean isSigned(int column) throws SQLException {
        int type = getColumnTypeForAppend(column);

        // Only these six java.sql.Types codes count as signed; any other code returns false.
        if ((type == Types.SMALLINT) || (type == Types.INTEGER) || (type == Types.BIGINT)
                || (type == Types.FLOAT) || (type == Types.DOUBLE) || (type == Types.NUMERIC)) {
            return true;
        }
        return false;
    }

    public boolean isWritable(int column) throws SQLException {
        return true;
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw new UnsupportedOperationException();
    }
}
