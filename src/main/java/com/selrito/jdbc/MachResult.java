/*
 * Pairs a result value with an error number; getHexErrorNo gives uppercase hex, so 255 becomes
 * "FF".
 */
package com.selrito.jdbc;

public class MachResult {
	private long result = 0;
	private long errorNo = 0;
	
	public MachResult(long rt, long e)
	{
		result = rt;
		errorNo = e;
	}

	public long getResult()
	{
		return result;
	}

	public long getErrorNo()
	{
		return errorNo;
	}

	public String getHexErrorNo()
	{   		
		return Long.toHexString(errorNo).toUpperCase();
	}
} //end of class
