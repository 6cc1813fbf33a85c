/*
 * Implements a JDBC Connection over MachProtocol. The constructor reads the user, password,
 * encoding, statement limit, timeouts and timezone from the Properties, then lets the query string
 * after '?' in the URL override them. It builds a host list from every host:port pair in the URL,
 * then opens the protocol and logs in. Statements are kept in two tables: one keyed by the object,
 * one by the numeric id each statement reports; ids come from the stmtId slot table, handed out by
 * getStatementId and freed by returnStatementId. Many optional JDBC features throw instead of
 * running, and a trace file gets timestamped lines only when the URL sets LOGSQL=TRUE.
 */
package com.selrito.jdbc;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MachConnection implements Connection
{
    protected String database = null;

    /**
     * Upper bound on statement ids; it starts at the protocol default and is raised only when
     * maxStatements asks for more, see the constructor.
     */
    private int          STMT_MAX_NUM = MachProtocol.STMT_MAX_NUM;
    /**
     * Delay isValid uses when called with timeout 0; the unit there is seconds, so this is 3600000
     * seconds.
     */
    private long         TIMEOUT_MAX = 3600000;

    /**
     * Returned by getEncoding and never reassigned here, unlike charset, which comes from
     * characterEncoding.
     */
    private String encoding = "US7ASCII";
    private String charset = null;

    /**
     * Open statements keyed by themselves; addStatement and removeStatement keep this table in
     * step with statementIndex.
     */
    private Hashtable<Statement, Statement>   statementHash = null;
    /**
     * The same statements keyed by their numeric id, so getStatement can map an id back to its
     * object and isAvailableStmtId can test an id.
     */
    private Hashtable<Integer, Statement>     statementIndex = null;
    /**
     * Reported by getAutoCommit; setAutoCommit never changes it, so it stays true.
     */
    private boolean            autocommit = true;
    /**
     * Slot table for statement ids: 0 means free and 1 means taken; it is sized STMT_MAX_NUM+1.
     */
    private int[]              stmtId;
    /**
     * Held in milliseconds; the property and URL values are given in seconds and multiplied by
     * 1000.
     */
    private int                connectionTimeout = 30000;       //30 sec
    private int                socketTimeout = 1800000;         //30 min
    /**
     * Signed offset in seconds, derived from a +HHMM or -HHMM string by convertTimeZone; it stays
     * 0 when the string is absent or fails checkTimeZone.
     */
    private long               timezoneSec = 0;
    private String             timezoneString = "";


    public MachProtocol    machProt = null;

    public String		url = null;
    public String		user = null;
    public String		password = null;
    public int			version = 0;
    /**
     * Set to 1 only when the URL query has SHOW_HIDDEN_COLS=1; USE_SELRITO_TYPE=1 sets
     * useSelritoType the same way.
     */
    public int                  showHiddenCols = 0;
    public int                  useSelritoType = 0;
    public String		versionString = null;
    /**
     * Both stay -1 until setEndian and setSessionId store values.
     */
    public long			serverEndian = -1;
    public long			sessionId = -1;
    private MachSql		machSql = null;
    private MachPooledConnection pooledConn = null;
    /**
     * Candidate servers; entry 0 is the constructor's host and port unless randomHost swaps it.
     */
    public ArrayList<HostInfo>  hostList = null;
    /**
     * The caller's Properties object itself, stored as passed.
     */
    public Properties           connProp = null;


/*
        Trace Setting
*/
    private FileWriter  logFileWriter = null;
    /**
     * Turned on only by LOGSQL=TRUE in the URL; while it is false, writeLogWithDate writes nothing
     * and the trace file is never opened.
     */
    private Boolean        logFlag = false;
    /**
     * Monitor that the no-argument and two-argument createStatement hold while building and
     * registering a statement; it is created in the constructor before any statement exists and is
     * exposed by getLock.
     */
    private Object      lockObj;

	/**
	 * Picks the trace directory by first non-empty variable: SELRITO_HOME/trc, then
	 * HOME/selrito_trc, then USERPROFILE/selrito_trc, else /selrito_trc. Failures creating the
	 * directory or opening the file are swallowed and leave the writer null.
	 */
	private void initLog() {

		String traceFile = "";
		String filepath = "";
		String separator = "/";

		String SELRITO_HOME_ENV = System.getenv("SELRITO_HOME");
		String HOME_ENV = System.getenv("HOME");
		String USERPROFILE_ENV = System.getenv("USERPROFILE");

		if (SELRITO_HOME_ENV != null && SELRITO_HOME_ENV.length() > 0) {
			filepath = SELRITO_HOME_ENV + separator + "trc";
		}
		else if (HOME_ENV != null && HOME_ENV.length() > 0) {
			filepath = HOME_ENV + separator + "selrito_trc";
		}
		else if (USERPROFILE_ENV != null && USERPROFILE_ENV.length() > 0) {
			filepath = USERPROFILE_ENV + separator + "selrito_trc";
		}
		else {
			filepath = separator + "selrito_trc";
		}

		/* create directory */
		File path = new File(filepath);		
		// mkdirs also creates missing parents; if it fails, the directory stays absent and the
		// FileWriter below fails, which is ignored too.
		if(!path.exists()) {
			try{
			    path.mkdirs();
			}catch(Exception e){
			}	
		}

		traceFile = filepath + separator + "jdbc.log";

		try {
			// Append mode, so every connection adds to the same jdbc.log instead of truncating it.
			logFileWriter = new FileWriter(traceFile, true);
		} catch (IOException e) {
			; /* Exception Ignore */
		}
	}

    private void writeLog(String message)
    {
    	// The file is opened lazily on first use; if opening fails, initLog is tried again on
    	// every later call.
    	if( logFileWriter == null ) {
    		initLog();
    	}
    	// no trace file could be opened, so the line is dropped
    	if( logFileWriter == null ) {
    		return;
    	}

	try {
	        logFileWriter.write( message + "\n");
		// Flushed after each line so the trace holds everything written so far.
		logFileWriter.flush();
	} catch (IOException e) {
		; /* Exception Ignore */
	}
    }

    public void writeLogWithDate(String message)
    {
        Date             now = new Date();
        // The pattern uses hh, the 12-hour field, with no AM/PM field.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");

        if( getLogFlag() )
            writeLog( "["+ formatter.format(now) + "] " + message);
    }

    /**
     * Same as the one-argument form, but the prefix also carries the statement id, as in "[<time>
     * sid:3] ".
     */
    public void writeLogWithDate(String message, int statementId)
    {
        Date             now = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");

        if( getLogFlag() )
            writeLog( "["+ formatter.format(now) + " sid:" + statementId + "] " + message);
    }

    private void setLogFlag(Boolean value)
    {
	this.logFlag = value;
    }

    public Boolean getLogFlag()
    {
	return this.logFlag;
    }

    public Object getLock() 
    {
	return lockObj;
    }

    public MachConnection(String url, String host, int port, String dbnm, Properties info) throws SQLException
    {
        String maxStatementStr = "";
        int tempptr = 0;
        int eqptr = 0;


        hostList = new ArrayList<HostInfo>();
        this.url = url;

        // Defaults are sys and manager; both are upper-cased before login, so a mixed-case
        // password is sent in capitals.
        user = info.getProperty("user", "sys");
        user = user.toUpperCase();

        password = info.getProperty("password", "manager");
        password = password.toUpperCase();

        statementHash = new Hashtable<Statement, Statement>();
        statementIndex = new Hashtable<Integer, Statement>();

        // Property values come first; a characterEncoding, maxStatements, CONNECTION_TIMEOUT or
        // TIMEZONE in the URL query parsed below overrides them.
        charset = info.getProperty("characterEncoding", charset);

        maxStatementStr = info.getProperty("maxStatements", maxStatementStr);

        // Seconds as a float, defaulting to the current value divided by 1000 (30); for example
        // "2.5" gives 2500 ms.
        connectionTimeout = (int) (Float.parseFloat(info.getProperty("CONNECTION_TIMEOUT", String.valueOf(connectionTimeout/1000))) * 1000);

        timezoneString = info.getProperty("TIMEZONE", "");

        // A string that fails checkTimeZone leaves timezoneSec at 0, while timezoneString still
        // keeps the text.
        if( !timezoneString.isEmpty() ) {
            if (checkTimeZone(timezoneString)) {
                timezoneSec = convertTimeZone(timezoneString);
            }
        }

        String randomHost = info.getProperty("randomHost", "");
        String isRandomHost = null;
        if ("true".equals(randomHost))
        {
          isRandomHost = "true";
        }

        // The explicit host always comes first; the URL scan below only adds further entries.
        hostList.add(new HostInfo(host, port));

        connProp = info;


        // Matches every name:digits pair anywhere in the URL; for a URL containing a:5656 and
        // b:5657, both are added unless one equals the explicit host and port.
        String hostpattern = "([0-9a-zA-Z.-]+)[:]([0-9]+)";

        Pattern p = Pattern.compile(hostpattern);
        Matcher m = p.matcher(url);

        while (m.find()) {
          if (!(m.group(1).equals(host) && Integer.parseInt(m.group(2)) == port)) {
            hostList.add(new HostInfo(m.group(1), Integer.parseInt(m.group(2))));
          }
        }

        // Swaps entry 0 with a uniformly chosen entry, possibly itself, so the order of the other
        // entries is kept. For example, with three hosts and randIdx 2, the explicit host moves to
        // the end.
        if (isRandomHost == "true") {
          HostInfo randomHostInfo = null;
          int randIdx = 0;

          randomHostInfo = hostList.get(0);
          randIdx = (int)(Math.random() * hostList.size());
          hostList.set(0, hostList.get(randIdx));
          hostList.set(randIdx, randomHostInfo);
        }

        String showHost = info.getProperty("showHost", "");
        if ("true".equals(showHost)) {
            System.out.println("MachConnection init host : " + hostList.get(0).getHost() + ", port : " + hostList.get(0).getPort());
        }


        // Parameters after '?' are split on '&', then on the first '='; a key with no '=' gets an
        // empty value. Keys match case-insensitively, and unknown keys are ignored.
        tempptr = this.url.indexOf('?');
        if (tempptr > 0) {
            String tempurl = this.url.substring(tempptr+1);
            String usubstr;

            // Each pass consumes one segment; when no '&' remains, the rest is the last segment.
            for ( ;; ) {
                tempptr = tempurl.indexOf('&');

                if (tempptr < 0)
                    usubstr = tempurl.substring(0);
                else {
                    usubstr = tempurl.substring(0, tempptr);
                    tempurl = tempurl.substring(tempptr+1);
                }

                eqptr = usubstr.indexOf('=');
                String key;
                String value;

                if (eqptr == -1) {
                    key = usubstr.trim();
                    value = "";
                }
                else {
                    key =   usubstr.substring(0, eqptr).trim();
                    value = usubstr.substring(eqptr+1).trim();
                }

                if (key.equalsIgnoreCase("SHOW_HIDDEN_COLS"))
                    if (value.equals("1"))
                        showHiddenCols = 1;

                if (key.equalsIgnoreCase("USE_SELRITO_TYPE"))
                    if (value.equals("1"))
                        useSelritoType = 1;

                if (key.equalsIgnoreCase("LOGSQL")) {
                    if (value.equalsIgnoreCase("TRUE")) {
                        setLogFlag(true);
                    }
                }

                if( key.equalsIgnoreCase("characterEncoding") ) {
                    charset = value;
                }

                if( key.equalsIgnoreCase("maxStatements") ) {
                    maxStatementStr = value;
                }

                if( key.equalsIgnoreCase("CONNECTION_TIMEOUT") ) {
                    // The URL value is in seconds; 0 means no limit and becomes Integer.MAX_VALUE
                    // ms, and a negative value is rejected.
                    connectionTimeout = (int) (Float.parseFloat(value) * 1000);
                    if( connectionTimeout < 0)
                        throw new IllegalArgumentException("timeout value must be greater than 0.");
                    else if( connectionTimeout == 0 )
                        connectionTimeout = Integer.MAX_VALUE;
                }

                if( key.equalsIgnoreCase("SOCKET_TIMEOUT") ) {
                    // Same seconds-to-milliseconds conversion, with 0 becoming Integer.MAX_VALUE;
                    // the default is 1800000 ms.
                    socketTimeout = (int) (Float.parseFloat(value) * 1000);
                    if( socketTimeout == 0 )
                        socketTimeout = Integer.MAX_VALUE;
                }

                if( key.equalsIgnoreCase("TIMEZONE") ) {
                    timezoneString = value;
                    if (!timezoneString.isEmpty()) {
                        if (checkTimeZone(timezoneString)) {
                            timezoneSec = convertTimeZone(timezoneString);
                        }
                    }
                }

                // tempptr still holds the '&' search result; zero or below ends the loop.
                if (tempptr <= 0)
                    break;
            }
        }

        // maxStatements n reserves 2n+1 ids, so 100 gives 201; the result is used only if it
        // exceeds the protocol default.
        if( !maxStatementStr.isEmpty() ) {
            int tmp = Integer.parseInt(maxStatementStr);
            tmp = tmp * 2 + 1;
            if(tmp > MachProtocol.STMT_MAX_NUM) {
                STMT_MAX_NUM = tmp;
                stmtId = new int[STMT_MAX_NUM+1];
            }
        }

        // Must exist before any createStatement call synchronizes on it, including the one at the
        // end of this constructor.
        lockObj = new Object();
        try
        {
            // The database name is stored before the protocol object is built from this
            // connection.
            setCatalog(dbnm);
            machProt = new MachProtocol(this);
        }
        catch (SQLException e)
        {
            // The new message lists every candidate host, one per line, followed by the cause's
            // message.
            throw new SQLException(String.format("cannot connect to server on %s\n%s\n", getHostListString(), e.getMessage()));
        }

        // Table for Statement ID
        stmtId = new int[STMT_MAX_NUM+1];
        // Marks slots 0 to STMT_MAX_NUM-1 free; getStatementId never looks at the last slot.
        for (int i = 0; i< STMT_MAX_NUM; i++)
            stmtId[i] = 0;

        // init runs before connect; failures here propagate as they are, without the host list.
        machProt.init();
        machProt.connect(user, password);
        machSql = new MachSql();

        // When the id range was enlarged, a temporary statement tells the server session to allow
        // STMT_MAX_NUM+1 statements.
        if( STMT_MAX_NUM > MachProtocol.STMT_MAX_NUM ) {
            Statement tmpStmt = createStatement();
            tmpStmt.execute("alter session set max_stmt_count="+String.valueOf(STMT_MAX_NUM+1));
            tmpStmt.close();
        }
    }

    /**
     * Joins the hosts as host:port lines and drops the final newline; an empty list would pass -1
     * to substring and throw.
     */
    public String getHostListString()
    {
      String result = "";

      for(HostInfo hostinfo : hostList) {
        result += hostinfo.getHost() + ":" + hostinfo.getPort() + "\n";
      }

      result = result.substring(0, result.length() -1);
      return result;
    }

    /**
     * Delegates to the MachSql created at the end of the constructor.
     */
    public String parseSql(String sql)
    {
        return machSql.parse(sql);
    }

    synchronized void setPooledConnection(MachPooledConnection pooledConnection)
    {
        pooledConn = pooledConnection;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    /**
     * Requires a sign, hours 00-23 and minutes 00-59: +0900 and -2359 pass, while 0900 and +2400
     * fail.
     */
    private boolean checkTimeZone(String tz) {
        // +HHMM or -HHMM
        return tz.matches("^[+-]([01][0-9]|2[0-3])[0-5][0-9]$");
    }

    //jdbc에서 statement 생성
    public Statement createStatement() throws SQLException
    {
        Statement machStatement = null;

        synchronized (lockObj) {
               // Construction and registration both happen under lockObj, so other threads
               // creating statements cannot interleave between them.
               machStatement = (Statement) new MachStatement(this);
               addStatement(machStatement);
        }
        return machStatement;
    }

    public synchronized PreparedStatement prepareStatement(String sql) throws SQLException
    {
        return new MachPreparedStatement(this, sql);
    }

    public synchronized CallableStatement prepareCall(String sql) throws SQLException
    {
        MachCallableStatement machCallableStatement = new MachCallableStatement(this, sql);
        addStatement(machCallableStatement);
        return machCallableStatement;
    }

    /**
     * Rejects scroll-sensitive or updatable requests before building anything.
     */
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
    {
        Statement machStatement = null;
        synchronized (lockObj) {
            if(resultSetType == ResultSet.TYPE_SCROLL_SENSITIVE || resultSetConcurrency == ResultSet.CONCUR_UPDATABLE)
                throw new SQLException("this method not supported.");
            machStatement = (Statement) new MachStatement(this, resultSetType, resultSetConcurrency);
            addStatement(machStatement);
        }
        return machStatement;
    }

    /**
     * Throws for every argument combination: UnsupportedOperationException for holdable
     * scroll-sensitive or updatable requests, SQLException otherwise.
     */
    public synchronized Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
    {
        if(resultSetHoldability == ResultSet.HOLD_CURSORS_OVER_COMMIT  && 
            (resultSetType == ResultSet.TYPE_SCROLL_SENSITIVE || resultSetConcurrency == ResultSet.CONCUR_UPDATABLE))
            throw new UnsupportedOperationException();
        else
            throw new SQLException("this method not supported.");
    }

    /**
     * Same restrictions as the two-argument createStatement; this variant is registered through
     * addStatement.
     */
    public synchronized PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
    {
        if(resultSetType == ResultSet.TYPE_SCROLL_SENSITIVE || resultSetConcurrency == ResultSet.CONCUR_UPDATABLE)
            throw new SQLException("this method not supported.");

        MachPreparedStatement machPreparedStatement = (MachPreparedStatement) new MachPreparedStatement(this, sql, resultSetType, resultSetConcurrency);
        addStatement(machPreparedStatement);
        return machPreparedStatement;
    }



    //autoGeneratedKeys 는 무시된다
    public synchronized PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException
    {
        return prepareStatement(sql);
    }

    /**
     * The column indexes are ignored as well.
     */
    public synchronized PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException
    {
        return prepareStatement(sql);
    }

    /**
     * The column names are ignored as well.
     */
    public synchronized PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException
    {
        return prepareStatement(sql);
    }

    public synchronized PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
    {
        throw new UnsupportedOperationException();
    }

    public synchronized CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
    {
        throw new SQLException("stored procedures not supported.");
    }

    public synchronized CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
    {
        throw new SQLException("stored procedures not supported.");
    }

    public synchronized void releaseSavepoint(Savepoint savepoint) throws SQLException
    {
        throw new UnsupportedOperationException();
    }

    public synchronized void rollback(Savepoint savepoint) throws SQLException
    {
        throw new UnsupportedOperationException();
    }
    
    public synchronized Savepoint setSavepoint() throws SQLException
    {
        throw new UnsupportedOperationException();
    }

    public synchronized Savepoint setSavepoint(String name) throws SQLException
    {
        throw new UnsupportedOperationException();
    }


    public synchronized void setHoldability (int holdability) throws SQLException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Fixed answer; setHoldability cannot change it.
     */
    public synchronized int  getHoldability () throws SQLException
    {
        return ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException
    {
        // 자동 커밋 상태는 항상 유지되며, 요청된 값은 무시된다.
    }

    public boolean getAutoCommit() throws SQLException
    {
        return autocommit;
    }

    /**
     * Sent as plain SQL text through execDirect, whatever the autocommit setting.
     */
    public void commit()  throws SQLException
    {
        machProt.execDirect("commit");
    }

    public void rollback()  throws SQLException
    {
        machProt.execDirect("rollback");
    }

    /**
     * Disconnects first, then closes the trace writer and clears it, so a later writeLog would
     * reopen the file.
     */
    public synchronized void close() throws SQLException
    {
        machProt.disconnect();
        if( logFileWriter != null ) {
            try {
                logFileWriter.close();
            } catch (IOException e) {
                ; /* Exception Ignore */
            }
            logFileWriter = null;
        }
    }
    
    /**
     * Reports closed whenever the protocol's socket reference is null.
     */
    public synchronized boolean isClosed() throws SQLException
    {
        return ( machProt.getSocket() == null );
    }

    public long getTimezoneSec() {
        return timezoneSec;
    }

    public void setTimezoneSec( long timeZone ) {
        timezoneSec = timeZone;
    }

    public String getTimezoneStr() {
        return timezoneString;
    }

    public void setTimezoneStr( String timeZone ) {
        timezoneString = timeZone;
    }

    /**
     * Expects a string already accepted by checkTimeZone; for example, "-0530" gives (5*3600 +
     * 30*60) * -1 = -19800.
     */
    public long convertTimeZone(String timezone) {

        long time = 0;
        String sign = timezone.substring(0, 1);
        time = ( (Integer.parseInt(timezone.substring(1, 3)) * 3600) + (Integer.parseInt(timezone.substring(3, 5)) * 60) );
        if (sign.equals("-")) {
            time = time * -1;
        }

        return time;
    }

    /**
     * Builds a new metadata object on each call.
     */
    public DatabaseMetaData getMetaData() throws SQLException
    {
        return (DatabaseMetaData) new MachDatabaseMetaData(this);
    }

    public void setReadOnly(boolean readOnly) throws SQLException
    {
    
    }

    //현재 connection이 read only(읽기 전용)인지 판단
    public boolean isReadOnly() throws SQLException
    {
        return false;
    }
    
    public synchronized void setCatalog(String catalog)
    {
        database = catalog;
    }
        
    public String getCatalog()
    {
        return database;
    }

    public SQLWarning getWarnings() throws SQLException
    {
        return null;
    }

    public void clearWarnings() throws SQLException
    {
    
    }

    public void setTypeMap(Map map) throws SQLException
    {
        throw new SQLException("this method not supported.");
    }

    public Map<String, Class<?>> getTypeMap() throws SQLException
    {
        throw new UnsupportedOperationException();
    }

    public void setTransactionIsolation(int level) throws SQLException
    {
        
    }

    public int  getTransactionIsolation() throws SQLException
    {
        // Always TRANSACTION_NONE, whatever setTransactionIsolation was given.
        return TRANSACTION_NONE;
    }

    public String nativeSQL(String sql) throws SQLException
    {
        throw new SQLException("this method not supported.");
    }

    /**
     * The cast means every registered statement must be a MachStatement; the prepared and callable
     * statements are passed here too.
     */
    synchronized void addStatement(Statement stmt)
    {
        statementHash.put(stmt, stmt);
        statementIndex.put(Integer.valueOf(((MachStatement)stmt).getStatementId()), stmt);
    }

    /**
     * Removes by object and by the id the statement reports now, so that id must match the one it
     * had in addStatement.
     */
    synchronized void removeStatement(Statement stmt)
    {
        statementHash.remove(stmt);
        statementIndex.remove(Integer.valueOf(((MachStatement)stmt).getStatementId()));
    }

    /**
     * Maps an id to its registered statement; an unknown id raises SQLException with a timestamp
     * in the message.
     */
    synchronized Statement getStatement(int stmtId)throws SQLException
    {
        Statement stmt = (Statement) statementIndex.get(stmtId);
        if (stmt == null)
        {
           java.util.Date date = new java.util.Date();
           java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat ("yyyy-MM-dd hh:mm:ss");
           throw new SQLException(String.format("[" + formatter.format(date) + "] There is no Statement with id : %d.", stmtId));
        }
        return stmt;
    }

    /**
     * True when no registered statement holds the id; this checks statementIndex, not the stmtId
     * slot array.
     */
    synchronized boolean isAvailableStmtId(int stmtId)
    {
        Statement stmt = (Statement) statementIndex.get(stmtId);
        if (stmt == null)
            return true;
        return false;
    }

	 public void setVersion(String version) {
		 versionString = version;
	 }

     public MachProtocol getProtocol()
     {
        return machProt;
     }

    public String getEncoding() {
        return encoding;
    }

    public String getCharset() {
        return charset;
    }

    public void setEndian(long endian)
    {
        serverEndian = endian;
    }

    public long getEndian()
    {
        return serverEndian;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public synchronized long getSessionId()
        throws SQLException
    {
        return sessionId;
    }

    public synchronized String getUser()
        throws SQLException
    {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setShowHiddenColumns(int numberOfCols) {
        this.showHiddenCols = numberOfCols;
    }

    public synchronized int getShowHiddenColumns() {
        return showHiddenCols;
    }

    public synchronized int getUseSelritoType() {
        return useSelritoType;
    }

    public synchronized String getPassword()
         throws SQLException
    {
        return password;
    }

    /**
     * First-fit scan from 0 that returns the lowest free slot and marks it taken; with slots 0 and
     * 1 in use and 2 free, it returns 2. The array's last slot is never handed out.
     */
    public synchronized int getStatementId()
         throws SQLException
    {
        for(int i = 0; i < STMT_MAX_NUM; i++)
        {
            if(stmtId[i] == 0)
            {
                stmtId[i] = 1;
                return i;
            }
        }
        throw new SQLException("exceeding maximum statement number.");
    }

    /**
     * Frees a slot without a range check, so an id beyond the array throws
     * ArrayIndexOutOfBoundsException.
     */
    public synchronized void returnStatementId(int stmtId) {
        this.stmtId[stmtId] = 0;
    }

    public Blob createBlob() throws SQLException
    {
        throw new UnsupportedOperationException();
    }

    public Clob createClob() throws SQLException
    {
        throw new UnsupportedOperationException();
    }

    public NClob createNClob() throws SQLException
    {
        throw new UnsupportedOperationException();
    }

    public Array createArrayOf(String typeName, Object[] elements) throws SQLException
    {
        throw new UnsupportedOperationException();
    }

    public SQLXML createSQLXML() throws SQLException
    {
        throw new UnsupportedOperationException();
    }

    public Struct createStruct(String typeName, Object[] attributes) throws SQLException
    {
        throw new UnsupportedOperationException();
    }

    public Properties getClientInfo() throws SQLException
    {
        throw new UnsupportedOperationException();
    }


    public String getClientInfo(String name) throws SQLException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Task run on the scheduler thread when the isValid delay expires. It shuts down the current
     * scheduler and installs a fresh one so later isValid calls can schedule again, and closes the
     * socket so that the probe still waiting for the server fails.
     */
    public class ConnectionTimeout implements Runnable {

        MachConnection _mcbConn = null;
        MachStatement _stmt = null;

        public ConnectionTimeout (MachConnection mcbConn, MachStatement stmt) {
            this._mcbConn = mcbConn;
            this._stmt = stmt;
        }

        public void run()
        {
            scheduler.shutdown();
            timeHandle = null;
            scheduler = Executors.newSingleThreadScheduledExecutor();
            try {
                machProt.getSocket().close();
            } catch (IOException e) {
                ; /* Exception Ignore */
            }
            // The exception ends this task on the scheduler thread; it is captured by the task's
            // future and does not reach the isValid caller.
            throw new RuntimeException("connection timeout.");
        }
    }
    /**
     * Replaced after a successful isValid and after each timeout, because a shut-down executor
     * accepts no new tasks.
     */
    public  ScheduledExecutorService  scheduler = Executors.newSingleThreadScheduledExecutor();
    public ScheduledFuture<?> timeHandle = null;

    /**
     * Probes with a count query on v$version while a timer is armed: timeout seconds when
     * positive, TIMEOUT_MAX seconds when 0. A negative value closes the probe and throws
     * IllegalArgumentException.
     */
    public boolean isValid(int timeout) throws SQLException, IllegalArgumentException
    {
        MachStatement query = (MachStatement) createStatement();
        try
        {
            if (timeout > 0)
            {
                timeHandle = scheduler.schedule(new ConnectionTimeout(this, query), timeout, TimeUnit.SECONDS);
            }
            else if (timeout == 0)
            {
                timeHandle = scheduler.schedule(new ConnectionTimeout(this, query), TIMEOUT_MAX, TimeUnit.SECONDS);
            }
            else
            {
                if (query != null)
                {
                    query.close();
                }
                throw new IllegalArgumentException("timeout value must be greater than 0.");
            }
            // Runs while the timer is pending; if the timer fires first, it closes the socket.
            query.execute("select count(*) from v$version");
            if (query != null)
            {
              query.close();
            }

            // On success the timer is cancelled and the scheduler rebuilt, leaving a fresh
            // executor for the next call.
            if (timeout >=0 && (timeHandle != null))
            {
              timeHandle.cancel(false);
              scheduler.shutdown();
              timeHandle = null;
              scheduler = Executors.newSingleThreadScheduledExecutor();
            }
            return true;
        }
        catch (SQLException e)
        {
            // The failure path cancels the timer but keeps the scheduler, and replaces the
            // original message with a fixed one.
            if (timeHandle != null)
            {
              timeHandle.cancel(false);
            }
            query.close();
            throw new SQLException("connetion is not valid");
        }
    }

    public void setClientInfo(Properties properties) throws SQLClientInfoException
    {
        throw new UnsupportedOperationException();
    }

		public void setClientInfo(String name, String value) throws SQLClientInfoException
		{
			 throw new UnsupportedOperationException();
		}

    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        throw new UnsupportedOperationException();
    }

    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        throw new UnsupportedOperationException();
    }

    public void setSchema(String schema) throws SQLException
    {
        throw new UnsupportedOperationException();
    }

    public String getSchema() throws SQLException
    {
        throw new UnsupportedOperationException();
    }

    public void abort(Executor executor) throws SQLException
        {
            throw new UnsupportedOperationException();
        }

    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
            {
                throw new UnsupportedOperationException();
       }

       public int getNetworkTimeout() throws SQLException
            {
                throw new UnsupportedOperationException();
       }

    /**
     * The enlarged limit when maxStatements raised it, otherwise the protocol default.
     */
    public int getStmtMaxNum()
    {
        return STMT_MAX_NUM;
    }
}
