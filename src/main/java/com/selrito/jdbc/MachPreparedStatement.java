/*
 * Binds parameters for one prepared Selrito statement and runs it through the connection's
 * protocol object. Each setter turns a Java value into a typed byte array, wraps it in a
 * MachColumnData and stores it in bind_ins. The execute methods send the current bindings with
 * execPrepareStatement while holding the connection lock. addBatch queues copies of bind_ins, and
 * executeBatch either runs each queued row by itself or, when the text began with "@", decodes
 * every queued row into Java values and sends them all in one append call, with the table name and
 * the column types that the first row fixed.
 */
package com.selrito.jdbc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.sql.BatchUpdateException;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Vector;

public class MachPreparedStatement extends MachStatement implements PreparedStatement{
	/**
	 * The text as given. executeBatchOrdered takes the table name from its third token after
	 * upper-casing it.
	 */
	protected String sqlStmt = null;
	/**
	 * Slot count that validateIndex enforces outside append mode. Only setParamsCount changes it,
	 * so in append mode it can stay 0 while the slots grow through setAppendTypeArray.
	 */
	protected int paramsCount = 0;
	/**
	 * Greater than 0 means append mode. The first constructor sets 1 for text starting with "@",
	 * and close sets it back to 0.
	 */
	protected int isOrderedMode = 0;
	
	/**
	 * Append-mode column type codes, indexed by parameter number minus one. Its length is the
	 * column count that executeBatchOrdered sends for every row.
	 */
	protected Integer bind_appendtype[] = null;
	/**
	 * Current row, one MachColumnData per slot at index idx - 1. A null slot means that parameter
	 * is unbound, and missingCheck rejects it.
	 */
	protected Vector<Object> bind_ins = null; //MachColumnData
	/**
	 * Queued rows. Each element is a Vector cloned from bind_ins by addBatch.
	 */
	protected Vector<Object> bind_ins_forbatch = null; //此应该是一组 
	/**
	 * Holds 1 at each slot index that setItem has written. It is sized together with bind_ins.
	 */
	protected int bind_type[] = null;
	/**
	 * True when the protocol's prepare returned 1. executeQuery refuses to run unless it is set.
	 */
	protected boolean isSelect = false;
	
	protected static final int	sErrorCheckCount = 100;
	protected MachBuffer readBuffer = null;

	MachPreparedStatement(MachConnection conn, String sql) throws SQLException {
		super(conn);
		conn.addStatement(this);
		
		sqlStmt = sql;
		bind_ins = new Vector<Object>();
		bind_ins_forbatch = new Vector<Object>();
		readBuffer = super.readBuffer;
		// An empty or all-blank sql makes substring(0, 1) throw StringIndexOutOfBoundsException.
		String tmpStr = sql.trim();
		tmpStr = tmpStr.substring(0, 1);
		
		// A leading "@" sends no prepare to the server, so paramsCount stays 0 and bind_type stays
		// null until setItem sizes them through setAppendTypeArray.
		if(tmpStr.equals("@")){//append prepare
			setAppendMode(1);
			
		}
		else {						 //insert prepare	
			try {
				// The statement registers with the connection before this call. A return of 1
				// marks a row-returning statement, and other values leave isSelect false.
				int rv = mcbConn.getProtocol().setPrepareStatement(this, sql.trim(), this.StatementId);
				if(rv == 1){
					isSelect = true;
				}
			} catch (SQLException e) {
				throw e;
			}
		}
	}
	
	/**
	 * Unlike the first constructor, this one never checks for "@" and always prepares on the
	 * server. Any failure is rethrown as an SQLException that carries only the message.
	 */
	MachPreparedStatement(MachConnection conn, String sql, int type, int concurrency) 
		throws SQLException {
		
		super(conn, type, concurrency);
		conn.addStatement(this);
		
		sqlStmt = sql;
		bind_ins = new Vector<Object>();
		bind_ins_forbatch = new Vector<Object>();
		readBuffer = super.readBuffer;
		
		try {
			int rv = mcbConn.getProtocol().setPrepareStatement(this, sql.trim(), this.StatementId);
			if(rv == 1) {
				isSelect = true;
			}
		} catch(Exception e) {
			throw new SQLException(e.getMessage());
		}	
	}
	
	public void setAppendMode(int canAppend) {
		this.isOrderedMode = canAppend;
	}

	public int getAppendMode(){
		return this.isOrderedMode;
	}	
	
	/**
	 * Vector.setSize pads new slots with null and cuts off slots past count, while bind_type is
	 * replaced by a fresh all-zero array of the same length.
	 */
	public void setParamsCount(int count) throws SQLException{
		this.paramsCount = count;
		this.bind_ins.setSize(paramsCount);
		this.bind_type = new int[paramsCount];
	}
	
	public ResultSet executeQuery() throws SQLException{
		synchronized(mcbConn.getLock()) {
			if(isSelect) {
				// Runs before anything is sent, so one unbound parameter fails the call without
				// contacting the server.
				missingCheck();
				
				final int timeout = queryTimeout;
				
				if(timeout > 0) {
					timeHandle = scheduleTimeout(timeout);
				}
				
				// When a timeout was scheduled, it is cancelled without interrupting once this
				// call returns, and the scheduler is shut down.
				mcbConn.getProtocol().execPrepareStatement(this, bind_ins);
				
				if(timeout > 0 && timeHandle != null) {
					timeHandle.cancel(false);
					scheduler.shutdown();
					timeHandle = null;
				}
			}
			else {
				throw new SQLException("this is not select query");
			}
			
			// The result set comes from the resultSets list the statement inherits, and null is
			// returned when that list is empty.
			if(resultSets.size() > 0) return (MachResultSet)resultSets.get(0);
			
			return null;
		}
	}
	
	public int executeUpdate() throws SQLException {
		synchronized(mcbConn.getLock()){
			missingCheck();
			
			reset();
			int rv = 0;
			
			final int timeout = queryTimeout;
			
			if(timeout > 0) {
				timeHandle = scheduleTimeout(timeout);
			}
			
			// Only 0 counts as success here. The update count is then read from the first result
			// set, and 0 is returned when none came back.
			rv = mcbConn.getProtocol().execPrepareStatement(this, bind_ins);
			
			if(timeout > 0 && timeHandle != null) {
				timeHandle.cancel(false);
				scheduler.shutdown();
				timeHandle = null;
			}
			
			if(rv != 0) {
				throw new SQLException("invalid UpdateCount");
			}
			
			if(resultSets.size() > 0) return ((MachResultSet)resultSets.get(0)).getUpdateCount();
			
			return 0;
		}
	}
		
	public void close() throws SQLException {
		// a closed statement has no bindings left and closes only once
		if (bind_ins == null) {
			return;
		}
		try {
			super.close();
		}
		finally {
			bind_ins.removeAllElements();
			bind_ins = null;
			bind_type = null;
			bind_appendtype = null;
			setAppendMode(0);
		}
	}
	
	/**
	 * Each SQL type is bound with the sentinel Selrito reads as null. Signed integers use their
	 * minimum value, floating types their maximum, unsigned integers all ones, and time types -1.
	 * An sqlType not listed binds nothing, so execution reports the parameter as missing.
	 */
	public void setNull(int paramIdx, int sqlType) throws SQLException {
		// The cases here that pass null data are BINARY, CHAR, VARCHAR, TEXT and JSON.
		// executeBatchOrdered turns that null data into a Java null or an empty stream.
		validateIndex(paramIdx);
		
		switch(sqlType) {
		case Types.BIGINT:
			setItem(paramIdx, MachTypeConversion.longToBytes(Long.MIN_VALUE), MachTypes.CMD_LONG_TYPE);
			break;
		case Types.BINARY:
			setItem(paramIdx, null, MachTypes.CMD_BINARY_TYPE);
			break;
		case Types.CHAR:
		case Types.VARCHAR:
			setItem(paramIdx, null, MachTypes.CMD_VARCHAR_TYPE);
			break;
		case Types.INTEGER:
			setItem(paramIdx, MachTypeConversion.intToBytes(Integer.MIN_VALUE), MachTypes.CMD_INTEGER_TYPE);
			break;
		case Types.SMALLINT:
			setItem(paramIdx, MachTypeConversion.shortToBytes(Short.MIN_VALUE), MachTypes.CMD_SHORT_TYPE);
			break;
		case Types.FLOAT:
			setItem(paramIdx, MachTypeConversion.floatToBytes(Float.MAX_VALUE), MachTypes.CMD_FLOAT_TYPE);
			break;
		case Types.DOUBLE:
			setItem(paramIdx, MachTypeConversion.doubleToBytes(Double.MAX_VALUE), MachTypes.CMD_DOUBLE_TYPE);
			break;
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
			setItem(paramIdx, MachTypeConversion.longToBytes(-1L), MachTypes.CMD_DATE_TYPE);
			break;
		case MachTypes.SQL_IPV4:
			setItem(paramIdx, MachProtocol.MCB_IPV4_NULL, MachTypes.CMD_IPV4_TYPE);
			break;
		case MachTypes.SQL_IPV6:
			setItem(paramIdx, MachProtocol.MCB_IPV6_NULL, MachTypes.CMD_IPV6_TYPE);
			break;
		case MachTypes.SQL_TEXT:
			setItem(paramIdx, null, MachTypes.CMD_TEXT_TYPE);
			break;
		case MachTypes.SQL_JSON:
			setItem(paramIdx, null, MachTypes.CMD_JSON_TYPE);
			break;
		case MachTypes.SQL_USMALLINT:
			setItem(paramIdx, MachTypeConversion.ushortToBytes(MachProtocol.MCB_USHORT_NULL), MachTypes.CMD_USHORT_TYPE);
			break;
		case MachTypes.SQL_UINTEGER:
			setItem(paramIdx, MachTypeConversion.uintToBytes(MachProtocol.MCB_UINT_NULL), MachTypes.CMD_UINTEGER_TYPE);
			break;
		case MachTypes.SQL_UBIGINT:
			setItem(paramIdx, MachTypeConversion.ulongToBytes(-1L), MachTypes.CMD_ULONG_TYPE);
			break;
		}
	}

	public void setShort(int paramIdx, short value) throws SQLException {
		validateIndex(paramIdx);
		setItem(paramIdx, MachTypeConversion.shortToBytes(value), MachTypes.CMD_SHORT_TYPE);
	}
	
	/**
	 * Narrowing follows Java casts: 70000 becomes 70000 - 65536 = 4464, and 3.9 becomes 3 because
	 * floating values are truncated toward zero.
	 */
	public void setShort(int paramIdx, int value) throws SQLException {
		validateIndex(paramIdx);
		setItem(paramIdx, MachTypeConversion.shortToBytes((short)value), MachTypes.CMD_SHORT_TYPE);
	}
	
	public void setShort(int paramIdx, long value) throws SQLException {
		validateIndex(paramIdx);
		setItem(paramIdx, MachTypeConversion.shortToBytes((short)value), MachTypes.CMD_SHORT_TYPE);
	}
	
	public void setShort(int paramIdx, float value) throws SQLException {
		validateIndex(paramIdx);
		setItem(paramIdx, MachTypeConversion.shortToBytes((short)value), MachTypes.CMD_SHORT_TYPE);
	}
	
	public void setShort(int paramIdx, double value) throws SQLException {
		validateIndex(paramIdx);
		setItem(paramIdx, MachTypeConversion.shortToBytes((short)value), MachTypes.CMD_SHORT_TYPE);
	}
	
	public void setUShort(int paramIdx, short value) throws SQLException {
		validateIndex(paramIdx);
		setItem(paramIdx, MachTypeConversion.ushortToBytes(value), MachTypes.CMD_USHORT_TYPE);
	}
	
	public void setUShort(int paramIdx, int value) throws SQLException {
		validateIndex(paramIdx);
		setItem(paramIdx, MachTypeConversion.ushortToBytes(value), MachTypes.CMD_USHORT_TYPE);
	}
	
	/**
	 * The long is cut to its low 32 bits before conversion, so 4294967297L arrives as 1.
	 */
	public void setUShort(int paramIdx, long value) throws SQLException {
		validateIndex(paramIdx);
		setItem(paramIdx, MachTypeConversion.ushortToBytes((int)value), MachTypes.CMD_USHORT_TYPE);
	}
	
	public void setUShort(int paramIdx, float value) throws SQLException {
		validateIndex(paramIdx);
		setItem(paramIdx, MachTypeConversion.ushortToBytes((int)value), MachTypes.CMD_USHORT_TYPE);
	}
	
	public void setUShort(int paramIdx, double value) throws SQLException {
		validateIndex(paramIdx);
		setItem(paramIdx, MachTypeConversion.ushortToBytes((int)value), MachTypes.CMD_USHORT_TYPE);
	}
	
	public void setInt(int paramIdx, short value) throws SQLException {
		validateIndex(paramIdx);
		setItem(paramIdx, MachTypeConversion.intToBytes(value), MachTypes.CMD_INTEGER_TYPE);
	}
	
	public void setInt(int paramIdx, int value) throws SQLException {
		validateIndex(paramIdx);
		setItem(paramIdx, MachTypeConversion.intToBytes(value), MachTypes.CMD_INTEGER_TYPE);
	}
	
	/**
	 * The cast keeps only the low 32 bits, so 4294967297L binds 1. The float and double forms
	 * truncate toward zero, and out-of-range values clamp to the int limits.
	 */
	public void setInt(int paramIdx, long value) throws SQLException {
		validateIndex(paramIdx);
		setItem(paramIdx, MachTypeConversion.intToBytes((int)value), MachTypes.CMD_INTEGER_TYPE);
	}
	
	public void setInt(int paramIdx, float value) throws SQLException {
		validateIndex(paramIdx);
		setItem(paramIdx, MachTypeConversion.intToBytes((int)value), MachTypes.CMD_INTEGER_TYPE);
	}
	
	public void setInt(int paramIdx, double value) throws SQLException {
		validateIndex(paramIdx);
		setItem(paramIdx, MachTypeConversion.intToBytes((int)value), MachTypes.CMD_INTEGER_TYPE);
	}
	
	public void setUInt(int paramIdx, short value) throws SQLException {
		validateIndex(paramIdx);
		setItem(paramIdx, MachTypeConversion.uintToBytes(value), MachTypes.CMD_UINTEGER_TYPE);
	}
	
	public void setUInt(int paramIdx, int value) throws SQLException {
		validateIndex(paramIdx);
		setItem(paramIdx, MachTypeConversion.uintToBytes(value), MachTypes.CMD_UINTEGER_TYPE);
	}
	
	public void setUInt(int paramIdx, long value) throws SQLException {
		validateIndex(paramIdx);
		setItem(paramIdx, MachTypeConversion.uintToBytes(value), MachTypes.CMD_UINTEGER_TYPE);
	}
	
	/**
	 * The floating value is truncated to a long before the unsigned conversion, so 7.8 binds 7.
	 */
	public void setUInt(int paramIdx, float value) throws SQLException {
		validateIndex(paramIdx);
		setItem(paramIdx, MachTypeConversion.uintToBytes((long)value), MachTypes.CMD_UINTEGER_TYPE);
	}
	
	public void setUInt(int paramIdx, double value) throws SQLException {
		validateIndex(paramIdx);
		setItem(paramIdx, MachTypeConversion.uintToBytes((long)value), MachTypes.CMD_UINTEGER_TYPE);
	}
	
	public void setLong(int paramIdx, short value) throws SQLException {
		validateIndex(paramIdx);
		setItem(paramIdx, MachTypeConversion.longToBytes(value), MachTypes.CMD_LONG_TYPE);
	}
	
	public void setLong(int paramIdx, int value) throws SQLException {
		validateIndex(paramIdx);
		setItem(paramIdx, MachTypeConversion.longToBytes(value), MachTypes.CMD_LONG_TYPE);
	}
	
	public void setLong(int paramIdx, long value) throws SQLException {
		validateIndex(paramIdx);
		setItem(paramIdx, MachTypeConversion.longToBytes(value), MachTypes.CMD_LONG_TYPE);
	}
	
	/**
	 * A float or double is truncated toward zero by the long cast, and NaN becomes 0.
	 */
	public void setLong(int paramIdx, float value) throws SQLException {
		validateIndex(paramIdx);
		setItem(paramIdx, MachTypeConversion.longToBytes((long)value), MachTypes.CMD_LONG_TYPE);
	}
	
	public void setLong(int paramIdx, double value) throws SQLException {
		validateIndex(paramIdx);
		setItem(paramIdx, MachTypeConversion.longToBytes((long)value), MachTypes.CMD_LONG_TYPE);
	}
	
	public void setULong(int paramIdx, short value) throws SQLException {
		validateIndex(paramIdx);
		setItem(paramIdx, MachTypeConversion.ulongToBytes(value), MachTypes.CMD_ULONG_TYPE);
	}
	
	public void setULong(int paramIdx, int value) throws SQLException {
		validateIndex(paramIdx);
		setItem(paramIdx, MachTypeConversion.ulongToBytes(value), MachTypes.CMD_ULONG_TYPE);
	}
	
	public void setULong(int paramIdx, long value) throws SQLException {
		validateIndex(paramIdx);
		setItem(paramIdx, MachTypeConversion.ulongToBytes(value), MachTypes.CMD_ULONG_TYPE);
	}
	
	public void setULong(int paramIdx, float value) throws SQLException {
		validateIndex(paramIdx);
		setItem(paramIdx, MachTypeConversion.ulongToBytes((long)value), MachTypes.CMD_ULONG_TYPE);
	}
	
	public void setULong(int paramIdx, double value) throws SQLException {
		validateIndex(paramIdx);
		setItem(paramIdx, MachTypeConversion.ulongToBytes((long)value), MachTypes.CMD_ULONG_TYPE);
	}
	
	/**
	 * The BigInteger overload hands the whole value to MachTypeConversion, which covers magnitudes
	 * that a signed long cannot hold.
	 */
	public void setULong(int paramIdx, BigInteger value) throws SQLException {
		validateIndex(paramIdx);
		setItem(paramIdx, MachTypeConversion.ulongToBytes(value), MachTypes.CMD_ULONG_TYPE);
	}
	
	public void setFloat(int paramIdx, short value) throws SQLException {
		validateIndex(paramIdx);
		setItem(paramIdx, MachTypeConversion.floatToBytes(value), MachTypes.CMD_FLOAT_TYPE);
	}
	
	public void setFloat(int paramIdx, int value) throws SQLException {
		validateIndex(paramIdx);
		setItem(paramIdx, MachTypeConversion.floatToBytes(value), MachTypes.CMD_FLOAT_TYPE);
	}
	
	/**
	 * Widening an int or a long to float can round: 16777217 binds as 16777216.0.
	 */
	public void setFloat(int paramIdx, long value) throws SQLException {
		validateIndex(paramIdx);
		setItem(paramIdx, MachTypeConversion.floatToBytes(value), MachTypes.CMD_FLOAT_TYPE);
	}
	
	public void setFloat(int paramIdx, float value) throws SQLException {
		validateIndex(paramIdx);
		setItem(paramIdx, MachTypeConversion.floatToBytes(value), MachTypes.CMD_FLOAT_TYPE);
	}
	
	public void setFloat(int paramIdx, double value) throws SQLException {
		validateIndex(paramIdx);
		setItem(paramIdx, MachTypeConversion.floatToBytes((float)value), MachTypes.CMD_FLOAT_TYPE);
	}
	
	public void setDouble(int paramIdx, short value) throws SQLException {
		validateIndex(paramIdx);
		setItem(paramIdx, MachTypeConversion.doubleToBytes(value), MachTypes.CMD_DOUBLE_TYPE);
	}
	
	public void setDouble(int paramIdx, int value) throws SQLException {
		validateIndex(paramIdx);
		setItem(paramIdx, MachTypeConversion.doubleToBytes(value), MachTypes.CMD_DOUBLE_TYPE);
	}
	
	/**
	 * Longs beyond 2^53 can lose their low digits once converted to double.
	 */
	public void setDouble(int paramIdx, long value) throws SQLException {
		validateIndex(paramIdx);
		setItem(paramIdx, MachTypeConversion.doubleToBytes(value), MachTypes.CMD_DOUBLE_TYPE);
	}
	
	public void setDouble(int paramIdx, float value) throws SQLException {
		validateIndex(paramIdx);
		setItem(paramIdx, MachTypeConversion.doubleToBytes(value), MachTypes.CMD_DOUBLE_TYPE);
	}
	
	public void setDouble(int paramIdx, double value) throws SQLException {
		validateIndex(paramIdx);
		setItem(paramIdx, MachTypeConversion.doubleToBytes(value), MachTypes.CMD_DOUBLE_TYPE);
	}
	
	/**
	 * The Date, Time and Timestamp forms all bind CMD_DATE_TYPE and apply the connection's
	 * timezone offset in seconds. The long forms store the raw value with no offset.
	 */
	public void setDate(int paramIdx, java.sql.Date x) throws SQLException {
		validateIndex(paramIdx);
		setItem(paramIdx, MachTypeConversion.dateToBytes(x, mcbConn.getTimezoneSec()), MachTypes.CMD_DATE_TYPE);
	}
	
	public void setDate(int paramIdx, long x) throws SQLException {
		validateIndex(paramIdx);
		setItem(paramIdx, MachTypeConversion.longToBytes(x), MachTypes.CMD_DATE_TYPE);
	}
	
	public void setTime(int paramIdx, java.sql.Time x) throws SQLException {
		validateIndex(paramIdx);
		setItem(paramIdx, MachTypeConversion.timeToBytes(x, mcbConn.getTimezoneSec()), MachTypes.CMD_DATE_TYPE);
	}
	
	public void setTime(int paramIdx, long x) throws SQLException {
		validateIndex(paramIdx);
		setItem(paramIdx, MachTypeConversion.longToBytes(x), MachTypes.CMD_DATE_TYPE);
	}
	
	public void setTimestamp(int paramIdx, java.sql.Timestamp x) throws SQLException {
		validateIndex(paramIdx);
		setItem(paramIdx, MachTypeConversion.timestampToBytes(x, mcbConn.getTimezoneSec()), MachTypes.CMD_DATE_TYPE);
	}
	
	/**
	 * Accepts three layouts. With no '-', it takes 17 digits in year, month, day, hour, minute,
	 * second, millisecond order. With '-' but no '.', the milliseconds follow the seconds after a
	 * space. Otherwise they follow a dot.
	 */
	public void setTimestamp(int paramIdx, String x) throws SQLException {
		validateIndex(paramIdx);
		java.sql.Timestamp timestamp = null;
		String pattern_space = "yyyy-MM-dd HH:mm:ss SSS";
		String pattern_dot = "yyyy-MM-dd HH:mm:ss.SSS";
		SimpleDateFormat sdf;
		if(x.indexOf('-') < 0){
			sdf = new SimpleDateFormat(pattern_space);
			// Fixed cut points: 0-4 year, 4-6 month, 6-8 day, 8-10 hour, 10-12 minute, 12-14
			// second, 14-17 millis. Input shorter than 17 characters throws
			// StringIndexOutOfBoundsException here.
			x = x.substring(0, 4) + "-" + x.substring(4, 6) + "-" + x.substring(6, 8) + " " +
					x.substring(8, 10) + ":" + x.substring(10, 12) + ":" + x.substring(12, 14) + " " + 
					x.substring(14, 17);
		}
		else if(x.indexOf('.') < 0){
			sdf = new SimpleDateFormat(pattern_space);
		}else{
			sdf = new SimpleDateFormat(pattern_dot);
		}


			java.util.Date date = null;
			// Text that does not parse is refused.
			try {
				// SimpleDateFormat reads the text in the JVM default timezone. The resulting
				// Timestamp then gets the connection offset in the Timestamp overload.
				date = sdf.parse(x);
				timestamp = new java.sql.Timestamp(date.getTime());
			} catch (ParseException e) {
			    throw new SQLException(MachMsg.INVALID_TIMESTAMP_FORMAT);
		    }

		setTimestamp(paramIdx, timestamp);
	}
	
	public void setTimestamp(int paramIdx, String x, String pattern) throws SQLException {
		validateIndex(paramIdx);
		java.sql.Timestamp timestamp = null;
		// The pattern follows SimpleDateFormat syntax, and an illegal pattern throws
		// IllegalArgumentException from this constructor.
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		java.util.Date date = null;
		try {
			date = sdf.parse(x);
			timestamp = new java.sql.Timestamp(date.getTime());
		} catch (ParseException e) {
			throw new SQLException(MachMsg.INVALID_TIMESTAMP_FORMAT);
		}
		setTimestamp(paramIdx, timestamp);
	}
	
	public void setTimestamp(int paramIdx, long x) throws SQLException {
		validateIndex(paramIdx);
		setItem(paramIdx, MachTypeConversion.longToBytes(x), MachTypes.CMD_DATE_TYPE);
	}
	
	/* Selrito Types */
	public void setIpv4(int paramIdx, String val) throws SQLException {
		validateIndex(paramIdx);
		setItem(paramIdx, MachTypeConversion.ipv4ToBytes(val), MachTypes.CMD_IPV4_TYPE);
	}
	
	public void setIpv6(int paramIdx, String val) throws SQLException {
		validateIndex(paramIdx);
		setItem(paramIdx, MachTypeConversion.ipv6ToBytes(val), MachTypes.CMD_IPV6_TYPE);
	}
	
	public void setString(int paramIdx, String x) throws SQLException {
		validateIndex(paramIdx);
		
		// Null and "" both bind null data, so an empty string is sent the same way as setNull for
		// VARCHAR. Text is encoded as UTF-8, so "é" takes two bytes.
		if(x != null && !x.equals("")) {
            try {
				setItem(paramIdx, x.getBytes("UTF-8"), MachTypes.CMD_VARCHAR_TYPE);
			} catch (UnsupportedEncodingException e) {
				throw new SQLException(e.getMessage());
			}
		}
		else {
			setItem(paramIdx, null, MachTypes.CMD_VARCHAR_TYPE);
		}
	}
	
	public void setJson(int paramIdx, String x) throws SQLException {
		validateIndex(paramIdx);
		
		if(x != null && !x.equals("")) {
            try {
				setItem(paramIdx, x.getBytes("UTF-8"), MachTypes.CMD_JSON_TYPE);
			} catch (UnsupportedEncodingException e) {
				throw new SQLException(e.getMessage());
			}
		}
		else {
			setItem(paramIdx, null, MachTypes.CMD_JSON_TYPE);
		}
	}
	
	public void setText(int paramIdx, String x) throws SQLException {
		validateIndex(paramIdx);
		
		if(x != null && !x.equals("")) {
            try {
				setItem(paramIdx, x.getBytes("UTF-8"), MachTypes.CMD_TEXT_TYPE);
			} catch (UnsupportedEncodingException e) {
				throw new SQLException(e.getMessage());
			}
		}
		else {
			setItem(paramIdx, null, MachTypes.CMD_TEXT_TYPE);
		}
	}
	
	public void setBoolean(int paramIdx, boolean x) throws SQLException {
		throw new SQLException("data type not supported.");
	}
	
	/**
	 * Binds one raw byte with the CHAR type code.
	 */
	public void setByte(int paramIdx, byte x) throws SQLException {
		validateIndex(paramIdx);
		byte data[] = new byte[1];
		data[0] = x;
		
		setItem(paramIdx, data, MachTypes.CMD_CHAR_TYPE);
	}
	
	/**
	 * A null array binds null data of the binary type, the same as setNull with BINARY.
	 */
	public void setBytes(int paramIdx, byte[] x) throws SQLException {
		validateIndex(paramIdx);
		setItem(paramIdx, x, MachTypes.CMD_BINARY_TYPE);
	}
	
	public void setBigDecimal(int paramIdx, BigDecimal x) throws SQLException {
		validateIndex(paramIdx);
		// The value passes through double, so digits beyond double precision are rounded away, and
		// a null x throws NullPointerException.
		setItem(paramIdx, MachTypeConversion.doubleToBytes(x.doubleValue()), MachTypes.CMD_TNUM_TYPE);
	}
	
	public void setAsciiStream(int paramIdx, InputStream x, int length) throws SQLException {
		validateIndex(paramIdx);
		// The stream is read until length bytes have come or it ends; if it ends first, the rest
		// stays zero.
		byte data[] = new byte[length];
		try {
			x.readNBytes(data, 0, length);
		} catch (IOException e) {
			throw new MachException(e);
		}
		setItem(paramIdx, data, MachTypes.CMD_BINARY_TYPE);
	}
	
	/**
	 * Binds exactly like setAsciiStream: the bytes are read and bound as binary with no character
	 * decoding.
	 */
	public void setUnicodeStream(int paramIdx, InputStream x, int length)throws SQLException {
		validateIndex(paramIdx);
		byte data[] = new byte[length];
		
		try {
			x.readNBytes(data, 0, length);
			setItem(paramIdx, data, MachTypes.CMD_BINARY_TYPE);
			
		} catch (IOException e) {
			throw new MachException(e);
	   }
	}
	
	public void setBinaryStream(int paramIdx, InputStream x, int length) throws SQLException {
		validateIndex(paramIdx);
		byte data[] = new byte[length];
		
		try {
			x.readNBytes(data, 0, length);
			setItem(paramIdx, data, MachTypes.CMD_BINARY_TYPE);
		} catch (IOException e) {
			throw new MachException(e);
		}
	}
	
	public void clearParameters() throws SQLException {
		// Resets every slot to null via setParamsCount and drops the append types, so in append
		// mode the next setItem records them anew. Once append rows are queued, setItem records
		// no types, so the types of the queued rows stay and the slots keep their count.
		bind_ins.removeAllElements();
		if (getAppendMode() > 0 && bind_ins_forbatch.size() > 0) {
			bind_ins.setSize(bind_appendtype.length);
			return;
		}
		bind_appendtype = null;
		// Outside the early-return case, the slot count comes from paramsCount. In append mode
		// that can be 0, so the slots regrow one index at a time as setItem calls
		// setAppendTypeArray.
		setParamsCount(this.paramsCount);
	}
	
	public void setArray(int paramIdx, java.sql.Array x) throws SQLException {
		throw new SQLException("data type not supported.");
	}
	
	public void setBlob(int paramIdx, java.sql.Blob x) throws SQLException {
		throw new SQLException("data type not supported.");
	}
	
	public void setCharacterStream(int paramIdx, java.io.Reader reader, int length) throws SQLException {
		validateIndex(paramIdx);

		char data[] = new char[length];

		try {
			// read until length chars have come or the reader ends
			int count = 0;
			int chunk;
			while (count < length && (chunk = reader.read(data, count, length - count)) > 0) {
				count += chunk;
			}
			// Characters not filled because the reader ended early stay '\0' and are encoded too:
			// length 3 with a reader holding "ab" binds three bytes, the last one zero.
			setItem(paramIdx, new String(data).getBytes("UTF-8"), MachTypes.CMD_CHAR_TYPE);
		} catch (IOException e) {
			throw new MachException(e);
		}

	}

	public void setClob(int paramIdx, java.sql.Clob x) throws SQLException {
		throw new SQLException("data type not supported.");
	}
	
	/**
	 * cal is never consulted, and the connection's timezone offset is applied just as in the
	 * two-argument form.
	 */
	public void setDate(int paramIdx, java.sql.Date x, java.util.Calendar cal) throws SQLException {
		validateIndex(paramIdx);
		setItem(paramIdx, MachTypeConversion.dateToBytes(x, mcbConn.getTimezoneSec()), MachTypes.CMD_DATE_TYPE);
	}
	
	public void setRef(int paramIdx, Ref x) throws SQLException {
		throw new SQLException("data type not supported.");
	}
	
	public void setTime(int paramIdx, java.sql.Time x, java.util.Calendar cal) throws SQLException {
		validateIndex(paramIdx);
		setItem(paramIdx, MachTypeConversion.timeToBytes(x, mcbConn.getTimezoneSec()), MachTypes.CMD_DATE_TYPE);
	}
	
	public void setTimestamp(int paramIdx, java.sql.Timestamp x, java.util.Calendar cal) throws SQLException {
		validateIndex(paramIdx);
		setItem(paramIdx, MachTypeConversion.timestampToBytes(x, mcbConn.getTimezoneSec()), MachTypes.CMD_DATE_TYPE);
	}
	
	public void setObject(int paramIdx, Object x, int targetJdbcType, int scale) throws SQLException {
		/* scale is ignored */
		validateIndex(paramIdx);
		setObject(paramIdx, x, targetJdbcType);
	}
	
	/**
	 * Most cases convert through x.toString(), so a null x throws NullPointerException. A type
	 * with no case binds nothing and leaves the slot as it was.
	 */
	public void setObject(int paramIdx, Object x, int targetSqlType) throws SQLException {
		validateIndex(paramIdx);
		switch(targetSqlType){
    	case Types.BIT:
    		byte byteValue = 0;
    		// BIT binds the first character's code as one byte: "1" gives 49, and an empty string
    		// gives 0.
    		String targetValue = x.toString();
    		if(targetValue.length() < 1)
    			setByte(paramIdx, byteValue);
    		else
    			setByte(paramIdx, (byte)targetValue.charAt(0));
    		break;
    	case Types.TINYINT:
    	case Types.SMALLINT:
    		// TINYINT takes the same path as SMALLINT, so text outside the short range, such as
    		// "40000", throws NumberFormatException.
    		setShort(paramIdx, Short.parseShort(x.toString()));
    		break;
    	case Types.BIGINT:
    		setLong(paramIdx, Long.parseLong(x.toString()));
    		break;
    	case Types.LONGVARBINARY:
    	case Types.VARBINARY:
    	case Types.BINARY:
    		// A byte array is bound directly. Any other Serializable object is bound as its Java
    		// serialization bytes, and a null or non-serializable object is refused.
    		if(x instanceof byte[])
    			setBytes(paramIdx, (byte[])x);
    		else if(x instanceof Serializable){
    			try{
	    			ByteArrayOutputStream baOStream = new ByteArrayOutputStream();
	    			ObjectOutputStream oOStream = new ObjectOutputStream(baOStream);
					oOStream.writeObject(x);
					oOStream.flush();
					setBytes(paramIdx, baOStream.toByteArray());
    			}catch(IOException ioe){
    				throw new MachException(ioe);
    			}
    		}
    		else
    			throw new MachException("invalid binary object type");
    		break;
    	case Types.LONGVARCHAR:
    	case Types.CHAR:
    	case Types.VARCHAR:
    	case MachTypes.SQL_TEXT:
    		setString(paramIdx, x.toString());
    		break;
    	case Types.NUMERIC:
    	case Types.DECIMAL:
    		// Goes through setBigDecimal, so the value ends up as a double.
    		setBigDecimal(paramIdx, new BigDecimal(x.toString()));
    		break;
    	case Types.INTEGER:
    		setInt(paramIdx, Integer.parseInt(x.toString()));
    		break;
    	case Types.FLOAT:
    	case Types.REAL:
    		setFloat(paramIdx, Float.valueOf(x.toString()));
    		break;
    	case Types.DOUBLE:
    		setDouble(paramIdx, Double.valueOf(x.toString()));
    		break;
    	case Types.DATE:
    	case Types.TIME:
    		String pattern;
    		if(targetSqlType == Types.DATE)
    			pattern = "dd-MMM-yyyy";
    		else
    			pattern = "HH:mm:ss";
    		
    		try{
    			// Locale.US fixes the English month abbreviations that the DATE pattern
    			// dd-MMM-yyyy expects. TIME text must be HH:mm:ss.
    			SimpleDateFormat sDateFormat = new SimpleDateFormat(pattern, Locale.US);
    			if(targetSqlType == Types.DATE)
    				setDate(paramIdx, new java.sql.Date(sDateFormat.parse(x.toString()).getTime()));
    			else
    				setTime(paramIdx, new java.sql.Time(sDateFormat.parse(x.toString()).getTime()));
    		}catch(ParseException pe){
    			throw new MachException(pe);
    		}
    		break;
    	case Types.TIMESTAMP:
    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    		java.sql.Timestamp timestamp = null;
    		java.util.Date date = null;
    		
    		 try {
    			 date = sdf.parse(x.toString());
				 timestamp = new java.sql.Timestamp(date.getTime());
			} catch (Exception e) {
				// When the text does not match yyyy-MM-dd HH:mm:ss.SSS, it is read as epoch
				// milliseconds. If that fails too, NumberFormatException propagates.
				timestamp = new java.sql.Timestamp(Long.parseLong(x.toString()));
			}
			setTimestamp(paramIdx, timestamp);
    		break;
    	case Types.OTHER:
    		throw new MachException("UDTs are not supported.");
    	default:
    		/* Unsupported at setObject */
    	}
	}
	
	public void setObject(int paramIdx, Object x) throws SQLException {
		validateIndex(paramIdx);
		// Date here is java.sql.Date. Timestamp does not extend it, so it reaches its own branch
		// further down, while java.sql.Time and any other unmatched type fall through to the
		// BINARY handling.
		if(x instanceof Date) {						// java.sql.Date를 상속한 클래스
			setDate(paramIdx, (java.sql.Date)x);
		} else if(x instanceof String) {			// String
			setString(paramIdx, x.toString());
    	} else if(x instanceof StringBuffer) {		// StringBuffer
    		setString(paramIdx, x.toString());
    	} else if(x instanceof Short) {				// Short
    		setShort(paramIdx, ((Short)x).shortValue());
    	} else if(x instanceof Integer) {			// Integer;    		
    		setInt(paramIdx, ((Integer)x).intValue());
    	} else if(x instanceof Long) {				// Long    		
    		setLong(paramIdx, ((Long)x).longValue());
    	}  else if(x instanceof Float) {     	    // Float	
       		setFloat(paramIdx, ((Float)x).floatValue());
    	} else if(x instanceof Double) {			// Double  		
    		setDouble(paramIdx, ((Double)x).doubleValue());
    	} else if(x instanceof StringBuffer) {		// StringBuffer	
    		setString(paramIdx, x.toString());		
    	} else if(x instanceof Timestamp) {
    		setTimestamp(paramIdx, (java.sql.Timestamp)x);
    	} else {
    		// Boxed types with no branch of their own, such as BigDecimal or Boolean, are
    		// Serializable and so bind as serialized bytes. A null x is refused there.
    		setObject(paramIdx, x, Types.BINARY);
    	}
	}
	
	public boolean execute() throws SQLException {
		synchronized(mcbConn.getLock()) {
			missingCheck();
			int retVal = -1;
			final int timeout = queryTimeout;
			
			if(timeout > 0) {
				timeHandle = scheduleTimeout(timeout);
			}
			
			retVal = mcbConn.getProtocol().execPrepareStatement(this, bind_ins);
			
			if(timeout > 0 && timeHandle != null) {
				timeHandle.cancel(false);
				scheduler.shutdown();
				timeHandle = null;
			}
			
			// The protocol result 1 means a result set was produced, 0 means none was, and any
			// other value is reported as a failure.
			switch(retVal) {
			case 1:
				return true;
			case 0:
				return false;
			case -1:
			default:
				throw new SQLException("invalid execution");
			}
		}
	}
	
	public ResultSetMetaData getMetaData() throws SQLException {
		synchronized(mcbConn.getLock()) {
			ResultSetMetaData rsMeta = null;
			// Nothing is executed here. The metadata comes from the statement's pending result,
			// and null is returned when there is none.
			boolean hasResultSet = super.getMoreResults();
			
			if(hasResultSet) {
				if((rsMeta = super.getRslt().getMetaData()) == null) {
					throw new MachException("operation not yet supported.");
				}
			}
			
			return rsMeta;
		}
	}
	
	public void setNull(int paramIdx, int sqlType, String typeName) throws SQLException {
		throw new MachException("operation not yet supported.");
	}
	
	public void addBatch() throws SQLException {
		// Vector.clone copies the slot array but shares the MachColumnData objects in it. No
		// missingCheck runs here, so unbound slots are queued as null.
		bind_ins_forbatch.addElement(bind_ins.clone());
	}
	
	public void clearBatch() throws SQLException {
		bind_ins_forbatch.removeAllElements();
	}
	
	public int[] executeBatch() throws SQLException {
		synchronized(mcbConn.getLock()) {
			int[] rv = null;
			// The lock is held for the whole batch, so no other statement on the connection can
			// interleave with its rows.
			if(getAppendMode() < 1) rv = executeBatchMixed();
			else               	rv = executeBatchOrdered();
			return rv;
		}
	}
	
	public int[] executeBatchOrdered() throws SQLException {
		String sqlStmt = this.sqlStmt.toUpperCase().trim();
		int colSize = bind_appendtype.length;
		int batVecSize = bind_ins_forbatch.size();
		int []affectedRowCount = new int[batVecSize];
		ArrayList<Object> sqlTypes = new ArrayList<Object>(Arrays.asList(bind_appendtype));
		
		// Get TableName
		String[] checkAppend = sqlStmt.split("[\\s\\(]+");
		String tableName = checkAppend[2];
		
		ArrayList<Object> colValuesList = new ArrayList<Object>();
		// One array is reused for every row. Each row is copied into a fresh list before the next
		// row starts, so queued rows do not overwrite each other.
		Object[] colValues = new Object[colSize];
		
		for(int idx = 0; idx < batVecSize; idx++) {
			Vector<MachColumnData> columnData = (Vector<MachColumnData>)bind_ins_forbatch.elementAt(idx);
			
			byte[] data;
			for(int columnCnt = 0; columnCnt < columnData.size(); columnCnt++) {
				MachColumnData col = columnData.elementAt(columnCnt);
				data = col.getData();
				
				if(data == null) {				// data가 Null인 경우
					// Null data turns into -1L for dates, an empty stream for binary, and a Java
					// null for every other type.
					if(col.getType() == MachTypes.CMD_DATE_TYPE) {
						colValues[columnCnt] = -1L;
					} else if(col.getType() == MachTypes.CMD_BINARY_TYPE) {
						colValues[columnCnt] = new ByteArrayInputStream(new byte[0]);
					} else {
						colValues[columnCnt] = null;
					}
				
					continue;
				}
				
				/* convert the bound bytes by their Selrito column type */
				switch(col.getType()) {
					case 0:
						break;
					case MachTypes.CMD_SHORT_TYPE:
						// The first byte is the signed high byte: {0x01, 0x02} gives 258, and
						// {0xFF, 0xFE} gives -256 + 254 = -2.
						colValues[columnCnt] = String.valueOf((data[0] << 8) + (data[1] & 0xff));
						break;
					case MachTypes.CMD_VARCHAR_TYPE:
					case MachTypes.CMD_TEXT_TYPE:
					case MachTypes.CMD_JSON_TYPE:
						// Decoded with the platform default charset, while setString, setText and
						// setJson encoded with UTF-8.
						colValues[columnCnt] = new String(data);
						break;
					case MachTypes.CMD_BINARY_TYPE:
						colValues[columnCnt] = new ByteArrayInputStream(data);
						break;
					case MachTypes.CMD_FLOAT_TYPE:
						long intbit = 0;
			
						// The bytes are folded with the first byte highest, and the low 32 bits
						// are taken as float bits. 1.5f is then formatted with twelve decimals as
						// "1.500000000000".
						for(int i = 0 ; i < data.length; i++) {
							intbit = (intbit << 8) + (data[i]&0xff);
						}
						float fvalue = Float.intBitsToFloat((int)intbit);
						colValues[columnCnt] = String.format("%.12f", fvalue);
						break;
					case MachTypes.CMD_DOUBLE_TYPE:
						long longbit = 0;
			
						for(int i = 0 ; i < data.length; i++) {
							longbit = (longbit << 8) + (data[i] & 0xff);
						}
						double value = Double.longBitsToDouble(longbit);
						colValues[columnCnt] = String.format("%.12f", value);
						break;
					case MachTypes.CMD_DATE_TYPE:
					case MachTypes.CMD_LONG_TYPE:
					case MachTypes.CMD_UINTEGER_TYPE:
					case MachTypes.CMD_ULONG_TYPE:
						long longTypeValue = 0;					
						for(int i = 0; i < data.length; i++) {
							longTypeValue = (longTypeValue << 8) + (data[i] & 0xff);
						}
						
						// Dates stay as Long values, while the other long-sized types are passed
						// on as decimal strings.
						if(col.getType() == MachTypes.CMD_DATE_TYPE) {
							colValues[columnCnt] = longTypeValue;
						} else {
							colValues[columnCnt] = String.valueOf(longTypeValue);
						}
						break;
					case MachTypes.CMD_INTEGER_TYPE:
					case MachTypes.CMD_USHORT_TYPE:
						int intTypeValue = 0;
						for(int i = 0; i < data.length; i++) {
							intTypeValue = (intTypeValue << 8) + (data[i] & 0xff);
						}
						colValues[columnCnt] = String.valueOf(intTypeValue);
						break;
					case MachTypes.CMD_IPV4_TYPE:
						StringBuilder ipv4 = new StringBuilder();
						// Byte 0 is skipped, and bytes 1 to 4 form the dotted quad.
						ipv4.append(String.valueOf(data[1] & 0xff)).append(".").append(String.valueOf(data[2] & 0xff)).append(".").append(String.valueOf(data[3] & 0xff)).append(".").append(String.valueOf(data[4] & 0xff));
						colValues[columnCnt] = ipv4.toString();
						break;
					case MachTypes.CMD_IPV6_TYPE:
						InetAddress inetAddress;
						String ipv6;
						byte[] ip;
						
						ipv6 = "";
						ip = new byte[0];
						// When bytes 1 to 3 are zero, the four bytes at offset 13 are taken as an
						// IPv4 address. Otherwise the 16 bytes at offset 1 are used.
						if(data[1] == 0 && data[2] == 0 && data[3] == 0) {
							ip = new byte[4];
							System.arraycopy(data, 13, ip, 0, 4);
						} else {
							ip = new byte[16];
							System.arraycopy(data, 1, ip, 0, 16);
						}
						
						try {
							inetAddress = InetAddress.getByAddress(ip);
							ipv6 = inetAddress.toString();
							// InetAddress.toString gives "hostname/address", and with no hostname
							// the text starts with '/', which is removed here.
							if(ipv6.charAt(0) == '/') {
								ipv6 = ipv6.substring(1,ipv6.length());
							}
						} catch(UnknownHostException e) {
							ipv6 = "";
						}	
						
						colValues[columnCnt] = (String)ipv6;
						break;
					default: 
						colValues[columnCnt] = new String(data);	
				}
			}
			
			ArrayList<Object> currentList = new ArrayList<Object>(Arrays.asList(colValues));
			colValuesList.add(currentList);
			// Each row is counted as 1 without waiting for any per-row result from the server.
			affectedRowCount[idx] = 1;
		}
		
		mcbConn.getProtocol().executeAppendBatchByTimeInternal(this, tableName, 0L, sqlTypes, colValuesList);
		// The batch is cleared only after the send returns, so when the send throws, the queued
		// rows remain.
		clearBatch();
		return affectedRowCount;
	}
	
	public int[] executeBatchMixed() throws SQLException {
		int vecSize = bind_ins_forbatch.size();
		int []failRowCount = new int[vecSize];
		
		for(int idx = 0; idx < vecSize; idx++){
			Vector<Object> tmpVec = (Vector<Object>)bind_ins_forbatch.elementAt(idx);
			try {
				final int timeout = queryTimeout;
				
				if(timeout > 0) {
					timeHandle = scheduleTimeout(timeout);
				}
				
				// Each queued row is a separate round trip with its own timeout. Any result other
				// than 0 fails the batch at that row.
				int rv = mcbConn.getProtocol().execPrepareStatement(this, tmpVec);
				
				if(timeout > 0 && timeHandle != null) {
					timeHandle.cancel(false);
					scheduler.shutdown();
					timeHandle = null;
				}
				
				if(rv != 0) {
					throw new SQLException("invalid execute batch");
				}
				
				if(resultSets.size() > 0) {
					// The count comes from the last result set in the list, not the first.
					failRowCount[idx] = ((MachResultSet)resultSets.get(resultSets.size() - 1)).getUpdateCount();
				}
				else {
					failRowCount[idx] = 0;
				}
			} catch(SQLException e) {
				
				// The BatchUpdateException carries the counts of the rows that finished before the
				// failing one. The batch is not cleared, so those rows stay queued as well.
				int[] rcArr = new int[idx];

				for (int i = 0; i < idx; i++) {
					rcArr[i] = failRowCount[i];
				}
				String msg = e.getMessage();
				throw new BatchUpdateException(msg, rcArr);
			}
		}
		
		clearBatch();
		return failRowCount;
	}
	
	public void missingCheck() throws SQLException {
		int vecSize = bind_ins.size();
		for(int i = 0; i < vecSize; i++) {
			if(bind_ins.elementAt(i) == null) {
				// The number in the message is 1-based, matching the JDBC parameter index.
				throw new SQLException("missing in parameter at index" + (i + 1));
			}
		}
	}
	
	public int getParamsCount() {return this.paramsCount;}
	
	private int parseParamsCount() {
		int count = 0;
		int idx = 0;
		
		String str = sqlStmt;
		
		idx = 0;
		// The search starts from index 1, so a '?' as the very first character is not counted,
		// while one inside a quoted literal is.
		while((idx = str.indexOf("?", idx + 1)) >= 0) {
			count++;
		}
		return count;
	}
	
	/**
	 * Binds one parameter. idx is 1-based, and the isNull argument carries the Selrito type code.
	 * Each call stores a new MachColumnData, so rows already queued by addBatch never see later
	 * changes. In append mode a column type is recorded only while the batch is empty, so the
	 * first row fixes the type list that executeBatchOrdered sends.
	 */
	protected void setItem(int idx, byte[] data, int isNull) {
		/* Vector bind_ins's index is 0 base. */
		if(isOrderedMode>0 && bind_ins_forbatch.size() <= 0){
			// The first row queued freezes the type list. Later rows are sent under these types
			// whatever their setters used.
			setAppendTypeArray(idx, MachTypes.getAppendAllTypeForSelrito(isNull));
		}
		MachColumnData col = new MachColumnData(idx, isNull, data);

		// An idx outside the current slots throws ArrayIndexOutOfBoundsException from the Vector.
		bind_ins.setElementAt(col, idx - 1);
		bind_type[idx - 1] = 1;
	}
	
	public void setAppendTypeArray(int idx, int type) {
		// The arrays grow to idx but never shrink: with length 2 and idx 4, all three become
		// length 4, and the new slots are null, 0 and null.
		if(bind_appendtype == null || bind_appendtype.length < idx) {
			bind_ins.setSize(idx);
			if(null == bind_appendtype) {
				bind_type = new int[idx];
				bind_appendtype = new Integer[idx];
			}
			else {
				bind_type = Arrays.copyOf(bind_type, idx);
				bind_appendtype = Arrays.copyOf(bind_appendtype, idx);
			}
		}
		bind_appendtype[idx-1] = type;
	}
	
	protected void validateIndex(int paramIndex) throws SQLException{
		// Append mode skips both checks. Bad indexes then fail only later, on array bounds in
		// setItem or setAppendTypeArray.
		if(getAppendMode() < 1){
			if(paramIndex < 1){
				throw new MachException("cannot address an index less than 1.");
			}
			if(paramIndex > this.paramsCount){
				throw new MachException(String.format("attempted to assign a value to parameter %d when there are only %d parameters", paramIndex, this.paramsCount));
			}
		}
	}
	
	/**
	 * These throw the unchecked UnsupportedOperationException, while setBlob with a Blob throws
	 * SQLException.
	 */
	@Override
	public void setBlob(int arg0, InputStream arg1) throws SQLException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void setBlob(int arg0, InputStream arg1, long arg2) throws SQLException {
		throw new UnsupportedOperationException();
		
	}
	
	@Override
	public void setClob(int arg0, Reader arg1) throws SQLException {
		throw new UnsupportedOperationException();
		
	}
	
	@Override
	public void setClob(int arg0, Reader arg1, long arg2) throws SQLException {
		throw new UnsupportedOperationException();
		
	}
	
	@Override
	public void setBinaryStream(int arg0, InputStream arg1) throws SQLException {
		throw new UnsupportedOperationException();
		
	}
	
	@Override
	public void setBinaryStream(int arg0, InputStream arg1, long arg2) throws SQLException {
		// The long length is narrowed to int, so values above Integer.MAX_VALUE wrap before the
		// array is allocated.
		this.setBinaryStream(arg0, arg1, (int)arg2);
		
	}
	
	@Override
	public void setAsciiStream(int arg0, InputStream arg1) throws SQLException {
		throw new UnsupportedOperationException();
		
	}
	
	@Override
	public void setAsciiStream(int arg0, InputStream arg1, long arg2) throws SQLException {
		throw new UnsupportedOperationException();
		
	}
	
	@Override
	public void setCharacterStream(int arg0, Reader arg1) throws SQLException {
		throw new UnsupportedOperationException();
		
	}
	
	@Override
	public void setCharacterStream(int arg0, Reader arg1, long arg2) throws SQLException {
		throw new UnsupportedOperationException();
		
	}
	
	@Override
	public void setNCharacterStream(int arg0, Reader arg1) throws SQLException {
		throw new UnsupportedOperationException();
		
	}
	
	@Override
	public void setNCharacterStream(int arg0, Reader arg1, long arg2) throws SQLException {
		throw new UnsupportedOperationException();
		
	}
	
	@Override
	public void setNClob(int arg0, NClob arg1) throws SQLException {
		throw new UnsupportedOperationException();
		
	}
	
	@Override
	public void setNClob(int arg0, Reader arg1) throws SQLException {
		throw new UnsupportedOperationException();
		
	}
	
	@Override
	public void setNClob(int arg0, Reader arg1, long arg2) throws SQLException {
		throw new UnsupportedOperationException();
		
	}
	
	@Override
	public void setNString(int arg0, String arg1) throws SQLException {
		throw new UnsupportedOperationException();
		
	}
	
	@Override
	public void setRowId(int arg0, RowId arg1) throws SQLException {
		throw new UnsupportedOperationException();
		
	}
	
	@Override
	public void setSQLXML(int arg0, SQLXML arg1) throws SQLException {
		throw new UnsupportedOperationException();
		
	}
		
	/**
	 * Synchronizes on this statement's monitor, not on the connection lock that the execute
	 * methods use.
	 */
	@Override
	public synchronized ParameterMetaData getParameterMetaData() throws SQLException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public synchronized void setURL(int paramIdx, URL x) throws SQLException {
		throw new UnsupportedOperationException();
	}
}
