/*
 * Wraps the rows one statement produces behind the JDBC ResultSet interface. MachStatement creates
 * it, and the protocol layer installs column metadata with setTableMetaData before any rows go in,
 * because that call empties the row buffer. Row data then arrives through addRow and the end of
 * data through setFetchComplete. next moves a cursor through that buffer and refills it from the
 * server under the connection's lock. Every value getter first runs the static null test, which
 * also records wasNull, and then hands the 1-based column index to the current MachRow. Label
 * getters resolve the column through findColumn and then call the index getters; the
 * cursor-movement and update methods throw.
 */
package com.selrito.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

/**
 * Forward-only, read-only result of one statement. It holds the rows of the last fetch and asks
 * the server for the next ones through MachProtocol.execFetch when they are used up, until the
 * server reports the last row. An update keeps only its update count here.
 */
public class MachResultSet implements ResultSet
{
	/**
	 * Owning statement; supplies the connection lock, the protocol, the statement id, the encoding
	 * and the fetch size that this result set uses but does not keep itself.
	 */
	private MachStatement stmt = null;
	/**
	 * Stays null when the statement produced no columns, as for an update; then next returns
	 * false, getMetaData returns null and findColumn throws for every label.
	 */
	private MachTableMetaData tableMetaData = null;
	private MachTableMetaParam tableMetaParam = null;
	/**
	 * Holds only the current batch; next clears it before each fetch, so rows from an earlier
	 * batch cannot be read again.
	 */
	private ArrayList<MachRow> rows = new ArrayList<MachRow>();
	/**
	 * Position inside the current batch, not in the whole result; -1 before the first next. With
	 * batches of 3, the fourth call to next finds index 3 past the batch, fetches, and sets it
	 * back to 0.
	 */
	private int rowIndex = -1;
	private int updateCount = 0;
	/**
	 * Once true, next stops asking the server and only walks what is left in rows; close also sets
	 * it, so next after close never fetches.
	 */
	private boolean fetchComplete = false;
	/**
	 * Set by close and reset by setTableMetaData; the getters do not read it, but close empties
	 * rows, so a getter after close fails in currentRow with NO_DATA.
	 */
	private boolean closed = false;
	/**
	 * Result of the null test for the column read last; value getters overwrite it, while
	 * getArray, getBlob, getClob and getRef leave it unchanged.
	 */
	private boolean wasNull = false;

	/**
	 * Package-private, so only driver classes create it; everything but the statement stays empty
	 * until metadata or an update count is set.
	 */
	MachResultSet(MachStatement stmt)
	{
		this.stmt = stmt;
	}

	/**
	 * NULL arrives as its type's marker: no data for the character and binary types, and for the
	 * others a value that MachColumnData prints as "NULL" or as nothing (IPv4 and IPv6).
	 */
	static boolean isNull(MachColumnData column) throws SQLException
	{
		// A missing column, a column with no data or a column of the NUL type counts as NULL
		// whatever else it holds; getData is checked first so getString is never reached for a
		// column without data.
		if (column == null || column.getData() == null || column.getType() == MachTypes.CMD_NUL_TYPE)
			return true;

		switch (column.getType())
		{
		// For these types any present data is a real value, so a stored text that reads the same
		// as SQL_NULL_STR is returned as that text and not as NULL.
		case MachTypes.CMD_VARCHAR_TYPE:
		case MachTypes.CMD_TEXT_TYPE:
		case MachTypes.CMD_JSON_TYPE:
		case MachTypes.CMD_BINARY_TYPE:
			return false;
		default:
			// The remaining types are judged by their printed form: a null string or one equal to
			// SQL_NULL_STR means NULL.
			String value = column.getString();
			return value == null || value.equals(MachProtocol.SQL_NULL_STR);
		}
	}

	public Statement getStatement() throws SQLException
	{
		return this.stmt;
	}

	public String getEncoding()
	{
		return this.stmt.getEncoding();
	}

	/**
	 * The loop in next ends only when this becomes true or the batch grows, so whoever fetches
	 * must set it once the server reports the last row.
	 */
	public void setFetchComplete(boolean complete)
	{
		this.fetchComplete = complete;
	}

	public MachTableMetaData getTableMetaData()
	{
		return this.tableMetaData;
	}

	/**
	 * New column metadata starts a new result: the rows of an earlier run of the same prepared
	 * statement are dropped and fetching starts again.
	 */
	public void setTableMetaData(MachTableMetaData tableMetaData)
	{
		// Replacing the metadata also discards the old batch, so rows added before this call are
		// lost; the protocol has to install metadata first and add rows after.
		this.tableMetaData = tableMetaData;
		this.rows.clear();
		// Back to before-first, so the next call to next starts at row 0 of the new result.
		this.rowIndex = -1;
		// Cleared so next asks the server again even when the previous run had reached its end.
		this.fetchComplete = false;
		// Reopens a result set closed after an earlier run of the same statement.
		this.closed = false;
	}

	public void setTableMetaParam(MachTableMetaParam tableMetaParam)
	{
		this.tableMetaParam = tableMetaParam;
	}

	public int getUpdateCount()
	{
		return this.updateCount;
	}

	public void setUpdateCount(int updateCount)
	{
		this.updateCount = updateCount;
	}

	/**
	 * Appends to the current batch; next reads the rows in the order they were added.
	 */
	public void addRow(MachRow row)
	{
		this.rows.add(row);
	}

	public boolean next() throws SQLException
	{
		// With no metadata there is nothing to fetch, so the call returns false without moving the
		// index or contacting the server.
		if (this.tableMetaData == null)
			return false;

		// The fetch is a request and response on the connection; holding the connection's lock
		// keeps it from interleaving with other code that takes the same lock.
		synchronized (this.stmt.mcbConn.getLock())
		{
			// Advance first; the check below then decides whether the new position lies inside the
			// batch or a fetch is needed.
			this.rowIndex++;
			// Loops rather than fetching once, so a fetch that adds no rows but leaves
			// fetchComplete false triggers another fetch. Example: with 2 rows held, the third
			// next makes the index 2, which is not below 2, so the batch is replaced; if the
			// server then sends no rows and reports the end, the loop stops and next returns
			// false.
			while (this.rowIndex >= this.rows.size() && !this.fetchComplete)
			{
				// Cleared before fetching because the fetch appends through addRow; without it the
				// new rows would follow the old ones and index 0 would point at an already read
				// row.
				this.rows.clear();
				this.rowIndex = 0;
				// The column count tells the protocol how many columns to read per row, and the
				// statement id names the server-side statement to fetch from.
				this.stmt.mcbConn.getProtocol().execFetch(this, this.tableMetaData.getColumnCount(), this.stmt.getStatementId());
			}
		}
		// After the last row this stays false on every further call, and the index stays past the
		// end so getters throw NO_DATA.
		return this.rowIndex < this.rows.size();
	}

	/**
	 * Only local state changes; nothing is sent to the server. Marking the fetch complete makes
	 * later calls to next return false without fetching.
	 */
	public void close() throws SQLException
	{
		this.rows.clear();
		this.rowIndex = -1;
		this.fetchComplete = true;
		this.closed = true;
	}

	public boolean isClosed() throws SQLException
	{
		return this.closed;
	}

	/**
	 * Builds a new metadata object on each call from the connection's catalog and the current
	 * column metadata.
	 */
	public ResultSetMetaData getMetaData() throws SQLException
	{
		if (this.tableMetaData == null)
			return null;
		return new MachResultSetMetaData(this.stmt.mcbConn.getCatalog(), this.tableMetaData);
	}

	public int findColumn(String columnLabel) throws SQLException
	{
		// The returned index is fed straight into the index getters, which treat it as 1-based; -1
		// means no such label or no metadata.
		int index = (this.tableMetaData == null) ? -1 : this.tableMetaData.findColumn(columnLabel);
		if (index == -1)
			throw new SQLException(String.format(MachMsg.NO_COLUMN_NAME, columnLabel));
		return index;
	}

	public boolean wasNull() throws SQLException
	{
		return this.wasNull;
	}

	private MachRow currentRow() throws SQLException
	{
		// Catches a read before the first next, after next returned false, and after close.
		if (this.rowIndex < 0 || this.rowIndex >= this.rows.size())
			throw new SQLException(MachMsg.NO_DATA);
		// rowIndex is relative to the batch, so this is the row most recently reached by next.
		return this.rows.get(this.rowIndex);
	}

	/**
	 * Every getter asks this first, so wasNull tells about the column read last.
	 */
	private boolean isNull(int columnIndex) throws SQLException
	{
		// getColumn is 0-based while the public index is 1-based, hence the minus one: getInt(1)
		// tests column 0 here, then passes 1 unchanged to the row's getInt.
		this.wasNull = isNull(this.currentRow().getColumn(columnIndex - 1));
		return this.wasNull;
	}

	// getters by index

	public String getString(int columnIndex) throws SQLException
	{
		// Every index getter follows this pattern: the null test first, and only for non-null
		// values does the current row convert the column.
		return isNull(columnIndex) ? null : this.currentRow().getString(columnIndex);
	}

	public boolean getBoolean(int columnIndex) throws SQLException
	{
		// Primitive getters return false or 0 for NULL, so a caller tells a NULL from a stored
		// zero only through wasNull right after the call.
		return isNull(columnIndex) ? false : this.currentRow().getBoolean(columnIndex);
	}

	public byte getByte(int columnIndex) throws SQLException
	{
		return isNull(columnIndex) ? 0 : this.currentRow().getByte(columnIndex);
	}

	public short getShort(int columnIndex) throws SQLException
	{
		return isNull(columnIndex) ? 0 : this.currentRow().getShort(columnIndex);
	}

	public int getUShort(int columnIndex) throws SQLException
	{
		return isNull(columnIndex) ? 0 : this.currentRow().getUShort(columnIndex);
	}

	public int getInt(int columnIndex) throws SQLException
	{
		return isNull(columnIndex) ? 0 : this.currentRow().getInt(columnIndex);
	}

	public long getUInt(int columnIndex) throws SQLException
	{
		return isNull(columnIndex) ? 0 : this.currentRow().getUInt(columnIndex);
	}

	public long getLong(int columnIndex) throws SQLException
	{
		return isNull(columnIndex) ? 0 : this.currentRow().getLong(columnIndex);
	}

	public BigInteger getULong(int columnIndex) throws SQLException
	{
		// Object-typed getters, such as this BigInteger, return null for NULL instead of a default
		// value.
		return isNull(columnIndex) ? null : this.currentRow().getULong(columnIndex);
	}

	public float getFloat(int columnIndex) throws SQLException
	{
		return isNull(columnIndex) ? 0 : this.currentRow().getFloat(columnIndex);
	}

	public double getDouble(int columnIndex) throws SQLException
	{
		return isNull(columnIndex) ? 0 : this.currentRow().getDouble(columnIndex);
	}

	public BigDecimal getBigDecimal(int columnIndex) throws SQLException
	{
		return isNull(columnIndex) ? null : this.currentRow().getBigDecimal(columnIndex);
	}

	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException
	{
		// The scale goes to the row unchanged; rounding or rescaling to it happens there.
		return isNull(columnIndex) ? null : this.currentRow().getBigDecimal(columnIndex, scale);
	}

	public byte[] getBytes(int columnIndex) throws SQLException
	{
		return isNull(columnIndex) ? null : this.currentRow().getBytes(columnIndex);
	}

	public Date getDate(int columnIndex) throws SQLException
	{
		return isNull(columnIndex) ? null : this.currentRow().getDate(columnIndex);
	}

	public Date getDate(int columnIndex, Calendar cal) throws SQLException
	{
		return isNull(columnIndex) ? null : this.currentRow().getDate(columnIndex, cal);
	}

	public Time getTime(int columnIndex) throws SQLException
	{
		return isNull(columnIndex) ? null : this.currentRow().getTime(columnIndex);
	}

	public Time getTime(int columnIndex, Calendar cal) throws SQLException
	{
		return isNull(columnIndex) ? null : this.currentRow().getTime(columnIndex, cal);
	}

	public Timestamp getTimestamp(int columnIndex) throws SQLException
	{
		return isNull(columnIndex) ? null : this.currentRow().getTimestamp(columnIndex);
	}

	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException
	{
		return isNull(columnIndex) ? null : this.currentRow().getTimestamp(columnIndex, cal);
	}

	public Object getObject(int columnIndex) throws SQLException
	{
		return isNull(columnIndex) ? null : this.currentRow().getObject(columnIndex);
	}

	public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException
	{
		return isNull(columnIndex) ? null : this.currentRow().getObject(columnIndex, map);
	}

	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException
	{
		// The type-converting form is not supported; the label form forwards here after resolving
		// the column, so it throws too.
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public Array getArray(int columnIndex) throws SQLException
	{
		// Unlike the value getters, these four skip the null test, so wasNull keeps its earlier
		// value and a NULL column goes to the row as it is.
		return this.currentRow().getArray(columnIndex);
	}

	public Blob getBlob(int columnIndex) throws SQLException
	{
		return this.currentRow().getBlob(columnIndex);
	}

	public Clob getClob(int columnIndex) throws SQLException
	{
		return this.currentRow().getClob(columnIndex);
	}

	public Ref getRef(int columnIndex) throws SQLException
	{
		return this.currentRow().getRef(columnIndex);
	}

	public InputStream getAsciiStream(int columnIndex) throws SQLException
	{
		// Stream, national character, RowId, SQLXML and URL access all throw; values of these
		// kinds have to be read through getString or getBytes.
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public InputStream getUnicodeStream(int columnIndex) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public InputStream getBinaryStream(int columnIndex) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public Reader getCharacterStream(int columnIndex) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public Reader getNCharacterStream(int columnIndex) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public NClob getNClob(int columnIndex) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public String getNString(int columnIndex) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public RowId getRowId(int columnIndex) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public SQLXML getSQLXML(int columnIndex) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public URL getURL(int columnIndex) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	// getters by label

	public String getString(String columnLabel) throws SQLException
	{
		// findColumn throws NO_COLUMN_NAME for an unknown label, so the index getter is never
		// called with -1.
		return this.getString(this.findColumn(columnLabel));
	}

	public boolean getBoolean(String columnLabel) throws SQLException
	{
		return this.getBoolean(this.findColumn(columnLabel));
	}

	public byte getByte(String columnLabel) throws SQLException
	{
		return this.getByte(this.findColumn(columnLabel));
	}

	public short getShort(String columnLabel) throws SQLException
	{
		return this.getShort(this.findColumn(columnLabel));
	}

	public int getUShort(String columnLabel) throws SQLException
	{
		return this.getUShort(this.findColumn(columnLabel));
	}

	public int getInt(String columnLabel) throws SQLException
	{
		return this.getInt(this.findColumn(columnLabel));
	}

	public long getUInt(String columnLabel) throws SQLException
	{
		return this.getUInt(this.findColumn(columnLabel));
	}

	public long getLong(String columnLabel) throws SQLException
	{
		return this.getLong(this.findColumn(columnLabel));
	}

	public BigInteger getULong(String columnLabel) throws SQLException
	{
		return this.getULong(this.findColumn(columnLabel));
	}

	public float getFloat(String columnLabel) throws SQLException
	{
		return this.getFloat(this.findColumn(columnLabel));
	}

	public double getDouble(String columnLabel) throws SQLException
	{
		return this.getDouble(this.findColumn(columnLabel));
	}

	public BigDecimal getBigDecimal(String columnLabel) throws SQLException
	{
		return this.getBigDecimal(this.findColumn(columnLabel));
	}

	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException
	{
		return this.getBigDecimal(this.findColumn(columnLabel), scale);
	}

	public byte[] getBytes(String columnLabel) throws SQLException
	{
		return this.getBytes(this.findColumn(columnLabel));
	}

	public Date getDate(String columnLabel) throws SQLException
	{
		return this.getDate(this.findColumn(columnLabel));
	}

	public Date getDate(String columnLabel, Calendar cal) throws SQLException
	{
		return this.getDate(this.findColumn(columnLabel), cal);
	}

	public Time getTime(String columnLabel) throws SQLException
	{
		return this.getTime(this.findColumn(columnLabel));
	}

	public Time getTime(String columnLabel, Calendar cal) throws SQLException
	{
		return this.getTime(this.findColumn(columnLabel), cal);
	}

	public Timestamp getTimestamp(String columnLabel) throws SQLException
	{
		return this.getTimestamp(this.findColumn(columnLabel));
	}

	public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException
	{
		return this.getTimestamp(this.findColumn(columnLabel), cal);
	}

	public Object getObject(String columnLabel) throws SQLException
	{
		return this.getObject(this.findColumn(columnLabel));
	}

	public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException
	{
		return this.getObject(this.findColumn(columnLabel), map);
	}

	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException
	{
		// Resolves the label first, so an unknown label fails with NO_COLUMN_NAME before the
		// not-supported error.
		return this.getObject(this.findColumn(columnLabel), type);
	}

	public Array getArray(String columnLabel) throws SQLException
	{
		return this.getArray(this.findColumn(columnLabel));
	}

	public Blob getBlob(String columnLabel) throws SQLException
	{
		return this.getBlob(this.findColumn(columnLabel));
	}

	public Clob getClob(String columnLabel) throws SQLException
	{
		return this.getClob(this.findColumn(columnLabel));
	}

	public Ref getRef(String columnLabel) throws SQLException
	{
		return this.getRef(this.findColumn(columnLabel));
	}

	public InputStream getAsciiStream(String columnLabel) throws SQLException
	{
		// The unsupported label getters still look up the column first, so a wrong label reports
		// NO_COLUMN_NAME rather than NOT_SUPPORTED_METHOD.
		return this.getAsciiStream(this.findColumn(columnLabel));
	}

	public InputStream getUnicodeStream(String columnLabel) throws SQLException
	{
		return this.getUnicodeStream(this.findColumn(columnLabel));
	}

	public InputStream getBinaryStream(String columnLabel) throws SQLException
	{
		return this.getBinaryStream(this.findColumn(columnLabel));
	}

	public Reader getCharacterStream(String columnLabel) throws SQLException
	{
		return this.getCharacterStream(this.findColumn(columnLabel));
	}

	public Reader getNCharacterStream(String columnLabel) throws SQLException
	{
		return this.getNCharacterStream(this.findColumn(columnLabel));
	}

	public NClob getNClob(String columnLabel) throws SQLException
	{
		return this.getNClob(this.findColumn(columnLabel));
	}

	public String getNString(String columnLabel) throws SQLException
	{
		return this.getNString(this.findColumn(columnLabel));
	}

	public RowId getRowId(String columnLabel) throws SQLException
	{
		return this.getRowId(this.findColumn(columnLabel));
	}

	public SQLXML getSQLXML(String columnLabel) throws SQLException
	{
		return this.getSQLXML(this.findColumn(columnLabel));
	}

	public URL getURL(String columnLabel) throws SQLException
	{
		return this.getURL(this.findColumn(columnLabel));
	}

	// cursor, fetch and other settings

	public boolean isBeforeFirst() throws SQLException
	{
		// The position queries throw; with only the current batch held and rowIndex counting
		// inside it, there is no overall row position to report.
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public boolean isAfterLast() throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public boolean isFirst() throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public boolean isLast() throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void beforeFirst() throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void afterLast() throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public boolean first() throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public boolean last() throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	/**
	 * rowIndex restarts at 0 with every batch, so it cannot serve as the row number here.
	 */
	public int getRow() throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public boolean absolute(int row) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public boolean relative(int rows) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public boolean previous() throws SQLException
	{
		// Only next moves the cursor; rows behind it have already been dropped by the batch
		// refill.
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void setFetchDirection(int direction) throws SQLException
	{
		// FETCH_FORWARD is accepted without changing anything; any other direction throws.
		if (direction != ResultSet.FETCH_FORWARD)
			throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public int getFetchDirection() throws SQLException
	{
		return ResultSet.FETCH_FORWARD;
	}

	/**
	 * The fetch size is the statement's; execFetch reads it from there.
	 */
	public void setFetchSize(int rows) throws SQLException
	{
		// The size is stored on the statement, so it is shared with every result set of that
		// statement and takes effect at the next fetch.
		this.stmt.setFetchSize(rows);
	}

	public int getFetchSize() throws SQLException
	{
		return this.stmt.getFetchSize();
	}

	public int getType() throws SQLException
	{
		// Fixed answers matching next-only movement and the throwing update methods below.
		return ResultSet.TYPE_FORWARD_ONLY;
	}

	public int getConcurrency() throws SQLException
	{
		return ResultSet.CONCUR_READ_ONLY;
	}

	public int getHoldability() throws SQLException
	{
		return ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}

	public String getCursorName() throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public SQLWarning getWarnings() throws SQLException
	{
		// No warnings are collected, so this is always null and clearWarnings has nothing to
		// clear.
		return null;
	}

	public void clearWarnings() throws SQLException
	{
	}

	public boolean rowUpdated() throws SQLException
	{
		// Nothing can change a row, so each status query reports false.
		return false;
	}

	public boolean rowInserted() throws SQLException
	{
		return false;
	}

	public boolean rowDeleted() throws SQLException
	{
		return false;
	}

	public void insertRow() throws SQLException
	{
		// Insert, update, delete, refresh and the insert-row cursor all throw because rows cannot
		// be changed.
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateRow() throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void deleteRow() throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void refreshRow() throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void cancelRowUpdates() throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void moveToInsertRow() throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void moveToCurrentRow() throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	// updaters: the result set is read-only

	public void updateArray(String columnLabel, Array x) throws SQLException
	{
		// Every updater, by index or by label, throws without looking at its arguments; a label is
		// not even checked against the columns.
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateArray(int columnIndex, Array x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateBlob(String columnLabel, Blob x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateBlob(String columnLabel, InputStream x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateBlob(int columnIndex, Blob x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateBlob(int columnIndex, InputStream x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateBoolean(String columnLabel, boolean x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateBoolean(int columnIndex, boolean x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateByte(String columnLabel, byte x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateByte(int columnIndex, byte x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateBytes(String columnLabel, byte[] x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateBytes(int columnIndex, byte[] x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateCharacterStream(String columnLabel, Reader x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateClob(String columnLabel, Clob x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateClob(String columnLabel, Reader x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateClob(String columnLabel, Reader x, long length) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateClob(int columnIndex, Clob x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateClob(int columnIndex, Reader x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateClob(int columnIndex, Reader x, long length) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateDate(String columnLabel, Date x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateDate(int columnIndex, Date x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateDouble(String columnLabel, double x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateDouble(int columnIndex, double x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateFloat(String columnLabel, float x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateFloat(int columnIndex, float x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateInt(String columnLabel, int x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateInt(int columnIndex, int x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateLong(String columnLabel, long x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateLong(int columnIndex, long x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateNClob(String columnLabel, NClob x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateNClob(String columnLabel, Reader x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateNClob(String columnLabel, Reader x, long length) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateNClob(int columnIndex, NClob x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateNClob(int columnIndex, Reader x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateNClob(int columnIndex, Reader x, long length) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateNString(String columnLabel, String x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateNString(int columnIndex, String x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateNull(String columnLabel) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateNull(int columnIndex) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateObject(String columnLabel, Object x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateObject(int columnIndex, Object x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateRef(String columnLabel, Ref x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateRef(int columnIndex, Ref x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateRowId(String columnLabel, RowId x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateRowId(int columnIndex, RowId x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateShort(String columnLabel, short x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateShort(int columnIndex, short x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateString(String columnLabel, String x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateString(int columnIndex, String x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateTime(String columnLabel, Time x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateTime(int columnIndex, Time x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		// Both wrapper methods throw the unchecked UnsupportedOperationException, not
		// SQLException, so a caller that catches only SQLException does not catch it.
		throw new UnsupportedOperationException();
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		throw new UnsupportedOperationException();
	}
}
