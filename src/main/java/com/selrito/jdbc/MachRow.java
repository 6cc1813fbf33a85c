/*
 * Holds one result row as a Vector of MachColumnData, one per column, each built from raw bytes
 * with or without a type code. Writers place columns by zero-based position: addColumn appends in
 * call order, while setColumn overwrites a slot and so needs setSize to have made room first.
 * Readers take one-based JDBC column indexes, subtract one, and hand the conversion to the stored
 * MachColumnData.
 */
package com.selrito.jdbc;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;
import java.util.Vector;

public class MachRow 
{

	/**
	 * Zero-based column slots; after setSize, a slot never written holds null, and getColumn
	 * returns that null as is.
	 */
	private Vector<Object> columns = null;
	private String encoding = null;

	// Constructor.
	public MachRow()
	{
		this.columns = new Vector<Object>();
		this.encoding = "UTF-8";
	}

	public MachRow(String encoding)
	{
		this.columns = new Vector<Object>();
		this.encoding = encoding;
	}

	// columns methods.
	public void setSize(int columnNum)
	{
		// Vector.setSize pads with nulls or truncates, e.g. setSize(3) on an empty row gives three
		// null slots that setColumn with positions 0 to 2 can then fill.
		columns.setSize(columnNum);
	}

	/**
	 * Appends after the last slot, so the column's position follows from call order: the third
	 * addColumn on a fresh row fills slot 2.
	 */
	public void addColumn(int parseType, int type, byte[] data) throws SQLException
	{
		MachColumnData columnData = new MachColumnData(type, data);
		columns.addElement(columnData);
	}

	public void addColumn(int parseType, byte[] data) throws SQLException
	{
		MachColumnData columnData = new MachColumnData(data);
		columns.addElement(columnData);
	}

	/**
	 * Overwrites slot parseType in place; Vector.setElementAt throws
	 * ArrayIndexOutOfBoundsException when the slot is at or past the current size, so setSize must
	 * run first.
	 */
	public void setColumn(int parseType, int type, byte[] data) throws SQLException
	{
		MachColumnData columnData = new MachColumnData(type, data);
		columns.setElementAt(columnData, parseType);
	}

	public void setColumn(int parseType, byte[] data) throws SQLException
	{
		MachColumnData columnData = new MachColumnData(data);
		columns.setElementAt(columnData, parseType);
	}

	public MachColumnData getColumn(int parseType) throws SQLException
	{
		// Only the upper bound is tested; a negative position, such as getInt(0) mapping to -1,
		// reaches elementAt and surfaces as ArrayIndexOutOfBoundsException rather than
		// SQLException.
		if (parseType >= columns.size())
		{
			throw new SQLException("out of index");
		}
		else
		{
			return (MachColumnData)columns.elementAt(parseType);
		}
	}

	// getters - data read methods.
	public String getString(int columnIndex, String encoding) throws SQLException
	{
		// Defaults: no trimming and a column size of 0, both passed through to the column's
		// getString.
		return this.getString(columnIndex, encoding, false, 0);
	}

	public String getString(int columnIndex, String encoding, boolean TrimFlag, long columnSize) throws SQLException
	{
		// Column indexes are one-based here: columnIndex 1 reads slot 0.
		return this.getColumn(columnIndex-1).getString(encoding, TrimFlag, columnSize);
	}

	public String getString(int columnIndex) throws SQLException
	{
		return this.getString(columnIndex, false, 0);
	}

	public String getString(int columnIndex, boolean TrimFlag, long columnSize) throws SQLException
	{
		// No encoding is passed on this path; the conversion is left to the encoding-free
		// getString of MachColumnData.
		return this.getColumn(columnIndex-1).getString(TrimFlag, columnSize);
	}

	public boolean getBoolean(int columnIndex) throws SQLException
	{
		return false;
	}

	public byte getByte(int columnIndex) throws SQLException
	{
		return 1;
	}

	public short getShort(int columnIndex) throws SQLException
	{
		return this.getColumn(columnIndex-1).getShort();
	}

	public int getUShort(int columnIndex) throws SQLException
	{
		return this.getColumn(columnIndex-1).getUShort();
	}

	public int getInt(int columnIndex) throws SQLException
	{
		return this.getColumn(columnIndex-1).getInt();
	}

	public long getUInt(int columnIndex) throws SQLException
	{
		return this.getColumn(columnIndex-1).getUInt();
	}

	public long getLong(int columnIndex) throws SQLException
	{
		return this.getColumn(columnIndex-1).getLong();
	}

	public BigInteger getULong(int columnIndex) throws SQLException
	{
		return this.getColumn(columnIndex-1).getULong();
	}

	public float getFloat(int columnIndex) throws SQLException
	{
		return this.getColumn(columnIndex-1).getFloat();
	}

	public double getDouble(int columnIndex) throws SQLException
	{
		return this.getColumn(columnIndex-1).getDouble();
	}

	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException
	{
		// Digits past the scale are rounded half up. For example, 1.25 at scale 1 gives 1.3, while
		// 1.2 at scale 2 gives 1.20.
		return this.getBigDecimal(columnIndex).setScale(scale, RoundingMode.HALF_UP);
	}

	public byte[] getBytes(int columnIndex) throws SQLException
	{
		return this.getColumn(columnIndex-1).getData();
	}

	public Date getDate(int columnIndex) throws SQLException
	{
		return this.getColumn(columnIndex-1).getDate();
	}

	public Time getTime(int columnIndex) throws SQLException
	{
		return this.getColumn(columnIndex-1).getTime();
	}

	public Timestamp getTimestamp(int columnIndex) throws SQLException
	{
		return this.getColumn(columnIndex-1).getTimestamp();
	}

	public Object getObject(int columnIndex) throws SQLException
	{
		return this.getColumn(columnIndex-1).getObject();
	}

	public Array getArray(int columnIndex) throws SQLException
	{
		return null;
	}

	public Blob getBlob(int columnIndex) throws SQLException
	{
		return null;
	}

	public Clob getClob(int columnIndex) throws SQLException
	{
		return null;
	}

	public Ref getRef(int columnIndex) throws SQLException
	{
		return null;
	}

	public BigDecimal getBigDecimal(int columnIndex) throws SQLException
	{
		// getBigDecimal(int, int) above builds on this one-argument form before rescaling.
		return this.getColumn(columnIndex-1).getBigDecimal();
	}

	public Date getDate(int columnIndex, Calendar cal) throws SQLException
	{
		// Returns the same value as getDate(columnIndex); cal is not passed on, and the Time and
		// Timestamp overloads below do the same.
		return this.getColumn(columnIndex-1).getDate();
	}

	public Time getTime(int columnIndex, Calendar cal) throws SQLException
	{
		return this.getColumn(columnIndex-1).getTime();
	}

	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException
	{
		return this.getColumn(columnIndex-1).getTimestamp();
	}

	public Object getObject(int columnIndex, Map map) throws SQLException
	{
		// Returns the same value as getObject(columnIndex); map is not passed on.
		return this.getColumn(columnIndex-1).getObject();
	}

}
