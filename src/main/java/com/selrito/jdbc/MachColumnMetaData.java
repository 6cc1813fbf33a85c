package com.selrito.jdbc;

public class MachColumnMetaData {
	int columnType = 0;
	int isNull = 0;
	int isPrimary = 0;
	int precision = 0;
	int scale = 0;

	/**
	 * Reads only the first eight bytes of type, most significant first, so an array shorter than
	 * eight throws ArrayIndexOutOfBoundsException.
	 */
	public MachColumnMetaData(byte[] type)
	{
		long sType = 0;
		{
			for(int i=0;i<8;i++)
			{
				sType += (MachByteFunc.uLong(type[i])<<(7-i)*8);
			}
		}
		// The top 8 bits hold the column type, bits 28 to 55 the precision, and the low 28 bits
		// the scale.
		columnType = (short)((sType>>56) & 0x00000000000000FF);
		precision  = (int)((sType>>28) & 0x000000000FFFFFFF);
		scale      = (int)((sType) & 0x000000000FFFFFFF);
	}
	
	public int getColumnType() {
		return columnType;
	}
	public void setColumnType(int type) {
		this.columnType = type;
	}
	public int getPrecision() {
		return precision;
	}
	public int getScale() {
		return scale;
	}
	public int isNullable() {
		return isNull;
	}
	public int isPrimaryKey() {
		return isPrimary;
	}

}
