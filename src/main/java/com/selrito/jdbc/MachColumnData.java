/*
 * Holds one column or bind value as raw bytes tagged with a MachTypes code, and converts it in
 * both directions. getBindValue frames the value behind an 11-byte header for sending, while the
 * getters decode received bytes into Java numbers, strings, addresses and times. Each typed getter
 * switches on the stored type: for a type other than its own it calls that type's reader, whose
 * default branch decodes the bytes, and then maps that type's NULL sentinel to its own. Sentinels
 * are in-band values such as Integer.MIN_VALUE, Float.MAX_VALUE or -1 for dates, so the number
 * getters return NULL as a number and getString returns it as the text "NULL". The getShort,
 * getInt, getLong, getFloat, getDouble and getBigDecimal wrappers first run checkNumeric, which
 * sends NUM and TNUM types to getNumeric and rejects non-numeric types.
 */
package com.selrito.jdbc;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

class MachColumnData 
{
	/**
	 * Type code from MachTypes; it selects the decoding branch in every getter and the alloc size
	 * in getBindValue, and only its low byte is sent in the bind header.
	 */
	private int type;
	/**
	 * Raw value bytes, read big-endian by the numeric getters; getBindValue and getChar accept
	 * null here, but the numeric and address getters require non-null data of the type's width.
	 */
	private byte[] data;
	/**
	 * Bind position, sent as header byte 0; it stays 0 for the two constructors that do not take
	 * it.
	 */
	private int index;
	/**
	 * Direction flag, sent as header byte 1; it stays input until setInOutType changes it.
	 */
	private byte inoutType = SQL_PARAM_INPUT;
	
	/**
	 * Direction flags are single bits (1, 2, 4), passed to setInOutType.
	 */
	static final byte SQL_PARAM_INPUT = 0x01;
	static final byte SQL_PARAM_INPUT_OUTPUT = 0x02;
	static final byte SQL_PARAM_OUTPUT = 0x04;

	MachColumnData(int index, int type, byte[] data)
	{
		this.type = type;
		this.data = data;
		this.index = index;
	}

	/**
	 * Leaves both type and index at 0, so getBindValue sends both as zero.
	 */
	MachColumnData(byte[] data)
	{
		this.type = 0;
		this.data = data;
	}

	MachColumnData(int type, byte[] data)
	{
		this.type = type;
		this.data = data;
	}
	
	public void setInOutType(byte inoutType)
	{
		this.inoutType = inoutType;
	}
	
	public byte[] getData() {
		return data;
	}
	
	public int getType() {
		return type;
	}
	
	public int getIndex() {
		return index;
	}

	/**
	 * Prints each byte on its own line to standard output as two hex digits, e.g. "data[0] = 0A";
	 * null data prints nothing.
	 */
	public void dump()
	{
		if (data == null)
			return;
		
		for(int i=0; i < data.length; i++) {
			System.out.format("data[%d] = %02X\n", i, data[i]);
		}
	}
	
	/**
	 * True only for a 16-byte address whose bytes 0-9 are zero and bytes 10-11 are 0xFF, the
	 * ::ffff:a.b.c.d form; the last four bytes are not checked.
	 */
	private static boolean isV4Mapped(byte[] addr)
	{
		if (addr == null || addr.length != 16)
			return false;
		
		for(int i=0; i<10; i++)
			if (addr[i] != 0)
				return false;
			
		for(int i=10; i<12; i++)
			if (addr[i] != (byte)0xff)
				return false;
		
		return true;
	}

	private static boolean isV4Compat(byte[] addr)
	{
		Inet6Address targetAddr = null;
		try {
			targetAddr = Inet6Address.getByAddress(null, addr, 0);
		} catch (UnknownHostException e) {
			return false;
		}
		
		if (!targetAddr.isIPv4CompatibleAddress())
			return false;
		
		byte[] realAddr = targetAddr.getAddress();
		if (realAddr[12] == 0 &&
				realAddr[13] == 0 &&
				realAddr[14] == 0 &&
				(realAddr[15] == 0 || realAddr[15] == 1))
			return false;

		return true;
	}
	
	/**
	 * Size the receiver should reserve, which may exceed the bytes actually sent. Fixed-width
	 * types get their width; text and binary types reserve at least 256, so a 10-byte string
	 * reserves 256 and a 300-byte one reserves 300; types without a case reserve exactly dataSize.
	 */
	private int getAllocSize(int dataSize) {
		int aAllocSize = 0;

		switch (type) {
			case MachTypes.CMD_SHORT_TYPE:
			case MachTypes.CMD_BOOL_TYPE:
			case MachTypes.CMD_USHORT_TYPE:
				aAllocSize = 2;
				break;
			case MachTypes.CMD_VARCHAR_TYPE:
			case MachTypes.CMD_TEXT_TYPE:
			case MachTypes.CMD_JSON_TYPE:
			case MachTypes.CMD_BINARY_TYPE:
				aAllocSize = 256;
				if (dataSize > aAllocSize)
					aAllocSize = dataSize;
				break;
			case MachTypes.CMD_DATE_TYPE:
				aAllocSize = 8;
				break;
			case MachTypes.CMD_INTEGER_TYPE:
			case MachTypes.CMD_FLOAT_TYPE:
			case MachTypes.CMD_UINTEGER_TYPE:
				aAllocSize = 4;
				break;
			case MachTypes.CMD_LONG_TYPE:
			case MachTypes.CMD_DOUBLE_TYPE:
			case MachTypes.CMD_ULONG_TYPE:
				aAllocSize = 8;
				break;
			case MachTypes.CMD_NUL_TYPE:
				aAllocSize = 0;
				break;
			// Five bytes: the presence flag that getIpv4 reads from data[0], plus four octets.
			case MachTypes.CMD_IPV4_TYPE:
				aAllocSize = 5;
				break;
			// Seventeen bytes: the presence flag plus the 16 address bytes that getIpv6 copies.
			case MachTypes.CMD_IPV6_TYPE:
				aAllocSize = 17;
				break;
			default:
				aAllocSize = dataSize;
				break;
		}
		return aAllocSize;
	
	}
	
	// Layout: index, in/out type, type, 4-byte alloc size, 4-byte data length, then the data.
	public byte[] getBindValue() {
		// A null value is framed as a bare 11-byte header with both sizes zero, whatever the
		// type's usual allocation.
		if (data == null)
		{
			int dataSize = 0;
			int allocSize = dataSize;
			byte[] bindVal = new byte[11];
			
			bindVal[0] = (byte)index;
			bindVal[1] = inoutType;
			bindVal[2] = (byte)type;
			bindVal[3] = (byte)(allocSize >>> 24);
			bindVal[4] = (byte)(allocSize >>> 16);
			bindVal[5] = (byte)(allocSize >>> 8);
			bindVal[6] = (byte)allocSize;
			bindVal[7] = (byte)(dataSize >>> 24);
			bindVal[8] = (byte)(dataSize >>> 16);
			bindVal[9] = (byte)(dataSize >>> 8);
			bindVal[10] = (byte)dataSize;

			return bindVal;
		}
		
		int dataSize = data.length;
		
		int allocSize = getAllocSize(dataSize);
		
		// Example: index 3 with 4 integer bytes gives a 15-byte array whose alloc size (4) sits
		// big-endian in bytes 3-6 and whose length (4) sits in bytes 7-10.
		byte[] bindVal = new byte[11 + dataSize];
		
		// Index and type are narrowed to one byte each, so values above 255 wrap.
		bindVal[0] = (byte)index;
		bindVal[1] = inoutType;
		bindVal[2] = (byte)type;
		bindVal[3] = (byte)(allocSize >>> 24);
		bindVal[4] = (byte)(allocSize >>> 16);
		bindVal[5] = (byte)(allocSize >>> 8);
		bindVal[6] = (byte)allocSize;
		bindVal[7] = (byte)(dataSize >>> 24);
		bindVal[8] = (byte)(dataSize >>> 16);
		bindVal[9] = (byte)(dataSize >>> 8);
		bindVal[10] = (byte)dataSize;

		System.arraycopy(data, 0, bindVal, 11, dataSize);

		return bindVal;
	}

	/**
	 * Charset.forName throws the unchecked IllegalCharsetNameException or
	 * UnsupportedCharsetException for a bad name, not SQLException.
	 */
	public static String changeCharset(byte[] src, String charset)  throws SQLException {
		// src holds text in the requested charset and is decoded with it.
		Charset inCharset = Charset.forName(charset);
		String ret = new String(src, inCharset);

		return ret;
	}

	public String getChar() throws SQLException {
		return getChar(null);
	}
	
	/**
	 * Null data returns null, and a null charset decodes with the platform default. trim drops
	 * leading and trailing characters up to U+0020, which also removes NUL padding from a
	 * fixed-width buffer.
	 */
	public String getChar(String charset) throws SQLException {
		if (data == null)
			return null;
		
		if (charset == null) {
			return new String(data).trim();
		} else {
			return changeCharset(data, charset).trim();
		}
		
	}

	public String getString() throws SQLException {
		return getString(null, false, 0);
	}
	
	public String getString(boolean isTimeFormat, long timeOffset) throws SQLException {
		return getString(null, isTimeFormat, timeOffset);
	}
	
	public String getString(String charset) throws SQLException {
		return getString(charset, false, 0);
	}
	
	/**
	 * Numeric types are read through their own getter and return the literal "NULL" when the value
	 * equals that type's sentinel. Text types decode through getChar, addresses return null when
	 * their flag byte is zero, and dates return "NULL" for -1 and a formatted time otherwise.
	 * isTimeFormat and timeOffset affect only dates, and any other type throws SQLException.
	 */
	public String getString(String charset, boolean isTimeFormat, long timeOffset) throws SQLException {
		switch (type)
		{
		case MachTypes.CMD_SHORT_TYPE:
		case MachTypes.CMD_BOOL_TYPE:
			short shortVal = getShortValue();
			if (shortVal == MachProtocol.MCB_SHORT_NULL) {
				return "NULL";
			}
			return Short.toString(shortVal);
		case MachTypes.CMD_USHORT_TYPE:
			int uShortVal = getUShortValue();
			if (uShortVal == MachProtocol.MCB_USHORT_NULL) {
				return "NULL";
			}
			return Integer.toString(uShortVal);
		case MachTypes.CMD_INTEGER_TYPE:
			int intVal = getIntValue();
			if (intVal == Integer.MIN_VALUE) {
				return "NULL";
			}
			return Integer.toString(intVal);
		case MachTypes.CMD_UINTEGER_TYPE:
			long uIntVal = getUIntValue();
			if (uIntVal == MachProtocol.MCB_UINT_NULL) {
				return "NULL";
			}
			return Long.toString(uIntVal);
		case MachTypes.CMD_LONG_TYPE:
			long longVal = getLongValue();
			if (longVal == Long.MIN_VALUE) {
				return "NULL";
			}
			return Long.toString(longVal);
		case MachTypes.CMD_ULONG_TYPE:
			BigInteger uLongVal = this.getULongValue();
			// The unsigned 64-bit sentinel is rebuilt from its byte form on each call and compared
			// by value with compareTo.
			BigInteger uLongNull = new BigInteger(1, MachProtocol.MCB_ULONG_NULL_BYTE);
			if (uLongVal.compareTo(uLongNull) == 0) {
				return "NULL";
			}
			return uLongVal.toString();
		case MachTypes.CMD_FLOAT_TYPE:
			float floatVal = getFloatValue();
			// Only the exact MAX_VALUE sentinel reads as NULL, so 3.4028235E38f prints "NULL"
			// while any other float prints normally.
			if (floatVal == Float.MAX_VALUE) {
				return "NULL";
			}
			return Float.toString(floatVal);
		case MachTypes.CMD_DOUBLE_TYPE:
			double doubleVal = getDoubleValue();
			if (doubleVal == Double.MAX_VALUE) {
				return "NULL";
			}
			return Double.toString(doubleVal);
			
		case MachTypes.CMD_VARCHAR_TYPE:
		case MachTypes.CMD_TEXT_TYPE:
		case MachTypes.CMD_JSON_TYPE:
		case MachTypes.CMD_BINARY_TYPE:
			return getChar(charset);

		case MachTypes.CMD_IPV4_TYPE:
			return getIpv4();
		case MachTypes.CMD_IPV6_TYPE:
			return getIpv6();
		case MachTypes.CMD_DATE_TYPE:
			// getLongValue reads the 8 raw bytes before checkDate runs; -1 is the date NULL
			// marker, and this check is what turns it into "NULL", because getDatetoString would
			// return null for it.
			if (getLongValue() == -1L)
				return "NULL";
			return getDatetoString(isTimeFormat, timeOffset);
		default:
			throw new SQLException("unknown SQL type : " + String.valueOf(type));
		}
	}
	
	/**
	 * Every Selrito type code maps to an object; any other code throws.
	 */
	public Object getObject() throws SQLException {
		// Numeric types go through getShort, getInt and the like, so NULL sentinels come back as
		// boxed numbers such as Integer.MIN_VALUE; null results come only from text with null
		// data, an address with a zero flag byte, or a -1 date.
		switch(type)
		{
		case MachTypes.CMD_SHORT_TYPE:
		case MachTypes.CMD_BOOL_TYPE:
			return new Short(getShort());
		case MachTypes.CMD_INTEGER_TYPE:
			return new Integer(getInt());
		case MachTypes.CMD_LONG_TYPE:
			return new Long ( getLong() );
		case MachTypes.CMD_USHORT_TYPE:
			return new Integer(getUShortValue());
		case MachTypes.CMD_UINTEGER_TYPE:
			return new Long(getUIntValue());
		case MachTypes.CMD_ULONG_TYPE:
			return getULongValue();
		case MachTypes.CMD_DOUBLE_TYPE:
			return new Double(getDouble());
		case MachTypes.CMD_FLOAT_TYPE:
			return new Float(getFloat());
		case MachTypes.CMD_VARCHAR_TYPE:
		case MachTypes.CMD_TEXT_TYPE:
		case MachTypes.CMD_JSON_TYPE:
		case MachTypes.CMD_BINARY_TYPE:
			return getChar();
		case MachTypes.CMD_IPV4_TYPE:
			return getIpv4();
		case MachTypes.CMD_IPV6_TYPE:
			return getIpv6();
		case MachTypes.CMD_DATE_TYPE:
			return getTimestamp();
		default:
			throw new SQLException("unknown SQL type : " + String.valueOf(type));
		}
	}

	/**
	 * checkDate throws for any non-date type. The value is nanoseconds since the epoch, and
	 * integer division keeps whole milliseconds: 1,500,123,456 ns becomes 1,500 ms, dropping
	 * 123,456 ns. -1 means NULL and returns null.
	 */
	public Date getDate() throws SQLException {
		checkDate();
		long epochNanos = getLongValue();
		if (epochNanos == -1)
			return null;
		
		long epochMillis = epochNanos / 1000000;
		return new Date(epochMillis);

	}
	
	/**
	 * Same conversion as getDate; the Time holds the full epoch milliseconds, not just the time of
	 * day.
	 */
	public Time getTime() throws SQLException {
		checkDate();
		long epochNanos = getLongValue();
		if (epochNanos == -1)
			return null;
		
		long epochMillis = epochNanos / 1000000;
		return new Time(epochMillis);
	}

	/**
	 * The Timestamp gets only millisecond precision; nanoseconds beyond the millisecond are not
	 * set on it.
	 */
	public Timestamp getTimestamp() throws SQLException {
		checkDate();
		long epochNanos = getLongValue();
		if (epochNanos == -1)
			return null;
		
		long epochMillis = epochNanos / 1000000;
		return new Timestamp(epochMillis);
	}

	public String getDatetoString() throws SQLException {
		return getDatetoString(false, 0);
	}
	
	/**
	 * Splits the nanoseconds into milliseconds for SimpleDateFormat, plus separate microsecond and
	 * nanosecond fields appended as ":uuu:nnn". Example: 1,500,123,456 ns gives 1,500 ms, micro
	 * (1,500,123 % 1000) = 123 and nano 456, so in UTC the text is "1970-01-01 00:00:01
	 * 500:123:456".
	 */
	public String getDatetoString(boolean isTimeFormat, long timeOffset) throws SQLException {
		checkDate();
		long epochNanos = getLongValue();
		if (epochNanos == -1)
			return null;
		
        long epochMillis = epochNanos / 1000000;
		long microTime = (epochNanos / 1000)%1000;
		long nanoTime = epochNanos % 1000;
		
		
		SimpleDateFormat aFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS"); 
	
		if (isTimeFormat) { 
			// TimeZone.getDefault returns a copy, so the new raw offset affects only this
			// formatter. timeOffset is in seconds and is scaled by 1000 to milliseconds, so 32400
			// gives +9 hours; without isTimeFormat the JVM default zone applies.
			TimeZone utc = TimeZone.getDefault();
			utc.setRawOffset((int) timeOffset * 1000); 
			aFormat.setTimeZone(utc); 
		} 
		String stringDate = aFormat.format( new Date(epochMillis) ).toString();  
		String strVal = String.format("%s:%03d:%03d",stringDate,  microTime, nanoTime);

        return strVal;

	}
	
	/**
	 * Formats the full date and time exactly as getDatetoString(false, 0) does, in the JVM default
	 * zone.
	 */
	public String getTimetoString() throws SQLException {
		checkDate();
		long epochNanos = getLongValue();
		if (epochNanos == -1)
			return null;
		
        long epochMillis = epochNanos / 1000000;
		long microTime = (epochNanos / 1000)%1000;
		long nanoTime = epochNanos % 1000;
		
		Date aDate = new Date(epochMillis);
		
		SimpleDateFormat aFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS"); 
		String stringDate = aFormat.format(aDate).toString();  

        String strVal = String.format("%s:%03d:%03d",stringDate,  microTime, nanoTime);

        return strVal;

	}
	
	/**
	 * Produces the same text as getTimetoString and getDatetoString(false, 0).
	 */
	public String getTimestamptoString() throws SQLException {
		checkDate();
		long epochNanos = getLongValue();
		if (epochNanos == -1)
			return null;
		
        long epochMillis = epochNanos / 1000000;
		long microTime = (epochNanos / 1000)%1000;
		long nanoTime = epochNanos % 1000;
		
		Date aDate = new Date(epochMillis);
		
		SimpleDateFormat aFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS"); 
		String stringDate = aFormat.format(aDate).toString();  

        String strVal = String.format("%s:%03d:%03d",stringDate,  microTime, nanoTime);

        return strVal;
	}	

	public short getShortValue() throws SQLException {
		// (short) 0x8000 is -32768, Short.MIN_VALUE, the value every source NULL maps to here.
		int nullValue = 0x8000;

		int intVal = 0;
		long longVal = 0;
		float fVal = 0;
		double dVal = 0;
		short result = 0;

		// Wider sources narrow with Java casts that keep the low 16 bits, so an int of 70,000
		// becomes 4,464; float and double values are truncated toward zero first.
		switch (type) {
		case MachTypes.CMD_INTEGER_TYPE:
			intVal = getIntValue();
			if (intVal == Integer.MIN_VALUE)
				result = (short) nullValue;
			else
				result = (short) intVal;
			break;
		case MachTypes.CMD_LONG_TYPE:
			longVal = getLongValue();
			if (longVal == Long.MIN_VALUE)
				result = (short) nullValue;
			else
				result = (short) longVal;
			break;
		case MachTypes.CMD_FLOAT_TYPE:
			fVal = getFloatValue();
			if (fVal == Float.MAX_VALUE)
				result = (short) nullValue;
			else
				result = (short) (float) fVal;
			break;
		case MachTypes.CMD_DOUBLE_TYPE:
			dVal = getDoubleValue();
			if (dVal == Double.MAX_VALUE)
				result = (short) nullValue;
			else
				result = (short) (double) dVal;
			break;
		// Short, bool, ushort and unlisted types read the first two bytes: the first is shifted
		// left 8 and the second is added, so 0x01 0x02 reads as 258.
		default:
			// big-endian, 2 bytes
			for (int i = 1, index = 0; i >= 0; i--)
				if (i > 0)
					result += (short) (MachByteFunc.uInt(data[index++]) << (i * 8));
				else
					result += MachByteFunc.uInt(data[index++]);
		}
		return result;
	}

	public int getUShortValue() throws SQLException {
		// The result is an int, so the whole unsigned 16-bit range fits without sign wrap.
		int nullValue = MachProtocol.MCB_USHORT_NULL;

		float fVal = 0;
		double dVal = 0;
		int result = 0;
		long uIntVal = 0;
		BigInteger uLongVal = null;

		switch (type) {
		case MachTypes.CMD_FLOAT_TYPE:
			fVal = getFloatValue();
			if (fVal == Float.MAX_VALUE)
				result = nullValue;
			else
				result = (int) fVal;
			break;
		case MachTypes.CMD_DOUBLE_TYPE:
			dVal = getDoubleValue();
			if (dVal == Double.MAX_VALUE)
				result = nullValue;
			else
				result = (int) dVal;
			break;
		case MachTypes.CMD_UINTEGER_TYPE:
			uIntVal = getUIntValue();
			if (uIntVal == MachProtocol.MCB_UINT_NULL)
				result = nullValue;
			else
				result = (int) uIntVal;
			break;
		// intValue keeps only the low 32 bits of the unsigned 64-bit value.
		case MachTypes.CMD_ULONG_TYPE:
			uLongVal = getULongValue();

			BigInteger temp = new BigInteger(1, MachProtocol.MCB_ULONG_NULL_BYTE);
			if (uLongVal.compareTo(temp) == 0)
				result = nullValue;
			else
				result = uLongVal.intValue();
			break;
		// Reads two bytes as getShortValue does, but into an int, so large values stay positive.
		default:
			// big-endian, 2 bytes
			for (int i = 1, index = 0; i >= 0; i--)
				if (i > 0)
					result += MachByteFunc.uInt(data[index++]) << (i * 8);
				else
					result += MachByteFunc.uInt(data[index++]);
		}
		return result;
	}

	public int getIntValue() throws SQLException {
		int nullValue = Integer.MIN_VALUE;

		long longVal = 0;
		float fVal = 0;
		double dVal = 0;
		int result = 0;
		long uIntVal = 0;
		
		switch (type) {
		case MachTypes.CMD_SHORT_TYPE:
		case MachTypes.CMD_BOOL_TYPE:
			int sShortVal = getShortValue();
			if (sShortVal == MachProtocol.MCB_SHORT_NULL)
				result = nullValue;
			else
				result = (int) sShortVal;
			break;
		case MachTypes.CMD_LONG_TYPE:
			longVal = getLongValue();
			if (longVal == Long.MIN_VALUE)
				result = nullValue;
			else
				result = (int) longVal;
			break;
		case MachTypes.CMD_FLOAT_TYPE:
			fVal = getFloatValue();
			if (fVal == Float.MAX_VALUE)
				result = nullValue;
			else
				result = (int) fVal;
			break;
		case MachTypes.CMD_DOUBLE_TYPE:
			dVal = getDoubleValue();
			if (dVal == Double.MAX_VALUE)
				result = nullValue;
			else
				result = (int) dVal;
			break;
		// The unsigned types all go through getUIntValue; the int cast wraps anything above
		// 2,147,483,647, so 3,000,000,000 becomes -1,294,967,296.
		case MachTypes.CMD_UINTEGER_TYPE:
		case MachTypes.CMD_ULONG_TYPE:
		case MachTypes.CMD_USHORT_TYPE:
			uIntVal = getUIntValue();
			if (uIntVal == MachProtocol.MCB_UINT_NULL)
				result = (int) nullValue;
			else
				result = (int) uIntVal;
			break;
		// Reads the first four bytes with the first shifted 24 bits, so 0x00 0x00 0x01 0x00 gives
		// 256.
		default:
			// big-endian, 4 bytes
			for (int i = 3, index = 0; i >= 0; i--)
				if (i > 0)
				{
					result += MachByteFunc.uInt(data[index++]) << (i * 8);
				}
				else
				{
					result += MachByteFunc.uInt(data[index++]);
				}
			break;
		}
		return result;
	}

	public long getUIntValue() throws SQLException {
		// The result is a long, so the unsigned 32-bit range fits without wrap.
		long nullValue = MachProtocol.MCB_UINT_NULL;

		float fVal = 0;
		double dVal = 0;

		long result = 0;
		BigInteger uLongVal = null;

		switch (type) {
		case MachTypes.CMD_FLOAT_TYPE:
			fVal = getFloatValue();
			if (fVal == Float.MAX_VALUE)
				result = nullValue;
			else
				result = (long) fVal;
			break;
		case MachTypes.CMD_DOUBLE_TYPE:
			dVal = getDoubleValue();
			if (dVal == Double.MAX_VALUE)
				result = nullValue;
			else
				result = (long) dVal;
			break;
		case MachTypes.CMD_USHORT_TYPE:
			int uShortVal = getUShortValue();
			if (uShortVal == MachProtocol.MCB_USHORT_NULL)
				result = nullValue;
			else
				result = uShortVal;
			break;
		// longValue keeps the low 64 bits of the BigInteger.
		case MachTypes.CMD_ULONG_TYPE:
			
			uLongVal = getULongValue();
			BigInteger temp = new BigInteger(1, MachProtocol.MCB_ULONG_NULL_BYTE);

			if (uLongVal.compareTo(temp) == 0)
				result = nullValue;
			else
				result = uLongVal.longValue();
			break;
		// Assembles four bytes into a long for uinteger and unlisted types.
		default:
			// big-endian, 4 bytes
			for (int i=3, index=0; i>=0; i--)
				if (i > 0)
					result += MachByteFunc.uLong(data[index++]) << (i * 8);
				else
					result += MachByteFunc.uLong(data[index++]);
		}
		return result;
	}

	/**
	 * Also the raw reader for dates, whose type falls to the default branch and reads 8 bytes.
	 */
	public long getLongValue() throws SQLException {
		int index = 0;
		long nullValue = Long.MIN_VALUE;

		int intVal = 0;
		float fVal = 0;
		double dVal = 0;
		long result = 0;
		BigInteger uLongVal = null;

		switch (type) {
		case MachTypes.CMD_SHORT_TYPE:
		case MachTypes.CMD_BOOL_TYPE:
			int sShortVal = getShortValue();
			if (sShortVal == MachProtocol.MCB_SHORT_NULL)
				result = (long) nullValue;
			else
				result = (long) sShortVal;
			break;
		case MachTypes.CMD_INTEGER_TYPE:
			intVal = getIntValue();
			if (intVal == Integer.MIN_VALUE)
				result = (long) nullValue;
			else
				result = (long) intVal;
			break;
		case MachTypes.CMD_FLOAT_TYPE:
			fVal = getFloatValue();
			if (fVal == Float.MAX_VALUE)
				result = (long) nullValue;
			else
				result = (long) fVal;
			break;
		case MachTypes.CMD_DOUBLE_TYPE:
			dVal = getDoubleValue();
			if (dVal == Double.MAX_VALUE)
				result = (long) nullValue;
			else
				result = (long) dVal;
			break;
		case MachTypes.CMD_ULONG_TYPE:
		case MachTypes.CMD_UINTEGER_TYPE:
		case MachTypes.CMD_USHORT_TYPE:
			// getULongValue dispatches to the matching unsigned reader; longValue keeps the low 64
			// bits, so values above Long.MAX_VALUE come back negative.
			uLongVal = getULongValue();
			BigInteger temp = new BigInteger(1, MachProtocol.MCB_ULONG_NULL_BYTE);
			if (uLongVal.compareTo(temp) == 0)
				result = nullValue;
			else
				result = getULongValue().longValue();
			break;
		// Long, date and unlisted types read the first eight bytes.
		default:
			// big-endian, 8 bytes
			for (int i = 7; i >= 0; i--)
				if (i > 0)
					result += MachByteFunc.uLong(data[index++]) << (i * 8);
				else
					result += MachByteFunc.uLong(data[index++]);
		}
		return result;
	}

	/**
	 * Float, double, ushort and uinteger sources map their own NULL to the unsigned 64-bit
	 * sentinel so that callers compare against one value; other types fall to the default.
	 */
	public BigInteger getULongValue() throws SQLException {
		BigInteger aNumeric = null;
		float fVal = 0;
		double dVal = 0;
		int uShortVal = 0;
		long uIntVal = 0;

		switch (type) {
		case MachTypes.CMD_FLOAT_TYPE:
			fVal = getFloatValue();
			if (fVal == Float.MAX_VALUE)
				aNumeric = new BigInteger(1, MachProtocol.MCB_ULONG_NULL_BYTE);
			else
				aNumeric = BigInteger.valueOf((long) fVal);
			break;
		case MachTypes.CMD_DOUBLE_TYPE:
			dVal = getDoubleValue();
			if (dVal == Double.MAX_VALUE)
				aNumeric = new BigInteger(1, MachProtocol.MCB_ULONG_NULL_BYTE);
			else
				aNumeric = BigInteger.valueOf((long) dVal);
			break;
		case MachTypes.CMD_USHORT_TYPE:
			uShortVal = getUShortValue();
			
			if (uShortVal == MachProtocol.MCB_USHORT_NULL)
				aNumeric = new BigInteger(1, MachProtocol.MCB_ULONG_NULL_BYTE);
			else
				aNumeric = BigInteger.valueOf((long) uShortVal);
			
			break;
		case MachTypes.CMD_UINTEGER_TYPE:
			uIntVal = getUIntValue();
			
			if (uIntVal == MachProtocol.MCB_UINT_NULL)
				aNumeric = new BigInteger(1, MachProtocol.MCB_ULONG_NULL_BYTE);
			else
				aNumeric = BigInteger.valueOf((long) uIntVal);
			break;
		default:
			// Signum 1 treats the bytes as a positive magnitude of any length, so eight 0xFF bytes
			// give 18,446,744,073,709,551,615.
			aNumeric = new BigInteger(1, data);
		}
		return aNumeric;
	}
	
	public String getIpv4() throws SQLException {
		String result = null;
		if (MachByteFunc.uInt(data[0]) != 0)
			result = String.format("%d.%d.%d.%d", (int)MachByteFunc.uInt(data[1]), (int)MachByteFunc.uInt(data[2]), (int)MachByteFunc.uInt(data[3]), (int)MachByteFunc.uInt(data[4]));
		return result;
	}

	public String getIpv6() throws SQLException {
		String result = null;
		if (MachByteFunc.uInt(data[0]) != 0)
		{
			try {
				byte[] buffer = new byte[16];
				boolean v4mapped = false;
				boolean v4compat = false;
				
				System.arraycopy(data, 1, buffer, 0, 16);
				v4mapped = isV4Mapped(buffer);
				v4compat = isV4Compat(buffer);
				
				if (v4mapped || v4compat)
				{
					result = String.format("::%s%d.%d.%d.%d",  (v4mapped?"ffff:":""), 
							(int)MachByteFunc.uInt(buffer[12]), 
							(int)MachByteFunc.uInt(buffer[13]), 
							(int)MachByteFunc.uInt(buffer[14]), 
							(int)MachByteFunc.uInt(buffer[15]));
				}
				else
				{
					// For a non-mapped 16-byte address toString is "/" plus the uncompressed form,
					// so substring(1) leaves, e.g., "2001:db8:0:0:0:0:0:1", which the replace
					// below turns into "2001:db8::1"; a single zero group is left as it is.
					String inet6Addr = InetAddress.getByAddress(buffer).toString().substring(1);
					// collapse the longest run of zero groups into "::"
					result = inet6Addr.replaceAll("((?::0\\b){2,}):?(?!\\S*\\b\\1:0\\b)(\\S*)", "::$2");
				}
			} catch (UnknownHostException e) {
				// An address that getByAddress rejects yields null, the same as a NULL value.
				result = null;
			}
		}
		return result;
	}

	public float getFloatValue() throws SQLException {
		float nullValue = Float.MAX_VALUE;

		int intVal = 0;
		long longVal = 0;
		double dVal = 0;
		float result = 0;

		switch (type) {
		case MachTypes.CMD_SHORT_TYPE:
		case MachTypes.CMD_BOOL_TYPE:
			int sShortVal = getShortValue();
			if (sShortVal == MachProtocol.MCB_SHORT_NULL)
				result = nullValue;
			else
				result = (float)sShortVal;
			break;
		case MachTypes.CMD_INTEGER_TYPE:
			intVal = getIntValue();
			if (intVal == Integer.MIN_VALUE)
				result = nullValue;
			else
				result = (float)intVal;
			break;
		case MachTypes.CMD_LONG_TYPE:
			longVal = getLongValue();
			if (longVal == Long.MIN_VALUE)
				result = nullValue;
			else
				result = (float)longVal;
			break;
		case MachTypes.CMD_DOUBLE_TYPE:
			dVal = getDoubleValue();
			
			// A double NULL becomes the float NULL; other doubles narrow to float, and values
			// beyond float range become infinity.
			if (dVal == Double.MAX_VALUE)
				result = (float)nullValue;
			else
				result = (float)dVal;
		
			break;
		// ByteBuffer reads big-endian by default, taking the first four bytes as an IEEE 754
		// float; fewer than four bytes throw BufferUnderflowException.
		default:
			result = ByteBuffer.wrap(data).getFloat();
		}
		return result;
	}

	public double getDoubleValue() throws SQLException {
		double nullValue = Double.MAX_VALUE;

		int intVal = 0;
		long longVal = 0;
		float fVal = 0;
		double result = 0;

		switch (type)
		{
		case MachTypes.CMD_SHORT_TYPE:
		case MachTypes.CMD_BOOL_TYPE:
			int sShortVal = getShortValue();
			if (sShortVal == MachProtocol.MCB_SHORT_NULL)
				result = nullValue;
			else
				result = (double)sShortVal;
			break;
		case MachTypes.CMD_INTEGER_TYPE:
			intVal = getIntValue();
			if (intVal == Integer.MIN_VALUE)
				result = nullValue;
			else
				result = (double)intVal;
			break;
		case MachTypes.CMD_LONG_TYPE:
			longVal = getLongValue();
			if (longVal == Long.MIN_VALUE)
				result = nullValue;
			else
				result = (double)longVal;
			break;
		case MachTypes.CMD_FLOAT_TYPE:
			fVal = getFloatValue();
			if (fVal == Float.MAX_VALUE)
				result = nullValue;
			else
				result = (double)fVal;
			break;
		default:
			// Reads the first eight bytes as an IEEE 754 double in the same way.
			result = ByteBuffer.wrap(data).getDouble();
		}
		return result;
	}

	/**
	 * NUM and TNUM are parsed from getNumeric's text, other numeric types use getShortValue, and
	 * text, date and address types throw from checkNumeric; a NULL comes back as -32768.
	 */
	public short getShort() throws SQLException {
		if (checkNumeric())
			return Short.parseShort(getNumeric());
		else
			return getShortValue();
	}

	/**
	 * Skips checkNumeric, so any type decodes without a mismatch error.
	 */
	public int getUShort() throws SQLException {
		return getUShortValue();
	}

	public int getInt() throws SQLException {
		if (checkNumeric()) {
			return Integer.parseInt(getNumeric());
		} else {
			int result = getIntValue();
			return result;
		}
	}

	public long getUInt() throws SQLException {
		return getUIntValue();
	}

	public long getLong() throws SQLException {
		if (checkNumeric()) {
			return Long.parseLong(getNumeric());
		} else {
			long result = getLongValue();
			return result;
		}
	}
	
	public BigInteger getULong() throws SQLException {
		return getULongValue();
	}
	
	/**
	 * The non-numeric path formats and reparses, which returns the same float, NULL sentinel
	 * included.
	 */
	public float getFloat() throws SQLException {
		String temp = "";
		if (checkNumeric())
			temp = getNumeric();
		else
			temp = Float.toString(getFloatValue());
		return Float.parseFloat(temp);
	}

	public double getDouble() throws SQLException {
		String temp = "";
		if (checkNumeric())
			temp = getNumeric();
		else
			temp = Double.toString((getDoubleValue()));
		return Double.parseDouble(temp);
	}

	/**
	 * Numeric types go through getString, so a NULL sentinel yields the text "NULL", which the
	 * BigDecimal constructor rejects with NumberFormatException.
	 */
	public BigDecimal getBigDecimal() throws SQLException {
		String temp = "";
		if (checkNumeric())
			temp = getNumeric();
		else
			temp = getString();
		return new BigDecimal(temp);
	}

	public String getNumeric() throws SQLException {

		return null;
	}
	
	/**
	 * True only for NUM and TNUM, false for the nine fixed-width numeric types, and a throw for
	 * any other type, so it also acts as the type guard for the numeric wrappers.
	 */
	private boolean checkNumeric() throws SQLException {
		switch (type) {
		case MachTypes.CMD_NUM_TYPE:
		case MachTypes.CMD_TNUM_TYPE:
			return true;
		case MachTypes.CMD_SHORT_TYPE:
		case MachTypes.CMD_BOOL_TYPE:	
		case MachTypes.CMD_USHORT_TYPE:
		case MachTypes.CMD_INTEGER_TYPE:
		case MachTypes.CMD_UINTEGER_TYPE:
		case MachTypes.CMD_LONG_TYPE:
		case MachTypes.CMD_ULONG_TYPE:
		case MachTypes.CMD_FLOAT_TYPE:
		case MachTypes.CMD_DOUBLE_TYPE:
			return false;
		default:
			throw new SQLException("mismatched data type.");
		}
	}
	
	/**
	 * Guard shared by every date reader; only the date type passes.
	 */
	private void checkDate() throws SQLException {
		switch(type)
		{
		case MachTypes.CMD_DATE_TYPE:
			return;
		default:
			throw new SQLException("mismatched data type.");
		}
	}
}
