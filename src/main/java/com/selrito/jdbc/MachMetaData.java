/*
 * Decodes one column's description from an 8-byte big-endian word: the top byte is the column
 * type, bits 28 to 55 are the precision and the low 28 bits are the scale. The constructor never
 * sets the nullable and primary-key fields, so they report 0. b must hold at least eight bytes.
 */
package com.selrito.jdbc;

public class MachMetaData {
    int columnType = 0;
    int isNull = 0;
    int isPrimary = 0;
    int precision = 0;
    int scale = 0;

    public MachMetaData(byte b[]) {
        int i;
        long temp = 0;

        for (i = 0; i < 8; i++) {
            temp += MachByteFunc.uLong(b[i]) << (7 - i) * 8;
        }
        columnType = (short) ((temp >> 56) & 0xff);
        precision = (int) ((temp >> 28) & 0xfffffff);
        scale = (int) (temp & 0xfffffff);
    }

    public int getColumnType() {
        return columnType;
    }

    public void setColumnType(int columnType) {
        this.columnType = columnType;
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
