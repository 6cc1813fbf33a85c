/*
 * Widens a signed byte to its unsigned value, 0 to 255.
 */
package com.selrito.jdbc;

public class MachByteFunc {

	static final long uLong(byte val) {

		// Byte -1 gives 256 + -1 = 255, while 127 stays 127.
		return (val < 0) ? 256 + val : val;
	}

	static final int uInt(byte val) {

		return (val < 0) ? 256 + val : val;
	}
}
