/*
 * Holds column metadata for a single table as two parallel lists of names and JDBC type codes. The
 * lists are filled by addMeta after construction, and ResultSetMetaData queries are answered from
 * them. Methods that read the lists check the 1-based column against columnCount and throw
 * SQLException when it is out of range. Type-dependent answers (type name, precision, searchable,
 * signed) all go through getColumnType, while most other answers are fixed values that ignore the
 * column. findColumn maps a name back to its 1-based position.
 */
package com.selrito.jdbc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

/**
 * get meta data of this table's columns
 */
public class InfoResultSetMetaData implements ResultSetMetaData {

    private String catalog       = null;
    /**
     * Bounds checks trust this count rather than the list sizes, so it must equal the number of
     * entries added through addMeta.
     */
    private int    columnCount   = 0;
    private String tableName     = null;

    /**
     * Parallel to columnTypeList: element i of each list describes column i + 1.
     */
    private Vector<Object> columnNameList = null;
    private Vector<Object> columnTypeList = null;

    /**
     * 생성자
     * @param cat : catalog name
     * @param table : table name
     * @throws SQLException
     */
    InfoResultSetMetaData(String cat, String table)  throws SQLException
    {
        columnNameList = new Vector < Object > ();
        columnTypeList = new Vector < Object > ();
        this.catalog   = cat;
        this.tableName = table;
    }

    /**
     * Replaces the count outright; any later addMeta increments from this value instead of from
     * the list size.
     */
    public void setColumnCount(int col) {
        columnCount = col;
    }

    public void addMeta(String  colName, int colType) {
        columnNameList.addElement(colName);
        // The type code is stored boxed, and getColumnType casts it back to Integer to unbox it.
        columnTypeList.addElement(new Integer(colType));
        columnCount++;
    }

    /**
     * @see ResultSetMetaData#getCatalogName(int)
     */
    public String getCatalogName(int column) throws SQLException {
        return this.catalog;
    }

    /**
     * @see ResultSetMetaData#getColumnClassName(int)
     */
    public String getColumnClassName(int column) throws SQLException {
        return null ;
    }

    /**
     * @see ResultSetMetaData#getColumnCount()
     */
    public int getColumnCount() throws SQLException {
        return this.columnCount ;
    }

    /** 
     * @see ResultSetMetaData#getColumnDisplaySize(int) 
     */
    public int getColumnDisplaySize(int column) throws SQLException {
        return 40 ;
    }

    /**
     * @see ResultSetMetaData#getColumnLabel(int)
     */
    public String getColumnLabel(int column) throws SQLException {
        // For table EMP and column 1 named NAME this yields "EMP.NAME"; an invalid index
        // propagates the SQLException from getColumnName.
        return this.tableName + "." + this.getColumnName(column);
    }

    /**
     * @see ResultSetMetaData#getColumnName(int)
     */
    public String getColumnName(int column) throws SQLException {

        if ( (column > this.columnCount) || (column < 1) ) {
            throw new SQLException("out of index");
        }

        // JDBC columns are 1-based, so column 1 reads list index 0.
        return this.columnNameList.get(column - 1).toString();
    }

    /**
     * @see ResultSetMetaData#getColumnType(int)
     */
    public int getColumnType(int column) throws SQLException {

        if ( (column > this.columnCount) || (column < 1) ) {
            throw new SQLException("out of index");
        }

        // The cast relies on addMeta being the only writer, since it always stores an Integer.
        int columnType = ((Integer)(this.columnTypeList.get(column - 1))).intValue();

        return columnType;
    }

    /**
     * @see ResultSetMetaData#getColumnTypeName(int)
     */
    public String getColumnTypeName(int column) throws SQLException {
        int t = this.getColumnType(column) ;
        // An invalid column throws from getColumnType before the name lookup is reached.
        return MachTypes.getSQLTypeNameForSQL(t);
    }

    /**
     * @see ResultSetMetaData#getPrecision(int)
     */
    public int getPrecision(int column) throws SQLException {
        int t = this.getColumnType(column);
        int prec = 0 ;
        // Each listed type gets a fixed width, for example VARCHAR gives 32767; any other type,
        // such as INTEGER, falls through to 0.
        if      ( t == Types.CHAR )     prec = 1000 ;
        else if ( t == Types.VARCHAR  ) prec = 32767 ;
        else if ( t == Types.BIT )      prec = 20000 ;
        else if ( t == Types.NUMERIC )  prec = 20 ;
        else if ( t == Types.DATE )     prec = 10 ;

        return prec;
    }

    /**
     * @see ResultSetMetaData#getScale(int)
     */
    public int getScale(int column) throws SQLException {
        // The index is validated even though every valid column reports a scale of 0.
        if ( (column > this.columnCount) || (column < 1) ) {
            throw new SQLException("out of index");
        }

        return 0 ;
    }

    /**
     * @see ResultSetMetaData#getSchemaName(int)
     */
    public String getSchemaName(int column) throws SQLException {
        return "" ;
    }

    /**
     * @see ResultSetMetaData#getTableName(int)
     */
    public String getTableName(int column) throws SQLException {
        return this.tableName;
    }

    /**
     * @see ResultSetMetaData#isAutoIncrement(int)
     */
    public boolean isAutoIncrement(int column) throws SQLException {
        return false;
    }

    /**
     * @see ResultSetMetaData#isCaseSensitive(int)
     */
    public boolean isCaseSensitive(int column) throws SQLException {
        return true;
    }

    /**
     * @see ResultSetMetaData#isCurrency(int)
     */
    public boolean isCurrency(int column) throws SQLException {
        return false;
    }

    /**
     * @see ResultSetMetaData#isDefinitelyWritable(int)
     */
    public boolean isDefinitelyWritable(int column) throws SQLException {
        return true;
    }

    /** 
     * @see ResultSetMetaData#isNullable(int) 
     */
    public int isNullable(int column) throws SQLException {
        return ResultSetMetaData.columnNullable ;
    }

    /**
     * @see ResultSetMetaData#isReadOnly(int)
     */
    public boolean isReadOnly(int column) throws SQLException {
        return false;
    }

    /**
     * @see ResultSetMetaData#isSearchable(int)
     */
    public boolean isSearchable(int column) throws SQLException {
        int t = this.getColumnType(column) ;
        // BIT is the only type reported as not searchable.
        if ( t == Types.BIT ) return false ;
        return true ;
    }

    /**
     * @see ResultSetMetaData#isSigned(int)
     */
    public boolean isSigned(int column) throws SQLException {
        int t = this.getColumnType(column) ;
        // Only NUMERIC columns count as signed; every other type, including integer types, reports
        // false.
        if ( t == Types.NUMERIC ) return true ;
        return false ;
    }

    /**
     * @see ResultSetMetaData#isWritable(int)
     */
    public boolean isWritable(int column) throws SQLException {
        return true ;
    }

    /**
     * Returns the 1-based index of the column (matched in upper case), or -1 if not found.
     */
    public int findColumn(String columnName)
    {
        // The lookup upper-cases the argument and matches it against stored names with equals, so
        // a name stored in lower case never matches. For example, "name" finds "NAME" at list
        // index 2 and returns 3. A null argument throws NullPointerException from toUpperCase.
        int columnIdx = this.columnNameList.indexOf(columnName.toUpperCase());
        return (columnIdx == -1) ? -1 : (columnIdx + 1);
    }

    /**
     * @see ResultSetMetaData#isWrapperFor(Class)
     */
    public boolean isWrapperFor(Class<?> iface)
            throws SQLException {
        // This throws an unchecked exception rather than the SQLException the signature declares.
        throw new UnsupportedOperationException();
    }

    /**
     * @see ResultSetMetaData#unwrap(Class)
     */
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // unwrap likewise throws UnsupportedOperationException for every interface, so callers
        // cannot reach an underlying object through it.
        throw new UnsupportedOperationException();
    }
}
