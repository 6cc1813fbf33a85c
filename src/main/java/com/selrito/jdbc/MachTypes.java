/*
 * Defines three sets of integer type codes and static switches that translate between them or give
 * display names. The first set is java.sql.Types plus SQL_* extension codes. The second is the
 * CMD_* column codes, with IDD_* and long-form aliases. The third is the SQL_APPEND_TYPE_* codes 0
 * to 15. Each switch returns a fixed fallback ("NULL", 0 or SQL_APPEND_TYPE_NULL) for codes it
 * does not list, so an unknown code looks the same as the null type, and round trips through the
 * append codes can lose detail.
 */
package com.selrito.jdbc;

import java.sql.Types;

public class MachTypes {

    /**
     * getSQLTypeNameForSQL puts these extension codes in the same switch as java.sql.Types
     * constants, so they must differ from those values; a clash would not compile, because case
     * labels must be distinct.
     */
    public static final int SQL_IPV4 = 2104;
    public static final int SQL_IPV6 = 2106;
    public static final int SQL_TEXT = 2110;
    public static final int SQL_JSON = 2111;
    public static final int SQL_USMALLINT = 2201;
    public static final int SQL_UINTEGER = 2202;
    public static final int SQL_UBIGINT = 2203;

    public static final int CMD_FIX_FLAG = 0;
    public static final int CMD_VAR_FLAG = 1;
    public static final int CMD_TIME_FLAG = 2;

    /**
     * Any CMD codes that share a switch must keep distinct values, or that switch stops compiling.
     */
    public static final int CMD_VARCHAR_TYPE = 5;
    public static final int CMD_DATE_TYPE = 6;
    public static final int CMD_INT16_TYPE = 4;
    public static final int CMD_INT32_TYPE = 8;
    public static final int CMD_INT64_TYPE = 12;
    public static final int CMD_FLT32_TYPE = 16;
    public static final int CMD_FLT64_TYPE = 20;
    public static final int CMD_NUL_TYPE = 24;
    public static final int CMD_AVG_TYPE = 28;
    public static final int CMD_IPV4_TYPE = 32;
    public static final int CMD_IPV6_TYPE = 36;
    public static final int CMD_BOOL_TYPE = 40;    
    public static final int CMD_CHAR_TYPE = 45;
    public static final int CMD_TEXT_TYPE = 49;
    public static final int CMD_CLOB_TYPE = 53;
    public static final int CMD_BLOB_TYPE = 57;

    public static final int CMD_JSON_TYPE = 61;
    public static final int CMD_BINARY_TYPE = 97;
    public static final int CMD_IPNET_TYPE = 101;
    public static final int CMD_UINT16_TYPE = 104;
    public static final int CMD_UINT32_TYPE = 108;
    public static final int CMD_UINT64_TYPE = 112;
    public static final int CMD_BYTE_TYPE = 60;
    public static final int CMD_BIT_TYPE = 64;
    public static final int CMD_NUM_TYPE = 68;
    public static final int CMD_TNUM_TYPE = 72;
    public static final int CMD_NIB_TYPE = 76;
    public static final int CMD_REF_TYPE = 80;
    public static final int CMD_LIS_TYPE = 84;
    public static final int CMD_MAX_TYPE = 252;
    /**
     * The IDD names only alias existing CMD values and add no codes, so a switch can list either
     * the IDD name or the CMD name, but not both.
     */
    public static final int IDD_TYPE_INTEGER = CMD_INT32_TYPE;
    public static final int IDD_TYPE_BYTES = CMD_BYTE_TYPE;
    public static final int IDD_TYPE_CHAR = CMD_CHAR_TYPE;
    public static final int IDD_TYPE_VARCHAR = CMD_VARCHAR_TYPE;
    public static final int IDD_TYPE_BIT = CMD_BIT_TYPE;
    public static final int IDD_TYPE_DATE = CMD_DATE_TYPE;
    public static final int IDD_TYPE_NUMERIC = CMD_NUM_TYPE;
    public static final int IDD_TYPE_TNUMERIC = CMD_TNUM_TYPE;
    public static final int IDD_TYPE_NIBBLE = CMD_NIB_TYPE;
    public static final int IDD_TYPE_REF = CMD_REF_TYPE;
    public static final int IDD_TYPE_BOOLEAN = CMD_BOOL_TYPE;
    public static final int IDD_TYPE_LIST = CMD_LIS_TYPE;
    public static final int IDD_TYPE_NULL = CMD_NUL_TYPE;

    /**
     * Long-form aliases used by the switches below. For example, CMD_SHORT_TYPE is the same value
     * 4 as CMD_INT16_TYPE.
     */
    public static final int CMD_SHORT_TYPE = CMD_INT16_TYPE;
    public static final int CMD_USHORT_TYPE = CMD_UINT16_TYPE;
    public static final int CMD_INTEGER_TYPE = CMD_INT32_TYPE;
    public static final int CMD_UINTEGER_TYPE = CMD_UINT32_TYPE;
    public static final int CMD_LONG_TYPE = CMD_INT64_TYPE;
    public static final int CMD_ULONG_TYPE = CMD_UINT64_TYPE;
    public static final int CMD_FLOAT_TYPE = CMD_FLT32_TYPE;
    public static final int CMD_DOUBLE_TYPE = CMD_FLT64_TYPE;

    /**
     * The append codes run 0 to 15 with no gaps. Code 0 is the null code and is also the fallback
     * for both mappings into this set.
     */
    public static final int SQL_APPEND_TYPE_NULL = 0;
    public static final int SQL_APPEND_TYPE_INT16 = 1;
    public static final int SQL_APPEND_TYPE_INT32 = 2;
    public static final int SQL_APPEND_TYPE_INT64 = 3;
    public static final int SQL_APPEND_TYPE_UINT16 = 4;
    public static final int SQL_APPEND_TYPE_UINT32 = 5;
    public static final int SQL_APPEND_TYPE_UINT64 = 6;
    public static final int SQL_APPEND_TYPE_FLT32 = 7;
    public static final int SQL_APPEND_TYPE_FLT64 = 8;
    public static final int SQL_APPEND_TYPE_IPV4 = 9;
    public static final int SQL_APPEND_TYPE_IPV6 = 10;
    public static final int SQL_APPEND_TYPE_DATE = 11;
    public static final int SQL_APPEND_TYPE_VARCHAR = 12;
    public static final int SQL_APPEND_TYPE_CLOB = 13;
    public static final int SQL_APPEND_TYPE_BLOB = 14;
    public static final int SQL_APPEND_TYPE_JSON = 15;

    /**
     * Takes a java.sql.Types value or an SQL_* extension code and returns its upper-case name.
     * SQL_UBIGINT (2203) gives "UBIGINT"; an unlisted code such as Types.TIME or Types.REAL gives
     * "NULL".
     */
    public static String getSQLTypeNameForSQL(int type)
    {
        switch (type) {
            case Types.BIGINT:
                return "BIGINT";
            case Types.BINARY:
                return "BINARY";
            case Types.FLOAT:
                return "FLOAT";
            case Types.DOUBLE:
                return "DOUBLE";
            case Types.CHAR:
                return "CHAR";
            case Types.VARCHAR:
                return "VARCHAR";
            case Types.NUMERIC:
                return "NUMERIC";
            case Types.INTEGER:
                return "INTEGER";
            case Types.SMALLINT:
                return "SMALLINT";
            case Types.DATE:
                return "DATE";
            case Types.TIMESTAMP:
                return "TIMESTAMP";
            case SQL_IPV4:
                return "IPV4";
            case SQL_IPV6:
                return "IPV6";
            case SQL_TEXT:
                return "TEXT";
            case SQL_JSON:
                return "JSON";
            case SQL_USMALLINT:
                return "USMALLINT";
            case SQL_UINTEGER:
                return "UINTEGER";
            case SQL_UBIGINT:
                return "UBIGINT";
            case Types.BOOLEAN:
                return "BOOLEAN";
            case Types.CLOB:
                return "CLOB";
            case Types.BLOB:
                return "BLOB";

        }
        return "NULL";
    }
    
    /**
     * Takes a CMD code. Some codes share a name: CMD_BIT_TYPE and CMD_BINARY_TYPE both give
     * "BINARY", and CMD_NUM_TYPE and CMD_TNUM_TYPE both give "NUMERIC", so a name does not
     * identify its code. CMD_DATE_TYPE is named "TIMESTAMP".
     */
    public static String getSelritoTypeNameForSelrito(int type)
    {
        switch (type) {
            case CMD_BIT_TYPE:
                return "BINARY";
            case CMD_BLOB_TYPE:
                return "BLOB";
            case CMD_CHAR_TYPE:
                return "CHAR";
            case CMD_CLOB_TYPE:
                return "CLOB";
            case CMD_BINARY_TYPE:
                return "BINARY";
            case CMD_NUM_TYPE:
                return "NUMERIC";
            case CMD_TNUM_TYPE:
                return "NUMERIC";
            case CMD_NUL_TYPE:
                return "NULL";
            case CMD_DATE_TYPE:
                return "TIMESTAMP";
            case CMD_FLOAT_TYPE:
                return "FLOAT";
            case CMD_DOUBLE_TYPE:
                return "DOUBLE";
            case CMD_BOOL_TYPE:
                return "BOOLEAN";
            case CMD_INTEGER_TYPE:
                return "INTEGER";
            case CMD_LONG_TYPE:
                return "BIGINT";
            case CMD_IPV4_TYPE:
                return "IPV4";
            case CMD_IPV6_TYPE:
                return "IPV6";
            case CMD_IPNET_TYPE:
                return "IPNET";
            case CMD_JSON_TYPE:
                return "JSON";
            case CMD_USHORT_TYPE:
                return "USMALLINT";
            case CMD_UINTEGER_TYPE:
                return "UINTEGER";
            case CMD_ULONG_TYPE:
                return "UBIGINT";
            case CMD_SHORT_TYPE:
                return "SMALLINT";
            case CMD_TEXT_TYPE:
                return "TEXT";
            case CMD_VARCHAR_TYPE:
                return "VARCHAR";
        }
        return "NULL";
    } 

    /**
     * Takes a java.sql.Types value but uses different names from getSQLTypeNameForSQL: INTEGER
     * gives "INT", VARCHAR gives "TEXT" and DOUBLE gives "MONEY". Only eight types are listed; any
     * other gives "NULL".
     */
    public static String getiSpeeenerTypeNameForSQL(int type){

        switch (type)
        {
            case Types.CHAR:
                return "CHAR";
            case Types.INTEGER:
                return "INT";
            case Types.VARCHAR:
                return "TEXT";
            case Types.DATE:
                return "DATE";
            case Types.TIMESTAMP:
                return "TIMESTAMP";
            case Types.DOUBLE:
                return "MONEY";
            case Types.REAL:
                return "REAL";
            case Types.TIME:
                return "TIME";
            default:
                return "NULL";
        }
    }

    /**
     * Unlike getSQLTypeForSelrito, this returns only standard java.sql.Types. TEXT becomes
     * LONGVARCHAR; IPv4, IPv6 and JSON become VARCHAR; unsigned codes widen to a larger signed
     * type. It returns 0, the value of Types.NULL, for the null code and anything unlisted.
     */
    public static int getSQLTypeForJava(int type)
    {
        switch (type)
        {
            case CMD_CHAR_TYPE:
                return Types.CHAR;
            case CMD_VARCHAR_TYPE:
                return Types.VARCHAR;
            case CMD_TEXT_TYPE:
                return Types.LONGVARCHAR;
            case CMD_CLOB_TYPE:
                return Types.CLOB;
            case CMD_BLOB_TYPE:
                return Types.BLOB;
            case CMD_BINARY_TYPE:
                return Types.BINARY;
            case CMD_BIT_TYPE:
                return Types.BINARY;
            case CMD_NUM_TYPE:
                return Types.NUMERIC;
            case CMD_TNUM_TYPE:
                return Types.NUMERIC;
            case CMD_NUL_TYPE:
                return Types.NULL;
            case CMD_DATE_TYPE:
                // DATE columns map to TIMESTAMP rather than Types.DATE, which matches the name
                // getSelritoTypeNameForSelrito gives them.
                return Types.TIMESTAMP;
            case CMD_FLOAT_TYPE:
                return Types.FLOAT;
            case CMD_DOUBLE_TYPE:
                return Types.DOUBLE;
            case CMD_SHORT_TYPE:
                return Types.SMALLINT;
            case CMD_BOOL_TYPE:
                return Types.BOOLEAN;
            case CMD_INTEGER_TYPE:
                return Types.INTEGER;
            case CMD_LONG_TYPE:
                return Types.BIGINT;
            case CMD_IPV4_TYPE:
                return Types.VARCHAR;
            case CMD_IPV6_TYPE:
                return Types.VARCHAR;
            case CMD_JSON_TYPE:
                return Types.VARCHAR;
            case CMD_USHORT_TYPE:
                // Unsigned codes widen: 16-bit unsigned becomes INTEGER, and both 32-bit and
                // 64-bit unsigned become BIGINT.
                return Types.INTEGER;
            case CMD_UINTEGER_TYPE:
                return Types.BIGINT;
            case CMD_ULONG_TYPE:
                return Types.BIGINT;

        }
        // 0 is the value of Types.NULL, so an unlisted code such as CMD_IPNET_TYPE (101) is
        // reported as null.
        return 0;
    }

    /**
     * Returns the SQL_* extension codes for TEXT, JSON, IPv4, IPv6 and the unsigned integers, so
     * the result can fall outside java.sql.Types. The other codes map the same way as in
     * getSQLTypeForJava.
     */
    public static int getSQLTypeForSelrito(int type)
    {
        switch (type)
        {
            case CMD_CHAR_TYPE:
                return Types.CHAR;
            case CMD_VARCHAR_TYPE:
                return Types.VARCHAR;
            case CMD_TEXT_TYPE:
                return SQL_TEXT;
            case CMD_CLOB_TYPE:
                return Types.CLOB;
            case CMD_BLOB_TYPE:
                return Types.BLOB;
            case CMD_BINARY_TYPE:
                return Types.BINARY;
            case CMD_JSON_TYPE:
                return SQL_JSON;
            case CMD_BIT_TYPE:
                return Types.BINARY;
            case CMD_NUM_TYPE:
                return Types.NUMERIC;
            case CMD_TNUM_TYPE:
                return Types.NUMERIC;
            case CMD_NUL_TYPE:
                return Types.NULL;
            case CMD_DATE_TYPE:
                return Types.TIMESTAMP;
            case CMD_FLOAT_TYPE:
                return Types.FLOAT;
            case CMD_DOUBLE_TYPE:
                return Types.DOUBLE;
            case CMD_SHORT_TYPE:
                return Types.SMALLINT;
            case CMD_BOOL_TYPE:
                return Types.BOOLEAN;
            case CMD_INTEGER_TYPE:
                return Types.INTEGER;
            case CMD_LONG_TYPE:
                return Types.BIGINT;
            case CMD_IPV4_TYPE:
                return SQL_IPV4;
            case CMD_IPV6_TYPE:
                return SQL_IPV6;
            case CMD_USHORT_TYPE:
                return SQL_USMALLINT;
            case CMD_UINTEGER_TYPE:
                return SQL_UINTEGER;
            case CMD_ULONG_TYPE:
                return SQL_UBIGINT;

        }
        // Unlisted codes, such as CMD_IPNET_TYPE or CMD_BYTE_TYPE, return 0, which is Types.NULL.
        return 0;
    }

    /**
     * Lists all 16 append codes, so the final return of 0 is reached only for values outside 0 to
     * 15.
     */
    public static int getSQLTypeForAppendAll(int type)
    {
        switch (type)
        {
            case SQL_APPEND_TYPE_INT16:
                return Types.SMALLINT;
            case SQL_APPEND_TYPE_INT32:
                return Types.INTEGER;
            case SQL_APPEND_TYPE_INT64:
                return Types.BIGINT;
            case SQL_APPEND_TYPE_UINT16:
                return SQL_USMALLINT;
            case SQL_APPEND_TYPE_UINT32:
                return SQL_UINTEGER;
            case SQL_APPEND_TYPE_UINT64:
                return SQL_UBIGINT;
            case SQL_APPEND_TYPE_VARCHAR:
                return Types.VARCHAR;
            case SQL_APPEND_TYPE_BLOB:
                return Types.BLOB;
            case SQL_APPEND_TYPE_CLOB:
                return Types.CLOB;
            case SQL_APPEND_TYPE_JSON:
                return SQL_JSON;
            case SQL_APPEND_TYPE_FLT32:
                return Types.FLOAT;
            case SQL_APPEND_TYPE_FLT64:
                return Types.DOUBLE;
            case SQL_APPEND_TYPE_IPV4:
                return SQL_IPV4;
            case SQL_APPEND_TYPE_IPV6:
                return SQL_IPV6;
            case SQL_APPEND_TYPE_DATE:
                return Types.TIMESTAMP;
            case SQL_APPEND_TYPE_NULL:
                return Types.NULL;
        }

        return 0;
    }

    /**
     * Several SQL types fold into one append code: SQL_TEXT and CLOB both give
     * SQL_APPEND_TYPE_CLOB, and BINARY and BLOB both give SQL_APPEND_TYPE_BLOB. For example,
     * SQL_TEXT (2110) gives 13, and getSQLTypeForAppendAll(13) returns Types.CLOB, not SQL_TEXT.
     */
    public static int getAppendAllTypeForSQLType(int type)
    {
        switch (type)
        {
            case Types.VARCHAR:
                return SQL_APPEND_TYPE_VARCHAR;
            case SQL_TEXT:
            case Types.CLOB:
                return SQL_APPEND_TYPE_CLOB;
            case Types.BLOB:
                return SQL_APPEND_TYPE_BLOB;
            case SQL_JSON:
                return SQL_APPEND_TYPE_JSON;
            case Types.BINARY:
                return SQL_APPEND_TYPE_BLOB;
            case Types.TIMESTAMP:
                return SQL_APPEND_TYPE_DATE;
            case Types.FLOAT:
                return SQL_APPEND_TYPE_FLT32;
            case Types.DOUBLE:
                return SQL_APPEND_TYPE_FLT64;
            case Types.SMALLINT:
                return SQL_APPEND_TYPE_INT16;
            case Types.INTEGER:
                return SQL_APPEND_TYPE_INT32;
            case Types.BIGINT:
                return SQL_APPEND_TYPE_INT64;
            case SQL_IPV4:
                return SQL_APPEND_TYPE_IPV4;
            case SQL_IPV6:
                return SQL_APPEND_TYPE_IPV6;
            case SQL_USMALLINT:
                return SQL_APPEND_TYPE_UINT16;
            case SQL_UINTEGER:
                return SQL_APPEND_TYPE_UINT32;
            case SQL_UBIGINT:
                return SQL_APPEND_TYPE_UINT64;
            case Types.NULL:
                return SQL_APPEND_TYPE_NULL;
        }

        // Unlisted types such as Types.CHAR, Types.NUMERIC or Types.BOOLEAN end here with the null
        // code, the same result as Types.NULL.
        return SQL_APPEND_TYPE_NULL;
    }

    /**
     * Maps CMD codes directly to append codes without going through SQL types. It folds the same
     * way: TEXT and CLOB become CLOB, and BINARY and BLOB become BLOB.
     */
    public static int getAppendAllTypeForSelrito(int type) {
        switch (type) {
            case CMD_TEXT_TYPE:
            case CMD_CLOB_TYPE:
                return SQL_APPEND_TYPE_CLOB;
            case CMD_BLOB_TYPE:
                return SQL_APPEND_TYPE_BLOB;
            case CMD_JSON_TYPE:
                return SQL_APPEND_TYPE_JSON;
            case CMD_BINARY_TYPE:
                return SQL_APPEND_TYPE_BLOB;
            case CMD_DATE_TYPE:
                return SQL_APPEND_TYPE_DATE;
            case CMD_FLOAT_TYPE:
                return SQL_APPEND_TYPE_FLT32;
            case CMD_DOUBLE_TYPE:
                return SQL_APPEND_TYPE_FLT64;
            case CMD_SHORT_TYPE:
                return SQL_APPEND_TYPE_INT16;
            case CMD_INTEGER_TYPE:
                return SQL_APPEND_TYPE_INT32;
            case CMD_LONG_TYPE:
                return SQL_APPEND_TYPE_INT64;
            case CMD_IPV4_TYPE:
                return SQL_APPEND_TYPE_IPV4;
            case CMD_IPV6_TYPE:
                return SQL_APPEND_TYPE_IPV6;
            case CMD_USHORT_TYPE:
                return SQL_APPEND_TYPE_UINT16;
            case CMD_UINTEGER_TYPE:
                return SQL_APPEND_TYPE_UINT32;
            case CMD_ULONG_TYPE:
                return SQL_APPEND_TYPE_UINT64;
            case CMD_VARCHAR_TYPE:
                return SQL_APPEND_TYPE_VARCHAR;
        }
        // CHAR, BOOLEAN, NUMERIC, BIT and the null code are not listed, so they get
        // SQL_APPEND_TYPE_NULL; for example, CMD_CHAR_TYPE (45) returns 0.
        return SQL_APPEND_TYPE_NULL;
    }
}
