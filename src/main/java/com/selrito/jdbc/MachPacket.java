/*
 * Holds one received message, made of protocol, type and a byte payload, and decodes the payload
 * with one cursor, curPos. Whole-message getters such as getResult, getVersion and getSessionId
 * reset the cursor to 0 first. The column getters read from wherever the cursor stands and advance
 * it, so the fields of a row must be read in the server's order. Multi-byte integers are
 * big-endian, and several column readers treat a first byte of 0xFF as NULL.
 */
package com.selrito.jdbc;

public class MachPacket {

    private long protocol;
    private long type;
    private byte[] value;
    /**
     * Position of the next unread payload byte; set and construction reset it to 0 and every
     * column reader moves it forward.
     */
    int curPos = 0;

    public MachPacket() {
    }

    public MachPacket(long protocol, long type, byte[] value) {
        this.protocol = protocol;
        this.type = type;
        this.value = value;
        curPos = 0;
    }

    public void set(long protocol, long type, byte[] value) {
        this.protocol = protocol;
        this.type = type;
        this.value = value;
        curPos = 0;
    }

    public long getProtocol() {
        return protocol;
    }

    public long getType() {
        return type;
    }

    public byte[] getValue() {
        return value;
    }

    public void setProtocol(long protocol) {
        this.protocol = protocol;
    }

    public void setType(long type) {
        this.type = type;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }

    /**
     * Reads two 4-byte values from offset 0, the error code and the error text length, which
     * leaves curPos at 8.
     */
    public MachResult getResult() {
        curPos = 0;
        long errorCode = readUIntNoCnt();
        long errorLength = readUIntNoCnt();
        MachResult result = new MachResult(errorCode, errorLength);
        return result;
    }

    /**
     * Two 2-byte fields and one 4-byte field, joined with dots: 00 01 00 02 00 00 01 2C gives
     * "1.2.300".
     */
    public String getVersion() {
        curPos = 0;
        int major, minor;
        long bversion;
        major = readUShortNoCnt();
        minor = readUShortNoCnt();
        bversion = readUIntNoCnt();
        return major + "." + minor + "." + bversion;
    }

    /**
     * Decodes the whole payload with the platform default charset and ignores curPos.
     */
    public String getString() {
        String stringbuf = new String(value);
        return stringbuf;
    }

    /**
     * getEndian, getSessionId, getSuccessCount and getFailureCount each decode the first eight
     * bytes, so for one payload they return the same value.
     */
    public long getEndian() {
        curPos = 0;
        return readSLong();
    }

    public long getSessionId() {
        curPos = 0;
        return readSLong();
    }

    public long getSuccessCount() {
        curPos = 0;
        return readSLong();
    }

    public long getFailureCount() {
        curPos = 0;
        return readSLong();
    }

    public String getTimeZone() {
        return getString();
    }

    /**
     * Steps over the first four bytes and returns the 4-byte value at offsets 4 to 7, cast to int.
     */
    final int getCount() {
        curPos = 0;
        for (int i = 0; i < 4; i++) {
            curPos++;
        }
        return (int) readUIntNoCnt();
    }

    final long getSLong() {
        long result = 0;
        curPos = 0;

        result = readSLong();
        return result;
    }

    /**
     * Reads exactly datatype bytes, and the cursor moves by that amount even when the field is
     * NULL. A first byte of 0xFF means NULL and returns null. A size of 0 or less returns an empty
     * array without moving the cursor.
     */
    final byte[] getBytes(int datatype) {
        if (datatype > 0) {
            byte[] bcolumn = readBytesNoCnt(datatype);
            if (bcolumn[0] == (byte) 0xFF) {
                return null;
            } else {
                return bcolumn;
            }
        } else {
            return "".getBytes();
        }
    }

    /**
     * Works like getBytes but cuts the field at its first zero byte: 41 42 00 00 yields 41 42, and
     * a field with no zero is returned whole.
     */
    final byte[] getChar(int datatype) {
        if (datatype > 0) {
            byte[] bcolumn = readBytesNoCnt(datatype);
            if (bcolumn[0] == (byte) 0xFF) {
                return null;
            } else {
                int count = 0;
                while (count < bcolumn.length && bcolumn[count] != 0) {
                    count++;
                }
                byte[] bcolumn2 = new byte[count];
                System.arraycopy(bcolumn, 0, bcolumn2, 0, count);
                return bcolumn2;
            }
        } else {
            return "".getBytes();
        }
    }

    /**
     * Reads a 4-byte length and then that many bytes. A length of 0 returns null, with the cursor
     * moved past the length only.
     */
    final byte[] getBinary() {
        byte[] bcolumn = null;
        int datatype;
        datatype = (int) readUIntNoCnt();
        if (datatype == 0) {
            return null;
        }
        bcolumn = new byte[datatype];
        System.arraycopy(value, curPos, bcolumn, 0, datatype);
        curPos += datatype;
        return bcolumn;
    }

    /**
     * The first byte counts nibbles; the field is that count halved and rounded up, plus one byte
     * for the count itself. A first byte of 5 gives 1 + 3 = 4 bytes. For NULL (0xFF) the cursor
     * skips precision bytes instead.
     */
    final byte[] getNibbleValue(int precision) {
        byte[] bcolumn = null;
        int nibbleLength = 1 + ((value[curPos] + 1) >> 1);

        if (value[curPos] == (byte) 0xFF) {
            curPos += precision;
            return null;
        }

        if (nibbleLength == 0) {
            return null;
        }
        bcolumn = new byte[nibbleLength];
        System.arraycopy(value, curPos, bcolumn, 0, nibbleLength);
        curPos += nibbleLength;

        return bcolumn;
    }

    final byte[] getBytesValue(int precision) {
        if (precision > 0) {
            byte[] bcolumn = readBytesNoCnt(precision);
            return bcolumn;
        } else {
            return "".getBytes();
        }
    }

    /**
     * Copies precision bytes but moves the cursor by advance, rounded up to an even number:
     * advance 5 moves it 6.
     */
    final byte[] getBytesValue(int precision, int advance) {
        if (precision > 0) {
            byte[] bcolumn = new byte[precision];
            System.arraycopy(value, curPos, bcolumn, 0, precision);
            curPos += advance;
            if (advance % 2 == 1) {
                curPos++;
            }
            return bcolumn;
        } else {
            return "".getBytes();
        }
    }

    final byte[] getDate() {
        return (byte[]) readBytesNoCnt(8);
    }

    final byte[] getTNumeric() {
        return (byte[]) readBytesNoCnt(21);
    }

    /**
     * The size is 1 + precision/2, plus one when precision or scale is odd. Precision 7 and scale
     * 2 give 1 + 3 + 1 = 5 bytes.
     */
    final byte[] getNumeric(int precision, int scale) {
        int addition = 0;
        if ((precision % 2 == 1) || (scale % 2 == 1)) {
            addition = 1;
        }

        int itemCount = 1 + (precision / 2) + addition;

        byte[] bcolumn = null;
        bcolumn = new byte[itemCount];
        System.arraycopy(value, curPos, bcolumn, 0, itemCount);
        curPos += itemCount;
        return bcolumn;
    }

    /**
     * Reading past the end of the payload throws IndexOutOfBoundsException from System.arraycopy;
     * curPos is updated only after a successful copy, so it stays where it was.
     */
    final byte[] readBytesNoCnt(int len) {
        byte[] bcolumn = new byte[len];
        System.arraycopy(value, curPos, bcolumn, 0, len);
        curPos += len;
        return bcolumn;
    }

    final byte[] getQpdShort() {
        return (byte[]) readBytesNoCnt(2);
    }

    final byte[] getQpdUShort() {
        return (byte[]) readBytesNoCnt(2);
    }

    final byte[] getQpdInt() {
        return (byte[]) readBytesNoCnt(4);
    }

    final byte[] getQpdUInt() {
        return (byte[]) readBytesNoCnt(4);
    }

    final byte[] getQpdLong() {
        return (byte[]) readBytesNoCnt(8);
    }

    final byte[] getQpdULong() {
        return (byte[]) readBytesNoCnt(8);
    }

    final byte[] getQpdFloat() {
        return (byte[]) readBytesNoCnt(4);
    }

    final byte[] getQpdDouble() {
        return (byte[]) readBytesNoCnt(8);
    }

    /**
     * IPv4 takes 5 bytes and IPv6 takes 17, through getBytesValue(int), which has no NULL check.
     */
    final byte[] getIpv4() {
        return (byte[]) getBytesValue(5);
    }

    final byte[] getIpv6() {
        return (byte[]) getBytesValue(17);
    }

    /**
     * Eight bytes, most significant first.
     */
    final long readSLong() {
        long result = 0;

        for (int i = 7; i >= 0; i--) {
            if (i > 0) {
                result += MachByteFunc.uLong(value[curPos++]) << (i * 8);
            } else {
                result += MachByteFunc.uLong(value[curPos++]);
            }
        }
        return result;
    }

    /**
     * The byte is sign-extended, so 0xFF returns -1.
     */
    final int readByte() {
        long result = 0;

        result = value[curPos++];
        return (int) result;
    }

    final int readUShortNoCnt() {
        int result = 0;

        for (int i = 1; i >= 0; i--) {
            if (i > 0) {
                result += MachByteFunc.uInt((byte) value[curPos++]) << (i * 8);
            } else {
                result += MachByteFunc.uInt((byte) value[curPos++]);
            }
        }
        return result;
    }

    final long readUIntNoCnt() {
        long result = 0;

        for (int i = 3; i >= 0; i--) {
            if (i > 0) {
                result += MachByteFunc.uLong((byte) value[curPos++]) << (i * 8);
            } else {
                result += MachByteFunc.uLong((byte) value[curPos++]);
            }
        }
        return result;
    }

    final void dump() {
        System.out.println("value.length = " + value.length);
        for (int i = 0; i < value.length; i++) {
            System.out.println("value[ " + i + "] = " + value[i]);
        }
    }
}
