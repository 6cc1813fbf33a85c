/*
 * Reads the driver's wire data from a buffered socket stream. readPacketFlag consumes a 16-byte
 * packet header and caches its protocol, two-bit flag, 30-bit body length and statement id; the
 * getters return these until the next header is read. The other readers take big-endian unsigned
 * integers, length-prefixed bodies and fixed-size strings. All of them are built on readBytes,
 * which blocks until the requested count arrives or throws EOFException at end of stream. Calls
 * must follow the server's field order exactly, since nothing in the data marks where one field
 * ends.
 */
package com.selrito.jdbc;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class MachInputStream {
    private BufferedInputStream input;

    private byte[] bytes_8 = new byte[8];
    private byte[] bytes_4 = new byte[4];

    private long mProtocol = 0;
    private int mFlag = 0;
    private int mLength = 0;
    private int mStmtId = 0;

    /**
     * Byte count that readPacketFlag consumes for each header.
     */
    final int PACKET_HEADER_SIZE = 16;

    private static final int READ_CHUNK_SIZE = 8192;

    public MachInputStream(InputStream is) throws IOException {
        input = new BufferedInputStream(is);
    }

    public void close() throws IOException {
        input.close();
    }

    public long getPacketProtocol() throws IOException {
        return mProtocol;
    }

    public int getPacketLength() throws IOException {
        return mLength;
    }

    public int getStmtId() throws IOException {
        return mStmtId;
    }

    public int isReadable() throws IOException {
        return input.available();
    }

    /**
     * Skips four bytes, then builds a big-endian length from four more and returns that many
     * bytes. Length bytes 00 00 01 02 give 256 + 2 = 258. A zero length returns null, which
     * readString(String) turns into "".
     */
    public byte[] read() throws IOException {
        byte[] result = null;
        byte[] lenstr = null;
        int len = 0;

        input.skip(4);

        try {
            for (int i = 3; i >= 0; i--) {
                lenstr = readBytes(1);
                len += MachByteFunc.uInt(lenstr[0]) << i * 8;
            }
            result = readBytes(len);
            return result;
        } catch (IOException ie) {
            throw ie;
        }
    }

    public String readString(String charsetName) throws IOException {
        String str = "";
        byte[] body = read();
        if (body != null) {
            str = new String(body, charsetName);
        }
        return str;
    }

    /**
     * Consumes 16 bytes in four reads of four. Only the last four bytes form the returned string,
     * which is decoded with the platform default charset.
     */
    public String readHeader() throws IOException {
        byte[] headerStr = null;
        String header = "";
        try {
            for (int i = 0; i < 4; i++) {
                headerStr = readBytes(4);
            }
            header = new String(headerStr);

        } catch (IOException ie) {
            throw ie;
        }
        return header;
    }

    /**
     * Reads eight bytes but builds the int from bytes 4 to 7 only, big-endian. 00 00 00 00 00 00
     * 01 00 gives 1 << 8 = 256.
     */
    public int readLength() throws IOException {
        int len = 0;
        byte[] value = null;

        try {
            value = readBytes(8);
            for (int i = 3; i >= 0; i--) {
                len += MachByteFunc.uInt(value[7 - i]) << i * 8;
            }
        } catch (IOException ie) {
            throw ie;
        }

        return len;
    }

    /**
     * A length below 1 makes readBytes return null without consuming anything, so the result is
     * "".
     */
    public String readString(int length) throws IOException {
        String str = "";
        byte[] strBuf = null;

        try {
            strBuf = readBytes(length);
        } catch (IOException ie) {
            throw ie;
        }
        if (strBuf != null) {
            str = new String(strBuf);
        }

        return str;
    }

    // Fully blocking read
    public byte[] readBytes(int length) throws IOException {
        // Zero or negative lengths return null rather than an empty array, so callers that index
        // the result must not ask for 0 bytes.
        if (length < 1) {
            return null;
        }

        // the buffer grows with the data actually received instead of the announced length
        byte[] temp = new byte[Math.min(length, READ_CHUNK_SIZE)];
        int offset = 0;
        int lengthRead = 0;

        while (offset < length) {
            // When the buffer is full it doubles, but never past length; the long arithmetic keeps
            // the doubling from overflowing an int. length 20000 gives sizes 8192, 16384 and then
            // 20000, so the returned array is exactly length bytes.
            if (offset == temp.length) {
                temp = Arrays.copyOf(temp, (int) Math.min((long) length, (long) temp.length * 2));
            }
            // read may return fewer bytes than asked for, so the loop repeats until offset reaches
            // length. A negative return means end of stream.
            lengthRead = input.read(temp, offset, temp.length - offset);
            if (lengthRead < 0) {
                throw new EOFException();
            }
            offset += lengthRead;
        }
        return temp;
    }

    /**
     * Returns the raw signed byte, so 0xFF comes back as -1.
     */
    public byte readSChar() throws IOException {
        byte[] readBytes = null;

        try {
            readBytes = readBytes(1);
        } catch (IOException ie) {
            throw ie;
        }

        return readBytes[0];
    }

    /**
     * Shifts the four bytes by 24, 16, 8 and 0 into a long, most significant first, so the full
     * unsigned 32-bit range fits.
     */
    public long readUInt() throws IOException {
        long value = 0;
        byte[] temp = null;

        try {
            for (int i = 3; i >= 0; i--) {
                temp = readBytes(1);
                value += MachByteFunc.uLong(temp[0]) << i * 8;
            }
        } catch (IOException ie) {
            throw ie;
        }
        return value;
    }

    public long readProtocol() throws IOException {
        return readUInt();
    }

    public long readType() throws IOException {
        return readUInt();
    }

    /**
     * Returns the eight bytes decoded as a default-charset string, not as a number.
     */
    public String readULong() throws IOException {
        byte[] result = null;

        try {
            result = readBytes(8);
        } catch (IOException ie) {
            throw ie;
        }

        return new String(result);
    }

    /**
     * Decodes a 16-byte header: byte 3 is the protocol; bytes 4 to 7 form a big-endian word whose
     * top two bits are the flag and whose low 30 bits are the body length; bytes 8 to 11 are the
     * statement id. Bytes 4 to 7 of C0 00 00 10 give flag 3 and length 16. Byte 3 is
     * sign-extended, so a value of 0x80 or more is stored as a negative protocol.
     */
    public final int readPacketFlag() throws IOException {

        byte[] header = null;

        try {
            header = readBytes(PACKET_HEADER_SIZE);
        } catch (IOException ie) {
            throw ie;
        }

        try {
            int b1 = ((header[4] & 0xFF) << 24);
            int b2 = ((header[5] & 0xFF) << 16);
            int b3 = ((header[6] & 0xFF) << 8);
            int b4 = ((header[7] & 0xFF));
            long oflag = ((long) (b1 | b2 | b3 | b4)) & 0xFFFFFFFFL;

            mProtocol = header[3];
            mFlag = (int) ((oflag & 0xC0000000L) >> 30);
            mLength = (int) ((oflag & 0x3FFFFFFFL));

            int sid1 = (((header[8] & 0xFF) << 24));
            int sid2 = (((header[9] & 0xFF) << 16));
            int sid3 = (((header[10] & 0xFF) << 8));
            int sid4 = ((header[11] & 0xFF));

            mStmtId = (sid1 | sid2 | sid3 | sid4);

        } catch (Exception ioe) {
            throw ioe;
        }

        return mFlag;
    }

    final void dump() {
        System.out.println("readpacket dump");
        for (int j = 0; j < 8; j++) {
            System.out.format("%02X ", bytes_8[j]);
        }
        System.out.println("\n");
    }

    /**
     * Prints the first and last 32 bytes of a body longer than 64 bytes. reset() then rewinds to
     * the mark, so the body can still be read normally; the mark limit of bodylen keeps that
     * rewind valid after skipping to the tail. Errors are printed, not thrown.
     */
    final void dumpBody(int bodylen) {
        try {
            if (bodylen > 64) {
                input.mark(bodylen);
                int i = 32;
                byte bodyFirst32[] = new byte[i];
                input.read(bodyFirst32, 0, i);
                System.out.print("readPacketFlag() dump bodyFirst32 [ ");

                for (int j = 0; j < i; j++) {
                    System.out.format("%02X ", bodyFirst32[j]);
                }
                System.out.print("]\n");

                byte bodyLast32[] = new byte[i];
                input.skip(bodylen - i * 2);
                input.read(bodyLast32, 0, i);
                System.out.print("readPacketFlag() dump bodyLast32  [ ");

                for (int j = 0; j < i; j++) {
                    System.out.format("%02X ", bodyLast32[j]);
                }
                System.out.print("]\n");

                input.reset();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
