/*
 * Implements JDBC Statement on top of a MachConnection, whose protocol object does the execution
 * and reports back by adding MachResultSet objects through addResultSet. Each execute method,
 * holding the connection's lock, first closes the previous results (cancel), then empties the list
 * (reset), optionally arms a query timeout, and calls execSQL, whose state code says whether an
 * update count (0) or a result set (1) came back. The statement id comes from the connection and
 * is handed back on close. The append methods drive the protocol's append calls using this same
 * statement.
 */
package com.selrito.jdbc;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class MachStatement implements Statement
{
	/**
	 * SQL strings queued by addBatch; executeBatch runs them in order and clears the list only
	 * when every entry succeeds.
	 */
	private ArrayList<String> batches = new ArrayList<String>();

	private int maxFieldSize = 0;
	private int maxRows = 0;
	/**
	 * Filled by the protocol during execSQL through addResultSet; index 0 is what getResultSet,
	 * executeQuery and executeUpdate report.
	 */
	protected ArrayList<Object> resultSets = new ArrayList<Object>();
	protected MachConnection mcbConn = null;
	protected int StatementId = 0;
	/**
	 * setFetchSize maps zero or negative sizes back to this default.
	 */
	private int fetchSize = 20000;	// default fetchSize = 20000
	/**
	 * When set, closeAllResults asks the protocol to close this statement id and then clears the
	 * flag.
	 */
	private boolean useFlag = false;
	private boolean is_holdable = false;
	int resultSetType = ResultSet.TYPE_FORWARD_ONLY;
        int resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;
	/**
	 * Kept in milliseconds: setQueryTimeout(30) stores 30000; 0 means no timeout is armed.
	 */
	protected int queryTimeout = 0;
	protected MachBuffer readBuffer = null;
	/**
	 * Single-thread scheduler that runs QueryTimeout; it is shut down after each use, so
	 * scheduleTimeout builds a new one when needed.
	 */
	public ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Pending timeout task, or null; cleared wherever the scheduler is shut down.
	 */
	public ScheduledFuture<?> timeHandle = null;

	/**
	 * Timer task: when the delay passes before the query returns, it cancels the owning
	 * connection's session.
	 */
	protected class QueryTimeout implements Runnable
	{
		MachConnection _mcbConn = null;
		MachStatement _stmt = null;

		public QueryTimeout(MachConnection conn, MachStatement stmt)
		{
			_mcbConn = conn;
			_stmt = stmt;
		}

		public void run()
		{
			try
			{
				// Cancel the running session through a separate connection.
				Connection conn = DriverManager.getConnection(_mcbConn.url, _mcbConn.user, _mcbConn.password);
				Statement stmt = conn.createStatement();
				try {
					// The session id is read from the original connection, so the cancel targets
					// the session running the query and not the helper connection's own.
					stmt.execute("ALTER SYSTEM CANCEL SESSION " + Long.toString(_mcbConn.getSessionId()));
				} finally {
					stmt.close();
					conn.close();
				}
				// Shutting down here means the next scheduleTimeout call creates a fresh
				// scheduler.
				MachStatement.this.scheduler.shutdown();
				MachStatement.this.timeHandle = null;
			}
			catch(SQLException se_)
			{
				// The RuntimeException ends the task; a scheduled executor stores it in the future
				// instead of passing it to the thread that called execute.
				throw new RuntimeException("query timeout.");
			}
		}
	}

	/**
	 * Arms the query timeout. A timed run shuts the scheduler down, so a shut-down one is replaced
	 * first, as MachConnection does for isValid.
	 */
	ScheduledFuture<?> scheduleTimeout(int timeout)
	{
		if (this.scheduler.isShutdown())
			this.scheduler = Executors.newSingleThreadScheduledExecutor();
		// The delay is queryTimeout, which is already in milliseconds.
		return this.scheduler.schedule(new QueryTimeout(mcbConn, this), timeout, TimeUnit.MILLISECONDS);
	}

	MachStatement(MachConnection mcbConn) throws SQLException
	{
		// initialize member variables.
		this.mcbConn = mcbConn;
		// Takes a fresh id from the connection; close later hands it back through
		// returnStatementId.
		this.StatementId = this.mcbConn.getStatementId();
		this.readBuffer = new MachBuffer();
	}

	MachStatement(MachConnection mcbConn, int stmtId) throws SQLException
	{
		// initialize member variables.
		this.mcbConn = mcbConn;
		// A caller-chosen id is accepted only if the connection reports it free; otherwise the
		// error message carries the current time and the id.
		if(this.mcbConn.isAvailableStmtId(stmtId))
		{
			this.StatementId = stmtId;
			this.readBuffer = new MachBuffer();
		} else {
		        SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                        Date curTime = new Date();
                        String msg = String.format("[" + dataFormat.format(curTime) + "] Try to create statement with exist id: %d.", stmtId);
			throw new SQLException(msg);
		}
	}

	MachStatement(MachConnection mcbConn, int resultSetType, int resultSetConcurrency) throws SQLException
	{
		this(mcbConn);
		// initialize member variables.
		this.resultSetType = resultSetType;
		this.resultSetConcurrency = resultSetConcurrency;
		// Passing 0 restores the default fetch size of 20000.
		this.setFetchSize(0);
	}

	public synchronized int getStatementId()
	{
		return this.StatementId;
	}

	public synchronized void setUseFlag(boolean flag)
	{
		this.useFlag = flag;
	}

	public synchronized void addBatch(String sql) throws SQLException
	{
		this.batches.add(sql);
	}

	public synchronized void cancel() throws SQLException
	{
		// Only closes this statement's own results and pending timeout; stopping a query that is
		// still running is the job of QueryTimeout.
		this.closeAllResults();
	}

	public synchronized void clearBatch() throws SQLException
	{
		this.batches.clear();
	}

	public synchronized void clearWarnings() throws SQLException
	{
	}

	public void close() throws SQLException
	{
		// This is the same lock the execute methods hold, so close cannot interleave with an
		// execution on this connection.
		synchronized(mcbConn.getLock())
		{
			// Closed before: the id is free, or another statement has taken it since.
			if (mcbConn.isAvailableStmtId(this.StatementId) || mcbConn.getStatement(this.StatementId) != this)
				return;
			this.closeAllResults();
			mcbConn.returnStatementId(this.StatementId);
			mcbConn.removeStatement(this);
		}
	}

	/**
	 * Unlike close, this hands the id back and unregisters without the double-close check, without
	 * closing result sets or a timeout, and without a protocol close.
	 */
	public synchronized void closeForMeta() throws SQLException
	{
		mcbConn.returnStatementId(this.StatementId);
		mcbConn.removeStatement(this);
	}

	private synchronized void closeAllResults() throws SQLException
	{
		if(this.timeHandle != null)
		{
			// cancel(false) does not interrupt a task already running, so a session cancel in
			// progress may still complete.
			this.timeHandle.cancel(false);
			this.scheduler.shutdown();
			this.timeHandle = null;
		}

		// An exception from one result set's close propagates at once, so later entries in the
		// list are not reached.
		for (MachResultSet rs : (ArrayList<MachResultSet>)(ArrayList)this.resultSets)
		{
			try {
				rs.close();
			} catch (SQLException ex) {
				throw ex;
			}
		}

		try {
			if (this.useFlag == true)
			{
				// Only statements flagged as in use are closed at the protocol level; the flag is
				// cleared once that close returns.
				this.mcbConn.getProtocol().close(this.StatementId);
				this.useFlag = false;	// should be reset.
			}
		} catch (SQLException ex) {
			throw ex;
		}
	}

	public boolean execute(String sql) throws SQLException
	{
		boolean result = true;
		int state = 0;
		synchronized(mcbConn.getLock())
		{
			// cancel must come before reset: reset only empties the list, so the other order would
			// drop the old result sets without closing them.
			this.cancel();
			this.reset();
			int timeout = queryTimeout;

			if(timeout > 0)
			{
				this.timeHandle = this.scheduleTimeout(timeout);
			}

			// Leading and trailing whitespace is trimmed before sending; the protocol fills
			// resultSets during this call.
			state = this.mcbConn.getProtocol().execSQL(this, sql.trim());
			if(timeout > 0)
			{
				if(this.timeHandle != null)
				{
					this.timeHandle.cancel(false);
					this.scheduler.shutdown();
					this.timeHandle = null;
				}
			}
		}

		// State 0 (update count) gives false and 1 (result set) gives true, as Statement.execute
		// specifies; any other code is an error.
		if (state == 0)
			result = false;
		else if (state == 1)
			result = true;
		else
			throw new SQLException("invalid execution");

		return result;
	}

	public synchronized void addResultSet(MachResultSet rs)
	{
		this.resultSets.add(rs);
	}

	/**
	 * Holds only this statement's monitor, not the connection lock that the single-query methods
	 * take.
	 */
	public synchronized int[] executeBatch() throws SQLException
	{
		int state = 0;
		int size = 0;

		// Result sets are cleared once before the loop, so each entry's result set is appended
		// after those of earlier entries.
		this.cancel();
		this.reset();

		size = this.batches.size();
		int updateCounts[] = new int[size];
		int i = 0;

		String tmpQuery = null;
		while (i < size)
		{
			tmpQuery = this.batches.get(i);
			try {
				int timeout = this.queryTimeout;
				if(timeout > 0)
				{
					this.timeHandle = this.scheduleTimeout(timeout);
				}

				state = this.mcbConn.getProtocol().execSQL(this, tmpQuery.trim());
				if(timeout > 0)
				{
					if(this.timeHandle != null)
					{
						this.timeHandle.cancel(false);
						this.scheduler.shutdown();
						this.timeHandle = null;
					}
				}

				// An entry that yields a result set (state 1) fails the batch just as an error
				// does.
				if (state != 0)
					throw new SQLException("invalid UpdateCount");
				else
				{
					// Each entry adds its own result set, the last one, holding its update count.
					if (this.resultSets.size() > 0)
						updateCounts[i] = ((MachResultSet)this.resultSets.get(this.resultSets.size() - 1)).getUpdateCount();
					else
						updateCounts[i] = 0;
				}
			} catch (SQLException ex) {
				// Reports only the counts of entries that completed: failing at the third entry (i
				// = 2) gives an array of two counts. The batch list is left in place.
				int[] tmpUpdateCounts = new int[i];
				for (int k=0; k<i; k++)
					tmpUpdateCounts[k] = updateCounts[k];

				throw new BatchUpdateException(ex.getMessage(), tmpUpdateCounts);
			}
			i++;
		}

		this.clearBatch();

		return updateCounts;
	}

	public ResultSet executeQuery(String sql) throws SQLException
	{
		int state = 0;
		ResultSet result = null;
		synchronized(mcbConn.getLock())
		{
			this.cancel();
			this.reset();
			int timeout = this.queryTimeout;

			if(timeout > 0)
			{
				this.timeHandle = this.scheduleTimeout(timeout);
			}

			state = this.mcbConn.getProtocol().execSQL(this, sql.trim());
			// Anything other than a result set is an error; the timeout is disarmed before
			// throwing.
			if (state != 1)
			{
				if(this.timeHandle != null)
				{
					this.timeHandle.cancel(false);
					this.scheduler.shutdown();
					this.timeHandle = null;
				}

				throw new SQLException("invalid resultset");
			}
			else
			{
				// The timeout stays armed while the result set is in use.
				result = null;
				if (this.resultSets.size() > 0)
					result = (MachResultSet)this.resultSets.get(0);
			}
		}

		// An armed timeout is disarmed later by closeAllResults, on the next execute, cancel or
		// close.
		return result;
	}

	public int executeUpdate(String sql) throws SQLException
	{
		int state = 0;
		synchronized(mcbConn.getLock())
		{
			this.cancel();
			this.reset();
			int timeout = this.queryTimeout;

			if(timeout > 0)
			{
				this.timeHandle = this.scheduleTimeout(timeout);
			}

			state = this.mcbConn.getProtocol().execSQL(this, sql.trim());
			if(timeout > 0)
			{
				if(this.timeHandle != null)
				{
					this.timeHandle.cancel(false);
					this.scheduler.shutdown();
					this.timeHandle = null;
				}
			}

			// Only an update count (state 0) is accepted; it is read from the first result set, or
			// 0 when the protocol added none.
			if (state != 0)
				throw new SQLException("invalid UpdateCount");
			else
			{
				if (this.resultSets.size() > 0)
					return ((MachResultSet)this.resultSets.get(0)).getUpdateCount();
				else
					return 0;
			}
		}
	}

	/**
	 * The key-generation arguments are ignored; these overloads run the plain executeUpdate.
	 */
	public synchronized int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException
	{
		return this.executeUpdate(sql);
	}

	public synchronized int executeUpdate(String sql, int[] columnIndexes) throws SQLException
	{
		return this.executeUpdate(sql);
	}

	public synchronized int executeUpdate(String sql, String[] columnNames) throws SQLException
	{
		return this.executeUpdate(sql);
	}

	/**
	 * Closes and clears earlier results like the execute methods, then needs state 1 from
	 * appendOpen; the first result set the protocol added, if any, is returned.
	 */
	public synchronized ResultSet executeAppendOpen(String tableName, int timeformat) throws SQLException
	{
		this.cancel();
		this.reset();
		if (this.mcbConn.getProtocol().appendOpen(this, tableName, timeformat) != 1)
			throw new SQLException("invalid append open result");

		if (this.resultSets.size() > 0)
			return (MachResultSet)this.resultSets.get(0);
		return null;
	}

	public synchronized int executeSetAppendErrorCallback(MachAppendCallback proc) throws SQLException
	{
		if (this.mcbConn.getProtocol().setAppendErrorCallback(this, proc) != 1)
			throw new SQLException("invalid append set error callback");

		return 1;
	}

	public synchronized int executeAppendFlush() throws SQLException
	{
		if (this.mcbConn.getProtocol().appendFlush(this) != 1)
			throw new SQLException("invalid append flush");

		return 1;
	}

	public synchronized int executeAppendData(ResultSetMetaData metaData,
		ArrayList columns) throws SQLException
	{

		this.cancel();
		this.reset();

		// metaData must be a MachResultSetMetaData, or the cast throws ClassCastException. Each
		// call closes and clears prior results first, unlike executeAppendDataByTime.
		int state = this.mcbConn.getProtocol().appendData(this, (MachResultSetMetaData)metaData, columns);

		// States 1 and 2 both count as success and both return 1.
		if (state == 1 || state == 2)
			return 1;
		else
			throw new SQLException("invalid append data");
	}

	public synchronized int executeAppendDataByTime(ResultSetMetaData metaData, long time,
		ArrayList columns) throws SQLException
	{

		int state = this.mcbConn.getProtocol().appendDataByTime(this, (MachResultSetMetaData)metaData, time, columns);

		// Only state 1 succeeds here.
		if (state == 1)
			return 1;
		else
			throw new SQLException("invalid append data");
	}

	public synchronized int executeAppendClose() throws SQLException
	{
		if (this.mcbConn.getProtocol().appendClose(this) != 1)
			throw new SQLException("invalid append close");

		return 1;
	}

	public synchronized long getAppendSuccessCount() throws SQLException
	{
		// The counts come from the connection's protocol object, not from fields of this
		// statement.
		return this.mcbConn.getProtocol().getSuccessCount();
	}

	public synchronized long getAppendFailureCount() throws SQLException
	{
		return this.mcbConn.getProtocol().getFailureCount();
	}

	public synchronized Connection getConnection()
	{
		return this.mcbConn;
	}

	public String getEncoding()
	{
		return this.mcbConn.getEncoding();
	}

	public int getMaxFieldSize() throws SQLException
	{
		return this.maxFieldSize;
	}

	public int getMaxRows() throws SQLException
	{
		return this.maxRows;
	}

	public synchronized boolean getMoreResults() throws SQLException
	{
		// True when the protocol added more than one result set; the list itself is not advanced.
		return this.resultSets.size() > 1 ? true : false;
	}

	public int getQueryTimeout() throws SQLException
	{
		// Integer division: a stored 1500 ms reads back as 1 second.
		return queryTimeout/1000;
	}

	public synchronized ResultSet getResultSet() throws SQLException
	{
		MachResultSet rst = null;
		if (this.resultSets.size() > 0)
			rst = (MachResultSet)this.resultSets.get(0);

		return rst;
	}

	public synchronized MachResultSet getRslt()
	{
		if (this.resultSets.size() > 0)
			return (MachResultSet)this.resultSets.get(0);
		return null;
	}

	public synchronized int getUpdateCount() throws SQLException
	{
		if (this.resultSets.size() > 0)
			return ((MachResultSet)this.resultSets.get(0)).getUpdateCount();
		else
			return 0;
	}

	public final SQLWarning getWarnings() throws SQLException
	{
		return null;   // should be filled.
	}

	protected synchronized void reset() throws SQLException
	{
		try {
			this.clearWarnings();
		} catch (SQLException ex) {
			throw new SQLException(ex.getMessage());
		}

		// Drops the list without closing its entries; callers run cancel first for that.
		this.resultSets.clear();
	}

	public void setQueryTimeout(int seconds) throws SQLException
	{
		this.queryTimeout = seconds * 1000;
	}

	public void setCursorName(String name) throws SQLException
	{
		// TODO Ignore this method yet
	}

	public void setEscapeProcessing(boolean enable) throws SQLException
	{
		// Disabling escape processing is accepted and has no effect; enabling it throws.
		if (enable)
			throw new SQLException("this method not supported.");
	}

	public void setMaxFieldSize(int max) throws SQLException
	{
		this.maxFieldSize = max;
	}

	public void setMaxRows(int max) throws SQLException
	{
		this.maxRows = max;
	}

	public int getResultSetConcurrency() throws SQLException
	{
		return 0;  // should be filled.
	}

	public int getResultSetType() throws SQLException
	{
		return 0;  // should be filled.
	}

	public void setFetchDirection(int direction) throws SQLException
	{
	}

	public int getFetchSize() throws SQLException
	{
		return this.fetchSize;
	}

	public int getFetchDirection() throws SQLException
	{
		return 0;         // should be filled.
	}

	public void setFetchSize(int fetchSize) throws SQLException
	{
		// For example setFetchSize(-5) and setFetchSize(0) both give 20000, while 500 is kept.
		if(fetchSize <= 0) this.fetchSize = 20000;
		else this.fetchSize = fetchSize;
	}

	public MachBuffer getReadBuffer() throws SQLException
	{
		return this.readBuffer;
	}

 	@Override
	public synchronized boolean execute(String sql, int autoGeneratedKeys) throws SQLException
	{
		throw new UnsupportedOperationException();
	}

 	@Override
	public synchronized boolean execute(String sql, int[] columnIndexes)
			throws SQLException
	{
		// Delegates to execute(String, int), which throws UnsupportedOperationException, so this
		// overload and the next one throw it as well.
		return execute(sql, Statement.NO_GENERATED_KEYS);
	}

 	@Override
	public synchronized boolean execute(String sql, String[] columnNames)
			throws SQLException
	{
		return execute(sql, Statement.NO_GENERATED_KEYS);
	}

 	@Override
	public synchronized ResultSet getGeneratedKeys() throws SQLException
	{
		throw new UnsupportedOperationException();
	}

 	@Override
	public synchronized boolean getMoreResults(int current) throws SQLException
	{
		throw new UnsupportedOperationException();
	}

	int getHoldability()
	{
		// is_holdable starts false, which gives CLOSE_CURSORS_AT_COMMIT.
		return is_holdable ? ResultSet.HOLD_CURSORS_OVER_COMMIT :
			ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}

 	@Override
	public synchronized int getResultSetHoldability() throws SQLException
	{
		return getHoldability();
	}

 	@Override
	public boolean isClosed() throws SQLException
	{
		throw new UnsupportedOperationException();
	}

 	@Override
	public boolean isPoolable() throws SQLException
	{
		throw new UnsupportedOperationException();
	}

 	@Override
	public void setPoolable(boolean poolable) throws SQLException
	{
		throw new UnsupportedOperationException();
	}

 	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		throw new UnsupportedOperationException();
	}

 	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		throw new UnsupportedOperationException();
	}

 	@Override
	public void closeOnCompletion() throws SQLException
	{
		throw new UnsupportedOperationException();
	}

 	@Override
	public boolean isCloseOnCompletion() throws SQLException
	{
		throw new UnsupportedOperationException();
	}
}
