/*
 * Runs the client side of a binary request and reply protocol to a database server over one TCP
 * socket. It covers login, direct and prepared SQL, row fetching, freeing statements and bulk row
 * append. Each request is built in the shared packet buffer: the header room is skipped, id, type
 * and value fields are written, then writePacketHeader fills the header before the bytes go to
 * mcbOut. readFromSoc reads replies into the read buffer of the statement named in each packet
 * header, and callers walk them field by field with readNext. A session needs connectSocket, then
 * init, then connect, and every reconnect path repeats that order after clean. Append calls share
 * state across calls: the cached column layout, the row counters, and rows queued in packet until
 * it nears 64K or is flushed or closed.
 */
package com.selrito.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Methods that send or read are mostly synchronized on this instance, so one thread at a time uses
 * the shared packet buffer and the socket streams; the helpers that are not synchronized are
 * reached from synchronized callers or only probe hosts.
 */
public class MachProtocol {

	static final int MCB_PROTOCOL_CNT = 9;
	static final int MCB_PROTOCOL_MAJOR_VERSION = 4;
	static final int MCB_PROTOCOL_MINOR_VERSION = 0;
	static final int MCB_PROTOCOL_FIX_VERSION = 0;
	
	/**
	 * A reply arrives either as one COMPLETE packet or as a BEGIN packet, any number of MIDDLE
	 * packets and an END packet; readFromSoc keeps reading until COMPLETE or END arrives for the
	 * statement it waits on.
	 */
	static final int MCB_PACKET_MODE_COMPLETE = 0;
	static final int MCB_PACKET_MODE_BEGIN = 1;
	static final int MCB_PACKET_MODE_MIDDLE = 2;
	static final int MCB_PACKET_MODE_END = 3;

	/**
	 * Type codes written by writeType just before each field value, telling the reader how the
	 * value is encoded.
	 */
	static final long MCB_PROTOCOL_TYPE = 1;
	static final long MCB_STRING_TYPE = 2;
	static final long MCB_BINARY_TYPE = 3;
	static final long MCB_SCHAR_TYPE = 4;
	static final long MCB_UCHAR_TYPE = 5;
	static final long MCB_SSHORT_TYPE = 6;
	static final long MCB_USHORT_TYPE = 7;
	static final long MCB_SINT_TYPE = 8;
	static final long MCB_UINT_TYPE = 9;
	static final long MCB_SLONG_TYPE = 10;
	static final long MCB_ULONG_TYPE = 11;
	static final long MCB_DATE_TYPE = 12;
	static final long MCB_ROWS_TYPE = 13;
	static final long MCB_TNUMERIC_TYPE = 241;

	static final long MCB_NUMBER_TYPE = 3570;

	/**
	 * Packet-level protocol codes carried in the packet header; callers accept a reply only when
	 * it has the request's own code or MCB_ERROR_PROTOCOL, and throw on anything else.
	 */
	static final long MCB_ERROR_PROTOCOL = 1163022162;
	static final long MCB_CONNECT_PROTOCOL = 0;
	static final long MCB_DISCONNECT_PROTOCOL = 1;
	static final long MCB_INVALID_PROTOCOL = 2;
	static final long MCB_LARGE_PROTOCOL = 3;
	static final long MCB_TIMEOUT_PROTOCOL = 4;
	static final long MCB_ADMIN_PROTOCOL = 5;
	static final long MCB_PREPARE_PROTOCOL = 6;
	static final long MCB_EXECUTE_PROTOCOL = 7;
	static final long MCB_EXECDIRECT_PROTOCOL = 8;
	static final long MCB_FETCH_PROTOCOL = 9;
	static final long MCB_FREE_PROTOCOL = 10;
/*
 * for Append Protocol
 */
	static final long MCB_APPEND_OPEN_PROTOCOL = 11;
	static final long MCB_APPEND_DATA_PROTOCOL = 12;
	static final long MCB_APPEND_CLOSE_PROTOCOL = 13;

	static final long MCB_COLLECTORMANAGER_PROTOCOL = 14;
	static final long MCB_COLLECTOR_META_PROTOCOL = 15;
	static final long MCB_COLLECTOR_SOURCE_PROTOCOL = 16;

	static final long MCB_MSG_PROTOCOL = 17;
	
	static final long MCB_EXECARRAY_PROTOCOL = 18;
	static final long MCB_APPEND_BATCH_PROTOCOL = 19;

	static final long MCB_MAX_MAX_PROTOCOL = 20;

	/**
	 * Field ids for the login request and its reply, handled in connect.
	 */
	static final long MCB_C_VERSION_ID = 1;
	static final long MCB_C_CLIENT_ID = 2;
	static final long MCB_C_LANG_ID = 3;
	static final long MCB_C_DATABASE_ID = 4;
	static final long MCB_C_ENDIAN_ID = 5;
	static final long MCB_C_USER_ID = 6;
	static final long MCB_C_PASSWORD_ID = 7;
	static final long MCB_C_TIMEOUT_ID = 8;

	static final long MCB_C_SID_ID = 64;
	static final long MCB_C_SHC_ID = 65;
	static final long MCB_C_IP_ID = 66;
	static final long MCB_C_NODE_STATE = 80;
	static final long MCB_C_TIMEZONE_ID = 112;

	static final long MCB_C_SLANG_ID = 9;

	/**
	 * Field ids for a result code, a message and an extended message, read by checkResult,
	 * getErrorMessage, printError and checkAppendErrorAndProcess.
	 */
	static final long MCB_R_RESULT_ID = 16;
	static final long MCB_R_MESSAGE_ID = 17;
	static final long MCB_R_EMESSAGE_ID = 18;

	/**
	 * Field ids for prepare and execute requests and replies; several E_ and D_ ids share values
	 * with the P_ ids, so a reply field is told apart by its number alone.
	 */
	static final long MCB_P_STATEMENT_ID = 32;
	static final long MCB_P_BINDS_ID = 33;
	static final long MCB_P_ID_ID = 34;
	static final long MCB_P_ROWS_ID = 35;
	static final long MCB_P_COLUMNS_ID = 36;
	static final long MCB_P_TABLE_ID = 37;
	static final long MCB_P_COLNAME_ID = 38;
	static final long MCB_P_COLTYPE_ID = 39;
	static final long MCB_P_DDF_ID = 40;
	static final long MCB_P_PARAMTYPE_ID = 41;

	static final long MCB_E_BIND_ID = 48;
	static final long MCB_E_PARAM_ID = 49;
	static final long MCB_E_OUTPARAM_ID = 50;
	static final long MCB_E_STATEMENT_ID = 32;
	static final long MCB_E_ID_ID = 34;
	static final long MCB_E_ROWS_ID = 35;
	static final long MCB_E_COLUMNS_ID = 36;
	static final long MCB_E_TABLE_ID = 37;
	static final long MCB_E_COLNAME_ID = 38;
	static final long MCB_E_COLTYPE_ID = 39;
	static final long MCB_E_ENDIAN_ID = 52;
	static final long MCB_E_PARAMTYPE_ID = 41;

	static final long MCB_D_ID_ID = 34;
	static final long MCB_D_STATEMENT_ID = 64;
	static final long MCB_D_ROWS_ID = 35;
	static final long MCB_D_COLUMNS_ID = 36;
	static final long MCB_D_TABLE_ID = 37;
	static final long MCB_D_COLNAME_ID = 38;
	static final long MCB_D_COLTYPE_ID = 39;
	static final long MCB_D_PARAMTYPE_ID = 41;

	/**
	 * Field ids for fetch requests and for the row values that come back.
	 */
	static final long MCB_F_ID_ID = 80;
	static final long MCB_F_ROWS_ID = 81;
	static final long MCB_F_VALUE_ID = 82;

	/**
	 * Field ids for freeing a statement and for the success and failure counts returned when an
	 * append is closed.
	 */
	static final long MCB_X_ID_ID = 96;
	static final long MCB_X_APPEND_SUCCESS_ID = 97;
	static final long MCB_X_APPEND_FAILURE_ID = 98;

	/**
	 * Result codes compared with MachResult.getResult; only MCB_OK_RESULT passes checkResult, and
	 * MCB_LAST_RESULT marks the end of fetched rows.
	 */
	static final long MCB_TIMEOUT_RESULT = 1918126413;
	static final long MCB_LARGE_RESULT = 1917604423;
	static final long MCB_INVALID_RESULT = 1917406806;
	static final long MCB_NONE_RESULT = 1917733196;
	static final long MCB_OK_RESULT = 1917799263;
	static final long MCB_LAST_RESULT = 1917604692;
	static final long MCB_ERROR_RESULT = 1917013343;

	/**
	 * Null markers that appendAllWriteBinary writes for a null value of each type. Two examples:
	 * MCB_INT_NULL equals Integer.MIN_VALUE, and MCB_UINT_NULL cast to int is -1, all bits set.
	 */
	static final short MCB_SHORT_NULL = (short) 0x8000;

	static final int MCB_USHORT_NULL = 0x0000FFFF;

	static final int MCB_INT_NULL = 0x80000000;

	static final long MCB_UINT_NULL = 0xFFFFFFFFL;

	static final long MCB_LONG_NULL = 0x8000000000000000L;

	static final long MCB_ULONG_NULL = 0xFFFFFFFFFFFFFFFFL;
	/**
	 * Byte form of the unsigned 64-bit null; new BigInteger(1, these bytes) gives 2^64 - 1, which
	 * appendULong writes as all bits set.
	 */
	static final byte[] MCB_ULONG_NULL_BYTE = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };

	static final float MCB_FLOAT_NULL = Float.MAX_VALUE;

	static final double MCB_DOUBLE_NULL = Double.MAX_VALUE;

	static final long MCB_DATETIME_NULL = 0xFFFFFFFFFFFFFFFFL;

	/**
	 * Zero arrays sized to the IPv4 and IPv6 column widths, 5 and 17 bytes, as returned by
	 * getPrecisionForAppendAll.
	 */
	static final byte[] MCB_IPV4_NULL = new byte[5];

	static final byte[] MCB_IPV6_NULL = new byte[17];

	static final String SQL_NULL_STR = "NULL";
 
	/**
	 * MAX_BUF_64K is both the capacity given to packet and the limit the append paths check before
	 * sending.
	 */
	static final int MAX_BUF_128M = 134217728;
	static final int MAX_BUF_64K = (64 * 1024);

	/**
	 * Passed to the MachStatement built in connect and used as the statement id in the login
	 * request header.
	 */
	static final int STMT_MAX_NUM = 1024;

	/**
	 * Server error number that afterExec stores in appendErrorNo instead of throwing, so the
	 * append paths can reconnect to another host.
	 */
	static final int ERR_XM_BROKER_NOT_ACTIVE = 7043;
	static final long clientEndian = 0x01;
	/**
	 * Every request skips this many bytes first, writes its fields, and only then has
	 * writePacketHeader fill the header in at the start.
	 */
	static final int PACKET_HEADER_SIZE = 16;
	MachConnection mcbConn = null;
	private Socket mcbSocket = null;
	/**
	 * Index into mcbConn.hostList of the current socket's host, -1 until connectSocket succeeds;
	 * checkSocket probes only this host, and connectSocket(String.valueOf(hostIndex)) skips it.
	 */
	private int hostIndex = -1;
	/**
	 * Set by connectSocket and set to null by clean; every request writes through mcbOut and reads
	 * through mcbIn.
	 */
	private MachInputStream mcbIn = null;
	private MachOutputStream mcbOut = null;
	/**
	 * Table name and error check count of the open append, kept so the reconnect paths can reopen
	 * the same append after a new login.
	 */
	private String appendTableName = null;	
	/**
	 * Cached layout of the append target, where index 0 is the time column; appendWriteBinary
	 * loads it only while columns is 0, so the arrays allow at most 256 columns including the time
	 * column.
	 */
	private int[] columnType = new int[256];
	private int[] columnPrecision = new int[256];
	private int columns = 0;
	private int oneRowLen = 0;
	private long errorCheckCount = 0;
	/**
	 * Rows written into packet since the last send; the flush methods send nothing while it is 0,
	 * and every successful send resets it.
	 */
	private long appendAddCount = 0;
	private long successCount = 0;
	private long failureCount = 0;
	/**
	 * -1 when no error is pending; ERR_XM_BROKER_NOT_ACTIVE makes appendOpen, appendData and
	 * appendDataByTime reconnect; checkAppendErrorAndProcess stores the server's number here, 0
	 * for an OK reply.
	 */
	private long appendErrorNo = -1;
	private MachAppendCallback callback = null;	

	/**
	 * The single outgoing buffer for every request. Each non-append request clears it, so such a
	 * request made between appendOpen and the next append send drops the rows queued there.
	 */
	MachBuffer packet = null;

	public MachProtocol() {
	}

	/**
	 * Opens a socket to the first reachable host at once; init and then connect must still run
	 * before any request is sent.
	 */
	public MachProtocol(MachConnection conn) throws SQLException {
		mcbConn = conn;
		connectSocket(null);
	}

	/**
	 * Wraps any exception as an SQLException with the same message and stack trace, but with no
	 * SQLState and no vendor code.
	 */
	public SQLException convertException(Exception ex) {
		SQLException res = new SQLException(ex.getMessage());
		res.setStackTrace(ex.getStackTrace());

		return res;
	}

    /**
     * The message becomes the original message, a comma and desc, and the given SQLState and error
     * code are kept; close uses it with 9043.
     */
    public SQLException convertException(Exception ex, String sqlState, int errorCode, String desc) {
        SQLException res;

        res = new SQLException(ex.getMessage() +", "+ desc, sqlState, errorCode);
        res.setStackTrace(ex.getStackTrace());

        return res;
    }	

	/**
	 * Probes every host in list order with a throwaway socket and returns true at the first one
	 * that accepts within the connection timeout. It never touches mcbSocket or hostIndex; callers
	 * use it to decide whether a lost connection can be recovered.
	 */
	public boolean checkAllSocket() throws SQLException {
		Socket s = null;
		int i;
		
		InetSocketAddress serverAddr = null;

		for(i = 0; i < mcbConn.hostList.size(); i++) {
			HostInfo info = mcbConn.hostList.get(i);
			
			try {
				serverAddr = new InetSocketAddress(info.getHost(), info.getPort());
				s = new Socket();
				s.connect(serverAddr, mcbConn.getConnectionTimeout());
				s.close();
				
				return true;
			} catch (Exception ex) {
				continue;
			}
		}
		
		return false;
	}

	/**
	 * Probes only the current host with a throwaway socket; when hostIndex is out of range, for
	 * example -1 before any connect, it prints a note and returns false.
	 */
	public boolean checkSocket() throws SQLException {
		Socket s = null;
		boolean result = true;
		InetSocketAddress serverAddr = null;
		HostInfo info;

		if ((hostIndex >= 0) && (hostIndex < mcbConn.hostList.size())) {
			info = mcbConn.hostList.get(hostIndex);
		} else {
			System.out.println("Host list does not setted");
			return false;
		}

		try {
			serverAddr = new InetSocketAddress(info.getHost(), info.getPort());
			s = new Socket();
			s.connect(serverAddr, mcbConn.getConnectionTimeout());
			s.close();
		} catch (Exception ex) {
			result = false;
		}
		
		return result;
	}
	
	/**
	 * except is a host index written as a decimal string, or null to try every host. Hosts are
	 * tried in order: a ConnectException moves on to the next host, and any other exception, such
	 * as a timeout, is thrown at once. With hosts A, B and C and except "0", B is tried and then
	 * C.
	 */
	public void connectSocket(String except) throws SQLException {
		HostInfo info;
		int i;
		
		InetSocketAddress serverAddr = null;

		for(i = 0; i < mcbConn.hostList.size(); i++) {
			if (except != null) {
				if (i == Integer.parseInt(except)) {
					continue;
				}
			}
			
			info = mcbConn.hostList.get(i);
			serverAddr = new InetSocketAddress(info.getHost(), info.getPort());
			mcbSocket = new Socket();
			try {
				// The read timeout is set before connecting, so it applies to every later read on
				// this socket.
				mcbSocket.setSoTimeout(mcbConn.getSocketTimeout());
				mcbSocket.connect(serverAddr, mcbConn.getConnectionTimeout());
				hostIndex = i;
				break;
			} catch (ConnectException ce) {
				// try the next host
			} catch (Exception ex) {
				throw convertException(ex);
			}
		}

		// i reaches the list size only when the loop ends without a break, that is when no host
		// connected or every host was skipped.
		if (i == mcbConn.hostList.size())
			throw new SQLException("Connect broker failure", "", 9043);

		try {
			mcbIn = new MachInputStream(mcbSocket.getInputStream());
			mcbOut = new MachOutputStream(mcbSocket.getOutputStream());
			// A new 64K packet buffer replaces the old one, so any append rows queued before a
			// reconnect are not carried over.
			packet = new MachBuffer(MAX_BUF_64K);
		} catch (Exception ex) {
			throw convertException(ex);
		}
	}

	/**
	 * Each packet header gives the mode, protocol, body length and statement id, and the body is
	 * added to that statement's read buffer. Replies for other statements are stored while
	 * waiting, and are found later by the early return below. The protocol is recorded only from
	 * COMPLETE and BEGIN packets. The method returns once a COMPLETE or END packet arrives for
	 * this_stmtId, and any failure becomes an SQLException.
	 */
	public synchronized void readFromSoc(boolean closeFlag, int this_stmtId) throws SQLException {
		MachStatement tmpstmt;
		MachBuffer tmpBuf, b;

		int cmd, pSize, stmtId;
		long pProtocol;

		b = ((MachStatement) mcbConn.getStatement(this_stmtId)).getReadBuffer();

		// The statement's reply may already be finished, stored while another statement was
		// reading, so nothing more is read from the socket.
		if (b.getLastPacketFlag() == MCB_PACKET_MODE_COMPLETE || b.getLastPacketFlag() == MCB_PACKET_MODE_END)
			return;

		try {

			while (true) {

				cmd = mcbIn.readPacketFlag();
				pProtocol = mcbIn.getPacketProtocol();
				pSize = mcbIn.getPacketLength();
				stmtId = mcbIn.getStmtId();

				// The id in the header must name a statement registered with the connection, since
				// its read buffer receives the body.
				tmpstmt = (MachStatement) mcbConn.getStatement(stmtId);
				tmpBuf = tmpstmt.getReadBuffer();

				switch (cmd) {
				case MCB_PACKET_MODE_COMPLETE:
					tmpBuf.setBuffer(cmd, mcbIn.readBytes(pSize));
					tmpBuf.setProtocol(pProtocol);

					break;

				case MCB_PACKET_MODE_BEGIN:
					tmpBuf.setBuffer(cmd, mcbIn.readBytes(pSize));
					tmpBuf.setProtocol(pProtocol);

					break;

				case MCB_PACKET_MODE_MIDDLE:
					tmpBuf.setBuffer(cmd, mcbIn.readBytes(pSize));
					break;
				case MCB_PACKET_MODE_END:
					tmpBuf.setBuffer(cmd, mcbIn.readBytes(pSize));
					break;
				default:
					throw new SQLException(String.format("[" + new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(new Date()) + "] invalid protocol while reading next packet(protocol=[%d], seqFlag=[%d])", cmd, pProtocol));
				}

				// Only the end of this statement's reply stops the loop; a finished reply for
				// another statement is kept and reading goes on.
				if ((cmd == MCB_PACKET_MODE_END || cmd == MCB_PACKET_MODE_COMPLETE) && (this_stmtId == stmtId))
					break;

			}
		} catch (Exception ex) {
			throw convertException(ex);
		}
		return;
	}

	/**
	 * Handshake sent right after connectSocket and before connect: a fixed client string goes out,
	 * and exactly the 9 bytes of RES_READY must come back.
	 */
	public synchronized void init() throws SQLException {
		final String RES_READY = "CMI_READY";
		String ready;

		try {
			mcbOut.writeString("CMI_JDBC1");
			mcbOut.flush();

			// Any shorter or different reply closes the socket through clean and fails the
			// handshake.
			ready = new String(mcbIn.readBytes(RES_READY.length()));

			if (ready.length() != RES_READY.length()) {
				clean();
				throw new SQLException("server rejected the connection");
			}
			if (!ready.equals(RES_READY)) {
				clean();
				throw new SQLException("server rejected the connection");
			}
			
		} catch (Exception ex) {
			throw convertException(ex);
		}
	}

	/**
	 * Login exchange. A temporary statement receives the reply, and its fields set the server
	 * version, endian, session id and time zone on the connection. An unknown field closes the
	 * socket and fails. The statement is closed only after a successful reply.
	 */
	public synchronized void connect(String user, String password) throws SQLException {
		long protocol;
		long getEndian;
		MachStatement statement;

		statement = new MachStatement(mcbConn, STMT_MAX_NUM);
		mcbConn.addStatement(statement);
		MachBuffer tmpBuf = statement.getReadBuffer();

		packet.clear();
		packet.skip(PACKET_HEADER_SIZE);
		packet.writeProtocol(MCB_C_VERSION_ID);
		packet.writeType(MCB_ULONG_TYPE);
		// The version field is the 8 bytes built by makeVersion.
		packet.writeBytes(makeVersion(MCB_PROTOCOL_MAJOR_VERSION, MCB_PROTOCOL_MINOR_VERSION, MCB_PROTOCOL_FIX_VERSION));

		packet.writeProtocol(MCB_C_CLIENT_ID);
		packet.writeType(MCB_STRING_TYPE);
		// String fields are written as a length followed by the text, where the length is
		// String.length() of the value.
		packet.writeLength("JDBC".length());
		packet.writeString("JDBC");

		packet.writeProtocol(MCB_C_LANG_ID);
		packet.writeType(MCB_STRING_TYPE);
		{
			String s= mcbConn.getEncoding();
			packet.writeLength(s.length());
			packet.writeString(s);
		}

		packet.writeProtocol(MCB_C_DATABASE_ID);
		packet.writeType(MCB_STRING_TYPE);
		{
			packet.writeLength(mcbConn.getCatalog().length());
			packet.writeString(mcbConn.getCatalog());
		}

		// C_USER_ID
		packet.writeProtocol(MCB_C_USER_ID); 
		packet.writeType(MCB_STRING_TYPE);
		packet.writeLength(user.length());
		packet.writeString(user);

		// C_PASSWORD_ID
		packet.writeProtocol(MCB_C_PASSWORD_ID); 
		packet.writeType(MCB_STRING_TYPE);
		packet.writeLength(password.length());
		packet.writeString(password);

		packet.writeProtocol(MCB_C_TIMEOUT_ID);
		packet.writeType(MCB_ULONG_TYPE);
		packet.writeLong(3000000);

		packet.writeProtocol(MCB_C_SHC_ID);
		packet.writeType(MCB_UINT_TYPE);
		packet.writeInt(mcbConn.getShowHiddenColumns());
		
		// The time zone is sent only when the connection has one set; the reply's time zone field
		// is then stored with its offset in seconds.
		if (!mcbConn.getTimezoneStr().isEmpty()) {
			packet.writeProtocol(MCB_C_TIMEZONE_ID);
			packet.writeType(MCB_STRING_TYPE);
			packet.writeLength(mcbConn.getTimezoneStr().length());
			packet.writeString(mcbConn.getTimezoneStr());
		}
		
		packet.writePacketHeader(MCB_CONNECT_PROTOCOL, MCB_PACKET_MODE_COMPLETE, STMT_MAX_NUM);

		try {
			mcbOut.writeBytes(packet.getBuf(), packet.getCurrPos());
			mcbOut.flush();

			// Waits for a finished reply whose header names the new statement's id.
			readFromSoc(false, statement.getStatementId());

			protocol = tmpBuf.getProtocol();
			// printError throws when the error reply carries a message; with no message it
			// returns, and the method goes on to close the statement.
			if (protocol == MCB_ERROR_PROTOCOL) {
				printError(tmpBuf);
			} else if (protocol == MCB_CONNECT_PROTOCOL) {
				MachPacket mp;
				mp = tmpBuf.readNext();

				while (mp != null) {
					protocol = mp.getProtocol();
					mp.getType();

					if (protocol == MCB_R_RESULT_ID) {
						// Throws on any result other than OK, and reads the message from the
						// fields that remain in tmpBuf.
						checkResult(mp.getResult(), tmpBuf);

					} else if (protocol == MCB_C_VERSION_ID) {
						String x = mp.getVersion();
						mcbConn.setVersion(x);
					} else if (protocol == MCB_C_SLANG_ID) {
						mp.getString();
					} else if (protocol == MCB_C_ENDIAN_ID) {
						getEndian = mp.getEndian();
						mcbConn.setEndian(getEndian);
					} else if (protocol == MCB_C_SID_ID) {
						long sid = mp.getSessionId();
						mcbConn.setSessionId(sid);
					} else if ((protocol == MCB_R_MESSAGE_ID) || (protocol == MCB_C_NODE_STATE)) {
						// ignored
					} else if (protocol == MCB_C_TIMEZONE_ID) {
						String timeZoneStr = mp.getTimeZone();

						mcbConn.setTimezoneStr(timeZoneStr);
						
						long timeZoneSec = mcbConn.convertTimeZone(timeZoneStr);
						mcbConn.setTimezoneSec(timeZoneSec);
					} else {
						// Any field id not handled above aborts the login and closes the socket.
						clean();

						throw new SQLException(String.format("[" + new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(new Date()) + "] invalid protocol while connecting (%d)", protocol));
					}

					mp = tmpBuf.readNext();
				}

			} else {
				clean();

				throw new SQLException(String.format("[" + new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(new Date()) + "] invalid protocol while connecting (%d)", tmpBuf.getProtocol()));
			}
			statement.close();

		} catch (Exception ex) {
			throw convertException(ex);
		}
	}

	/**
	 * Throws on any result other than OK, with the error number padded to five digits: error 42
	 * with message "x" gives "[ERR-00042: x]" and vendor code 42. Reading the message uses up the
	 * rest of b.
	 */
	public void checkResult(MachResult r, MachBuffer b) throws SQLException {
		if (r.getResult() != MCB_OK_RESULT) {
			String msg = getErrorMessage(b);
			throw new SQLException(String.format("[ERR-%05d: %s]", r.getErrorNo(), msg), "", (int) r.getErrorNo());
		}
	}

	public Socket getSocket() {
		return mcbSocket;
	}

	/**
	 * Builds 8 bytes: major and minor as 2-byte big-endian values, then fix as a 4-byte big-endian
	 * value. Protocol 4.0.0 gives {0,4,0,0,0,0,0,0}, and a major of 300 gives res[0] = 1 and
	 * res[1] = 44.
	 */
	public byte[] makeVersion(int majorVersion, int minorVersion, int fixVersion) {
		byte[] res = new byte[8];
		int j = 0;

		res[0] = (byte) (majorVersion / 256);
		res[1] = (byte) (majorVersion % 256);

		res[2] = (byte) (minorVersion / 256);
		res[3] = (byte) (minorVersion % 256);

		// Writes fix from its most significant byte down; when i is 0 the cast alone keeps the
		// lowest byte.
		for (int i = 3; i >= 0; i--) {
			if (i > 0) {
				res[4 + j++] = (byte) (fixVersion >>> (i * 8));
			} else {
				res[4 + j++] = (byte) (fixVersion);
			}
		}
		return res;
	}

	public void setAppendTableName(String sql) {
		this.appendTableName = sql;
	}
	
	public String getAppendTableName() {
		return this.appendTableName;
	}
	
	public void setErrorCheckCount(long count) {
		this.errorCheckCount = count;
	}
	
	public long getErrorCheckCount() {
		return this.errorCheckCount;
	}

	public void increaseAppendAddCount() {
		this.appendAddCount++;
	}

	public void setAppendAddCount(long count) {
		this.appendAddCount = count;
	}
	
	public long getAppendAddCount() {
		return this.appendAddCount;
	}
	
	public void setSuccessCount(long count) {
		this.successCount = count;
	}
	
	public long getSuccessCount() {
		return this.successCount;
	}
	
	public void setFailureCount(long count) {
		this.failureCount = count;
	}
	
	public long getFailureCount() {
		return this.failureCount;
	}

	/**
	 * Closes the input stream, the output stream and the socket, ignoring I/O errors, and sets
	 * each to null; calling it again does nothing.
	 */
	public synchronized void clean() {
		if (mcbIn != null) {
            try {
            	mcbIn.close();
            } catch (IOException ex) {
            }
			mcbIn = null;
		}

		if (mcbOut != null) {
            try {
            	mcbOut.close();
            } catch (IOException ex) {
            }
			mcbOut = null;
		}

		if (mcbSocket != null) {
            try {
                mcbSocket.close();
            } catch (IOException ex) {
            }
			mcbSocket = null;
		}
	}

	/**
	 * Sends a disconnect request on a fresh statement. The finally block always removes that
	 * statement, returns its id and closes the socket, whether the reply was good, bad or never
	 * came.
	 */
	public synchronized void disconnect() throws SQLException {
		MachStatement disconStmt = null;

		disconStmt = new MachStatement(mcbConn, mcbConn.getStmtMaxNum());
		mcbConn.addStatement(disconStmt);
		MachBuffer tmpBuf = disconStmt.getReadBuffer();

		try {

			packet.clear();
			packet.skip(PACKET_HEADER_SIZE);
			packet.writeProtocol(MCB_C_TIMEOUT_ID);
			packet.writeType(MCB_ULONG_TYPE);
			packet.writeLong(3000000);

			packet.writePacketHeader(MCB_DISCONNECT_PROTOCOL, MCB_PACKET_MODE_COMPLETE, mcbConn.getStmtMaxNum());
			mcbOut.writeBytes(packet.getBuf(), packet.getCurrPos());
			mcbOut.flush();

			readFromSoc(true, disconStmt.getStatementId());

			long pProtocol;
			MachPacket mp;

			pProtocol = tmpBuf.getProtocol();

			// An error reply without a message returns here; the finally block still releases the
			// statement and closes the socket.
			if (pProtocol == MCB_ERROR_PROTOCOL) {
				printError(tmpBuf);
				return;
			}

			// A FREE reply is accepted as well as a DISCONNECT reply.
			if (pProtocol != MCB_DISCONNECT_PROTOCOL && pProtocol != MCB_FREE_PROTOCOL) {
				clean();
				throw new SQLException(String.format("[" + new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(new Date()) + "] invalid protocol while disconnecting (%d)", pProtocol));
			}

			mp = tmpBuf.readNext();

			if (mp != null) {
				long protocol = mp.getProtocol();
				mp.getType();

				if (protocol == MCB_R_RESULT_ID) {
					checkResult(mp.getResult(), tmpBuf);
				}
			}

		}	
		catch (SocketException ex) {
			try {
				// With more than one host, a lost connection counts as done when some host still
				// answers; otherwise the SocketException is thrown, and the inner catch converts
				// it a second time.
				if (mcbConn.hostList.size() > 1) {
					if (checkAllSocket() == true) {
						clean();
					} else {
						throw convertException(ex);
					}
				} else {
					throw convertException(ex);
				}
			} catch (Exception ex2) {
				throw convertException(ex2);
			}
		} 
		catch (Exception ex) {
			throw convertException(ex);
		}
		finally {
			mcbConn.removeStatement(disconStmt);
			mcbConn.returnStatementId(disconStmt.getStatementId());
			clean();
		}
	}

	/**
	 * Sends SQL for direct execution and walks the reply through afterExec, which returns 0 for an
	 * update count, 1 for a result set and -1 when neither was seen. The use flag is false during
	 * the exchange and becomes true only on success. Exceptions pass through unchanged, so execSQL
	 * can tell a SocketException apart.
	 */
	public synchronized int execSQLinternal(MachStatement stmt, String sql) throws Exception {
		int retVal = -1;

		int this_stmtId = stmt.getStatementId();
		mcbConn.writeLogWithDate(sql, this_stmtId);

		stmt.setUseFlag(false);

		int colNum = 0;

		packet.clear();
		packet.skip(PACKET_HEADER_SIZE);
		packet.writeProtocol(MCB_D_STATEMENT_ID);
		packet.writeType(MCB_STRING_TYPE);

		// The SQL text is written with its length in the connection's encoding.
		packet.writeStringWithLen(sql, mcbConn.getEncoding());

		packet.writeProtocol(MCB_P_ID_ID);
		packet.writeType(MCB_ULONG_TYPE);
		packet.writeLong(this_stmtId);

		packet.writePacketHeader(MCB_EXECDIRECT_PROTOCOL, MCB_PACKET_MODE_COMPLETE, this_stmtId);

		// A new result set for each execution; afterExec attaches it to stmt when the reply
		// reports rows or columns.
		MachResultSet rslt = new MachResultSet(stmt);

		try {
			mcbOut.writeBytes(packet.getBuf(), packet.getCurrPos());
			mcbOut.flush();

			retVal = afterExec(MCB_EXECDIRECT_PROTOCOL, MCB_P_ROWS_ID, MCB_P_COLUMNS_ID, stmt, rslt, colNum);

			stmt.setUseFlag(true);
		} catch (Exception ex) {
			throw ex;
		}

		return retVal;
	}

	/**
	 * Waits until some host answers, then runs execSQLinternal once more. On failure it stops the
	 * statement's timer, returns its id and throws the converted exception, so no further retry
	 * happens.
	 */
	public synchronized int reExecSQL(MachStatement stmt, String sql) throws SQLException {
		int retVal = -1;

		int this_stmtId = stmt.getStatementId();
		
		long t0, t1;
        t0 = System.currentTimeMillis();
        
        while (true) {
        	
        	if (checkAllSocket() == true)
        		break;
        		
        	t1 = System.currentTimeMillis();
        	
        	// The wait ends when any host accepts a connection or when getConnectionTimeout()
        	// times 1000 milliseconds have passed; execSQLinternal runs in either case.
        	if (t1 - t0 >= mcbConn.getConnectionTimeout() * 1000.0) {
                break;
            }
        }

		try {
			retVal = execSQLinternal(stmt, sql);

		} catch (SQLException sqlex) {
			MachStatement tmpstmt = stmt;
			if (tmpstmt.timeHandle != null) {
				tmpstmt.timeHandle.cancel(false);
				tmpstmt.scheduler.shutdown();
				tmpstmt.timeHandle = null;
			}

			mcbConn.returnStatementId(this_stmtId);
			throw convertException(sqlex);

		} catch (Exception ex) {
			MachStatement tmpstmt = stmt;
			if (tmpstmt.timeHandle != null) {
				tmpstmt.timeHandle.cancel(false);
				tmpstmt.scheduler.shutdown();
				tmpstmt.timeHandle = null;
			}

			mcbConn.returnStatementId(this_stmtId);
			throw convertException(ex);
		}

		return retVal;
	}

	/**
	 * When the connection is lost, that is a SocketException, or an SQLException while the current
	 * host no longer answers, the connection is rebuilt with a new socket, handshake and login. The
	 * SQL then runs once more through reExecSQL, and a second failure is not retried. An
	 * SQLException while the host still answers, such as a server error result, stops the
	 * statement's timer and reaches the caller as it is. Other failures stop the statement's timer
	 * and return its id.
	 */
	public synchronized int execSQL(MachStatement stmt, String sql) throws SQLException {
		int retVal = -1;

		int this_stmtId = stmt.getStatementId();

		try {
			retVal = execSQLinternal(stmt, sql);

		} catch (SQLException sqlex) {
			// The current host still answers, so the SQLException came from the server and goes to
			// the caller as it is.
			if (checkSocket() == true) {
				if (stmt.timeHandle != null) {
					stmt.timeHandle.cancel(false);
					stmt.scheduler.shutdown();
					stmt.timeHandle = null;
				}
				throw sqlex;
			}
			try {

				// Same order as the first login: close the old socket, connect, handshake, log in,
				// then run the SQL again.
				clean();

				connectSocket(null);
				init();
				connect(mcbConn.getUser(), mcbConn.getPassword());

				retVal = reExecSQL(stmt, sql);
			} catch (Exception ex) {
				throw convertException(ex);
			}
		} catch (SocketException ex) {
			// A SocketException reaches here from writing the request, since execSQLinternal
			// rethrows it unchanged; failures while reading arrive as SQLException from
			// readFromSoc.
			try {

				clean();

				connectSocket(null);

				init();
				connect(mcbConn.getUser(), mcbConn.getPassword());
				retVal = reExecSQL(stmt, sql);
			} catch (Exception eex) {
				throw convertException(eex);
			}
		} catch (Exception ex) {
			MachStatement tmpstmt = (MachStatement) stmt;
			if (tmpstmt.timeHandle != null) {
				tmpstmt.timeHandle.cancel(false);
				tmpstmt.scheduler.shutdown();
				tmpstmt.timeHandle = null;
			}

			mcbConn.returnStatementId(this_stmtId);
			throw convertException(ex);
		}

		return retVal;
	}

	/**
	 * Builds column metadata from the next fields of stmt's read buffer. For replies other than
	 * append open, one leading field is read first, and when it is a DDF field its string is read
	 * and dropped. Then exactly colNum * 3 fields are read, 6 for 2 columns, expected as table,
	 * column name and type for each column.
	 */
	private MachTableMetaData getMetaData(long protocol, int colNum, MachStatement stmt) throws SQLException {
		MachTableMetaData metaData = new MachTableMetaData(mcbConn, colNum);
		MachBuffer b = stmt.getReadBuffer();

		MachPacket mp;

		long typeP;
		String tableName = "";
		String colName = "";

		int colCnt = 0;

		if (protocol != MCB_APPEND_OPEN_PROTOCOL) {
			mp = b.readNext();
			typeP = mp.getProtocol();
			mp.getType(); 
			if (typeP == MCB_P_DDF_ID) {
				mp.getString();
			}
		}

		while (colCnt < (colNum * 3)) {

			mp = b.readNext();
			typeP = mp.getProtocol();
			mp.getType(); 

			switch ((int) typeP) {
			case (int) MCB_P_TABLE_ID:
				tableName = mp.getString();
				break;
			case (int) MCB_P_COLNAME_ID:
				colName = mp.getString();
				break;
			case (int) MCB_P_COLTYPE_ID:
				// A column is added using the table name and column name seen most recently, so
				// each column's name fields must come before its type field.
				metaData.addColumn(tableName, colName, mp.getValue());
				break;

			}
			colCnt++;
		}

		return metaData;
	}

	/**
	 * Reads exactly paramNum fields; only parameter-type fields add an entry, and fields of any
	 * other id still count toward paramNum.
	 */
	private MachTableMetaParam getMetaParam(long protocol, int paramNum, MachStatement stmt) throws SQLException {
		MachTableMetaParam metaParam = new MachTableMetaParam(mcbConn, paramNum);
		MachBuffer b = stmt.getReadBuffer();

		MachPacket mp;
		
		long typeP;
		int pCnt = 0;

		while (pCnt < paramNum) {
			mp = b.readNext();
			typeP = mp.getProtocol();
			mp.getType(); 

			switch ((int) typeP) {
			case (int) MCB_P_PARAMTYPE_ID:
				metaParam.addParam(mp.getValue());
				break;
			}
			pCnt++;
		}

		return metaParam;
	}

	/**
	 * Sends a fetch request for statement sId that asks for the statement's fetch size in rows,
	 * then reads replies into rs until the rows run out. A row count of 0 or a LAST result ends
	 * the loop. A positive row count means more replies follow on the same id.
	 */
	public synchronized void execFetch(MachResultSet rs, int colNum, long sId) throws SQLException {

		long protocol;
		long result;

		MachBuffer b = null;

		b = ((MachStatement) (rs.getStatement())).getReadBuffer();

		packet.clear();
		packet.skip(PACKET_HEADER_SIZE);
		packet.writeProtocol(MCB_F_ID_ID);
		packet.writeType(MCB_ULONG_TYPE);
		packet.writeLong(sId);
		packet.writeProtocol(MCB_F_ROWS_ID);
		packet.writeType(MCB_ULONG_TYPE);
		long fSize = rs.getStatement().getFetchSize();
		packet.writeLong(fSize);
		packet.writePacketHeader(MCB_FETCH_PROTOCOL, MCB_PACKET_MODE_COMPLETE, (int) sId);

		int fCount = 0;
		boolean flag = false;

		try {
			mcbOut.writeBytes(packet.getBuf(), packet.getCurrPos());
			mcbOut.flush();

			// The result set is marked incomplete before reading, and only a LAST result marks it
			// complete again.
			rs.setFetchComplete(false);

			while (true) {
				readFromSoc(false, (int) sId);

				if (b.getProtocol() == MCB_ERROR_PROTOCOL) {
					printError(b);
				} else if (b.getProtocol() == MCB_FETCH_PROTOCOL) {

					MachPacket mp = b.readNext();
					while (mp != null) {

						protocol = mp.getProtocol();
						mp.getType();

						if (protocol == MCB_R_RESULT_ID) {
							MachResult result1 = mp.getResult();
							result = result1.getResult();
							if (result == MCB_LAST_RESULT) {
								rs.setFetchComplete(true);
								flag = true;
								// the reply ends here; a prepared statement's next run reads a new one
								b.clear();
								break;
							} else if (result != MCB_OK_RESULT) {
								String msg = getErrorMessage(b);
								throw new SQLException(String.format("[ERR-%05d: %s]", result1.getErrorNo(), msg));
							}
						}

						else if (protocol == MCB_F_VALUE_ID) {
							// read row data
							readRow(colNum, mp, rs);
							fCount++;
						} else if (protocol == MCB_F_ROWS_ID) {
							// A positive count keeps the loop reading further replies, while 0
							// ends it after this reply.
							int rowCount = (int) mp.getSLong();
							if (rowCount > 0)
								flag = false;
							else if (rowCount == 0) {
								flag = true;
							}
						}
						mp = b.readNext();
					}

				} else if (b.getBufLength() == 0 && b.getProtocol() == MCB_CONNECT_PROTOCOL) {
					throw new SQLException(String.format("[" + new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(new Date()) + " sid:"+ sId+ "] Connect broker failure", "", 9043));
				} else {
					throw new SQLException(String.format("[" + new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(new Date()) + " sid:"+ sId+ "] invalid protocol while fetching (%d)", b.getProtocol()));
				}
				if (flag) {
					break;
				}
			} // while
		} catch (Exception ex) {
			throw convertException(ex);
		}

	}

	/**
	 * Each byte becomes two lowercase hex digits, so {0x0A, 0xFF} gives "0aff"; a null or empty
	 * array gives null.
	 */
	public static String byteArrayToHex(byte[] a) {
		if (a != null && a.length != 0) {
			StringBuffer sb = new StringBuffer(a.length * 2);
			for (int i = 0; i < a.length; i++) {
				// A "0" is put in front and the last two characters are kept: 0x0A gives "0a" and
				// then "0a", while 0xFF gives "0ff" and then "ff".
				String str = "0" + Integer.toHexString(0xFF & a[i]);
				sb.append(str.substring(str.length() - 2));
			}
			return sb.toString();
		} else {
			return null;
		}
	}

	/**
	 * Reads one row-value field as colNum values in column order, choosing the reader from the
	 * result set's metadata type for each 1-based column, and adds the finished row to the result
	 * set.
	 */
	private synchronized void readRow(int colNum, MachPacket mp, MachResultSet rslt) throws SQLException {
		MachRow row = new MachRow(rslt.getEncoding());
		row.setSize(colNum);
		for (int i = 0; i < colNum; i++) {
			int type = rslt.getTableMetaData().getColumnType(i + 1);
			rslt.getTableMetaData().getPrecision(i + 1);

			// type codes are the server's column type ids
			switch (type) {
			case MachTypes.CMD_SHORT_TYPE:
			case MachTypes.CMD_BOOL_TYPE:
				row.setColumn(i, type, mp.getQpdShort());
				break;
			case MachTypes.CMD_VARCHAR_TYPE:
			case MachTypes.CMD_TEXT_TYPE:
			case MachTypes.CMD_JSON_TYPE:
			case MachTypes.CMD_BINARY_TYPE:
				row.setColumn(i, type, mp.getBinary());
				break;
			case MachTypes.CMD_DATE_TYPE:
				row.setColumn(i, type, mp.getDate());
				break;
			case MachTypes.CMD_INTEGER_TYPE:
				row.setColumn(i, type, mp.getQpdInt());
				break;
			case MachTypes.CMD_LONG_TYPE:
				row.setColumn(i, type, mp.getQpdLong());
				break;
			case MachTypes.CMD_FLOAT_TYPE:
				row.setColumn(i, type, mp.getQpdFloat());
				break;
			case MachTypes.CMD_DOUBLE_TYPE:
				row.setColumn(i, type, mp.getQpdDouble());
				break;
			case MachTypes.CMD_IPV4_TYPE:
				row.setColumn(i, type,mp.getIpv4());
				break;
			case MachTypes.CMD_IPV6_TYPE:
				row.setColumn(i, type,mp.getIpv6());
				break;
			case MachTypes.CMD_USHORT_TYPE:
				row.setColumn(i, type, mp.getQpdUShort());
				break;
			case MachTypes.CMD_UINTEGER_TYPE:
				row.setColumn(i, type, mp.getQpdUInt());
				break;
			case MachTypes.CMD_ULONG_TYPE:
				row.setColumn(i, type, mp.getQpdULong());
				break;
			default:
				System.out.format("unknown type : index=%d, type=%d\n", i, type);
				break;
			}
		}

		rslt.addRow(row);
	}

	/**
	 * Sends the statement id and SQL text as a prepare request. afterExecForPrepare stores the
	 * parameter count, the parameter types and, for a query, the column metadata. The result is 1
	 * when columns were reported and -1 otherwise, and the use flag becomes true only on success.
	 */
	public synchronized int setPrepareStatement(MachPreparedStatement pstmt, String sql, int stmtId) throws SQLException {

		pstmt.setUseFlag(false);

		packet.clear();
		packet.skip(PACKET_HEADER_SIZE);
		packet.writeProtocol(MCB_P_ID_ID);
		packet.writeType(MCB_ULONG_TYPE);
		packet.writeLong(stmtId);

		packet.writeProtocol(MCB_P_STATEMENT_ID);
		packet.writeType(MCB_STRING_TYPE);
		packet.writeStringWithLen(sql, mcbConn.getEncoding());

		packet.writePacketHeader(MCB_PREPARE_PROTOCOL, MCB_PACKET_MODE_COMPLETE, stmtId);

		int retVal = -1;

		try {
			mcbOut.writeBytes(packet.getBuf(), packet.getCurrPos());
			mcbOut.flush();

			int colNum = 0;
			retVal = afterExecForPrepare(pstmt, new MachResultSet(pstmt), colNum);

			pstmt.setUseFlag(true);
		} catch (Exception ex) {
			throw convertException(ex);
		}

		return retVal;
	}

	/**
	 * Writes a parameter field for the bind values: 10 bytes are reserved after its type, holding
	 * the block length at pos and the value count at pos + 8. Each non-null value is written
	 * padded to an even length, and the block is padded to a multiple of 8. With no non-null
	 * values, neither slot is filled.
	 */
	public void writeBindingValues(MachBuffer bStmt, Vector columnsValue) {
		MachColumnData data;
		byte[] bValue;
		int cnt = 0;
		int size = 0;
		int len;
		int pos;
		Enumeration e;

		// size starts at 2 to count the 2 bytes after the 8-byte length slot.
		size = 2;
		len = 0;
		pos = 0;

		e = columnsValue.elements();

		bStmt.writeProtocol(MCB_E_PARAM_ID);
		bStmt.writeType(MCB_BINARY_TYPE);

		pos = bStmt.getCurrPos();
		bStmt.skip(10);

		while (e.hasMoreElements()) {
			data = (MachColumnData) e.nextElement();
			// Null entries are skipped entirely and do not count toward cnt.
			if (data == null)
				continue;
			cnt += 1;
			
			bValue = data.getBindValue();

			bStmt.writeBytesEvenSize(bValue);
			
			if ((bValue.length % 2) == 1) {
				size += bValue.length + 1;
			} else {
				size += bValue.length;
			}
		}

		if (cnt > 0) {
			// pad the parameter block to a multiple of 8 bytes
			len = ((size + (8 - 1)) & ~(8 - 1));
			int pad = len - size;
			if (pad > 0) {
				byte[] tmp = new byte[pad];
				bStmt.writeBytesOrgSize(tmp);
			}

			bStmt.writeParamLength(pos, len);
			bStmt.writeParamCnt(pos + 8, cnt);
		}
	}

	/**
	 * Sends an execute request with the statement id and bind values. For a query, the result set
	 * made at prepare time supplies colNum, so rows in the reply are read with that layout; any
	 * other statement gets a new result set. Exceptions pass through unchanged to
	 * execPrepareStatement.
	 */
	public synchronized int execPrepareStatementInternal(MachPreparedStatement pstmt, Vector columnsValue) throws Exception {
		int colNum = 0;

		packet.clear();
		packet.skip(PACKET_HEADER_SIZE);

		packet.writeProtocol(MCB_P_ID_ID);
		packet.writeType(MCB_ULONG_TYPE);
		int stmtId = pstmt.getStatementId();
		packet.writeLong(stmtId);

		writeBindingValues(packet, columnsValue);

		packet.writePacketHeader(MCB_EXECUTE_PROTOCOL, MCB_PACKET_MODE_COMPLETE, stmtId);

		int retVal = -1;
		MachResultSet rslt = null;

		try {
			mcbOut.writeBytes(packet.getBuf(), packet.getCurrPos());
			mcbOut.flush();

			if (pstmt.isSelect) {
				rslt = pstmt.getRslt();

				// A query with no result set stored at prepare time stops the statement's timer
				// and fails without reading the reply.
				if (rslt == null) {
					if (pstmt.timeHandle != null) {
						pstmt.timeHandle.cancel(false);
						pstmt.scheduler.shutdown();
						pstmt.timeHandle = null;
					}
					throw new SQLException("data does not exist.");
				} 

				colNum = rslt.getTableMetaData().getColumnCount();
			} else {
				rslt = new MachResultSet(pstmt);
			}

			retVal = afterExec(MCB_EXECUTE_PROTOCOL, MCB_P_ROWS_ID, MCB_P_COLUMNS_ID, pstmt, rslt,
					colNum);
		} catch (Exception ex) {
			throw ex;
		}

		return retVal;
	}

	/**
	 * Waits until some host answers or the connection timeout passes, then executes once more; on
	 * failure it stops the statement's timer and throws the converted exception.
	 */
	public synchronized int reExecPrepareStatement(MachPreparedStatement pstmt, Vector columnsValue) throws SQLException {
		int retVal = -1;

		long t0, t1;
        t0 = System.currentTimeMillis();
        
        while (true) {
        	if (checkAllSocket() == true)
        		break;
        		
        	t1 = System.currentTimeMillis();
        	
        	if (t1 - t0 >= mcbConn.getConnectionTimeout() * 1000.0) {
                break;
            }
        }

		try {
			retVal = execPrepareStatementInternal(pstmt, columnsValue);			
		} catch (Exception ex) {
			if (pstmt.timeHandle != null) {
				pstmt.timeHandle.cancel(false);
				pstmt.scheduler.shutdown();
				pstmt.timeHandle = null;
			}

			throw convertException(ex);
		}

		return retVal;
	}

	/**
	 * Recovers from a lost connection only when the current host no longer answers and the SQL
	 * text is known. It then reconnects, logs in, prepares again under the same statement id, and
	 * executes through reExecPrepareStatement. Every other failure stops the statement's timer and
	 * is thrown.
	 */
	public synchronized int execPrepareStatement(MachPreparedStatement pstmt, Vector columnsValue) throws SQLException {
		int retVal = -1;

		try {
			retVal = execPrepareStatementInternal(pstmt, columnsValue);
		} catch (SocketException ex) {
			if ((checkSocket() == false) && pstmt.sqlStmt != null) {
				clean();
				connectSocket(null);
				init();
				connect(mcbConn.getUser(), mcbConn.getPassword());
				// The new session knows nothing of the old prepare, so the statement is prepared
				// again before it runs.
				setPrepareStatement(pstmt, pstmt.sqlStmt.trim(), pstmt.StatementId);
				retVal = reExecPrepareStatement(pstmt, columnsValue);
			} else	{
				if (pstmt.timeHandle != null) {
					pstmt.timeHandle.cancel(false);
					pstmt.scheduler.shutdown();
					pstmt.timeHandle = null;
				}
				
				throw convertException(ex);
			}
		} catch (SQLException sqlex) {
			// 9042 is the code afterExec and afterExecForPrepare give when a reply carries an
			// unexpected protocol, which is how a broken exchange shows up here.
			if ((sqlex.getErrorCode() == 9042) && (checkSocket() == false) && pstmt.sqlStmt != null) {
				clean();
				connectSocket(null);
				init();
				connect(mcbConn.getUser(), mcbConn.getPassword());
				setPrepareStatement(pstmt, pstmt.sqlStmt.trim(), pstmt.StatementId);
				retVal = reExecPrepareStatement(pstmt, columnsValue);
			} else	{
				if (pstmt.timeHandle != null) {
					pstmt.timeHandle.cancel(false);
					pstmt.scheduler.shutdown();
					pstmt.timeHandle = null;
				}
				
				throw sqlex;
			}
		} catch (Exception ex) {
			if (pstmt.timeHandle != null) {
				pstmt.timeHandle.cancel(false);
				pstmt.scheduler.shutdown();
				pstmt.timeHandle = null;
			}

			throw convertException(ex);
		}

		return retVal;
	}

	/**
	 * Reads the whole reply for stmt and walks its fields. expectedProtocol is the protocol the
	 * reply must carry, rowsId is the field id holding an update count, and columnsId is the field
	 * id holding a column count. Returns 0 for an update count, 1 for a result set, and -1 when
	 * neither was seen.
	 */
	public synchronized int afterExec(long expectedProtocol, long rowsId, long columnsId, MachStatement stmt, MachResultSet rslt, int colNum) throws SQLException {
		int retVal = -1;
		
		MachBuffer b = stmt.getReadBuffer();

		readFromSoc(false, stmt.getStatementId());

		long protocol = b.getProtocol();

		int this_stmtId = stmt.getStatementId();

		if (protocol == MCB_ERROR_PROTOCOL) {
			printError(b);
		} else {
			if (protocol != expectedProtocol) {
				throw new SQLException(String.format("[" + new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(new Date()) + " sid:"+ this_stmtId+ "] invalid protocol after executing(%d != %d)\n", expectedProtocol,protocol), "08S01", 9042);
			}

			MachPacket mp;
			String msg = "";
			MachResult r = null;
			
			mp = b.readNext();

			while (mp != null) {
				long pProtocol = mp.getProtocol();
				mp.getType();

				if (pProtocol == MCB_R_RESULT_ID) {
					r = mp.getResult();
					// A broker-not-active result is only recorded, so appendOpen can switch hosts;
					// any other result clears the record and is checked, and checkResult throws on
					// anything other than OK.
					if (r.getErrorNo() == ERR_XM_BROKER_NOT_ACTIVE) {
						appendErrorNo = ERR_XM_BROKER_NOT_ACTIVE;
					} else {
						appendErrorNo = -1;
						checkResult(mp.getResult(), b);
					}
				} else if (pProtocol == rowsId) {
					// An update count makes the result set hold that count and attaches it to the
					// statement.
					rslt.setUpdateCount(mp.getCount());
					stmt.addResultSet(rslt);
					retVal = 0;
				} else if (pProtocol == MCB_P_BINDS_ID) {
					// A bind count requires stmt to be a MachPreparedStatement.
					int getDataCnt = mp.getCount();
					MachPreparedStatement pStmt = (MachPreparedStatement) stmt;
					pStmt.setParamsCount(getDataCnt);
				} else if (pProtocol == columnsId) {
					// The column count read here also becomes colNum for a row field that follows
					// in the same reply.
					colNum = mp.getCount();
					MachTableMetaData metaData = getMetaData(expectedProtocol, colNum, stmt);
					rslt.setTableMetaData(metaData);
					stmt.addResultSet(rslt);
					retVal = 1;
				} else if (pProtocol == MCB_F_ROWS_ID) {
					// The rows come in the same reply, and exec_n_fetch reads them with the
					// current colNum.
					exec_n_fetch(rslt, colNum);
					retVal = 1;
				} else if (pProtocol == MCB_E_OUTPARAM_ID) {
					// Out parameters require stmt to be a MachCallableStatement.
					bindOutParam(mp, (MachCallableStatement)stmt);
				} else if (pProtocol == MCB_MSG_PROTOCOL) {
					msg = mp.getString();
					// A message field goes to the append error callback with error number 0.
					processAppendError(0, msg, null);
				}

				mp = b.readNext();
			}

		}
		return retVal;

	}

	/**
	 * Reads the prepare reply for stmt. A bind count stores the parameter types and count, and a
	 * column count stores column metadata and attaches the result set. It returns 1 when columns
	 * were reported and -1 otherwise; an unexpected protocol throws with code 9042.
	 */
	public synchronized int afterExecForPrepare(MachStatement stmt, MachResultSet rslt, int colNum) throws SQLException {
		int retVal = -1;

		MachBuffer b = stmt.getReadBuffer();

		readFromSoc(false, stmt.getStatementId());

		long protocol = b.getProtocol();

		if (protocol == MCB_ERROR_PROTOCOL) {
			printError(b);
		} else {
			if (protocol != MCB_PREPARE_PROTOCOL) {
				throw new SQLException(String.format("invalid protocol after executing(%d != %d)\n", MCB_PREPARE_PROTOCOL,protocol), "08S01", 9042);
			}

			MachPacket mp;
			mp = b.readNext();

			while (mp != null) {
				long pProtocol = mp.getProtocol();
				mp.getType();

				if (pProtocol == MCB_R_RESULT_ID) {
					checkResult(mp.getResult(), b);
				} else if (pProtocol == MCB_P_BINDS_ID) {
					int getDataCnt = mp.getCount();
					MachPreparedStatement pStmt = (MachPreparedStatement) stmt;
					// The parameter-type fields follow the bind count, so they are read before the
					// next field is taken.
					rslt.setTableMetaParam(getMetaParam(MCB_PREPARE_PROTOCOL, getDataCnt, stmt));
					pStmt.setParamsCount(getDataCnt);
				} else if (pProtocol == MCB_P_COLUMNS_ID) {
					MachTableMetaData metaData = getMetaData(MCB_PREPARE_PROTOCOL, mp.getCount(), stmt);
					rslt.setTableMetaData(metaData);
					stmt.addResultSet(rslt);
					retVal = 1;
				}

				mp = b.readNext();
			}

		}
		return retVal;
	}

	/**
	 * Reads a 2-byte entry count, then for each entry a type byte and a 1-based parameter index
	 * byte. Every type except the null type is followed by 2-byte precision and length values and
	 * then the value bytes. Numeric types read with precision and length, while text and date
	 * types use the length for both.
	 */
	private void bindOutParam(MachPacket mp, MachCallableStatement cStmt) throws SQLException {
		MachRow outParams = new MachRow();
		
		int size = mp.readUShortNoCnt();
        
		outParams.setSize(cStmt.getParamsCount());
		
		for (int i = 0; i < size; i++) {
            int type = mp.readByte();
            // The index on the wire is 1-based, so 1 means the first slot of outParams.
            int idx = mp.readByte() - 1;
                        
			// the null type carries no value
			if (type == MachTypes.CMD_NUL_TYPE) {
				outParams.setColumn(idx, type, null);
			}else	{
		        int precision = mp.readUShortNoCnt();
		        int len = mp.readUShortNoCnt();			

				switch (type) {
				case MachTypes.CMD_SHORT_TYPE:
				case MachTypes.CMD_INTEGER_TYPE:
				case MachTypes.CMD_LONG_TYPE:
				case MachTypes.CMD_FLOAT_TYPE:
				case MachTypes.CMD_DOUBLE_TYPE:
				case MachTypes.CMD_BOOL_TYPE:
					outParams.setColumn(idx, type, mp.getBytesValue(precision, len));
					break;			
				case MachTypes.CMD_VARCHAR_TYPE:
				case MachTypes.CMD_TEXT_TYPE:
				case MachTypes.CMD_JSON_TYPE:
					outParams.setColumn(idx, type, mp.getBytesValue(len, len));
					break;
				case MachTypes.CMD_DATE_TYPE:
					outParams.setColumn(idx, type, mp.getBytesValue(len, len)); 
					break;	
				default:
				}
			}
		}
		
		cStmt.setOutParams(outParams);
	}

	/**
	 * Reads row fields left in the statement's read buffer into rslt until a LAST result marks the
	 * fetch complete or the fields run out; any result other than OK or LAST throws with the
	 * server's message.
	 */
	public void exec_n_fetch(MachResultSet rslt, int colNum) throws SQLException {
		MachBuffer b = ((MachStatement) rslt.getStatement()).getReadBuffer();
		MachPacket mp = b.readNext();
		long protocol, result;

		while (mp != null) {
			protocol = mp.getProtocol();
			mp.getType();

			if (protocol == MCB_R_RESULT_ID) {
				MachResult result1 = mp.getResult();
				result = result1.getResult();
				if (result == MCB_LAST_RESULT) {
					rslt.setFetchComplete(true);
					break;
				} else if (result != MCB_OK_RESULT) {
					String msg = getErrorMessage(b);
					throw new SQLException(String.format("[ERR-%05d: %s]", result1.getErrorNo(), msg));
				}
			} else if (protocol == MCB_F_VALUE_ID) {
				readRow(colNum, mp, rslt);
			}
			mp = b.readNext();
		}
	}

	/**
	 * Runs SQL on a temporary statement from createStatement, checks the result and returns
	 * nothing; the finally block closes the statement whether or not the SQL succeeded.
	 */
	public synchronized void execDirect(String sql) throws SQLException {
		MachStatement stmt;
		long protocol;
		MachPacket mp;
		int this_stmtId;

		stmt = (MachStatement) mcbConn.createStatement();
		MachBuffer tmpBuf = stmt.getReadBuffer();
		this_stmtId = stmt.getStatementId();
		mcbConn.writeLogWithDate(sql, this_stmtId);

		packet.clear();
		packet.skip(PACKET_HEADER_SIZE);
		packet.writeProtocol(MCB_D_STATEMENT_ID);
		packet.writeType(MCB_STRING_TYPE);
		packet.writeStringWithLen(sql, mcbConn.getEncoding());
		packet.writeProtocol(MCB_P_ID_ID);
		packet.writeType(MCB_ULONG_TYPE);
		packet.writeLong(this_stmtId);
		packet.writePacketHeader(MCB_EXECDIRECT_PROTOCOL, MCB_PACKET_MODE_COMPLETE, this_stmtId);

		try {
			mcbOut.writeBytes(packet.getBuf(), packet.getCurrPos());
			mcbOut.flush();

			readFromSoc(false, this_stmtId);

			protocol = tmpBuf.getProtocol();

			if (protocol == MCB_ERROR_PROTOCOL) {

				printError(tmpBuf);
				return;

			}
			if (protocol != MCB_EXECDIRECT_PROTOCOL) {
				throw new SQLException(String.format("[" + new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(new Date()) + " sid:"+ this_stmtId+ "] invalid protocol while execdirect (%d)", tmpBuf.getProtocol()));
			}

			mp = tmpBuf.readNext();
			while (mp != null) {
				protocol = mp.getProtocol();
				mp.getType();

				if (protocol == MCB_R_RESULT_ID) {
					checkResult(mp.getResult(), tmpBuf);
				}

				mp = tmpBuf.readNext();
			}

		} catch (Exception ex) {
			throw convertException(ex);
		} finally {
			stmt.close();
		}
	}

	/**
	 * Frees a statement on the server. The read buffer is cleared before sending, so a stale reply
	 * is not taken as the answer, and cleared again in finally. When the connection is lost, the
	 * call counts as done if another host still answers.
	 */
	public synchronized void close(int this_stmtId) throws SQLException {
		long protocol;
		MachPacket mp;
		MachStatement tmpStmt = (MachStatement) mcbConn.getStatement(this_stmtId);

		MachBuffer tmpBuf = tmpStmt.getReadBuffer();

		tmpBuf.clear();

		packet.clear();
		packet.skip(PACKET_HEADER_SIZE);
		packet.writeProtocol(MCB_X_ID_ID);
		packet.writeType(MCB_ULONG_TYPE);
		packet.writeLong(this_stmtId);
		packet.writePacketHeader(MCB_FREE_PROTOCOL, MCB_PACKET_MODE_COMPLETE, this_stmtId);

		try {
			mcbOut.writeBytes(packet.getBuf(), packet.getCurrPos());
			mcbOut.flush();

			readFromSoc(true, this_stmtId);
			protocol = tmpBuf.getProtocol();
			if (protocol == MCB_ERROR_PROTOCOL) {

				printError(tmpBuf);

				return;

			}
			if (protocol != MCB_FREE_PROTOCOL) {
				throw new SQLException(String.format("[" + new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(new Date()) + " sid:"+ this_stmtId+ "] invalid protocol while closing (%d)", protocol));
			}

			mp = tmpBuf.readNext();
			if (mp != null) {
				protocol = mp.getProtocol();
				mp.getType();

				if (protocol == MCB_R_RESULT_ID) {
					checkResult(mp.getResult(), tmpBuf);
				}
			}

		}
		catch (SocketException ex) {
			// With more than one host and some host answering, the lost connection ends the call
			// quietly; otherwise the SocketException is thrown.
			if (mcbConn.hostList.size() > 1) {
				if (checkAllSocket() == true) {
					return;
				} else {
					throw convertException(ex);
				}
			} else {
				throw convertException(ex);

			}
		}
		catch (SQLException ex) {
			// readFromSoc reports a lost connection as an SQLException; like a SocketException, it
			// counts as success when the current host is gone and another host still answers.
			if ((checkSocket() == false) && (mcbConn.hostList.size() > 1) && (checkAllSocket() == true)) {
				return;
			}
			throw ex;
		}
		catch (IOException ex) {
        	// Any other I/O failure is reported as a broker failure with code 9043.
        	throw convertException(ex, "", 9043, "Connect broker failure");
		} finally {
			tmpBuf.clear();
		}
	}
	
	/**
	 * Opens an append on tableName. The cached layout and all append counters are reset, then an
	 * open request is sent with the statement id, table name and an endian field. On success,
	 * packet is left holding the header room and the id field, and appendWriteBinary adds rows
	 * after it. A broker-not-active reply leads to a reconnect and a recursive retry.
	 */
	public synchronized int appendOpen(MachStatement stmt, String tableName, int errorCheckCount) throws SQLException {
		int retVal = -1;
		
		int colNum;
		int this_stmtId;
		
		colNum = 0;

		stmt.setUseFlag(false);
		
		// columns set to 0 makes the next appendWriteBinary reload column types and precisions
		// from the metadata.
		columns = 0;
		oneRowLen = 0;

		// The parameter errorCheckCount hides the field of the same name; the field is zeroed here
		// and gets the parameter's value only after a successful open.
		this.errorCheckCount = 0;
		appendAddCount = 0;
		successCount = 0;
		failureCount = 0;
		appendErrorNo = -1;

		packet.clear();
		packet.skip(PACKET_HEADER_SIZE);
		packet.writeProtocol(MCB_P_ID_ID);
		packet.writeType(MCB_ULONG_TYPE);
		this_stmtId = stmt.getStatementId();

		packet.writeLong(this_stmtId);

		packet.writeProtocol(MCB_P_TABLE_ID);
		packet.writeType(MCB_STRING_TYPE);
		packet.writeStringWithLen(tableName, mcbConn.getEncoding());

		packet.writeProtocol(MCB_E_ENDIAN_ID);
		packet.writeType(MCB_ULONG_TYPE);
		packet.writeLong(0x01);

		packet.writePacketHeader(MCB_APPEND_OPEN_PROTOCOL, MCB_PACKET_MODE_COMPLETE, this_stmtId);

		MachResultSet rslt = new MachResultSet(stmt);

		try {
			mcbOut.writeBytes(packet.getBuf(), packet.getCurrPos());
			mcbOut.flush();

			retVal = afterExec(MCB_APPEND_OPEN_PROTOCOL, MCB_P_ROWS_ID, MCB_P_COLUMNS_ID, stmt, rslt,
					colNum);

			// afterExec returns 1 once the reply's column field has built metadata, because
			// getMetaData reads no DDF field for an append open.
			if (retVal != -1) {
				setAppendTableName(tableName);
				setErrorCheckCount(errorCheckCount);

				packet.clear();
				packet.skip(PACKET_HEADER_SIZE);
				packet.writeProtocol(MCB_P_ID_ID);
				packet.writeType(MCB_ULONG_TYPE);
				packet.writeLong(this_stmtId);				
			} else {
				// Before a new login, the current host is skipped when other hosts exist.
				if (appendErrorNo == ERR_XM_BROKER_NOT_ACTIVE) {
					appendErrorNo = -1;
					
					clean();
					
					// reconnect to another host when one is available
					if (mcbConn.hostList.size() > 1) {
						connectSocket(String.valueOf(hostIndex));
					} else {
						connectSocket(null);
					}

					init();
					connect(mcbConn.getUser(), mcbConn.getPassword());

					try {
						retVal = appendOpen(stmt, tableName, errorCheckCount);
					} catch (SQLException e) {								
						throw e;
					} 					
				}
			}

			// The use flag stays false after the open, whether or not it succeeded.
			stmt.setUseFlag(false);
		} catch (Exception ex) {
			throw convertException(ex);
		}

		return retVal;
	
	}
	
	/**
	 * Stores the callback that processAppendError calls for every error report, replacing any
	 * earlier one.
	 */
	public synchronized int setAppendErrorCallback(MachStatement stmt, MachAppendCallback appendCallback) throws SQLException {
		this.callback = appendCallback;
		return 1;
	}

	/**
	 * Forwards the error to the callback when one is set, and returns 1 either way.
	 */
	public synchronized int processAppendError(long errorNo, String msg, String detail) throws SQLException {
		if (callback != null) {
			callback.onAppendError(errorNo, msg, detail);
		}
		
		return 1;
	}
	
	/**
	 * Reads an append reply only when mcbIn reports bytes available, so sending rows never waits
	 * for an answer. When a reply is read, its result, message and detail go to the callback, and
	 * the error number is stored in appendErrorNo, 0 for an OK result. With nothing available it
	 * returns 1 and leaves appendErrorNo alone.
	 */
	public synchronized int checkAppendErrorAndProcess(MachStatement stmt) throws SQLException {
		long pProtocol;
		long m;
		MachPacket mp;
		
		MachBuffer b = stmt.getReadBuffer();
		
		long errorNo = 0;
		String msg = null;
		String detail = null;

		try {
			m = mcbIn.isReadable();
			
			if (m > 0) {
				
				readFromSoc(false, stmt.getStatementId());
				mp = b.readNext();

				while (mp != null) {
					pProtocol = mp.getProtocol();
					mp.getType();

					if (pProtocol == MCB_R_RESULT_ID) {
						MachResult r = mp.getResult();

						if (r.getResult() != MCB_OK_RESULT) {
							errorNo = r.getErrorNo();
						}
					} else if (pProtocol == MCB_R_MESSAGE_ID) {
						msg = mp.getString();
					} else if (pProtocol == MCB_R_EMESSAGE_ID) {
						detail = mp.getString();
					}

					mp = b.readNext();
				}

				// The callback runs for every reply read, including an OK one that has error
				// number 0 and null text.
				processAppendError(errorNo, msg, detail);
				appendErrorNo = errorNo;

				if (errorNo != 0) {
					System.out.format("append Error (%d:%s:%s)\n", errorNo, msg, detail);
				} else if ((errorNo != 0) && (checkSocket() == false) && getAppendTableName() != null) {

					clean();
					
					connectSocket(null);
					init();
					connect(mcbConn.getUser(), mcbConn.getPassword());

					try {
						appendOpen(stmt, getAppendTableName(), (int) getErrorCheckCount());
					} catch (SQLException e) {								
						throw e;
					} 					
				}
			}

		} catch (Exception ex) {
			throw convertException(ex);
		}

		return 1;
	}

	/**
	 * Sends the rows queued in packet as one data packet, reads any error reply that is waiting,
	 * then restarts packet with the id field; with no rows queued it returns 1 and sends nothing.
	 */
	public synchronized int appendFlush(MachStatement stmt) throws SQLException {
		int retVal = 0;

		if (getAppendAddCount() <= 0) {
			return 1;
		}
			
		// The header goes into the space reserved at the start, so it covers every row written
		// since the last send.
		packet.writePacketHeader(MCB_APPEND_DATA_PROTOCOL, MCB_PACKET_MODE_COMPLETE, stmt.getStatementId());
		
		try {
			mcbOut.writeBytes(packet.getBuf(), packet.getCurrPos());
			mcbOut.flush();

			retVal = checkAppendErrorAndProcess(stmt);

			packet.clear();
			packet.skip(PACKET_HEADER_SIZE);
			packet.writeProtocol(MCB_P_ID_ID);
			packet.writeType(MCB_ULONG_TYPE);
			packet.writeLong(stmt.getStatementId());	
			
			setAppendAddCount(0L);
		} catch (Exception ex) {
			throw convertException(ex);
		}
		
		return retVal;
	}
	
	/**
	 * Same as appendFlush but reads no reply, for use just before appendClose, which reads what is
	 * waiting.
	 */
	public synchronized int appendFlushNoErrCheck(MachStatement stmt) throws SQLException {
		int retVal = 1;

		if (getAppendAddCount() <= 0) {
			return 1;
		}
			   
		packet.writePacketHeader(MCB_APPEND_DATA_PROTOCOL, MCB_PACKET_MODE_COMPLETE, stmt.getStatementId());
		
		try {
			mcbOut.writeBytes(packet.getBuf(), packet.getCurrPos());
			mcbOut.flush();
			packet.clear();
			packet.skip(PACKET_HEADER_SIZE);
			packet.writeProtocol(MCB_P_ID_ID);
			packet.writeType(MCB_ULONG_TYPE);
			packet.writeLong(stmt.getStatementId());	
			
			setAppendAddCount(0L);
		} catch (Exception ex) {
			throw convertException(ex);
		}
		
		return retVal;
	}

	/**
	 * Appends one row to packet after the id field that appendOpen or the last send left there.
	 * The row has a row-field header with an 8-byte length slot, a zero byte, a 4-byte null-bitmap
	 * size, the null bitmap, the time value, then each column value. It returns false when the
	 * packet has grown within 20 bytes of 64K, so the caller must send it now.
	 */
	public synchronized boolean appendWriteBinary(MachResultSetMetaData rsmt, ArrayList arr_v, long time) throws SQLException {
		int datLen = 0;
		int pPos;
		Integer colNum = 0;
		
		
		// The layout is loaded once per append from rsmt, and errors while loading are printed,
		// not thrown.
		if (columns == 0) {
			try {
				columns = rsmt.getColumnCount();
				for (int i = 1; i <= columns; i++) {
					columnType[i - 1] = rsmt.getColumnTypeForAppend(i);
					columnPrecision[i - 1] = rsmt.getPrecision(i);
					oneRowLen += columnPrecision[i - 1];
				}
			} catch (java.sql.SQLException e) {
				System.err.println("SQLException : " + e.getMessage());
			}
		}
		
		// colNum leaves out the time column at index 0, so values fill columns 1 through colNum.
		colNum = columns - 1;

		// More values than columns throws; fewer values leave the remaining columns to be filled
		// with defaults below.
		int t = colNum - arr_v.size(); 
		
		if (t != 0) {
			if (t < 0) {
				throw new SQLException(String.format("column counts differ.(%d != %d)\n", colNum, arr_v.size()));
			}
		}

		pPos = 0;
		datLen = 0;

		// rowStart is where this row begins, so a failed conversion can move the write position
		// back to it.
		int rowStart = packet.getCurrPos();
		packet.writeProtocol(MCB_P_ROWS_ID);
		packet.writeType(MCB_BINARY_TYPE);
		// pPos marks the 8-byte length slot, which is filled with datLen once the row is complete.
		pPos = packet.getCurrPos();	
		packet.skip(8);
		packet.appendByte((byte) 0);
		datLen += 1;
		int columnCount = 0;

		// bytes needed for the null bit array
		int nullBytes = colNum / 8;
		if (colNum % 8 > 0) {
			nullBytes++;
		}
        
		// Values are written as they are when the connection's endian is 1, and byte-swapped
		// otherwise; every value below follows the same rule.
		if (mcbConn.getEndian() == 1)
			packet.appendUInt(nullBytes);
		else
			packet.appendUInt(packet.swap(nullBytes));
		
		datLen += 4;
		
		packet.assignNullBitArray(colNum, nullBytes);
		
		datLen += nullBytes;
		
		long it;
		// A time of 0 is written without swapping, which gives the same bytes since swapping 0
		// changes nothing.
		if (time == 0) {
			it = time;
			
			packet.writeDate(it);
		} else {
			if (mcbConn.getEndian() == 1) {
				it = time;
				
				packet.writeDate(it);
			} else {   
				it = time;
				
				packet.writeDate(packet.swap(it));
			}
		}
		
		// The time column's width is counted from columnPrecision[0].
		datLen += columnPrecision[columnCount];      

		columnCount += 1;

		Iterator itr; 
		int idx;

		// Timestamp strings are parsed using the connection's offset, getTimezoneSec() times 1000
		// milliseconds, instead of the JVM default offset.
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
		TimeZone tz = TimeZone.getDefault();
		tz.setRawOffset((int)(mcbConn.getTimezoneSec()*1000));
		sdf1.setTimeZone(tz);
		
		try {
		for (itr = arr_v.iterator(); itr.hasNext();) {
			Object value = itr.next();
									
			// A null value sets its bit in the null bitmap and writes no bytes; the first value's
			// bit index is 1, since index 0 is the time column.
			if (value == null) {
				packet.setNullBitArray(columnCount);
			}
			else {
				// column type codes as returned by getColumnTypeForAppend
				switch (columnType[columnCount]) {
				// Only a Short or a String is accepted; any other type fails the cast, and the
				// catch below takes the partial row back out.
				case Types.SMALLINT:
					short sh;
					if (value instanceof Short) {
						sh = ((Short)value).shortValue();   
					} else {
						sh = Short.valueOf((String)value);
					}
					
				    if (mcbConn.getEndian() == 1) {
						packet.appendShort(sh);
				    }
				    else {
						packet.appendShort(packet.swap(sh));								    	
				    }
				
				    datLen += columnPrecision[columnCount];			
					break;
					
				case MachTypes.SQL_USMALLINT:
					if (value instanceof Integer) {
						idx = ((Integer)value).intValue();   
					} else {
						idx = Integer.valueOf((String)value);
					}
					
				    if (mcbConn.getEndian() == 1) {
						packet.appendUShort((short) idx);
				    }
				    else {
						packet.appendUShort(packet.swap((short) idx));								    	
				    }
				
				    datLen += columnPrecision[columnCount];			
					break;
					
				case Types.INTEGER:
					if (value instanceof Integer) {
						idx = ((Integer)value).intValue();   
					} else {
						idx = Integer.valueOf((String)value);
					}
					
				    if (mcbConn.getEndian() == 1) {
						packet.appendInt(idx);
				    }
				    else {
						packet.appendInt(packet.swap(idx));								    	
				    }
				
				    datLen += columnPrecision[columnCount];			
					break;
					
				case MachTypes.SQL_UINTEGER:
					long uintValue;
					
					if (value instanceof Long) {
						uintValue = ((Long)value).longValue();   
					} else {
						uintValue = Long.valueOf((String)value);
					}
					
				    if (mcbConn.getEndian() == 1) {
						packet.appendUInt((int) uintValue);
				    }
				    else {
						packet.appendUInt(packet.swap((int) uintValue));
				    }
	
					datLen += columnPrecision[columnCount];
					break;	
					
				case Types.BIGINT:
					long longValue;
					
					if (value instanceof Long) {
						longValue = ((Long)value).longValue();   
					} else {
						longValue = Long.valueOf((String)value);
					}
					
				    if (mcbConn.getEndian() == 1) {
						packet.appendLong(longValue);
				    }
				    else {
						packet.appendLong(packet.swap(longValue));
				    }
	
					datLen += columnPrecision[columnCount];
					break;	
					
				case MachTypes.SQL_UBIGINT:	
					BigInteger bigNum = null;
					// The string "-1" stands for null here, so it sets the null bit instead of
					// being written.
					if (value.equals("-1")) {
						packet.setNullBitArray(columnCount);
						break;
					}
					
					if (value instanceof BigInteger) {
						bigNum = (BigInteger)value;   
					} else {
						bigNum = new BigInteger((String)value);
					}
					
				    if (mcbConn.getEndian() == 1) {
						packet.appendULong(bigNum, false);
				    }
				    else {
						packet.appendULong(bigNum, true);								    	
				    }
					
					datLen += columnPrecision[columnCount];
					break;	
				
				case Types.FLOAT:
					float fl;
					
					if (value instanceof Float) {
						fl = ((Float)value).floatValue();   
					} else {
						fl = Float.valueOf((String)value);
					}
					
				    if (mcbConn.getEndian() == 1) {
						packet.appendFloat(fl);
				    }
				    else {
						packet.appendFloat(packet.swap(fl));								    	
				    }
	
					datLen += columnPrecision[columnCount];
					break;	
					
				case Types.DOUBLE:
					double dl;
					
					if (value instanceof Double) {
						dl = ((Double)value).doubleValue();   
					} else {
						dl = Double.valueOf((String)value);
					}
					
				    if (mcbConn.getEndian() == 1) {
						packet.writeDouble(dl);
				    }
				    else {
				    	packet.writeDouble(packet.swap(dl));
				    }
	
					datLen += columnPrecision[columnCount];
					break;	
					
				case Types.DATE:
					long dateValue;
					
					if (value instanceof Long) {
						dateValue = ((Long)value).longValue();   
					} else {
						dateValue = Long.valueOf(value.toString());
					}
					
				    if (mcbConn.getEndian() == 1) {
						packet.writeDate(dateValue);
				    }
				    else {
						packet.writeDate(packet.swap(dateValue));
				    }
	
					datLen += columnPrecision[columnCount];
					break;	
					
				case Types.TIMESTAMP:	
					// A Long is taken as already in the wire unit and written as it is.
					long dlTime = -1;
					
					if (value instanceof Long) {
						dlTime = ((Long)value).longValue();   
					} else {
						try {
							// Milliseconds from the pattern are scaled by 1000000 to nanoseconds.
							// For example, "1970-01-01 00:00:01 000" at offset 0 gives 1000 ms,
							// which is sent as 1000000000.
							dlTime = sdf1.parse((String)value).getTime() * 1000000;
						} catch (ParseException e) {
							throw new SQLException(MachMsg.INVALID_TIMESTAMP_FORMAT);
						}
					}
					
				    if (mcbConn.getEndian() == 1) {
						packet.writeDate(dlTime);
				    }
				    else {
						packet.writeDate(packet.swap(dlTime));
				    }
	
					datLen += columnPrecision[columnCount];
					break;	
					
				case Types.BINARY:
					// The value must be an InputStream; if reading fails, byteData stays as one
					// zero byte.
					byte[] byteData = new byte[1];
					
					try {
						InputStream is = (InputStream)value;
						byteData = is.readAllBytes();
					} catch (IOException ie) {
						System.err.println("binary read error");
					} 					
							
				    // The 4-byte length prefix is the size of the whole stream, followed by that many
				    // bytes.
				    if (mcbConn.getEndian() == 1) {
						packet.appendInt(byteData.length);
				    }
				    else {
						packet.appendInt(packet.swap(byteData.length));
				    }
				        
				    packet.writeBytesOrgSize(byteData);
				    datLen += byteData.length + 4;
					break;
					
				case Types.VARCHAR:
				case MachTypes.SQL_TEXT:
				case MachTypes.SQL_JSON:
				    String tmp = value.toString();
				    byte[] bArr = null;
				    
				    bArr = tmp.getBytes();
				    
				    // The precision counts bytes, so multibyte text keeps only the whole characters
				    // that fit in it.
				    if (bArr.length > columnPrecision[columnCount]) {
				    	// When the encoded text is longer than the column precision, it is encoded
				    	// again into a buffer of exactly that size, so only whole characters are
				    	// kept. With UTF-8 as the default charset, "abcdé" is 6 bytes; at
				    	// precision 5 the encoder stops before "é" and sends "abcd" with length 4.
				    	ByteBuffer fit = ByteBuffer.allocate(columnPrecision[columnCount]);
				    	Charset.defaultCharset().newEncoder().encode(CharBuffer.wrap(tmp), fit, true);
				    	bArr = Arrays.copyOf(fit.array(), fit.position());
				    }
				    
				    if (mcbConn.getEndian() == 1) {
						packet.appendInt(bArr.length);
				    }
				    else {
						packet.appendInt(packet.swap(bArr.length));
				    }				    				    
				    
				    packet.writeBytesOrgSize(bArr);
				    
				    datLen += bArr.length + 4;
				    break;
				    
				case MachTypes.SQL_IPV4:
					// The address text is handed to writeIpv4, and the column's full precision is
					// counted.
					packet.writeIpv4(value.toString());
					datLen += columnPrecision[columnCount];
					break;
					
				case MachTypes.SQL_IPV6:
					packet.writeIpv6(value.toString());
					datLen += columnPrecision[columnCount];
					break;
				
				default:			
					System.out.format("unknown type : index=%d, type=%d\n", columnCount, columnType[columnCount]);
					break;
				}
			}

			columnCount += 1;
		}
		} catch (Exception ex) {
			// A value that does not convert takes the part of its row already written back out of
			// the packet, so the rows after it still reach the server.
			packet.skip(rowStart - packet.getCurrPos());
			throw ex;
		}
		
		long bsize = 0;
		
		// fill the columns that were not given
		while (columnCount <= colNum)   
		{   	
			// Missing trailing columns get zero for numeric and date types and a null bit for
			// variable-length ones; with colNum 4 and 2 values, columns 3 and 4 are filled here.
			switch (columnType[columnCount]) {
			case Types.BIGINT:
			case MachTypes.SQL_UBIGINT:
				bsize = 0;
				if (mcbConn.getEndian() == 1) {
					packet.appendLong(bsize);
			    }
			    else {
					packet.appendLong(packet.swap(bsize));								    	
			    }	
				
				datLen += columnPrecision[columnCount];
				break;
				
			case Types.BINARY:
			case 9:
			case 10:
			case Types.VARCHAR:
			case MachTypes.SQL_TEXT:
			case MachTypes.SQL_JSON:
				packet.setNullBitArray(columnCount);
			
				break;
				
			case Types.INTEGER:
			case MachTypes.SQL_UINTEGER:
				if (mcbConn.getEndian() == 1) {
					packet.appendInt(0);
			    }
			    else {
					packet.appendInt(packet.swap(0));								    	
			    }			
				
				datLen += columnPrecision[columnCount];
				break;
				
			case Types.SMALLINT:
			case MachTypes.SQL_USMALLINT:
				if (mcbConn.getEndian() == 1) {
					packet.appendShort((short) 0);
			    }
			    else {
					packet.appendShort(packet.swap((short) 0));								    	
			    }			
				
				datLen += columnPrecision[columnCount];
				
				break;
			
			case Types.FLOAT:
				float xfl = 0.0f;
				
			    if (mcbConn.getEndian() == 1) {
					packet.appendFloat(xfl);
			    }
			    else {
					packet.appendFloat(packet.swap(xfl));								    	
			    }
				datLen += columnPrecision[columnCount];
				break;
				
			case Types.DOUBLE:
				double xdl = 0.0;
				
			    if (mcbConn.getEndian() == 1) {
					packet.writeDouble(xdl);
			    }
			    else {
					packet.writeDouble(packet.swap(xdl));								    	
			    }	
	
				datLen += columnPrecision[columnCount];
				break;
				
			case Types.DATE:
			case Types.TIMESTAMP:
				long xdt = 0;
				
			    if (mcbConn.getEndian() == 1) {
					packet.writeDate(xdt);
			    }
			    else {
					packet.writeDate(packet.swap(xdt));								    	
			    }
				
				datLen += columnPrecision[columnCount];
				break;
			
			default:			
				System.out.format("unknown type : index=%d, type=%d\n", columnCount, columnType[columnCount]);
				packet.setNullBitArray(columnCount);
				break;
			}

			columnCount += 1;
		} 
		
		if (columnCount > 0) {
			// datLen covers the zero byte, the 4-byte size, the null bitmap, the time and the
			// values, but not the 8-byte slot itself. Two INTEGER columns of precision 4 with one
			// bitmap byte give 1 + 4 + 1 + 8 + 4 + 4 = 22.
			packet.writeParamLength(pPos, datLen);
		}

		// The row is counted as soon as it is in packet, whether or not the caller sends right
		// away.
		increaseAppendAddCount();

		if ((packet.getCurrPos() + 20) > MAX_BUF_64K) {
			return false;
		}
		return true;
	}
	
	/**
	 * Adds one row with a time of 0. When appendWriteBinary reports the packet is nearly full, the
	 * whole batch, including this row, is sent at once. A waiting error reply is then read, and
	 * packet is restarted with the id field. A broker-not-active error moves the append to another
	 * host.
	 */
	public synchronized int appendData(MachStatement stmt, MachResultSetMetaData rsmt, ArrayList arr_v) throws SQLException {
		int retVal = 1;

		if (appendWriteBinary(rsmt, arr_v, 0) == false) {

			packet.writePacketHeader(MCB_APPEND_DATA_PROTOCOL, MCB_PACKET_MODE_COMPLETE, stmt.getStatementId());

			try {
				mcbOut.writeBytes(packet.getBuf(), packet.getCurrPos());
				mcbOut.flush();

				checkAppendErrorAndProcess(stmt);

				setAppendAddCount(0L);

				// The restarted packet holds only the header room and the id field, the same state
				// appendOpen leaves it in.
				packet.clear();
				
				packet.skip(PACKET_HEADER_SIZE);
				packet.writeProtocol(MCB_P_ID_ID);
				packet.writeType(MCB_ULONG_TYPE);

				int this_stmtId = stmt.getStatementId();

				packet.writeLong(this_stmtId);
			} catch (SocketException ex) {
				if (getAppendTableName() == null) {
					throw convertException(ex);
				} else {
					MachBuffer tmpBuf = packet;
					
					// A lost connection with an open append leads to a reconnect, a new login and
					// a reopen of the same table before writing again.
					clean();
					connectSocket(null);
					init();
					connect(mcbConn.getUser(), mcbConn.getPassword());
						
					appendOpen(stmt, getAppendTableName(), (int) getErrorCheckCount());
											
					try {
						mcbOut.writeBytes(tmpBuf.getBuf(), tmpBuf.getCurrPos());
						mcbOut.flush();

						checkAppendErrorAndProcess(stmt);
						setAppendAddCount(0L);
					} catch (Exception eex) {
						throw convertException(eex);
					}
				}
			} catch (Exception ex) {
				throw convertException(ex);
			}
		}

		// Pending rows go out without waiting for a reply, the append is closed, and the session
		// moves to another host when one exists, where the same table is reopened.
		if (appendErrorNo == ERR_XM_BROKER_NOT_ACTIVE) {					
			appendFlushNoErrCheck(stmt);
			appendClose(stmt);
				
			clean();
				
			if (mcbConn.hostList.size() > 1) {
				connectSocket(String.valueOf(hostIndex));
			} else {
				connectSocket(null);
			}

			init();
			connect(mcbConn.getUser(), mcbConn.getPassword());
	
			try {
				appendOpen(stmt, getAppendTableName(), (int) getErrorCheckCount());
			} catch (SQLException e) {								
				throw e;
			} 	

			appendErrorNo = -1;
		}

		return retVal;
	}
	
	/**
	 * Same as appendData, except that time is written as the row's first column instead of 0.
	 */
	public synchronized int appendDataByTime(MachStatement stmt, MachResultSetMetaData rsmt, long time, ArrayList arr_v) throws SQLException {
		int retVal = 1;

		if (appendWriteBinary(rsmt, arr_v, time) == false) {

			packet.writePacketHeader(MCB_APPEND_DATA_PROTOCOL, MCB_PACKET_MODE_COMPLETE, stmt.getStatementId());

			try {
				mcbOut.writeBytes(packet.getBuf(), packet.getCurrPos());
				mcbOut.flush();

				checkAppendErrorAndProcess(stmt);

				setAppendAddCount(0L);

				packet.clear();
				
				packet.skip(PACKET_HEADER_SIZE);
				packet.writeProtocol(MCB_P_ID_ID);
				packet.writeType(MCB_ULONG_TYPE);

				int this_stmtId = stmt.getStatementId();

				packet.writeLong(this_stmtId);
			} catch (SocketException ex) {
				if (getAppendTableName() == null) {
					throw convertException(ex);
				} else {
					MachBuffer tmpBuf = packet;
					
					clean();
					connectSocket(null);
					init();
					connect(mcbConn.getUser(), mcbConn.getPassword());
						
					appendOpen(stmt, getAppendTableName(), (int) getErrorCheckCount());
											
					try {
						mcbOut.writeBytes(tmpBuf.getBuf(), tmpBuf.getCurrPos());
						mcbOut.flush();

						checkAppendErrorAndProcess(stmt);
						setAppendAddCount(0L);
					} catch (Exception eex) {
						throw convertException(eex);
					}
				}
			} catch (Exception ex) {
				throw convertException(ex);
			}
		}

		if (appendErrorNo == ERR_XM_BROKER_NOT_ACTIVE) {					
			appendFlushNoErrCheck(stmt);
			appendClose(stmt);
				
			clean();
				
			if (mcbConn.hostList.size() > 1) {
				connectSocket(String.valueOf(hostIndex));
			} else {
				connectSocket(null);
			}

			init();
			connect(mcbConn.getUser(), mcbConn.getPassword());
	
			try {
				appendOpen(stmt, getAppendTableName(), (int) getErrorCheckCount());
			} catch (SQLException e) {								
				throw e;
			} 	

			appendErrorNo = -1;
		}

		return retVal;
	}

	/**
	 * Sends any queued rows without waiting for a reply, then sends a close request and reads
	 * replies. The success and failure counts from the close reply are stored. A timeout or an
	 * unexpected protocol is only printed, and the method still returns 1.
	 */
	public synchronized int appendClose(MachStatement stmt) throws SQLException {
		int retVal = 1;
		MachBuffer b = stmt.getReadBuffer();
		int stmtId = stmt.getStatementId();
		long protocol = -1;
		
		if (getAppendAddCount() > 0) {
			
			packet.writePacketHeader(MCB_APPEND_DATA_PROTOCOL, MCB_PACKET_MODE_COMPLETE, stmtId);
			try {
				mcbOut.writeBytes(packet.getBuf(), packet.getCurrPos());
				mcbOut.flush();
				
				setAppendAddCount(0L);
			} catch (Exception ex) {
				throw convertException(ex);
			}
		}

		
		packet.clear();		
		packet.skip(PACKET_HEADER_SIZE);
		packet.writeProtocol(MCB_P_ID_ID);
		packet.writeType(MCB_ULONG_TYPE);
		packet.writeLong(stmtId);
		packet.writePacketHeader(MCB_APPEND_CLOSE_PROTOCOL, MCB_PACKET_MODE_COMPLETE, stmtId);

		try {
			mcbOut.writeBytes(packet.getBuf(), packet.getCurrPos());
			mcbOut.flush();
			
			// Replies to earlier data packets may still be waiting, so APPEND_DATA replies are
			// passed over until another reply arrives.
			while (true) {
				readFromSoc(false, stmtId);
				protocol = b.getProtocol();

				if (protocol == MCB_APPEND_DATA_PROTOCOL) {
					b.readNext();
				} else
					break;
			}
			
			if (protocol == MCB_ERROR_PROTOCOL) {
				printError(b);

			} else if (protocol == MCB_TIMEOUT_PROTOCOL) {
				System.err.println("return timeout protocol while append close");
			} else if (protocol == MCB_APPEND_CLOSE_PROTOCOL) {
				MachPacket mp = b.readNext();
				while (mp != null) {
					long pProtocol = mp.getProtocol();
					mp.getType();

					if (pProtocol == MCB_R_RESULT_ID) {
						checkResult(mp.getResult(), b);
					} else if (pProtocol == MCB_X_APPEND_SUCCESS_ID) {
						setSuccessCount(mp.getSuccessCount());
					} else if (pProtocol == MCB_X_APPEND_FAILURE_ID) {
						setFailureCount(mp.getFailureCount());
					}

					mp = b.readNext();
				}
			} else {
				System.err.println("return invalid protocol while append close");
			}

		} catch (Exception ex) {
			throw convertException(ex);
		}
		
		return retVal;
	}
	
	/**
	 * Sends one batch with its own column layout. The request carries the statement id, the table
	 * name, the column id list and one row field whose length covers every row. Each row starts
	 * with time, and afterExec reads the reply. appendAddCount is reset only after a successful
	 * send.
	 */
	public synchronized int executeAppendBatchByTimeInternal(MachStatement stmt, String xid, long time, ArrayList columnIdArray, ArrayList arr_v2) throws SQLException {
		int retVal = 1;

		int stmtId = stmt.getStatementId();
		byte cType[] = new byte[columnIdArray.size()];	
		
		try {
                        
			stmt.setUseFlag(false);
			
			packet.clear();
			packet.skip(PACKET_HEADER_SIZE);
			packet.writeProtocol(MCB_P_ID_ID);
			packet.writeType(MCB_ULONG_TYPE);
			packet.writeLong(stmtId);
			
			packet.writeProtocol(MCB_P_TABLE_ID);
			packet.writeType(MCB_STRING_TYPE);
			packet.writeStringWithLen(xid, mcbConn.getEncoding());

			packet.writeProtocol(MCB_P_STATEMENT_ID);
			packet.writeType(MCB_BINARY_TYPE);

			// The column count includes the time column, which takes index 0 of the cached layout,
			// so the caller's column ids start at index 1.
			columns = columnIdArray.size() + 1;
			
			// the first column is the arrival time
			columnType[0] = getColumnTypeForAppendAll(MachTypes.SQL_APPEND_TYPE_DATE);
			columnPrecision[0] = getPrecisionForAppendAll(MachTypes.SQL_APPEND_TYPE_DATE);
			oneRowLen += columnPrecision[0];
			
			for (int i = 0; i < columnIdArray.size(); i++) {
				columnType[i+1] = getColumnTypeForAppendAll((Integer)columnIdArray.get(i));
				columnPrecision[i+1] = getPrecisionForAppendAll((Integer)columnIdArray.get(i));
				oneRowLen += columnPrecision[i+1];
				cType[i] = ((Integer)columnIdArray.get(i)).byteValue();
			}
			
			// The column id list is sent as a length followed by one byte per id.
			packet.writeLength(columnIdArray.size());
			packet.writeBytes(cType);
					
			packet.writeProtocol(MCB_P_ROWS_ID);
			packet.writeType(MCB_BINARY_TYPE);

		    int pos = packet.getCurrPos();
			packet.skip(8);
  
            int datLen = 0;
                        
			for (int j = 0; j < arr_v2.size(); j++) {
				ArrayList arr_v = (ArrayList)arr_v2.get(j);
				
				// Each row's byte count is added to one total, so the single length slot covers
				// all rows.
				datLen += appendAllWriteBinary(columnIdArray, arr_v, time);
				
				increaseAppendAddCount();
			}
			
			if (datLen > 0) {
				packet.writeParamLength(pos, datLen);
			}

			// The size is checked only after all rows are written. If the batch passes 64K less 20
			// bytes, nothing is sent, the call fails, and the rows stay counted in appendAddCount.
			if ((packet.getCurrPos() + 20) > MAX_BUF_64K) {
				throw new SQLException(MachMsg.INVALID_APPEND_DATA);
			}

			packet.writePacketHeader(MCB_APPEND_BATCH_PROTOCOL, MCB_PACKET_MODE_COMPLETE, stmtId);

			try {
				mcbOut.writeBytes(packet.getBuf(), packet.getCurrPos());
				mcbOut.flush();

				retVal = afterExec(MCB_APPEND_BATCH_PROTOCOL, MCB_P_ROWS_ID, MCB_P_COLUMNS_ID, stmt, null,
						0);

				setAppendAddCount(0L);
			} catch (SocketException ex) {
				throw convertException(ex);
			} catch (Exception ex) {
				throw convertException(ex);
			}

			stmt.setUseFlag(true);

		}
		catch (Exception ex) {
			retVal = -1;
			throw convertException(ex);
		}

		return retVal;		
	}
		
	/**
	 * Writes one batch row: the time value first, then each value encoded by its column id from
	 * columnIdArray. A null is written as the type's null marker, and each value's width comes
	 * from columnPrecision[i + 1]. It returns the bytes written, counting 4-byte length prefixes
	 * and leaving nothing out for nulls.
	 */
	public synchronized int appendAllWriteBinary(ArrayList columnIdArray, ArrayList columnDataArray, long time) throws SQLException {
		int columnCount = 0;
		int datLen = 0;
		Object obj = null;
		long it;
		
		if (time == 0) {
			it = time;
			
			packet.writeDate(it);
		} else {
			if (mcbConn.getEndian() == 1) {
				it = time;
				
				packet.writeDate(it);
			} else {   
				it = time;
				
				packet.writeDate(packet.swap(it));
			}
		}
		
		datLen += columnPrecision[columnCount];      

		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
		TimeZone tz = TimeZone.getDefault();
		tz.setRawOffset((int)(mcbConn.getTimezoneSec()*1000));
		sdf1.setTimeZone(tz);

		for (int i = 0; i < columnDataArray.size(); i++) {
			// columnCount is raised before each value, so value i uses columnPrecision[i + 1],
			// matching the layout built in executeAppendBatchByTimeInternal.
			columnCount += 1;
			
			Object value = columnDataArray.get(i);
									
			// column ids as passed by the caller; null values get the type's null marker
			switch ((int)columnIdArray.get(i)) {
			case MachTypes.SQL_APPEND_TYPE_INT16:
				if (value == null) {
					obj = new Short(MCB_SHORT_NULL);	
				} else if (value instanceof Short) {
					obj = ((Short)value).shortValue();   
				} else {
					obj = Short.valueOf((String)value);
				}
								
			    if (mcbConn.getEndian() == 1) {
					packet.appendShort((Short)obj);
			    }
			    else {
					packet.appendShort(packet.swap((Short)obj));								    	
			    }
			
			    datLen += columnPrecision[columnCount];			
				break;
				
			case MachTypes.SQL_APPEND_TYPE_UINT16:
				if (value == null) {
					// The 16-bit null 0xFFFF becomes -1 when cast to short, which keeps the bits
					// 0xFFFF.
					obj = new Integer(MCB_USHORT_NULL);	
				} else if (value instanceof Integer) {
					obj = ((Integer)value).intValue();   
				} else {
					obj = Integer.valueOf((String)value);
				}
								
			    if (mcbConn.getEndian() == 1) {
					packet.appendUShort((short) ((int)obj));
			    }
			    else {
					packet.appendUShort(packet.swap((short) ((int)obj)));								    	
			    }
			
			    datLen += columnPrecision[columnCount];			
				break;
				
			case MachTypes.SQL_APPEND_TYPE_INT32:
				if (value == null) {
					obj = new Integer(MCB_INT_NULL);	
				} else if (value instanceof Integer) {
					obj = ((Integer)value).intValue();   
				} else {
					obj = Integer.valueOf((String)value);
				}
				
				
			    if (mcbConn.getEndian() == 1) {
					packet.appendInt((int)obj);
			    }
			    else {
					packet.appendInt(packet.swap((int)obj));								    	
			    }
			
			    datLen += columnPrecision[columnCount];			
				break;
			case MachTypes.SQL_APPEND_TYPE_UINT32:
				if (value == null) {
					// The 32-bit unsigned null 0xFFFFFFFFL becomes -1 when cast to int, with all
					// 32 bits set.
					obj = new Long(MCB_UINT_NULL);	
				} else if (value instanceof Long) {
					obj = ((Long)value).longValue();   
				} else {
					obj = Long.valueOf((String)value);
				}
				
			    if (mcbConn.getEndian() == 1) {
					packet.appendUInt((int) ((long)obj));
			    }
			    else {
					packet.appendUInt(packet.swap((int) ((long)obj)));								    	
			    }
			
			    datLen += columnPrecision[columnCount];			
				break;				
			case MachTypes.SQL_APPEND_TYPE_INT64:
				if (value == null) {
					obj = new Long(MCB_LONG_NULL);	
				} else if (value instanceof Long) {
					obj = ((Long)value).longValue();   
				} else {
					obj = Long.valueOf((String)value);
				}

			    if (mcbConn.getEndian() == 1) {
					packet.appendLong((long)obj);
			    }
			    else {
					packet.appendLong(packet.swap((long)obj));
			    }
				
				datLen += columnPrecision[columnCount];
				break;	
				
			case MachTypes.SQL_APPEND_TYPE_UINT64:
				BigInteger bigNum = null;
				if (value == null) {
					bigNum = new BigInteger(1, MCB_ULONG_NULL_BYTE);
				} else {
					if (value instanceof java.math.BigInteger) {
						bigNum = (java.math.BigInteger)value;
					}
					else {
						bigNum = new BigInteger((String)value);
					}
				}
								
			    if (mcbConn.getEndian() == 1) {
					packet.appendULong(bigNum, false);
			    }
			    else {
					packet.appendULong(bigNum, true);								    	
			    }			
							
				datLen += columnPrecision[columnCount];
				break;			
			case MachTypes.SQL_APPEND_TYPE_FLT32:
				if (value == null) {
					obj = new Float(MCB_FLOAT_NULL);	
				} else if (value instanceof Float) {
					obj = ((Float)value).floatValue();   
				} else {
					obj = Float.valueOf((String)value);
				}
				
			    if (mcbConn.getEndian() == 1) {
					packet.appendFloat((float)obj);
			    }
			    else {
					packet.appendFloat(packet.swap((float)obj));								    	
			    }
				datLen += columnPrecision[columnCount];
				break;
				
			case MachTypes.SQL_APPEND_TYPE_FLT64:			
				if (value == null) {
					obj = new Double(MCB_DOUBLE_NULL);	
				} else if (value instanceof Double) {
					obj = ((Double)value).doubleValue();   
				} else {
					obj = Double.valueOf((String)value);
				}
				
			    if (mcbConn.getEndian() == 1) {
					packet.writeDouble((double)obj);
			    }
			    else {
					packet.writeDouble(packet.swap((double)obj));								    	
			    }	
				
				datLen += columnPrecision[columnCount];
			    break;
			case MachTypes.SQL_APPEND_TYPE_IPV4:
				if (value == null) {
				    packet.writeBytesOrgSize(MCB_IPV4_NULL);
				} else {
					packet.writeIpv4(value.toString());
				}
				datLen += columnPrecision[columnCount];
			    break;
			case MachTypes.SQL_APPEND_TYPE_IPV6:
				if (value == null) {
				    packet.writeBytesOrgSize(MCB_IPV6_NULL);
				} else {
					packet.writeIpv6(value.toString());
				}
				datLen += columnPrecision[columnCount];
			    break;

			case MachTypes.SQL_APPEND_TYPE_DATE: 
				long dlDate = 0;
				
				if (value == null) {
					// -1 as a long has all 64 bits set, the same bit pattern as MCB_DATETIME_NULL.
					dlDate = -1;
				} else if (value instanceof String) {
					try {
					// Milliseconds from the parsed string are scaled by 1000000, in the same way
					// as the timestamp case of appendWriteBinary.
					dlDate = sdf1.parse((String)value).getTime() * 1000000;
					} catch (ParseException e) {
						throw new SQLException(MachMsg.INVALID_TIMESTAMP_FORMAT);
					}
			    } else if (value instanceof Long)  { 
					dlDate = ((Long)value).longValue();
				} else {
					dlDate = Long.valueOf(value.toString());
				}
								
			    if (mcbConn.getEndian() == 1) {
					packet.writeDate(dlDate);
			    }
			    else {
					packet.writeDate(packet.swap(dlDate));
			    }
			
			    datLen += columnPrecision[columnCount];			

			    break;
			case MachTypes.SQL_APPEND_TYPE_CLOB:        
			case MachTypes.SQL_APPEND_TYPE_BLOB:
				// The value must be an InputStream; a length prefix of the stream's byte count is
				// written before the bytes.
				byte[] byteData = new byte[1];
				
				try {
					InputStream is = (InputStream)value;
					byteData = is.readAllBytes();
				} catch (IOException ie) {
					System.err.println("binary read error");
				} 					
						
			    if (mcbConn.getEndian() == 1) {
					packet.appendInt(byteData.length);
			    }
			    else {
					packet.appendInt(packet.swap(byteData.length));
			    }
			    			    
			    packet.writeBytesOrgSize(byteData);
			    datLen += byteData.length + 4;
			    
				break;
			
			case MachTypes.SQL_APPEND_TYPE_VARCHAR:
			    // a null goes as length 0, which reads as NULL
			    String tmp = (value == null) ? "" : value.toString();
			    byte[] bArr = null;
			    
			    // Truncation here counts characters, not bytes, so multibyte text can still go
			    // over the precision once encoded.
			    if (tmp.length() > columnPrecision[columnCount]) {
			    	tmp = tmp.substring(0,columnPrecision[columnCount]);
			    }
			    
			    bArr = tmp.getBytes();
			    
			    if (mcbConn.getEndian() == 1) {
					packet.appendInt(bArr.length);
			    }
			    else {
					packet.appendInt(packet.swap(bArr.length));
			    }
			    			    
			    packet.writeBytesOrgSize(bArr);
			    
			    datLen += bArr.length + 4;			    
			    break;    

			// An unknown column id writes nothing and adds nothing to the byte count.
			default:					
				break;
			}
		}

		return datLen;			
	
	}
	
	public int getColumnTypeForAppendAll(int column) throws SQLException {
		return MachTypes.getSQLTypeForAppendAll(column);
	}
	
	/**
	 * Byte width of each append column id, used both to count row lengths and as the upper limit
	 * for VARCHAR text; an unknown id gives 0.
	 */
	public int getPrecisionForAppendAll(int column) throws SQLException {
		int precision = 0;
		
		switch (column) {
		case MachTypes.SQL_APPEND_TYPE_INT16:
			precision = 2;
			break;

		case MachTypes.SQL_APPEND_TYPE_UINT16:
			precision = 2;
			break;

		case MachTypes.SQL_APPEND_TYPE_INT32:
			precision = 4;
			break;

		case MachTypes.SQL_APPEND_TYPE_UINT32:
			precision = 4;
			break;

		case MachTypes.SQL_APPEND_TYPE_INT64:
			precision = 8;
			break;

		case MachTypes.SQL_APPEND_TYPE_UINT64:
			precision = 8;
			break;

		case MachTypes.SQL_APPEND_TYPE_FLT32:
			precision = 4;
			break;

		case MachTypes.SQL_APPEND_TYPE_FLT64:
			precision = 8;
			break;

		case MachTypes.SQL_APPEND_TYPE_IPV4:
			precision = 5;
			break;

		case MachTypes.SQL_APPEND_TYPE_IPV6:
			precision = 17;
			break;
			
		case MachTypes.SQL_APPEND_TYPE_DATE:
			precision = 8;
			break;

		case MachTypes.SQL_APPEND_TYPE_CLOB:					
		case MachTypes.SQL_APPEND_TYPE_BLOB:    
			precision = 20000;
			break;

		case MachTypes.SQL_APPEND_TYPE_VARCHAR:
			precision = 32767;
			break;

		default:
			break;
		}

		return precision;
	}

	/**
	 * Sends a batch with a time of 0. An empty batch returns 1 without sending anything. When the
	 * first row's value count differs from the number of column ids, a message is printed and -1
	 * is returned.
	 */
	public synchronized int executeAppendAll(MachStatement stmt, String xid, ArrayList columnIdArray, ArrayList arr_v2) throws SQLException {
		int retVal = 1;

		int arrS = arr_v2.size();
		
		if (arrS == 0) {
			return retVal;
		}
		
		ArrayList arr_v = (ArrayList) arr_v2.get(0);

		Integer colNum = columnIdArray.size();

		// Only the first row is checked against the column ids; later rows are written as they
		// come.
		int t = colNum - arr_v.size(); 
		
		if (t != 0) {
			System.out.format("column counts differ.(%d != %d)\n", columnIdArray.size(), arr_v.size());
			return -1;
		}
		
		try {
			executeAppendBatchByTimeInternal(stmt, xid, 0, columnIdArray, arr_v2);
		} catch (Exception ex) {
			throw convertException(ex);		
		}
		
		return retVal;	
	}

	/**
	 * Same as executeAppendAll, except that the given time is written as each row's first column.
	 */
	public synchronized int executeAppendAllByTime(MachStatement stmt, String xid, long time, ArrayList columnIdArray, ArrayList arr_v2) throws SQLException {
		int retVal = 1;

		int arrS = arr_v2.size();
		
		if (arrS == 0) {
			return retVal;
		}
		
		ArrayList arr_v = (ArrayList) arr_v2.get(0);

		Integer colNum = columnIdArray.size();

		int t = colNum - arr_v.size(); 
		
		if (t != 0) {
			System.out.format("column counts differ.(%d != %d)\n", columnIdArray.size(), arr_v.size());
			return -1;
		}
		
		try {
			executeAppendBatchByTimeInternal(stmt, xid, time, columnIdArray, arr_v2);
		} catch (Exception ex) {
			throw convertException(ex);		
		}
		
		return retVal;	
	}

	/**
	 * Reads every remaining field of b and returns the last message found, or an empty string when
	 * there is none.
	 */
	public synchronized String getErrorMessage(MachBuffer b) throws SQLException {
		String msg = "";
		MachPacket mp = b.readNext();

		while (mp != null) {
			long pProtocol = mp.getProtocol();
			mp.getType();

			if (pProtocol == MCB_R_MESSAGE_ID) {
				msg = mp.getString();
			}

			mp = b.readNext();
		}
		return msg;
	}

	/**
	 * Splits the low 32 bits of pr into 4 bytes, most significant first, and decodes them with the
	 * default charset; 0x01020304 gives the bytes 1, 2, 3 and 4 in that order.
	 */
	public static String protocolToString(long pr) {
		int i = 0, j = 0;
		byte[] res = new byte[4];

		for (i = 3; i >= 0; i--) {
			if (i > 0) {
				res[j++] = (byte) (pr >>> (i * 8));
			} else {
				res[j++] = (byte) (pr);
			}
		}

		return new String(res);
	}

	/**
	 * Walks the error reply's fields and throws at the first message field, using the error number
	 * from the result field seen before it. With no message field, it returns normally and the
	 * caller carries on.
	 */
	void printError(MachBuffer b) throws SQLException {
		MachPacket mp = b.readNext();
		MachResult msg = null;
		String msg0 = null;

		while (mp != null) {
			long pProtocol = mp.getProtocol();
			mp.getType();

			if (pProtocol == MCB_R_RESULT_ID) {
				msg = mp.getResult();

			} else if (pProtocol == MCB_R_MESSAGE_ID) {
				msg0 = mp.getString();

				// The result field must come before the message field, since its error number is
				// read here.
				long errCode = msg.getErrorNo();

				throw new SQLException(String.format("[ERR-%05d: %s]", errCode, msg0));
			}
			mp = b.readNext();
		}
	}
}
