/*
 * Runs stored-procedure calls given in the JDBC call escape form and hands back their output
 * parameters by position. The constructor rewrites the SQL through the connection before the
 * superclass prepares it, and registerOutParameter then marks entries of the inherited bind_ins
 * list as output or input-output. After execution, setOutParams installs one row of returned
 * values. Every supported getter checks that row through isNull, which also records the null state
 * that wasNull reports. Access by parameter name, and getters for streams, LOBs, arrays and
 * similar types, throw SQLException with NOT_SUPPORTED_METHOD.
 */
package com.selrito.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * "{call NAME(args)}" goes through MachSql as "execute NAME(args)" and is prepared like any
 * prepared statement. Output parameters are marked on their binds; after execute, the values the
 * server sends back (read by MachProtocol.bindOutParam) are held in one MachRow, indexed like the
 * parameters.
 */
public class MachCallableStatement extends MachPreparedStatement implements CallableStatement {
	/**
	 * Null until setOutParams is called; while it is null, every supported positional getter
	 * throws SQLException with NO_DATA instead of returning a default.
	 */
	private MachRow outParams = null;
	/**
	 * Holds the null state of the parameter that a supported getter read last. It starts false and
	 * is left unchanged by getters that throw before reading, including the case where no output
	 * row has been set yet.
	 */
	private boolean wasNull = false;

	MachCallableStatement(MachConnection conn, String sql) throws SQLException {
		// parseSql turns the call escape into the text the server runs, so the superclass prepares
		// that rewritten text rather than the brace form passed in.
		super(conn, conn.parseSql(sql));
	}

	/**
	 * Replaces the whole output row at once. The getters read only from the row given here, so
	 * values from an earlier execution stay visible until a new row replaces them.
	 */
	public void setOutParams(MachRow outParams) {
		this.outParams = outParams;
	}

	/**
	 * A parameter already set as input becomes input-output and keeps its value. Otherwise it is
	 * bound as a NULL of the Selrito type setNull gives for sqlType, and marked as output only.
	 */
	public void registerOutParameter(int paramIdx, int sqlType) throws SQLException {
		// The index is checked before bind_ins is read at paramIdx - 1, the slot for JDBC's
		// one-based parameter number.
		validateIndex(paramIdx);
		MachColumnData col = (MachColumnData)bind_ins.elementAt(paramIdx - 1);
		// A non-null slot means an input value was set earlier. For example, after setInt(2, 7)
		// and then registerOutParameter(2, Types.INTEGER), the value 7 is kept and the bind
		// becomes input-output.
		if(col != null) {
			col.setInOutType(MachColumnData.SQL_PARAM_INPUT_OUTPUT);
			return;
		}
		// With no value set, setNull first fills the slot. The slot is then read again because the
		// earlier reference was null; if the slot is still empty, nothing is marked.
		setNull(paramIdx, sqlType);
		col = (MachColumnData)bind_ins.elementAt(paramIdx - 1);
		if(col != null) {
			col.setInOutType(MachColumnData.SQL_PARAM_OUTPUT);
		}
	}

	/**
	 * The scale is ignored, so registerOutParameter(3, Types.DECIMAL, 2) behaves exactly like
	 * registerOutParameter(3, Types.DECIMAL).
	 */
	public void registerOutParameter(int paramIdx, int sqlType, int scale) throws SQLException {
		registerOutParameter(paramIdx, sqlType);
	}

	/**
	 * The type name is ignored, and only the JDBC type code reaches the two-argument form.
	 */
	public void registerOutParameter(int paramIdx, int sqlType, String typeName) throws SQLException {
		registerOutParameter(paramIdx, sqlType);
	}

	/**
	 * Refers to whichever supported getter ran most recently, not to any particular parameter, so
	 * it must be read right after the getter in question.
	 */
	public boolean wasNull() throws SQLException {
		return wasNull;
	}

	/**
	 * Each getter asks this first, so wasNull tells about the parameter read last.
	 */
	private boolean isNull(int paramIdx) throws SQLException {
		// Checked before any column is touched, so calling a getter before setOutParams fails with
		// NO_DATA rather than with a null dereference.
		if(outParams == null) {
			throw new SQLException(MachMsg.NO_DATA);
		}
		// getColumn is given paramIdx - 1, while the typed MachRow getters below receive paramIdx
		// unchanged. MachResultSet.isNull decides what counts as SQL NULL.
		wasNull = MachResultSet.isNull(outParams.getColumn(paramIdx - 1));
		return wasNull;
	}

	public String getString(int paramIdx) throws SQLException {
		// Getters that return a reference give null for a SQL NULL, and in that case the MachRow
		// getter is never called.
		return isNull(paramIdx) ? null : outParams.getString(paramIdx);
	}

	public boolean getBoolean(int paramIdx) throws SQLException {
		// Primitive getters return false or 0 for a SQL NULL. Only wasNull, or getObject returning
		// null, tells such a NULL apart from a stored false or 0.
		return isNull(paramIdx) ? false : outParams.getBoolean(paramIdx);
	}

	public byte getByte(int paramIdx) throws SQLException {
		return isNull(paramIdx) ? 0 : outParams.getByte(paramIdx);
	}

	public short getShort(int paramIdx) throws SQLException {
		// A NULL short parameter reads as 0, exactly like a stored 0; the same holds for the int,
		// long, float and double getters that follow.
		return isNull(paramIdx) ? 0 : outParams.getShort(paramIdx);
	}

	public int getInt(int paramIdx) throws SQLException {
		return isNull(paramIdx) ? 0 : outParams.getInt(paramIdx);
	}

	public long getLong(int paramIdx) throws SQLException {
		return isNull(paramIdx) ? 0 : outParams.getLong(paramIdx);
	}

	public float getFloat(int paramIdx) throws SQLException {
		return isNull(paramIdx) ? 0 : outParams.getFloat(paramIdx);
	}

	public double getDouble(int paramIdx) throws SQLException {
		return isNull(paramIdx) ? 0 : outParams.getDouble(paramIdx);
	}

	public BigDecimal getBigDecimal(int paramIdx) throws SQLException {
		return isNull(paramIdx) ? null : outParams.getBigDecimal(paramIdx);
	}

	public BigDecimal getBigDecimal(int paramIdx, int scale) throws SQLException {
		// The scale goes to MachRow unchanged; this class does not apply it.
		return isNull(paramIdx) ? null : outParams.getBigDecimal(paramIdx, scale);
	}

	public byte[] getBytes(int paramIdx) throws SQLException {
		return isNull(paramIdx) ? null : outParams.getBytes(paramIdx);
	}

	public Date getDate(int paramIdx) throws SQLException {
		return isNull(paramIdx) ? null : outParams.getDate(paramIdx);
	}

	public Date getDate(int paramIdx, Calendar cal) throws SQLException {
		// The calendar is passed through to MachRow together with the index. A NULL parameter
		// returns null without the calendar being consulted.
		return isNull(paramIdx) ? null : outParams.getDate(paramIdx, cal);
	}

	public Time getTime(int paramIdx) throws SQLException {
		return isNull(paramIdx) ? null : outParams.getTime(paramIdx);
	}

	public Time getTime(int paramIdx, Calendar cal) throws SQLException {
		return isNull(paramIdx) ? null : outParams.getTime(paramIdx, cal);
	}

	public Timestamp getTimestamp(int paramIdx) throws SQLException {
		return isNull(paramIdx) ? null : outParams.getTimestamp(paramIdx);
	}

	public Timestamp getTimestamp(int paramIdx, Calendar cal) throws SQLException {
		return isNull(paramIdx) ? null : outParams.getTimestamp(paramIdx, cal);
	}

	public Object getObject(int paramIdx) throws SQLException {
		// Returns whatever Java object MachRow builds for the column. The overload below passes
		// the caller's type map along in the same way.
		return isNull(paramIdx) ? null : outParams.getObject(paramIdx);
	}

	public Object getObject(int paramIdx, Map<String, Class<?>> map) throws SQLException {
		return isNull(paramIdx) ? null : outParams.getObject(paramIdx, map);
	}

	public <T> T getObject(int paramIdx, Class<T> type) throws SQLException {
		// Conversion to a requested class is not offered. This method and the positional getters
		// after it, down to getURL, throw without calling isNull, so wasNull keeps its previous
		// value.
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public Array getArray(int paramIdx) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public Blob getBlob(int paramIdx) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public Clob getClob(int paramIdx) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public Ref getRef(int paramIdx) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public Reader getCharacterStream(int paramIdx) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public Reader getNCharacterStream(int paramIdx) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public NClob getNClob(int paramIdx) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public String getNString(int paramIdx) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public RowId getRowId(int paramIdx) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public SQLXML getSQLXML(int paramIdx) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public URL getURL(int paramIdx) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	// parameters by name are not supported

	public Array getArray(String parameterName) throws SQLException {
		// Every by-name method from here to the end, setters included, throws at once. A by-name
		// call therefore changes neither the binds nor wasNull, and positional binds set earlier
		// remain as they were.
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public BigDecimal getBigDecimal(String parameterName) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public Blob getBlob(String parameterName) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public boolean getBoolean(String parameterName) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public byte getByte(String parameterName) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public byte[] getBytes(String parameterName) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public Reader getCharacterStream(String parameterName) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public Clob getClob(String parameterName) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public Date getDate(String parameterName) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public Date getDate(String parameterName, Calendar cal) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public double getDouble(String parameterName) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public float getFloat(String parameterName) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public int getInt(String parameterName) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public long getLong(String parameterName) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public Reader getNCharacterStream(String parameterName) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public NClob getNClob(String parameterName) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public String getNString(String parameterName) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public Object getObject(String parameterName) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public Ref getRef(String parameterName) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public RowId getRowId(String parameterName) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public SQLXML getSQLXML(String parameterName) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public short getShort(String parameterName) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public String getString(String parameterName) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public Time getTime(String parameterName) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public Time getTime(String parameterName, Calendar cal) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public Timestamp getTimestamp(String parameterName) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public URL getURL(String parameterName) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
		// Output parameters can only be registered by position; this overload and the two after it
		// throw before any bind is touched.
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
		// By-name stream setters throw whatever the stream or length, and the stream is neither
		// read nor closed here.
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void setBlob(String parameterName, Blob x) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void setBlob(String parameterName, InputStream x) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void setBlob(String parameterName, InputStream x, long length) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void setBoolean(String parameterName, boolean x) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void setByte(String parameterName, byte x) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void setBytes(String parameterName, byte[] x) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void setCharacterStream(String parameterName, Reader x) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void setCharacterStream(String parameterName, Reader x, int length) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void setCharacterStream(String parameterName, Reader x, long length) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void setClob(String parameterName, Clob x) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void setClob(String parameterName, Reader x) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void setClob(String parameterName, Reader x, long length) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void setDate(String parameterName, Date x) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void setDate(String parameterName, Date x, Calendar cal) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void setDouble(String parameterName, double x) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void setFloat(String parameterName, float x) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void setInt(String parameterName, int x) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void setLong(String parameterName, long x) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void setNCharacterStream(String parameterName, Reader x) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void setNCharacterStream(String parameterName, Reader x, long length) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void setNClob(String parameterName, NClob x) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void setNClob(String parameterName, Reader x) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void setNClob(String parameterName, Reader x, long length) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void setNString(String parameterName, String x) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void setNull(String parameterName, int sqlType) throws SQLException {
		// A NULL cannot be bound by name either. The positional setNull(int, int) is the one that
		// registerOutParameter relies on.
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void setObject(String parameterName, Object x) throws SQLException {
		// setObject by name throws for every value, target type and scale.
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void setRowId(String parameterName, RowId x) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void setSQLXML(String parameterName, SQLXML x) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void setShort(String parameterName, short x) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void setString(String parameterName, String x) throws SQLException {
		// Because setString by name throws, input values must be set with setString(int, String);
		// registerOutParameter can later turn such a value into input-output.
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void setTime(String parameterName, Time x) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void setTime(String parameterName, Time x, Calendar cal) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void setTimestamp(String parameterName, Timestamp x) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException {
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public void setURL(String parameterName, URL x) throws SQLException {
		// Like every other by-name setter, setURL throws NOT_SUPPORTED_METHOD before looking at
		// its arguments.
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}
}
