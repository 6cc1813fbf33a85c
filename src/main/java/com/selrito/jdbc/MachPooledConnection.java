/*
 * Wraps one MachConnection as a JDBC PooledConnection and tells registered
 * ConnectionEventListeners about closes and errors. getConnection returns the wrapped connection
 * itself, not a new handle. close unlinks and closes that connection and clears the listeners. Add
 * and remove replace the listener list with a copy, so the iteration in fireConnectionEvent runs
 * over a fixed list.
 */
package com.selrito.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

public class MachPooledConnection implements PooledConnection
{
    protected MachConnection conn = null;
    /**
     * connection pool event을 받을 listener set
     */
    private ArrayList listeners;

    protected MachPooledConnection()
	{
		initConnection();
	}

    public MachPooledConnection(MachConnection con) throws SQLException
	{
		initConnection();
		conn = con;
		conn.setPooledConnection(this);
	}

	private void initConnection()
	{
		conn = null;
		listeners = new ArrayList();
	}

    @Override
    public synchronized Connection getConnection() throws SQLException
	{
		if(conn == null)
		{
			// With no connection, listeners get an error event, because the null conn selects
			// connectionErrorOccurred. The caller gets null rather than an exception.
			fireConnectionEvent(false, new SQLException());
			return null;
		}

		Connection c = conn;
		return c;
	}

    @Override
    public synchronized void close() throws SQLException
	{
		conn.setPooledConnection(null);
		conn.close();
		// Once conn is null, getConnection returns null after firing an error event.
		conn = null;
		listeners.clear();
	}

    /**
     * connection event를 발생하고, 그 event를 처리하는 listener(들)
     * 을 불러준다
     *
     * @param closed connection 이 닫혔는가를 나타낸다
     * @param sqlException SQLException object
     */
    public synchronized void fireConnectionEvent(
		boolean closed, SQLException sqlException)
	{
		if(listeners.size() > 0)
		{
			ConnectionEvent connectionEvent = new ConnectionEvent(this, sqlException);
			Iterator iterator = listeners.iterator();

			while(iterator.hasNext())
			{
				ConnectionEventListener listener = (ConnectionEventListener)iterator.next();
				if(closed)
					listener.connectionClosed(connectionEvent);
				else
				{
					try
					{
						// Error events reach listeners only when the connection is gone or closed.
						// If isClosed throws, that listener is skipped silently.
						if( conn == null || conn.isClosed() )
						{
							listener.connectionErrorOccurred(connectionEvent);
						}
					}
					catch(SQLException sqle)
					{
						// Connection에 대한 메시지가 실패한 경우.
						// 여기서는 처리하지 않음.
					}
				}
			}
		}
	}

    @Override
    public synchronized void addConnectionEventListener(ConnectionEventListener listener)
	{
		// A listener that adds or removes listeners during fireConnectionEvent reenters this lock
		// on the same thread. The copy keeps the running iterator free of
		// ConcurrentModificationException.
		listeners = (ArrayList) listeners.clone();
		listeners.add(listener);
	}

    @Override
    public synchronized void removeConnectionEventListener(ConnectionEventListener listener)
	{
		listeners = (ArrayList) listeners.clone();
		listeners.remove(listener);
	}

	@Override
	public void addStatementEventListener(StatementEventListener listener)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void removeStatementEventListener(StatementEventListener listener) {
		throw new UnsupportedOperationException();
	}
}
