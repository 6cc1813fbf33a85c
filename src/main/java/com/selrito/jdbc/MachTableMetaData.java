/*
 * Keeps column metadata in three parallel Vectors, one entry per column appended by addColumn in
 * column order: table name, column name and a MachMetaData parsed from raw bytes. Lookups take
 * one-based column indexes and throw SQLException when out of range, and findColumn maps a name
 * back to its one-based index.
 */
package com.selrito.jdbc;

import java.sql.SQLException;
import java.util.Vector;

public class MachTableMetaData 
{
	Vector<Object> tableNameList = null;		// table name for resultset.
	Vector<Object> columnNameList = null;		// column name for resultset.
	Vector<Object> columnTypeList = null;		// column type for resultset.
	int columnCount = 0;
	protected MachConnection mcbConn = null;

	// Constructor
	public MachTableMetaData(MachConnection mcbConn, int columnCount)
	{
		this.mcbConn = mcbConn;
		this.columnCount = columnCount;
		// The argument is only an initial capacity; the Vectors stay empty until addColumn runs,
		// and a negative count makes the Vector constructor throw IllegalArgumentException.
		this.tableNameList = new Vector<Object>(columnCount);
		this.columnNameList = new Vector<Object>(columnCount);
		this.columnTypeList = new Vector<Object>(columnCount);
	}

	public synchronized int getColumnCount()
	{
		return this.columnCount;
	}

	public int getColumnDisplaySize(int column)
	{
		// Every column reports 20, whatever its type.
		return 20;
	}

	public String getColumnName(int column) throws SQLException
	{
		if (column >= 1 && column <= this.columnNameList.size())
			return (String)this.columnNameList.elementAt(column-1);
		else
			throw new SQLException("invalid column index");
	}

	public String getTableName(int column) throws SQLException
	{
		if (column >= 1 && column <= this.tableNameList.size())
			return (String)this.tableNameList.elementAt(column-1);
		else
			throw new SQLException("invalid column index");
	}

	public synchronized int getColumnType(int column) throws SQLException
	{
		// Bounded by the constructor's columnCount rather than the list size, so addColumn must
		// have been called columnCount times before this and getPrecision are used.
		if (column >= 1 && column <= columnCount)
			return ((MachMetaData)this.columnTypeList.elementAt(column-1)).getColumnType();
		else
			throw new SQLException("invalid column index");
	}

	public int getPrecision(int column) throws SQLException 
	{
		if (column >= 1 && column <= columnCount)
			return ((MachMetaData)this.columnTypeList.elementAt(column-1)).getPrecision();
		else
			throw new SQLException("invalid column index");
	}

	public int getScale(int column) throws SQLException 
	{
		if (column >= 1 && column <= this.columnTypeList.size())
			return ((MachMetaData)this.columnTypeList.elementAt(column-1)).getScale();
		else
			throw new SQLException("invalid column index");
	}

	public int isNullable(int column) throws SQLException 
	{
		if (column >= 1 && column <= this.columnTypeList.size())
			return ((MachMetaData)this.columnTypeList.elementAt(column-1)).isNullable();
		else
			throw new SQLException("invalid column index");
	}

	public void addColumn(String tableName, String columnName, byte[] data)
	{
		// Names are upper-cased on entry, which findColumn relies on to match without regard to
		// case.
		this.tableNameList.addElement(tableName.toUpperCase());
		this.columnNameList.addElement(columnName.toUpperCase());

		MachMetaData mcbMeta = new MachMetaData(data);
		this.columnTypeList.addElement(mcbMeta);
	}

	public int findColumn(String columnName)
	{
		// For example findColumn("price") finds "PRICE" stored at slot 2 and returns 3; a missing
		// name returns -1.
		int idx = this.columnNameList.indexOf(columnName.toUpperCase());
		if (idx == -1)
			return idx;
		else
			return idx+1;
	}

	public void setColumnName(int index, String name)
	{
		// Takes a zero-based index, unlike the getters, and stores the name as given without
		// upper-casing, so findColumn matches it only if it is already upper case.
		this.columnNameList.setElementAt(name, index);
	}

	public void setColumnType(int index, int type) throws SQLException
	{
		// This index is one-based, like the getters.
		if (index >= 1 && index <= columnTypeList.size())
			((MachMetaData)this.columnTypeList.elementAt(index-1)).setColumnType(type);
		else
			throw new SQLException("invalid column index");
	}

	public MachConnection getConnection() throws SQLException
	{
		return this.mcbConn;
	}
}
