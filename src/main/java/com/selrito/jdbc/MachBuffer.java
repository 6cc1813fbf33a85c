/*
 * Encodes and decodes a big-endian binary packet stream in a growable byte array, using one cursor
 * (mCurrPos) for both writing and reading. Writers reserve room through extendBuffer and then put
 * values into 8-byte slots: fixed-size values are padded, and variable data is preceded by an
 * 8-byte length and padded to a multiple of 8. The append methods pack values with no padding. The
 * body length in the header is the cursor minus the 16-byte header area, so writePacketHeader or
 * writeTotalLength must run after the body is written. On the read side, readNext walks protocol,
 * type and value fields and reuses one MachPacket for every result.
 */
package com.selrito.jdbc;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.StringTokenizer;

public class MachBuffer {
	/**
	 * Backing array; it can be longer than the data written, and the cursor marks how far writing
	 * has reached.
	 */
	private byte[] mBuf;
	/**
	 * Follows mBuf.length after each setBuffer; readNext treats the stream as finished once the
	 * cursor reaches it.
	 */
	private int mBufLength = 0;
	private int mCurrPos = 0;
	/**
	 * Offset where the null bitmap starts; assignNullBitArray records it and setNullBitArray sets
	 * bits relative to it.
	 */
	private int mNullBitPos = 0;
	private int mSendLength = 0;

	private long mProtocol = 0;	
	/**
	 * clear shrinks the array back to this size, and extendBuffer grows by at least
	 * mExtendBufSize; the no-argument constructor leaves both at zero.
	 */
	private int mInitBufSize = 0;
	private int mExtendBufSize = 0;
	
	/**
	 * Set to -1 by clear and 0 by setBuffer(byte[]), or to the caller's flag when a received chunk
	 * is appended.
	 */
	private int mLastPacketFlag = -1;
	
	final int PACKET_HEADER_SIZE  = 16;

	/**
	 * The one packet object readNext fills and returns; each call overwrites it, so callers must
	 * copy what they need before the next call.
	 */
	MachPacket pac = new MachPacket();
	
	public MachBuffer() {
		mBufLength = 0;
		mCurrPos = 0;
		mNullBitPos = 0;
		mInitBufSize = 0;
		mExtendBufSize = 0;
	}
	
	public MachBuffer(byte[] buf) {
		mBuf = buf;
		mBufLength = buf.length;
		mCurrPos = 0;
		mNullBitPos = 0;
		mInitBufSize = mBufLength;
		mExtendBufSize = mBufLength;
	}	
	
	public MachBuffer(int aSize) {
		mBuf = new byte[aSize];
		mBufLength = aSize;
		mCurrPos = 0;
		mNullBitPos = 0;
		mInitBufSize = mBufLength;
		mExtendBufSize = mBufLength;
	}	
	
	/**
	 * Adopts the caller's array directly and leaves the cursor where it was.
	 */
	public void setBuffer(byte[] aBuf) {
		mBuf = aBuf;
		if (aBuf == null) {
			mBufLength = 0;
		} else {
			mBufLength = aBuf.length;
		}
		
		mLastPacketFlag = 0;
	}
	
	/**
	 * Grows the array and keeps its contents; aSize must not be smaller than the current array,
	 * because the whole old array is copied.
	 */
	public void setBuffer(int aSize){
		byte[] myOldBuf = mBuf;
		mBuf = new byte[aSize];
		System.arraycopy(myOldBuf, 0, mBuf, 0, myOldBuf.length);
		mBufLength = mBuf.length;
	}

	/**
	 * Appends a received chunk after the existing bytes; for example, 16 held bytes plus a 24-byte
	 * chunk give a 40-byte array.
	 */
	public void setBuffer(int aFlag, byte[] aBuf) {
		if (mBuf != null) {
			byte[] myOldBuf = mBuf;
			mBuf = new byte[mBuf.length + aBuf.length];
			System.arraycopy(myOldBuf, 0, mBuf, 0, myOldBuf.length);
			System.arraycopy(aBuf, 0, mBuf, myOldBuf.length, aBuf.length);
		} else {
			mBuf = aBuf;
		}
		mBufLength = mBuf.length;
		mLastPacketFlag = aFlag;
	}

	/**
	 * Grows to mCurrPos plus the larger of size and mExtendBufSize. For example, with cursor 100,
	 * size 8, length 104 and step 64, the new length is 164.
	 */
	public void extendBuffer(int size) {		
		if (mCurrPos + size > mBuf.length) {
			int myExtendSize = size > mExtendBufSize ? size
					: mExtendBufSize;
			setBuffer(mCurrPos + myExtendSize);
		}
	}

	public void clear() {
		if (mBuf != null) {
			// Only a buffer that has grown is replaced, so a buffer still at its initial size is
			// reused with its old bytes in place.
			if (mBuf.length > mInitBufSize) {
				mBuf = new byte[mInitBufSize];
				mBufLength = mBuf.length;
			}
		}
		
		mLastPacketFlag = -1;
		mCurrPos = 0;
	}
	
	public byte[] getBuf() {
		return mBuf;
	}

	public int getCurrPos() {
		return mCurrPos;
	}
	
	public int getBufLength() {
		return mBufLength;
	}
	
	public int getLastPacketFlag() {
		return mLastPacketFlag;
	}


	final void setProtocol(long aProto) {		
		mProtocol = aProto;
	}

	final long getProtocol() {
		return mProtocol;
	}

	/**
	 * Copies mBufLength bytes from the start of buf, so buf must hold at least that many.
	 */
	final void setBytes(byte buf[]) {
		mSendLength = mBufLength;
		System.arraycopy(buf, 0, mBuf, 0, mBufLength);
	}		
	
	/**
	 * Reads four bytes as an unsigned big-endian value and does not skip any padding; for example,
	 * 00 00 01 02 gives 258.
	 */
	final long readUIntNoCnt() {
		long myInt = 0;		
		for (int idx = 3; idx >= 0; idx--) {
			if (idx > 0) {
				myInt += (MachByteFunc.uLong(mBuf[mCurrPos++]) << (idx * 8));				
			} else {
				myInt += MachByteFunc.uLong(mBuf[mCurrPos++]);
			}
		} 
		return myInt;
	}	

	final void writeResult(MachResult aResult) {
		writeUIntNoCnt(aResult.getResult());
		writeUIntNoCnt(aResult.getErrorNo());				
	}

	final long readProtocol() {
		// At or past the end of the array, 0 is returned instead of reading.
		if (mCurrPos >= mBuf.length) {
			return 0;
		}
		
		return readUIntNoCnt();
	}
	
	final long readType() {
		return readUIntNoCnt();
	}
	
	final int readLength() {		
		for (int idx = 0; idx < 4; idx++){ // Upper 4 bytes are not used
			mCurrPos++;			
		}
		return (int)readUIntNoCnt();
	}

	final byte[] readBytesbyLen() {
		int myLength = readLength();
		return (readBytes(myLength));
	}

	/**
	 * After the data, the cursor skips to the next multiple of 8; a length of 5 moves the cursor
	 * by 8 in total, and a length of 16 moves it by exactly 16.
	 */
	final byte[] readBytes(int aLength) {
		byte[] myResult = new byte[aLength];
		System.arraycopy(mBuf, mCurrPos, myResult, 0, aLength);
		mCurrPos = mCurrPos + aLength;
		
		if (aLength % 8 != 0) {
			int myAlign = (int) (aLength / 8 + 1) * 8;
			int myStrLen = aLength;
			int myExtendLen = myAlign - myStrLen;
			mCurrPos += myExtendLen;
		}		

		return myResult;
	}

	/**
	 * No padding is skipped here; readNext adds the skip for each fixed-size type.
	 */
	final byte[] readBytesNoCnt(int aLength) {
		byte[] myResult = new byte[aLength];
		System.arraycopy(mBuf, mCurrPos, myResult, 0, aLength);
		mCurrPos = mCurrPos + aLength;		
		return myResult;
	}
	
	/**
	 * Fills one 8-byte slot: the value byte, then 7 bytes that are skipped rather than written.
	 */
	final void writeByte(byte aData) {
		extendBuffer(8);
		mBuf[mCurrPos++] = aData;
		mCurrPos = mCurrPos + 7; // pading 처리
	}

	final void writeShort(byte[] aData) {
		extendBuffer(8);
		mBuf[mCurrPos++] = aData[0];
		mBuf[mCurrPos++] = aData[1];
		mCurrPos = mCurrPos + 6; // pading 처리
	}

	/**
	 * Writes the high byte first, then skips the other 6 bytes of the slot.
	 */
	final void writeShort(short aData) {
		extendBuffer(8);
		int idx = 0;
		mBuf[mCurrPos++] = (byte) (aData >>> 8);				
		mBuf[mCurrPos++] = (byte) aData;
		mCurrPos = mCurrPos + 6; // pading 처리
	}

	/**
	 * Reverses the two bytes, so 0x1234 becomes 0x3412.
	 */
	public short  swap (short value)
	{
		int b1 = value & 0xff;
		int b2 = (value >> 8) & 0xff;

		return (short) (b1 << 8 | b2 << 0);
	}

	/**
	 * Byte-swaps each 16-bit half and exchanges the halves, so 0x11223344 becomes 0x44332211.
	 */
	public int  swap (int value)
	{
		int b1 = swap((short)value) & 0xffff;
		int b2 = swap((short)(value >> 16)) & 0xffff;
		return (int) (b1 << 16 | b2 << 0);
	}

	public long  swap (long value)
	{
		long b1 = swap((int)value) & 0xffffFFFF;
		long b2 = swap((int)(value >> 32)) & 0xffffFFFFL;
		return (long) (b1 << 32 | b2 << 0);
	}

	/**
	 * Reverses the byte order of the raw IEEE bit pattern.
	 */
	public float  swap (float value)
	{
		return  Float.intBitsToFloat(swap(Float.floatToRawIntBits(value))); 
	}

	public double  swap (double value)
	{
		return  Double.longBitsToDouble(swap(Double.doubleToRawLongBits(value))); 
	}

	/**
	 * Copies the four bytes in the order given, then skips 4 to finish the 8-byte slot.
	 */
	final void writeInt(byte[] aData) {
		extendBuffer(4);
		mBuf[mCurrPos++] = aData[0];
		mBuf[mCurrPos++] = aData[1];
		mBuf[mCurrPos++] = aData[2];
		mBuf[mCurrPos++] = aData[3];
		mCurrPos = mCurrPos + 4; // pading 처리
	}

	/**
	 * Writes the value big-endian in the first half of an 8-byte slot.
	 */
	final void writeInt(int aData) {
		extendBuffer(4);
		int idx = 0;
		for (idx = 3; idx >= 0; idx--) {
			mBuf[mCurrPos++] = (byte) (aData >>> (idx * 8));				
		}
		mCurrPos = mCurrPos + 4; // pading 처리
	}
	
	final void writeLong(byte[] aData) {
		extendBuffer(8);
		for (int idx = 0; idx < 8; idx++) {
			mBuf[mCurrPos++] = aData[idx];
		}
	}
	
	final void writeLong(long aData) {
		extendBuffer(8);
		int idx = 0;
		for (idx = 7; idx >= 0; idx--) {
			mBuf[mCurrPos++] = (byte) (aData >>> (idx * 8));				
		}
	}

	/**
	 * Writes the raw IEEE bits big-endian, then skips the remaining 4 bytes of the slot.
	 */
	final void writeFloat(float aData) {
		extendBuffer(4);
		int idx = 0;
		int intData = Float.floatToRawIntBits(aData);		
		for (idx = 3; idx >= 0; idx--) {
			mBuf[mCurrPos++] = (byte) (intData >>> (idx * 8));				
		}
		mCurrPos = mCurrPos + 4; 
	}
	
	/**
	 * Fills a whole 8-byte slot with the raw IEEE bits, high byte first, so no padding is needed.
	 */
	final void writeDouble(double aData) {
		extendBuffer(8);		
		int idx = 0;
		long longData = Double.doubleToRawLongBits(aData);		
		for (idx = 7; idx >= 0; idx--) {
			mBuf[mCurrPos++] = (byte) (longData >>> (idx * 8));				
		}		
	} 	

	final void writeDate(long aData) {
		extendBuffer(8);
		int idx = 0;
		for (idx = 7; idx >= 0; idx--) {
			mBuf[mCurrPos++] = (byte) (aData >>> (idx * 8));
		}
	}
	
	final void writeIpv4(String aData) {
		extendBuffer(5);
		if (aData == null || aData.length() <= 0 ) {
			for (int idx = 0; idx < 5; idx++) {
				mBuf[mCurrPos++] = (byte) (0);
			}		
		} else {			
			mBuf[mCurrPos++] = (byte) (4);
			StringTokenizer myToken = new StringTokenizer(aData, ".");							
			while (myToken.hasMoreTokens()) {
				mBuf[mCurrPos++] = (byte) Integer.parseInt(myToken.nextToken());
			}
		}
	}
	
	/**
	 * Writes tag 6 and 16 address bytes, with 12 leading zero bytes when getByName yields an IPv4
	 * address. Empty input or a name that cannot be resolved gives 17 zero bytes; getByName
	 * accepts host names as well as literals.
	 */
	final void writeIpv6(String aData) {
		extendBuffer(17);
		if (aData == null || aData.length() <= 0 ) {
			for (int idx = 0; idx < 17; idx++) {
				mBuf[mCurrPos++] = (byte) (0);
			}		
		} else {
			byte[] myIpBuf;
			
			try {				
				myIpBuf = InetAddress.getByName(aData).getAddress();			
								
				mBuf[mCurrPos++] = (byte) (6);
				
				if (myIpBuf.length == 4) {
					for (int idx = 0; idx < 12; idx++) {
						mBuf[mCurrPos++] = (byte)(0);
					}
					for (int idx = 0; idx < myIpBuf.length; idx++) {
						mBuf[mCurrPos++] = (byte)(myIpBuf[idx]);
					}					
				} else {
					for (int idx = 0; idx < myIpBuf.length; idx++) {
						mBuf[mCurrPos++] = (byte)(myIpBuf[idx]);
					}
				}
			} catch (UnknownHostException e) {
				for (int idx = 0; idx < 17; idx++) {
					mBuf[mCurrPos++] = (byte) (0);
				}
			}
		}
	}

	/**
	 * Keeps the low 32 bits of aData, written big-endian and padded to an 8-byte slot.
	 */
	final void writeUInt(long aData) {
		extendBuffer(4);
		int idx = 0;
		for (idx = 3; idx >= 0; idx--) {
			mBuf[mCurrPos++] = (byte) (aData >>> (idx * 8));				
		}
		mCurrPos = mCurrPos + 4; // pading 처리
	}

	/**
	 * Four big-endian bytes with no padding, the form used for protocol, type and result fields.
	 */
	final void writeUIntNoCnt(long aData) {
		extendBuffer(4);
		int idx = 0;
		for (idx = 3; idx >= 0; idx--) {
			mBuf[mCurrPos++] = (byte) (aData >>> (idx * 8));
		}
	}
	
	final void writeProtocol(long aData) {
		writeUIntNoCnt(aData);
	}

	final void writeType(long aData) {
		writeUIntNoCnt(aData);
	}
	
	final void writeDataType(long aData) {
		writeLong(aData);
	}
	
	/**
	 * Writes the string's bytes in the platform default charset, with no length field or padding.
	 */
	final void writeProtocol(String aData) {
		byte[] myTempBuf = aData.getBytes();
		int myStrLen = myTempBuf.length;

		extendBuffer(myStrLen);		
		System.arraycopy(myTempBuf, 0, mBuf, mCurrPos, myStrLen);
		mCurrPos = mCurrPos + myStrLen;
	}
	
	final void writeType(String aData) {
		byte[] myTempBuf = aData.getBytes();
		int myStrLen = myTempBuf.length;

		extendBuffer(myStrLen);		
		System.arraycopy(myTempBuf, 0, mBuf, mCurrPos, myStrLen);
		mCurrPos = mCurrPos + myStrLen;
	}
	
	final void writeULong(String aData) {
		byte[] myTempBuf = aData.getBytes();
		int myStrLen = myTempBuf.length;

		extendBuffer(myStrLen);		
		System.arraycopy(myTempBuf, 0, mBuf, mCurrPos, myTempBuf.length);
		mCurrPos = mCurrPos + 8;
	}
	
	/**
	 * Uses the platform default charset; the bytes are zero-padded by writeBytes but get no length
	 * field.
	 */
	final void writeString(String aData) {
		byte[] myTempBuf;
		myTempBuf = aData.getBytes();
		writeBytes(myTempBuf);
	}

	final void writeString(String aData,String aEncoding) {
		byte[] myTempBuf;		
		myTempBuf = aData.getBytes();
		writeBytes(myTempBuf);
	}

	/**
	 * For "abc", writes an 8-byte length of 3, the 3 bytes and 5 zero bytes, 16 bytes in all.
	 */
	final void writeStringWithLen(String aData,String aEncoding) throws SQLException {
		byte[] myTempBuf;
		myTempBuf = aData.getBytes();
		writeLength(myTempBuf.length);
		writeBytes(myTempBuf);
	}
	
	final void writeBytesWithLen(byte[] aData) {
		writeLength(aData.length);
		writeBytes(aData);
	}	
	
	/**
	 * Writes the length field and the first aLen bytes, then moves past the padding without
	 * writing zeros into it.
	 */
	final void writeBytes(byte[] aData, int aLen){
		writeLength(aLen);
		extendBuffer(aLen);

		System.arraycopy(aData, 0, mBuf, mCurrPos, aLen);

		mCurrPos = mCurrPos + aLen;

		if (aLen % 8 != 0) {
			int myAlign = (int) (aLen / 8 + 1) * 8;
			int myStrLen = aLen;
			extendBuffer(myAlign - myStrLen);
			mCurrPos = mCurrPos + (myAlign - myStrLen);
		}		
	}

	/**
	 * Writes zeros explicitly into the padding; 10 bytes get 6 zero bytes, ending on a 16-byte
	 * boundary.
	 */
	final void writeBytes(byte[] aData) {
		int idx = 0;
		int myStrLen = 0;
		int myAlign = 0;
		
		myStrLen = aData.length;		
		extendBuffer(myStrLen);

		System.arraycopy(aData, 0, mBuf, mCurrPos, myStrLen);

		mCurrPos = mCurrPos + myStrLen;

		if (myStrLen % 8 != 0) {
			myAlign = (int) (myStrLen / 8 + 1) * 8 - myStrLen;
			extendBuffer(myAlign);
			for (idx = 0; idx < myAlign; idx++) {
				mBuf[mCurrPos++] = (byte) (0);
			}
		}
	}	

	/**
	 * Pads only to an even size, so 3 bytes become 4 and 4 stay 4.
	 */
	final void writeBytesEvenSize(byte[] aData) {		
		int myStrLen = 0;

		myStrLen = aData.length;		
		extendBuffer(myStrLen);

		System.arraycopy(aData, 0, mBuf, mCurrPos, myStrLen);

		mCurrPos = mCurrPos + myStrLen;

		if ((myStrLen % 2) == 1) {			
			extendBuffer(1);
			mBuf[mCurrPos] = (byte) (0);
			mCurrPos++;
		}
	}
	
	final void writeBytesOrgSize(byte[] aData) {		
		int myStrLen = 0;

		myStrLen = aData.length;		
		extendBuffer(myStrLen);

		System.arraycopy(aData, 0, mBuf, mCurrPos, myStrLen);

		mCurrPos = mCurrPos + myStrLen;
	}	
	
	
	/**
	 * 8-byte length field: four zero bytes, then the length big-endian.
	 */
	final void writeLength(int aLength) {		
		int idx = 0;		
		int myStrlen = 4;
		extendBuffer(8);

		// Upper 4 bytes are not used
		for (int i = 0; i < 4; i++){
			mBuf[mCurrPos++] = (byte) 0;	
		}
				
		for (idx = myStrlen - 1; idx >= 0; idx--) {			
				mBuf[mCurrPos++] = (byte) (aLength >>> (idx * 8));				
		}
	}

	/**
	 * Writes a length into an 8-byte field already reserved at aPos without moving the cursor for
	 * it. The cursor then advances by the padding that aLength needs, so a length of 13 adds 3.
	 */
	final void writeParamLength(int aPos, int aLength) {		
		int idx = 0;		
		int myStrlen = 4;
		extendBuffer(8);
		int tempPos = aPos;

		// Upper 4 bytes are not used
		for (int i = 0; i < 4; i++){
			mBuf[tempPos++] = (byte) 0;	
		}
				
		for (idx = myStrlen - 1; idx >= 0; idx--) {			
			mBuf[tempPos++] = (byte) (aLength >>> (idx * 8));				
		}

		if (aLength % 8 != 0) {
			int myAlign = (int) (aLength / 8 + 1) * 8;
			int myStrLen = aLength;
			extendBuffer(myAlign - myStrLen);
			mCurrPos = mCurrPos + (myAlign - myStrLen);
		}		
	}

	/**
	 * Writes a 2-byte big-endian count into an earlier position and leaves the cursor where it is.
	 */
	final void writeParamCnt(int aPos, int aCount) {
		extendBuffer(2);
		mBuf[aPos++] = (byte) (aCount >>> (8));
		mBuf[aPos] = (byte) (aCount);		
	}

	final void assignNullBitArray(int aPos, int aNullArrayLen) {
		// Records the cursor as the start of the bitmap, then writes aNullArrayLen zero bytes.
		mNullBitPos = mCurrPos;		
		extendBuffer(aNullArrayLen);		
		for (int idx = 0; idx < aNullArrayLen; idx++) {
			mBuf[mCurrPos++] = (byte) 0;
		}
	}
	
	/**
	 * Bits are counted from the most significant bit; index 10 sets mask 0x20 in the second byte.
	 */
	final void setNullBitArray(int aIdx) {
		int byteIdx = (int) (aIdx / 8);
		int bitIdx = aIdx % 8;
		mBuf[mNullBitPos + byteIdx] = (byte) (mBuf[mNullBitPos + byteIdx] | (1 << (7 - bitIdx)));
	}

	final void skip(int aSkipCount) {
		mCurrPos += aSkipCount;
	}

	/**
	 * Rounds up to a multiple of 8: 13 becomes 16, and 16 stays 16.
	 */
	final int align8(int aSize) {
		return (aSize + 7) & (~7);
	}	

	/**
	 * Writes the body size into header bytes 8 to 15; a cursor at 56 gives 40.
	 */
	final void writeTotalLength() {
		int idx;
		int myStrlen = 4;
		int myTotalSize = mCurrPos - PACKET_HEADER_SIZE;
		int myBufPos = 8;

		for (int i = 0; i < 4; i++){
			mBuf[myBufPos++] = (byte) 0;	
		}
			
		for (idx = myStrlen - 1; idx >= 0; idx--) {
			mBuf[myBufPos++] = (byte) (myTotalSize >>> (idx * 8));				
		}
	}	

	/**
	 * Prints the bytes written so far in hex, 16 per line.
	 */
	final void dump (){
		int count;
		System.out.println ("send mBuffer dump ==>");
		for (count = 0 ; count < mCurrPos ; count++){
			if (count % 16 == 0) System.out.println ();
			System.out.format("%02X ", mBuf[count]);
		}	
		System.out.println ();
	}	

	/**
	 * Prints the whole buffer up to mBufLength, including bytes beyond the cursor.
	 */
	final void dump2 (){
		int count;

		System.out.println ("send mBuffer dump2 ==>");
		for (count = 0 ; count < mBufLength ; count++){
			if (count % 16 == 0) System.out.println ();
			System.out.format("%02X ", mBuf[count]);
		}	
		System.out.println ();
	}	

	// Reads the next packet and advances the read position; fixed-size values occupy an 8-byte slot
	final MachPacket readNext() {
		// At the end of the data, clear resets the cursor and flag, and null tells the caller no
		// packet remains.
		if(mCurrPos >= mBufLength){
			clear();
			return null;
		}
		long myProtocol = readProtocol();
		long myType = readType();
		// These types carry an 8-byte length followed by data padded to a multiple of 8.
		if(myType == MachProtocol.MCB_STRING_TYPE || myType == MachProtocol.MCB_BINARY_TYPE || myType == MachProtocol.MCB_ROWS_TYPE) {
			pac.set(myProtocol, myType, readBytesbyLen());
		} else if(myType == MachProtocol.MCB_SLONG_TYPE || myType == MachProtocol.MCB_ULONG_TYPE) {
			pac.set(myProtocol, myType, readBytesNoCnt(8));
		} else if(myType == MachProtocol.MCB_SCHAR_TYPE || myType == MachProtocol.MCB_UCHAR_TYPE) {
			pac.set(myProtocol, myType, readBytesNoCnt(1));
			mCurrPos += 7;
		} else if(myType == MachProtocol.MCB_SSHORT_TYPE || myType == MachProtocol.MCB_USHORT_TYPE) {
			pac.set(myProtocol, myType, readBytesNoCnt(2));
			mCurrPos += 6;
		} else if(myType == MachProtocol.MCB_SINT_TYPE || myType == MachProtocol.MCB_UINT_TYPE) {
			pac.set(myProtocol, myType, readBytesNoCnt(4));
			mCurrPos += 4;
		} else {
			// Any other type has no value, so nothing past the type field is consumed.
			pac.set(myProtocol, myType, null);
		}
		return pac;
	}

	/**
	 * The append methods pack values tightly, with no slot padding.
	 */
	final void appendByte(byte aData) {		
		extendBuffer(1);
		mBuf[mCurrPos++] = aData;		
	}	
	
	final void appendShort(short aData) {		
		extendBuffer(2);
		mBuf[mCurrPos++] = (byte) (aData >>> 8);				
		mBuf[mCurrPos++] = (byte) aData;				
	}	
	
	final void appendUShort(short aData) {
		appendShort(aData);
	}
	
	final void appendInt(int aData) {		
		extendBuffer(4);
		int idx = 0;
		for (idx = 3; idx >= 0; idx--) {
			mBuf[mCurrPos++] = (byte) (aData >>> (idx * 8));				
		}
	}

	final void appendUInt(int aData) {
		appendInt(aData);
	}
	
	final void appendLong(long aData) {
		extendBuffer(8);
		int idx = 0;
		for (idx = 7; idx >= 0; idx--) {
			mBuf[mCurrPos++] = (byte) (aData >>> (idx * 8));				
		}
	}
	
	/**
	 * toByteArray is big-endian and may carry a leading sign byte, so only the low 8 bytes are
	 * kept. With aOrder true the bytes are written reversed and followed by zero bytes; for 258
	 * this gives 02 01 00 00 00 00 00 00, and with aOrder false it gives 00 00 00 00 00 00 01 02.
	 */
	final void appendULong(BigInteger aData, boolean aOrder) {
		int idx = 0;
		extendBuffer(8);
		byte[] bitArray = aData.toByteArray();
		if(bitArray.length <= 8) {
			int zeroCount = 8 - bitArray.length;
			if(aOrder) {
				for (idx = bitArray.length; idx > 0; idx--) {
					mBuf[mCurrPos++] = bitArray[idx - 1];				
				}
				for (idx = zeroCount; idx > 0; idx--)
					mBuf[mCurrPos++] = 0;
			} else {
				for (idx = 0; idx < zeroCount; idx++)
					mBuf[mCurrPos++] = 0;
				for (idx = 0; idx < bitArray.length; idx++) {
					mBuf[mCurrPos++] = bitArray[idx];				
				}
			}
		} else {
			int subCount = bitArray.length - 8;
			if(aOrder) {
				for (idx = bitArray.length; idx > subCount; idx--) {
					mBuf[mCurrPos++] = bitArray[idx - 1];				
				}
			} else {
				for (idx = subCount; idx < bitArray.length; idx++) {
					mBuf[mCurrPos++] = bitArray[idx];				
				}				
			}
		}
	}
	
	final void appendFloat(float aData) {
		extendBuffer(4);
		int idx = 0;	
		int intData = Float.floatToRawIntBits(aData);		
		for (idx = 3; idx >= 0; idx--) {
			mBuf[mCurrPos++] = (byte) (intData >>> (idx * 8));				
		}
	}	
	
	// First 8 bytes: reserved, protocol, flag and body length; next 8 bytes: reserved
	final void writePacketHeader(long aProtocol, int aFlag, int aReserved) {
		long bufData = 0L;
		// Bits 48 and up hold the reserved value, bits 32 to 47 the protocol, bits 30 and 31 the
		// flag, and the low 30 bits the body length. For example, protocol 2, flag 1 and a cursor
		// of 48 give 0x0000000240000020.
		bufData = ((long)aReserved << 48) | (aProtocol << 32) | ((long)aFlag << 30) | (mCurrPos - PACKET_HEADER_SIZE);
		long bufData1 = (long)aReserved << 32;
		
		// Both header words are written at offset 0 whatever the cursor is, and the cursor does
		// not move.
		int curPos = 0;
		for (int r = 7; r >= 0; r--) {
			mBuf[curPos++] = (byte)((bufData >>> r * 8) & 0xFF);
		}
		curPos = 8;
		for (int r = 7; r >= 0; r--) {
			mBuf[curPos++] = (byte)((bufData1 >>> r * 8) & 0xFF);
		}
	}
	
	/**
	 * Reads the first 8 bytes big-endian, independent of the cursor.
	 */
	final long getPacketHeader() {
		int myCurrPos = 0;
		long myHeader = 0;
		
		for (int idx = 7; idx >= 0; idx--) {
			if (idx > 0) {
				myHeader += (MachByteFunc.uLong(mBuf[myCurrPos++]) << (idx * 8));				
			} else {
				myHeader += MachByteFunc.uLong(mBuf[myCurrPos++]);
			}
		} 
		return myHeader;
	}
	
	final long readPacketProtocol() {
		if (mCurrPos >= mBuf.length) {
			return 0;
		}
		long myHeader = getPacketHeader();
		// Keeps bits 32 to 39 of the header word.
		return  (long)((myHeader & 0xFF00000000L) >> 32);  
	}

	final int readPacketFlag() {
		// Keeps the two flag bits; 0x40000000 gives 1.
		return  (int)((getPacketHeader() & 0xC0000000L) >> 30);
	}

	final int readPacketLength() {
		// The low 30 bits hold the body length.
		return  (int)(getPacketHeader() & 0x3FFFFFFFL);
	}
}
