/*
 * Static helpers that turn Java values into big-endian byte arrays and format dates as text.
 * Fixed-width integers are written most significant byte first. Floats and doubles reuse those
 * routines on their IEEE 754 bits. Dates, times and timestamps become nanoseconds since the epoch,
 * written with longToBytes. Addresses are a family byte followed by the address bytes, and the
 * gmtOffset overloads set a calendar's raw offset in seconds before it is read; no state is kept
 * between calls.
 */
package com.selrito.jdbc;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class MachTypeConversion {

    /**
     * Most significant byte first, so -2 gives {0xFF, 0xFE}.
     */
    public static byte[] shortToBytes(short value){
        byte[] bytes = new byte[2];

        int i = 0;
        bytes[i++] = (byte)(value >> 8);
        bytes[i++] = (byte)(value);

        return bytes;
    }

    /**
     * Takes an int so the full 0 to 65535 range fits, and writes only the low 16 bits: 65535 gives
     * {0xFF, 0xFF}.
     */
    public static byte[] ushortToBytes(int value){
        byte[] bytes = new byte[2];

        int i = 0;
        bytes[i++] = (byte)((value >>> 8) & 0xff);
        bytes[i++] = (byte)(value & 0xff);

        return bytes;
    }


    public static byte[] intToBytes(int value){
        byte[] bytes = new byte[4];

        int i = 0;
        for(i = 0; i < 4; i++){
            // The shift is 24, 16, 8 and 0 for i from 0 to 3, and the cast keeps the low byte of
            // each, so 0x01020304 gives {1, 2, 3, 4}.
            bytes[i] = (byte)(value >> (8 * (3-i)));
        }

        return bytes;
    }

    /**
     * A long carries the full 0 to 4294967295 range and only the low 32 bits are written, so
     * 4294967295L gives four 0xFF bytes.
     */
    public static byte[] uintToBytes(long value){
        byte[] bytes = new byte[4];

        int i = 0;
        bytes[i++] = (byte)((value >>> 24) & 0xff);
        bytes[i++] = (byte)((value >>> 16) & 0xff);
        bytes[i++] = (byte)((value >>> 8) & 0xff);
        bytes[i++] = (byte)(value & 0xff);

        return bytes;
    }

    public static byte[] longToBytes(long value){
        byte[] bytes = new byte[8];

        int i = 0;
        for(i = 0; i < 8; i++){
            bytes[i] = (byte)(value >> (8 * (7-i)));
        }

        return bytes;
    }

    /**
     * The bit pattern is the same as for a signed long, so an unsigned value above Long.MAX_VALUE
     * arrives as its negative two's-complement long.
     */
    public static byte[] ulongToBytes(long value){
        return longToBytes(value);
    }

    public static byte[] ulongToBytes(BigInteger value){
        byte[] bytes = new byte[8];

        // toByteArray is minimal two's complement, so a value with its top bit set gains a leading
        // zero byte: 2^64-1 gives nine bytes, 0x00 and then eight 0xFF.
        byte[] tmp = value.toByteArray();

        int i = 0;
        if(tmp.length <= 8){
            // Short arrays are right-aligned. For 255, toByteArray gives {0x00, 0xFF}, the offset
            // is 6, and the result is six zero bytes followed by 0x00, 0xFF.
            int offset = 8 - tmp.length;

            for(i = 0; i < offset; i++)
                bytes[i] = 0;

            System.arraycopy(tmp, 0, bytes, offset, tmp.length);
        }else{
            // Longer arrays keep their last eight bytes, which drops the extra sign byte in the
            // 2^64-1 case.
            System.arraycopy(tmp, tmp.length - 8, bytes, 0, 8);
        }

        return bytes;
    }

    public static byte[] floatToBytes(float value){
        byte[] bytes = new byte[4];

        // Float.floatToIntBits gives the IEEE 754 bits, so 1.0f becomes 0x3F800000 and is written
        // as {0x3F, 0x80, 0x00, 0x00}.
        int intValue = Float.floatToIntBits(value);

        return intToBytes(intValue);
    }

    public static byte[] doubleToBytes(double value){
        byte[] bytes = new byte[8];

        // 1.0 becomes 0x3FF0000000000000, written as 0x3F, 0xF0 and six zero bytes.
        long longValue = Double.doubleToLongBits(value);

        return longToBytes(longValue);
    }

    public static byte[] ipv4ToBytes(String value) {
        byte[] bytes = new byte[5];

        int i = 0;

        // Null or empty input gives five zero bytes, including a zero family byte.
        if (value == null || value.length() == 0) {
            for (i = 0; i < 5; i++)
                bytes[i] = 0;
        } else {
            // first byte holds the address family, followed by the octets
            bytes[i++] = 4;
            StringTokenizer st = new StringTokenizer(value, ".");

            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                bytes[i++] = (byte) Integer.parseInt(s);
            }
        }

        return bytes;
    }

    public static byte[] ipv6ToBytes(String value) throws SQLException {
        byte[] bytes = new byte[17];

        if (value == null || value.length() == 0) {
            for (int i = 0; i < 17; i++)
                bytes[i] = 0;
        } else {
            try {
                // A literal address is parsed directly. Any other text is looked up as a host
                // name, and a failed lookup is reported as an SQLException.
                InetAddress inetAddress = InetAddress.getByName(value);
                byte[] ipv6Bytes = inetAddress.getAddress();

                int i = 0;

                bytes[i++] = 6;
                if(ipv6Bytes.length == 4) {
                    // IPv4 address goes into the last four bytes
                    for(; i < 13; i++)
                        bytes[i] = 0;

                    for(int j = 0; j < ipv6Bytes.length; j++) {
                        bytes[i++] = ipv6Bytes[j];
                    }
                } else {
                    // A 16-byte address fills bytes 1 to 16 directly after the family byte.
                    for(int j = 0; j < ipv6Bytes.length; j++) {
                        bytes[i++] = ipv6Bytes[j];
                    }
                }
            } catch (UnknownHostException e) {
                // Only the lookup's message is carried over; the original exception is not
                // attached as the cause.
                throw new SQLException(e.getMessage());
            }
        }
        return bytes;
    }


    public static byte[] timeToBytes(Time value){
        return timeToBytes(value, false, 0);
    }

    public static byte[] timeToBytes(Time value, long gmtOffset){
        return timeToBytes(value, true, gmtOffset);
    }

    /**
     * When isGMTOffset is set, gmtOffset is seconds to add to UTC. The cast applies to gmtOffset
     * before the multiply, so the multiply is done in int: 32400 becomes 32400000 ms.
     */
    public static byte[] timeToBytes(Time value, boolean isGMTOffset, long gmtOffset) {
        Calendar calendar = Calendar.getInstance();

        if (isGMTOffset) {
            // TimeZone.getDefault returns a copy, so changing its raw offset leaves the JVM
            // default zone as it was.
            TimeZone tz = TimeZone.getDefault();
            tz.setRawOffset((int) gmtOffset * 1000);
            calendar.setTimeZone(tz);
        }

        calendar.setTime((Time) value);

        byte[] bytes = new byte[8];

        // Epoch milliseconds times 1,000,000 gives nanoseconds: 1500 ms becomes 1,500,000,000 ns,
        // which longToBytes writes as eight big-endian bytes.
        long timeInNano = (long) calendar.getTimeInMillis() * 1000000L;

        return longToBytes(timeInNano);
    }


    public static byte[] dateToBytes(Date value){
        return dateToBytes(value, false, 0);
    }

    public static byte[] dateToBytes(Date value, long gmtOffset){
        return dateToBytes(value, true, gmtOffset);
    }

    /**
     * Uses the same encoding as timeToBytes: the calendar's epoch milliseconds scaled to
     * nanoseconds.
     */
    public static byte[] dateToBytes(Date value, boolean isGMTOffset, long gmtOffset) {

        Calendar calendar = Calendar.getInstance();

        if (isGMTOffset) {
            TimeZone tz = TimeZone.getDefault();
            tz.setRawOffset((int) gmtOffset * 1000);
            calendar.setTimeZone(tz);
        }

        calendar.setTime((Date) value);

        byte[] bytes = new byte[8];

        long timeInNano = (long) calendar.getTimeInMillis() * 1000000L;

        return longToBytes(timeInNano);
    }

    public static String dateToString(Date value){
        return dateToString(value, false, 0);
    }

    public static String dateToString(Date value, long gmtOffset){
        return dateToString(value, true, gmtOffset);
    }

    /**
     * Builds "yyyy/MM/dd HH:mm:ss" from the calendar's fields. The fields are read in the
     * calendar's zone, so an offset shifts the printed hour and can change the date.
     */
    public static String dateToString(Date value, boolean isGMTOffset, long gmtOffset) {

        Calendar calendar = Calendar.getInstance();

        if (isGMTOffset) {
            TimeZone tz = TimeZone.getDefault();
            tz.setRawOffset((int) gmtOffset * 1000);
            calendar.setTimeZone(tz);
        }

        calendar.setTime((Date) value);

        StringBuffer buf = new StringBuffer();

        // Year
        String year = Integer.toString(calendar.get(Calendar.YEAR));

        // Pads on the left to four digits, so year 987 becomes "0987"; longer years are kept as
        // they are.
        for (int i = year.length(); i < 4; i++)
            year = "0" + year;

        buf.append(year);
        buf.append("/");

        // Month
        String month = Integer.toString(calendar.get(Calendar.MONTH) + 1);

        // Calendar.MONTH counts from 0, hence the +1 above, so the first month prints as "01".
        for (int i = month.length(); i < 2; i++)
            month = "0" + month;

        buf.append(month);
        buf.append("/");

        // Day
        String day = Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));

        for (int i = day.length(); i < 2; i++){
            day = "0" + day;
        }
        buf.append(day);
        buf.append(" ");

        // Hour
        String hour = Integer.toString(calendar.get(Calendar.HOUR_OF_DAY));

        // HOUR_OF_DAY runs from 0 to 23, so the output uses a 24-hour clock.
        for (int i = hour.length(); i < 2; i++)
            hour = "0" + hour;

        buf.append(hour);
        buf.append(":");

        // Minute
        String minute = Integer.toString(calendar.get(Calendar.MINUTE));

        for (int i = minute.length(); i < 2; i++)
            minute = "0" + minute;

        buf.append(minute);
        buf.append(":");

        // Second
        String second = Integer.toString(calendar.get(Calendar.SECOND));

        for (int i = second.length(); i < 2; i++)
            second = "0" + second;

        buf.append(second);

        return buf.toString();
    }

    public static byte[] timestampToBytes(Timestamp value){
        return timestampToBytes(value, false, 0);
    }

    public static byte[] timestampToBytes(Timestamp value, long gmtOffset){
        return timestampToBytes(value, true, gmtOffset);
    }

    /**
     * Calendar.setTime takes the Timestamp's whole-millisecond time, so nanoseconds below a
     * millisecond are not encoded.
     */
    public static byte[] timestampToBytes(Timestamp value, boolean isGMTOffset, long gmtOffset) {
        Calendar calendar = Calendar.getInstance();

        if (isGMTOffset) {
            TimeZone tz = TimeZone.getDefault();
            tz.setRawOffset((int) gmtOffset * 1000);
            calendar.setTimeZone(tz);
        }

        calendar.setTime((Timestamp) value);

        byte[] bytes = new byte[8];

        long timeInNano = (long) calendar.getTimeInMillis() * 1000000L;

        return longToBytes(timeInNano);
    }

    public static String timestampToString(Timestamp value){
        return timestampToString(value, false, 0);
    }

    public static String timestampToString(Timestamp value, long gmtOffset){
        return timestampToString(value, true, gmtOffset);
    }

    /**
     * Same layout as dateToString, with ".SSS" milliseconds added at the end.
     */
    public static String timestampToString(Timestamp value, boolean isGMTOffset, long gmtOffset) {
        Calendar calendar = Calendar.getInstance();

        if (isGMTOffset) {
            TimeZone tz = TimeZone.getDefault();
            tz.setRawOffset((int) gmtOffset * 1000);
            calendar.setTimeZone(tz);
        }

        calendar.setTime((Timestamp) value);

        StringBuffer buf = new StringBuffer();

        // Year
        String year = Integer.toString(calendar.get(Calendar.YEAR));

        for (int i = year.length(); i < 4; i++)
            year = "0" + year;

        buf.append(year);
        buf.append("/");

        // Month
        String month = Integer.toString(calendar.get(Calendar.MONTH) + 1);

        for (int i = month.length(); i < 2; i++)
            month = "0" + month;

        buf.append(month);
        buf.append("/");

        // Day
        String day = Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));

        for (int i = day.length(); i < 2; i++)
            day = "0" + day;

        buf.append(day);
        buf.append(" ");

        // Hour
        String hour = Integer.toString(calendar.get(Calendar.HOUR_OF_DAY));

        for (int i = hour.length(); i < 2; i++)
            hour = "0" + hour;

        buf.append(hour);
        buf.append(":");

        // Minute
        String minute = Integer.toString(calendar.get(Calendar.MINUTE));

        for (int i = minute.length(); i < 2; i++)
            minute = "0" + minute;

        buf.append(minute);
        buf.append(":");

        // Second
        int second = calendar.get(Calendar.SECOND);

        String sec = Integer.toString(second);
        for (int i = sec.length(); i < 2; i++)
            sec = "0" + sec;

        buf.append(sec);
        buf.append(".");

        // Millisecond
        second = calendar.get(Calendar.MILLISECOND);

        // The variable reused here now holds milliseconds, 0 to 999, padded to three digits: 7
        // becomes "007".
        String ms = Integer.toString(second);
        for (int i = ms.length(); i < 3; i++)
            ms = "0" + ms;

        buf.append(ms);

        return buf.toString();
    }
}
