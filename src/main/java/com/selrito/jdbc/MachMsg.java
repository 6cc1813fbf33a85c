/*
 * Holds the fixed message texts for driver errors as public string constants, with no behaviour of
 * its own. Some are complete sentences. Others contain %d or %s placeholders in
 * java.util.Formatter syntax, so they need exactly the matching arguments in order. A few end with
 * a colon and a space so a value can be appended directly. Several templates end with a newline,
 * which then becomes part of the final message text.
 */
package com.selrito.jdbc;

public class MachMsg {
    /**
     * Takes two integers: the protocol code read, then the sequence flag, matching the order of
     * the brackets.
     */
    public static final String INVALID_INIT_PROTOCOL  = "invalid protocol while reading init packet(protocol=[%d], seqFlag=[%d])";
    public static final String INVALID_NEXT_PROTOCOL  = "invalid protocol while reading next packet(protocol=[%d], seqFlag=[%d])";
    /**
     * Takes a single %d protocol code; the four templates that follow take the same single
     * argument.
     */
    public static final String INVALID_CONNECT_PROTOCOL = "invalid protocol while connecting (%d)";
    public static final String INVALID_DISCONNECT_PROTOCOL = "invalid protocol while disconnecting (%d)";
    public static final String INVALID_FETCH_PROTOCOL = "invalid protocol while fetching (%d)";
    public static final String INVALID_EXECDIRECT_PROTOCOL = "invalid protocol while execdirect (%d)";
    public static final String INVALID_FREE_PROTOCOL = "invalid protocol while closing (%d)";
    /**
     * Two integer arguments, shown either side of the != in the text; the trailing newline ends up
     * in the message.
     */
    public static final String INVALID_RETURN_PROTOCOL = "invalid protocol after executing(%d != %d)\n";
	public static final String CONNECT_BROKER_FAILURE = "Connect broker failure";
	public static final String REJECT_CONNECTION = "server rejected the connection";
    /**
     * Column index first, then the numeric type code; it also ends with a newline.
     */
    public static final String UNKNOWN_TYPE = "unknown type : index=%d, type=%d\n";
    /**
     * Has no placeholder and ends with a colon and a space, so the offending type is concatenated
     * after it rather than formatted in.
     */
    public static final String UNKNOWN_SQL_TYPE = "unknown SQL type : ";
    public static final String INVALID_DATE_FORMAT = "Invalid date format.";
    public static final String INVALID_TIME_FORMAT = "Invalid time format.";
    public static final String INVALID_TIMESTAMP_FORMAT = "Invalid timestamp format.";
	public static final String MISMATCH_DATA_TYPE = "mismatched data type.";
	public static final String NO_DATA = "data does not exist.";
    /**
     * Takes two integer column counts and ends with a newline.
     */
    public static final String APPEND_COLUMN_COUNT_DIFFER = "column counts differ.(%d != %d)\n";
	public static final String APPEND_CLOSE_TIMEOUT = "return timeout protocol while append close";
	public static final String APPEND_CLOSE_REMAINDATA = "return append data protocol while append close";
	public static final String APPEND_CLOSE_INVALID_PROTOCOL = "return invalid protocol while append close";
	public static final String NOT_SUPPORTED_DATA_TYPE = "data type not supported.";
	public static final String NOT_SUPPORTED_METHOD = "this method not supported.";
	public static final String NOT_SUPPORTED_OPERATION = "operation not yet supported.";
	public static final String NOT_SUPPORTED_PROCEDURE = "stored procedures not supported.";
	public static final String OVER_MAX_STMT_NUM = "exceeding maximum statement number.";
	/**
	 * This and the port message are prefixes: the rejected URL or port text is appended after the
	 * colon.
	 */
	public static final String INVALID_SELRITO_URL = "Invalid Selrito URL: ";
	public static final String INVALID_SELRITO_PORT = "Invalid Selrito port number: ";
	public static final String NOT_SELECT_QUERY = "this is not select query";
	public static final String INVALID_EXECUTE = "invalid execution";
	public static final String INVALID_EXEC_UPDATE = "invalid UpdateCount";
	public static final String INVALID_EXEC_BATCH = "invalid execute batch";
	public static final String INVALID_RESULTSET = "invalid resultset";
    public static final String INVALID_BINARY_OBJECT = "invalid binary object type";
    public static final String INVALID_APPEND_OPEN = "invalid append open result";
    public static final String INVALID_APPEND_CALLBACK = "invalid append set error callback";    
    public static final String INVALID_APPEND_FLUSH = "invalid append flush";
    public static final String INVALID_APPEND_DATA = "invalid append data";
    public static final String INVALID_APPEND_CLOSE = "invalid append close";
	public static final String NOT_SUPPORTED_UDT = "UDTs are not supported.";

	//setXXX, checkXXX
	public static final String MISSING_CHECK = "missing in parameter at index";
	public static final String CONNECTION_TIMEOUT = "connection timeout.";
	public static final String QUERY_TIMEOUT = "query timeout.";
	public static final String INVALID_TIMEOUT = "timeout value must be greater than 0.";
	public static final String INVALID_CONNECTION = "connetion is not valid";
	public static final String LESS_INDEX_VALIDATE = "cannot address an index less than 1.";
	/**
	 * The offending parameter number comes first, then the number of parameters available.
	 */
	public static final String MORE_INDEX_VALIDATE = "attempted to assign a value to parameter %d when there are only %d parameters";
	/**
	 * %s receives the column name that was looked up.
	 */
	public static final String NO_COLUMN_NAME = "column(%s) does not exist";
	public static final String OUT_OF_INDEX = "out of index";
	public static final String INVALID_COLUMN_INDEX = "invalid column index";
	public static final String INVALID_PARAM_INDEX = "invalid parameter index";
	/**
	 * Two %s strings, each followed by a newline, so the message spans several lines.
	 */
	public static final String FAIL_TO_CONNECT_SERVER = "cannot connect to server on %s\n%s\n";
	public static final String NO_TABLENAME = "specify tablename.";
	public static final String UNSUPPORTED_ENCODING = "unsupported charset";
	public static final String TABLE_NOT_EXIST = "table does not exist.";

	//DEBUG
	public static final String STMT_ID_DUPLICATE = "Try to create statement with exist id: %d.";
	public static final String STMT_NOT_EXIST = "There is no Statement with id : %d.";
	public static final String PACKET_READ_FAILED = "Try to read %d bytes but only %d bytes available.";
}
