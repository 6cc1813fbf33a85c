/*
 * Connection-pool data source that opens MachConnections through MachDriver and wraps them in
 * MachPooledConnection. It fills a Properties set from explicit credentials or the stored user and
 * password, and adds characterEncoding and maxStatements only when they are configured.
 * getConnection takes a new pooled connection and returns its logical Connection. getReference and
 * the Reference constructor move settings to and from JNDI through the base class, naming
 * MachDataSourceObjectFactory as the factory.
 */
package com.selrito.jdbc;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

public class MachConnectionPoolDataSource extends MachPoolDataSourceBase implements Serializable, ConnectionPoolDataSource, Referenceable
{
  public MachConnectionPoolDataSource()
  {
  }
  public MachConnectionPoolDataSource(Reference ref)
  {
    setProperties(ref);
  }
  public synchronized Connection getConnection() throws SQLException
  {
    PooledConnection pooledConn = getPooledConnection(null, null);
    return pooledConn.getConnection();
  }
  public synchronized PooledConnection getPooledConnection() throws SQLException
  {
    return getPooledConnection(null, null);
  }
  public synchronized PooledConnection getPooledConnection(String user, String password) throws SQLException
  {
    MachDriver driver = null;
    MachConnection conn = null;
    Properties info = null;
    
    driver = new MachDriver();
        
    info = new Properties();
    
    // A null argument falls back to the stored value, so the no-argument getPooledConnection uses
    // the configured account.
    if(user != null)
      info.setProperty("user", user);
    else
      info.setProperty("user", getUser());
    
    if (password != null)
        info.setProperty("password", password);
    else
      info.setProperty("password", getPassword());
    
    String charset = getCharset();
    if(charset != null)
    	info.setProperty("characterEncoding", charset);

    // Only positive values are passed on; MachConnection turns n into 2n+1 statement ids.
    int maxStatement = getMaxStatements();
    if(maxStatement > 0)
    	info.setProperty("maxStatements", String.valueOf(maxStatement));


    // The cast requires the driver to return a MachConnection.
    conn = (MachConnection) driver.connect(getUrl(), info);
    return new MachPooledConnection(conn);
  }
  public synchronized Reference getReference() throws NamingException
  {
    Reference ref = new Reference(getClass().getName(), "com.selrito.jdbc.MachDataSourceObjectFactory", null);
    return getProperties(ref);
  }
  @Override
	public Logger getParentLogger() {
		throw new UnsupportedOperationException();
	}
}
